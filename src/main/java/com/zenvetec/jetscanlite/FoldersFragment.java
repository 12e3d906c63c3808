/*
 * Shows the folder list and opens a folder by passing its adapter item to a Callbacks target,
 * which is the host activity when it implements Callbacks and a no-op otherwise; the clicked
 * position is saved with Prefs. A long-press captures the row in contextMenuInfo, and its Rename
 * and Delete commands, like the New folder menu item, run through processCommand;
 * onContextItemSelected then clears contextMenuInfo. After each change a new FoldersAdapter is
 * built and a position is checked again. onResume finds out whether the layout is two-pane by
 * looking for the docsList view, then restores the saved folder. renamePosition and the row's
 * views hold the rename state that rename, stopRename and canBack share.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.AdapterContextMenuInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

public class FoldersFragment extends MDScanListFragment {
    /**
     * The serialization (saved instance state) Bundle key representing the
     * activated item position.
     */
    private static final String STATE_ACTIVATED_POSITION = "activated_position";
    /**
     * Recomputed on each onResume. When true, setDefaultFolder and delete also report their new
     * selection to mCallbacks, not only a click.
     */
    boolean twoPaneMode;
    /**
     * The fragment's current callback object, which is notified of list item
     * clicks.
     */
    private Callbacks mCallbacks = sDummyCallbacks;
    /**
     * The current activated item position.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
    /**
     * Replaced with a new instance in onResume, listChanged, setCurSel and delete instead of being
     * updated in place, so position lookups always go through whichever instance is current.
     */
    FoldersAdapter mAdapter = null;
    /**
     * Set in onCreateContextMenu and cleared after every context command. rename and delete return
     * early when it is null, so they only act on a long-pressed row.
     */
    AdapterContextMenuInfo contextMenuInfo = null;
    EditText renameEditText = null;
    TextView renameTitleView = null;
    private TextView renameDescriptionView = null;
    /**
     * -1 means no rename is in progress; canBack and stopRename test this value, and rename sets
     * it to the long-pressed row's position.
     */
    int renamePosition = -1;

    /**
     * A dummy implementation of the {@link Callbacks} interface that does
     * nothing. Used only when this fragment is not attached to an activity.
     */
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected(String id) {
        }
    };

    /**
     * Returns false, so rename always takes the dialog path through renameDlg.
     */
    private boolean canRenameInplace() {
        return (false);
    }

    /**
     * Requires a non-null contextMenuInfo. When the folder still holds documents it shows a
     * cancelable message and returns false, which stops delete.
     */
    private boolean checkEmpty() {
        boolean empty = Folder.isFolderEmpty(getActivity(),
                mAdapter.getItem(contextMenuInfo.position));
        if (!empty) {
            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            builder.setMessage(getString(R.string.folder_not_empty))
                    .setCancelable(true);
            builder.create().show();
        }
        return empty;
    }

    private void delete() {
        if (contextMenuInfo == null) {
            return;
        }
        if (!checkEmpty()) {
            return;
        }

        // After deleting, a folder at position > 0 hands the selection to the row above it; for
        // example, deleting position 3 saves, checks and scrolls to position 2.
        Folder.delete(getActivity(), mAdapter.getItem(contextMenuInfo.position));
        if (contextMenuInfo.position > 0) {
            int newSel = contextMenuInfo.position - 1;
            // Persisted as a click persists it, so setDefaultFolder restores this folder.
            Prefs.setFolder(getActivity(), newSel);
            // The adapter is replaced before newSel is checked, which is the same rebuild
            // listChanged performs.
            mAdapter = new FoldersAdapter(getActivity());
            this.setListAdapter(mAdapter);
            getListView().setSelection(newSel);
            getListView().setItemChecked(newSel, true);
            getListView().smoothScrollToPosition(newSel);
            mAdapter.notifyDataSetChanged();
            // In two-pane mode the folder above is also opened through the callbacks, so the
            // document pane follows the new selection.
            if (twoPaneMode)
                mCallbacks.onItemSelected(mAdapter.getItem(newSel));
        }
    }

    /**
     * The dialog is prefilled with the name from Folder.newFolderName. On OK both that generated
     * name and the edited text go to Folder.createFolder, and listChanged then keeps the currently
     * checked position; Cancel does nothing.
     */
    private void newFolder() {
        EditText text;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle(getString(R.string.createFolderTitle));
        text = new EditText(getActivity());

        String newFolderName = Folder.newFolderName(getActivity());
        text.setText(newFolderName);
        builder.setView(text);
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        Folder.createFolder(getActivity(), newFolderName, text
                                .getText().toString());
                        listChanged();
                    }
                });

        builder.setNegativeButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        builder.show();
    }

    private void registerContextMenu() {
        registerForContextMenu(getListView());
    }

    /**
     * rename using dialog box. The dialog keeps the row itself, so no inline rename stays active
     * for back or stopRename.
     */
    private void renameDlg() {
        // renamePosition is copied into a local and reset before the dialog opens, so canBack and
        // stopRename see no inline rename while the dialog is up; the OK listener uses the copy.
        final int position = renamePosition;
        renamePosition = -1;
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        builder.setTitle(getString(R.string.renameFolderTitle));
        final EditText text;
        text = new EditText(getActivity());
        // Position 0 shows the inbox string instead of a name stored through Folder.
        text.setText((position == 0) ? getActivity().getString(R.string.inbox) : Folder.getFolderName(getActivity(), mAdapter.getItem(position)));
        builder.setView(text);
        builder.setPositiveButton(getString(android.R.string.ok),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                        String str = text.getText().toString();
                        // An empty entry is saved as the platform's untitled string rather than as
                        // an empty name.
                        if (str.length() == 0) {
                            str = getActivity().getString(android.R.string.untitled);
                        }
                        // Updates the title view that rename took from the long-pressed row, then
                        // stores the name with Folder.setFolderName.
                        renameTitleView.setText(str);
                        Folder.setFolderName(getActivity(), mAdapter.getItem(position), str);
                    }
                });

        builder.setNegativeButton(getString(android.R.string.cancel),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                });
        builder.show();
    }

    /**
     * Checks the item at the given position, or unchecks the previously
     * activated item when the position is invalid.
     */
    private void setActivatedPosition(int position) {
        // Unchecking uses the previously stored mActivatedPosition, because the INVALID_POSITION
        // argument names no row.
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

    /**
     * Undoes rename's inline editing by showing the title and description again, handing focus
     * back to the list, clearing renamePosition and toggling the keyboard. It does nothing when no
     * rename is in progress.
     */
    final void stopRename() {
        if (renamePosition != -1) {
            // update edittext
            renameEditText.setVisibility(View.INVISIBLE);
            renameTitleView.setVisibility(View.VISIBLE);
            renameDescriptionView.setVisibility(View.VISIBLE);

            ListView list = getListView();
            if (!list.isFocused()) {
                // FOCUS_BEFORE_DESCENDANTS reverses the FOCUS_AFTER_DESCENDANTS set in rename, so
                // the list itself takes focus again before the edit box is hidden.
                list.setDescendantFocusability(ListView.FOCUS_BEFORE_DESCENDANTS);
                list.requestFocus();
            }

            // hide keyboard
            renamePosition = -1;
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            // toggleSoftInput flips the keyboard state, which pairs with the SHOW_FORCED toggle in
            // rename.
            imm.toggleSoftInput(0, 0);
        }
    }

    /**
     * An active rename consumes the back press: it ends the rename and returns false. Otherwise it
     * returns true.
     */
    boolean canBack() {
        if (renamePosition != -1) {
            stopRename();
            return (false);
        } else {
            return (true);
        }
    }

    @Override
    public int getABarMenuID() {
        return 0;
    }

    @Override
    public int getMenuID() {
        return R.menu.folders;
    }

    @Override
    public int getTBarMenuID() {
        return R.menu.folders;
    }

    /**
     * The checked position is read before the adapter is replaced. setCurSel posts the reselection
     * to the list, so it runs after this call returns.
     */
    public void listChanged() {
        int curItem = getListView().getCheckedItemPosition();
        this.mAdapter = new FoldersAdapter(getActivity());
        this.setListAdapter(mAdapter);
        mAdapter.notifyDataSetChanged();
        setCurSel(curItem);
    }

    /**
     * A change in document counts is handled by the same full rebuild as a folder change.
     */
    public void numDocsChanged() {
        listChanged();
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Use the activity as callback target if it implements the callbacks.
        if (activity instanceof Callbacks) {
            mCallbacks = (Callbacks) activity;
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // contextMenuInfo is cleared on both paths so that a later options-menu Rename or Delete
        // finds null and does nothing.
        if (!processCommand(item.getItemId())) {
            contextMenuInfo = null;
            return super.onContextItemSelected(item);
        } else {
            contextMenuInfo = null;
            return (true);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without setHasOptionsMenu the fragment's onCreateOptionsMenu is never called, and its
        // menus would not reach the activity.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View view, ContextMenuInfo menuInfo) {

        super.onCreateContextMenu(menu, view, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.folder_context, menu);

        if (view == this.getListView()) {
            contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
            // Position 0, which is shown as the inbox, can be neither renamed nor deleted;
            // position 1 can be renamed but not deleted.
            if (contextMenuInfo.position == 0) {
                menu.removeItem(R.id.menuRename);
                menu.removeItem(R.id.menuDelete);
            }
            if (contextMenuInfo.position == 1) {
                menu.removeItem(R.id.menuDelete);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        superOnCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onDetach() {
        super.onDetach();

        // Reset the active callbacks interface to the dummy implementation.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position,
                                long id) {
        super.onListItemClick(listView, view, position, id);
        // Each click saves its position with Prefs so that setDefaultFolder reopens the same
        // folder on the next resume; the folder item is then reported.
        DocumentsFragment.initialPosition = -1;
        String f = mAdapter.getItem(position);
        Prefs.setFolder(getActivity(), position);
        mCallbacks.onItemSelected(f);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (!processCommand(item.getItemId())) {
            return super.onOptionsItemSelected(item);
        } else {
            return (true);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // A new adapter on every resume means folder changes made elsewhere show up before
        // setDefaultFolder checks a position against getCount.
        mAdapter = new FoldersAdapter(getActivity());
        this.setListAdapter(mAdapter);

        twoPaneMode = false;
        if (getActivity().findViewById(R.id.docsList) != null) {
            twoPaneMode = true;
        }
        setDefaultFolder(twoPaneMode);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only a valid position is written, so with INVALID_POSITION the bundle gets no key at
        // all.
        if (mActivatedPosition != ListView.INVALID_POSITION) {
            // Serialize and persist the activated item position.
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
        }
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.registerContextMenu();
        // A theme preference of 3 gives the list a light gray background.
        if (Prefs.getTheme(getActivity()) == 3) {
            view.setBackgroundColor(Color.LTGRAY);
        }
    }

    /**
     * Returns true for the three folder commands and false for any other id, so callers fall back
     * to the superclass. FragmentActivityMDScan calls this for toolbar clicks as well.
     */
    @Override
    public boolean processCommand(int id) {
        switch (id) {
            case R.id.menuRename:
                rename();
                break;
            case R.id.menuDelete:
                delete();
                break;
            case R.id.menuNewFolder:
                newFolder();
                break;
            default:
                return (false);

        }
        return true;

    }

    /**
     * Records the long-pressed row's position and its title, edit and description views. With
     * canRenameInplace false it opens renameDlg. The inline branch would swap the title for the
     * edit box, move focus to it, force the keyboard open and save on IME Done.
     */
    protected void rename() {
        if (contextMenuInfo == null) {
            return;
        }

        // Any earlier inline rename is ended first so that its row is restored before the fields
        // point to the new row.
        stopRename();

        renamePosition = contextMenuInfo.position;
        renameTitleView = (TextView) contextMenuInfo.targetView
                .findViewById(R.id.title);
        renameEditText = (EditText) contextMenuInfo.targetView
                .findViewById(R.id.editText);
        renameDescriptionView = (TextView) contextMenuInfo.targetView
                .findViewById(R.id.description);

        if (!canRenameInplace()) {
            renameDlg();
        } else {

            if (renameEditText == null) {
                return;
            }

            renameEditText
                    .setText((renamePosition == 0) ? getActivity().getString(R.string.inbox) : Folder.getFolderName(getActivity(), mAdapter.getItem(renamePosition)));

            // update edittext
            renameEditText.setVisibility(View.VISIBLE);
            renameTitleView.setVisibility(View.INVISIBLE);
            renameDescriptionView.setVisibility(View.INVISIBLE);

            // FOCUS_AFTER_DESCENDANTS lets the edit box inside the row take focus away from the
            // list.
            getListView().setDescendantFocusability(ListView.FOCUS_AFTER_DESCENDANTS);
            renameEditText.requestFocus();

            // show keyboard
            InputMethodManager imm = (InputMethodManager) getActivity()
                    .getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

            // listen
            renameEditText
                    .setOnEditorActionListener(new EditText.OnEditorActionListener() {

                        @Override
                        public boolean onEditorAction(TextView v, int actionId,
                                                      KeyEvent event) {
                            // Only the Done action saves the name. Returning false leaves the
                            // event to the default handling.
                            if (actionId == EditorInfo.IME_ACTION_DONE) {

                                String str = renameEditText.getText()
                                        .toString();
                                if (str.length() == 0) {
                                    str = getActivity().getString(android.R.string.untitled);
                                }
                                renameTitleView.setText(str);
                                Folder.setFolderName(getActivity(), mAdapter.getItem(renamePosition), str);

                                stopRename();
                            }
                            return false;
                        }
                    });
        }
    }

    /**
     * Turns on activate-on-click mode. When this mode is on, list items will be
     * given the 'activated' state when touched.
     */
    public void setActivateOnItemClick(boolean activateOnItemClick) {
        // When setting CHOICE_MODE_SINGLE, ListView will automatically
        // give items the 'activated' state when touched.
        getListView().setChoiceMode(
                activateOnItemClick ? ListView.CHOICE_MODE_SINGLE
                        : ListView.CHOICE_MODE_NONE);
    }

    /**
     * Posted to the list's message queue, so it runs after the current call. It replaces the
     * adapter again, then checks and scrolls to position.
     */
    public void setCurSel(final int position) {
        getListView().post(new Runnable() {
            @Override
            public void run() {
                mAdapter = new FoldersAdapter(getActivity());
                setListAdapter(mAdapter);
                getListView().setSelection(position);
                getListView().setItemChecked(position, true);
                getListView().smoothScrollToPosition(position);
                mAdapter.notifyDataSetChanged();

            }
        });
    }

    /**
     * A saved position that is negative or not below getCount is reset to 0 and saved; for
     * example, a saved 5 with four folders becomes 0. The callbacks are called only when
     * twoPaneMode is true.
     */
    public void setDefaultFolder(boolean twoPaneMode) {
        int curSel = Prefs.getFolder(getActivity());
        if ((curSel < 0) || (curSel >= mAdapter.getCount())) {
            curSel = 0;
            Prefs.setFolder(getActivity(), curSel);
        }

        getListView().setSelection(curSel);
        getListView().setItemChecked(curSel, true);
        getListView().smoothScrollToPosition(curSel);
        String f = mAdapter.getItem(curSel);

        if (twoPaneMode) {
            mCallbacks.onItemSelected(f);
        }
    }

    @Override
    public void updateMenu(Menu menu) {
    }

    /**
     * A callback interface through which activities are notified of item
     * selections.
     */
    public interface Callbacks {
        /**
         * Callback for when an item has been selected.
         */
        public void onItemSelected(String id);
    }
}
