/*
 * Shows the pages of the current document, taken from Document.getDoc(), as a list and turns menu,
 * context-menu, click, swipe and drag events into page operations. These include copy and paste,
 * delete, reorder, building a new document from a selection, renaming, sharing as PDF and
 * multi-threaded OCR with a progress dialog. processCommand is the single dispatch point for both
 * options-menu and context-menu item ids, and context actions read contextMenuInfo, which is set
 * when the context menu opens and cleared after each context item. editMode decides whether a
 * click toggles selection in the adapter or opens the page through the host's Callbacks.
 * twoPaneMode decides whether the host PagesListActivity's pager must be refreshed. Most page
 * changes end by refreshing the adapter, restoring the first visible row and rebuilding the title.
 */
package com.zenvetec.jetscanlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.TypedValue;
import android.view.ContextMenu;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.*;

import java.io.File;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PagesListFragment extends MDScanListFragment implements ImageFileUtils.Callbacks {

    /**
     * Intent extra key read in onAttach: when it is true, pending pages are batch-processed
     * without the confirmation dialog.
     */
    public static String EXTRA_DONT_ASK_PROCESS = "EXTRA_DONT_ASK_PROCESS";
    PagesListAdapter mAdapter;
    /**
     * Set in onActivityCreated from whether the activity layout contains R.id.two_pane, and read
     * by most handlers to decide whether the host pager must be refreshed.
     */
    boolean twoPaneMode = false;
    private ShareActionProvider myShareActionProvider;
    /**
     * The share intent and its PDF path are built in onAttach, rebuilt by rename when the name
     * changes, and handed to the provider again in onResume.
     */
    Intent shareIntent;
    String pathToSend;
    ShareActionProvider.OnShareTargetSelectedListener shareListener;
    /**
     * OCR totals, reset by ocr(). Pool threads add to them while locked on this fragment, and the
     * progress timer reads numProcessedPages every 100 ms.
     */
    int numWords;
    float confidence;
    int numProcessedPages;
    /**
     * Set by expand and collapse; in two-pane mode it hides both bottom-bar groups in
     * updateMenu(Menu).
     */
    private boolean expanded = false;

    /**
     * In edit mode a click toggles a row's selection instead of opening the page, and the title
     * shows the selection count.
     */
    boolean editMode = false;
	
    /**
     * The numProcessedPages argument only fills the message. On OK the batch processor re-reads
     * numPageToProcess from the document, and Cancel clears the pending list so the question is
     * not asked again for those pages.
     */
    private void askProcessPages(final Activity activity, int numProcessedPages) {
    	AlertDialog.Builder builder = new AlertDialog.Builder(activity);
		builder.setMessage(String.format(getString(R.string.auto_process_msg_1), Document.getDoc().getProjectName(), numProcessedPages))
	    .setPositiveButton(getString(R.string.ok), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	    		Processor p = new Processor();
	        	p.startBatchProcess(activity, true, Document.getDoc().numPageToProcess());
	        	p.setActivity(activity);
	        }
	    }).setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	            Document.getDoc().removeAllPageToProcess();
	        }
	    }).setNeutralButton(R.string.menu_settings, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int id) {
	            
	        }
	    }).show();
	}

	private void camera() {
		// The result comes back through onActivityResult, which tries the camera result first.
		CameraUtils.camera(this, Prefs.useSystemCamera(getActivity()), false);
	}
	

	/**
	 * Guard used by the actions that need a selection: it returns true when the adapter has any
	 * selected row, and otherwise shows a cancelable message and returns false so the caller does
	 * nothing.
	 */
	private boolean checkIsSelected() {
		boolean bRet = false;
        if(mAdapter.isSelected())
        	bRet = true;
        else
        {
	        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	        builder.setMessage(getString(R.string.please_select_pages))
	        .setCancelable(true);
	        AlertDialog alert = builder.create();
	        alert.show();
        }
		return bRet;
	}

	/**
	 * Acts only for a context-menu command. The clipboard is cleared first so it holds just this
	 * copy. With a selection, every selected page is copied in page order, using the selection
	 * index as the page index; without one, only the long-pressed row is copied.
	 */
	private void copy() {
		if(contextMenuInfo != null)
        {
        	Clipboard.clear();
        	if (mAdapter.isSelected()){
        		int n = mAdapter.getSelected().size();
	            for (int i=0; i < n; i++)
		            if (mAdapter.getSelected().get(i))
		            	Clipboard.copyPage(Document.getDoc().getPage(i));
        	}else
        	{
        		Clipboard.copyPage(Document.getDoc().getPage(contextMenuInfo.position));
        	}
        }
	}

	/**
	 * On OK all selected pages are deleted and the host's backAsUpFlag is set. The first visible
	 * row is stored before the adapter is refreshed and restored afterwards, so the list does not
	 * jump to the top.
	 */
	private void delete() {
		if(checkIsSelected())
		{
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    String alertText = getString(R.string.delete_pages_question);
		    String yesText = getString(R.string.ok);
		    String noText = getString(R.string.cancel);
		    builder.setMessage(alertText)
		           .setCancelable(false)
		           .setPositiveButton(yesText, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
							Document.getDoc().deletePages(mAdapter.getSelected());
				            ((FragmentActivityMDScan)getActivity()).backAsUpFlag = true;
				            if(twoPaneMode)
				            	((PagesListActivity)getActivity()).updatePager();
					        ListView listView = getListView();
					        int topIndex = listView.getFirstVisiblePosition();
				            mAdapter.listChanged();
				            mAdapter.notifyDataSetChanged();
					        listView.setSelectionFromTop(topIndex, 0);
					        updateTitle(getActivity());
						}
		        	})
                    .setNegativeButton(noText, new DialogInterface.OnClickListener(){
						@Override
						public void onClick(DialogInterface dialog, int which) {
						}
	        	});
		    AlertDialog alert = builder.create();
		    alert.show();
		}
	}

	/**
	 * Prepares an empty Document in the same documents folder and shows its default name in the
	 * text field. On OK a TaskWithProgress copies each selected page into it, in page order, under
	 * the typed name and makes it the current document. postprocess then leaves edit mode and
	 * rebuilds the adapter and title for it.
	 */
	private void newDocFromSelected() {
		if(checkIsSelected())
		{
		    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		    builder.setTitle(getString(R.string.enter_doc_name));
		    final EditText text = new EditText(getActivity());
		    final Document newDoc = new Document(getActivity(), Document.getDoc().getDocsFolder());
		    text.setText(newDoc.getProjectName());
		    builder.setView(text);
		    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id) {
					new TaskWithProgress(getActivity()){
    					public void process()
						{
			            	try{
				                String projectName = text.getText().toString();
				                newDoc.setProjectName(projectName);
				                int n = mAdapter.getSelected().size();
				                for (int i=0; i < n; i++)
				                {
				                	if (mAdapter.getSelected().get(i))
				                		newDoc.addPage(Document.getDoc().getPage(i));
				                }
				                // After this call Document.getDoc() returns the new document, so
				                // the adapter built in postprocess lists its pages.
				                Document.setDoc(newDoc);
			            	}catch(Exception e)
			            	{
			            	}
						}
						public void postprocess()
						{
				        	if(twoPaneMode)
				        	{
				        		((PagesListActivity)getActivity()).updatePager();
				        		((PagesListActivity)getActivity()).doneEdit();
				        	}
                			// A new adapter is needed because the old one was built over the
                			// previous document's pages.
                			setListAdapter(mAdapter = new PagesListAdapter(getActivity()));
		                	editMode = false;
		                	updateList();
		        			updateMenu();
		        			updateTitle(getActivity());
						}
    				};
				}
	   	   	});
		    builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int id) {		        	
				}
	   	   	});
		    builder.show();
		}						
	}

	/**
	 * Does nothing for an empty document. It resets the totals and cancel flags, shows a progress
	 * dialog whose maximum is the page count, and queues one OcrPageThread task per page. The
	 * dialog is advanced both by each finished task and by a timer that posts numProcessedPages
	 * every 100 ms. ocr() itself returns at once, and the handler finishes the run on the thread
	 * that called ocr().
	 */
	final void ocr() {
		if (Document.getDoc().numPages() != 0) {
			Document.getDoc().storeOCRLanguage(getActivity());
			Document.getDoc().setOcrCancel(0);
			numWords = 0;
			confidence = 0;
			numProcessedPages = 0;
			ocrCanceled = false;
			final ProgressDialog progress = new ProgressDialog(getActivity());
			progress.setMessage(getActivity().getString(R.string.extracting_text));
			progress.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			progress.setProgress(0);
			progress.setCancelable(false);
			progress.setMax(Document.getDoc().numPages());
			final Timer timer = new Timer();
			// Message.what carries the number of finished pages, or a negative value when a task
			// threw an exception.
			final Handler handler = new Handler() {
				public void handleMessage(Message msg) {
					if (msg.what >= 0) {
						try {
							progress.setProgress(msg.what);
							String num = Integer.toString(Document.getDoc().numWords());
							// The running count shown here is the document's numWords, not the
							// fragment's numWords total.
							String m = (progress.getContext().getString(R.string.extracting_text) +"("+num)+ ")";
							progress.setMessage(m);
							// The run is complete when the count reaches the page count; for
							// example, with 5 pages the message with what 5 ends it.
							if(msg.what == progress.getMax())
							{
								timer.cancel();
								// The worker and the timer may both have posted the final count.
								removeMessages(msg.what);
								if(!ocrCanceled)
								{
									progress.dismiss();
									AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
									builder.setTitle(R.string.ocr);
									// Average confidence is the summed confidence divided by the
									// page count in integer arithmetic; for example, a total of
									// 250 over 3 pages shows 83. Pages whose OCR returned null
									// still count in the divisor.
									builder.setMessage(String.format(getActivity().getString(R.string.ocr_done),
											  numWords, (int)(confidence/Document.getDoc().numPages())))
									.setPositiveButton(R.string.view_as_text, new DialogInterface.OnClickListener() {
									           public void onClick(DialogInterface dialog, int id) {
									        	   viewAsText();
									           }
									});
									builder.show();
								} else
									Document.getDoc().deleteOcrFiles();
							}
						} catch (Exception e) {
						}
					} else {
						// Negative value, posted by a task's uncaught-exception handler: the
						// dialog is closed and no result is shown.
						try {
							progress.dismiss();
						} catch (Exception e) {
						}
					}
				}
			};
			progress.setButton(ProgressDialog.BUTTON_NEGATIVE, getActivity().getString(android.R.string.cancel), new DialogInterface.OnClickListener() {
				   @Override
				    public void onClick(DialogInterface dialogINterface, int i){
				        // The document flag is set alongside ocrCanceled; ocrCanceled makes the
				        // final message delete the OCR files instead of showing the result.
				        Document.getDoc().setOcrCancel(1);
				        ocrCanceled = true;
				    }
			});
			progress.show();
			// One core is left free but at least one thread is used; for example, 4 cores give 3
			// threads and 1 core gives 1.
			int numThread = Math.max(Globals.numProcessors() - 1, 1);
			int numPages = Document.getDoc().numPages();
			OcrPageThread threads[] = new OcrPageThread[numThread];
			ExecutorService executor = Executors.newFixedThreadPool(numThread);
			// Tasks beyond the thread count wait in the pool's queue, so all pages are processed,
			// at most numThread at a time.
			for (int i = 0; i < numPages; i++) {
				executor.execute(new OcrPageThread(this, i, handler));
			}
			// shutdown lets the queued page tasks finish but accepts no new ones; nothing here
			// waits for them.
			executor.shutdown();
			// Polls the processed page count so the dialog keeps updating
			timer.schedule(new TimerTask() {
				public void run() {
					handler.sendEmptyMessage(numProcessedPages);
				}
			}, 0, 100);
		}
	}
	
	/**
	 * Inserts at the long-pressed row. For example, pasting 3 pages at position 2 puts them at 2,
	 * 3 and 4, and the page that was at 2 moves to 5. An empty clipboard or an options-menu
	 * command changes nothing.
	 */
	private void paste() {
		if(contextMenuInfo != null)
        {
        	int n = Clipboard.size();
            if (n != 0)
            {
            	Document doc = Document.getDoc();
	            for (int i=0; i < n; i++)
	            {
	            	// Each clipboard page goes after the one pasted before it, so they keep their
	            	// order. Each insert also adds an unselected entry to the adapter's selection
	            	// at the same index, keeping the two aligned.
	            	doc.insertPage(contextMenuInfo.position + i, Clipboard.get(i));
	            	mAdapter.insertSelection(contextMenuInfo.position + i, false);
	            }
	            ListView listView = getListView();
		        int topIndex = listView.getFirstVisiblePosition();
	            mAdapter.listChanged();
	            getListView().setSelectionFromTop(topIndex, 0);
	            updateTitle(getActivity());
            }
        }
	}

	/**
	 * Shows the long-pressed page's file at the row's width, offset by 46 from the row's left and
	 * top edges.
	 */
	private void preview() {
		if(contextMenuInfo != null)
        {
        	View v = contextMenuInfo.targetView;
            String f = Document.getDoc().getPage(contextMenuInfo.position).getPageFileName();
            if (v != null)
            	PreView.show(getActivity(), f, v.getWidth(), v.getLeft()+46, v.getTop()+46);
        }
	}

	/**
	 * The adapter's selection flags are passed on, so re-editing applies to every selected page.
	 */
	private void reedit() {
		if(checkIsSelected())
            new ReeditSettingsDlg(getActivity(), mAdapter.getSelected());
	}

	private void registerContextMenu() {
		registerForContextMenu(getListView());
	}
	
    /**
     * In the lite build this shows the not-in-free message, which offers the full version.
     * Otherwise it needs installed languages and a non-empty document.
     */
    private void selectOcrLanguage() {
		if (Document.getDoc().numPages() != 0)
			if (Customization.liteVersion(getActivity(), R.id.full_version)) 
				Utils.notInFreeMessage(getActivity(),R.id.full_version);
			else {
				// When exactly one language is installed it is stored and OCR starts without
				// asking.
				final CharSequence[] langDisplayNames = Ocr.getLanguagesNames();
				if (langDisplayNames == null || langDisplayNames.length == 0)
				{
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setMessage(R.string.ocr_langs_not_installed);
					builder.show();
				}else
				{
					final CharSequence[] langISONames = Ocr.getIsoNames();
					final int numLanguages = langDisplayNames.length;
					if (numLanguages == 1)
					{
						Prefs.setOcrLanguage(getActivity(), (String) langISONames[0]);
						ocr();
					}else
					{
						// checked1 gives the dialog its initial ticks and checked2 collects the
						// user's changes, which are read only when OK is pressed.
						final boolean[] checked1 = new boolean[numLanguages];
						final boolean[] checked2 = new boolean[numLanguages];
						String selectedLanguages = Prefs.getOcrLanguage(getActivity());
						for (int i = 0 ; i < numLanguages; i ++)
						{
						    // This is a substring test on the stored preference string, so a
						    // stored value of x+y pre-ticks both x and y.
						    if (selectedLanguages.contains(langISONames[i]))
						    	checked1[i] = true;
						    else
						    	checked1[i] = false;
						    checked2[i] = checked1[i];
						}

						AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
						builder.setTitle(R.string.select_ocr_language)
							.setMultiChoiceItems(langDisplayNames, checked1, 
									new DialogInterface.OnMultiChoiceClickListener() 
			            			{
				                        @Override
				                        public void onClick(DialogInterface dialog, 
				                                            int which, boolean isChecked) 
				                        {
				                            checked2[which] = isChecked;
				                        }
									})
							.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog, int which) {
								}
							}).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
											
											public void onClick(DialogInterface dialog, int id) {
												// The checked ISO names are joined in list order
												// with plus signs, so x and y give x+y; if none are
												// checked, nothing is stored and OCR does not start.
												String langs = "";
												for (int i = 0 ; i < numLanguages; i ++)
													if (checked2[i]) {
														if (langs.length() != 0)
															langs += "+";
														langs += langISONames[i];
													}
												if (langs.length() > 0) {
								    				Prefs.setOcrLanguage(getActivity(), langs);
								    				ocr();
												}
											}
		    			     		});
				        builder.show();
					}
				}
	    	 }
	 }
	
	/**
	 * Until onAttach and after onDetach this holds sDummyCallbacks, whose onItemSelected does
	 * nothing, so a click then opens nothing.
	 */
	Callbacks mCallbacks = sDummyCallbacks;

    /**
     * Saved in onSaveInstanceState and restored in onViewCreated when it is not INVALID_POSITION.
     */
    private int mActivatedPosition = ListView.INVALID_POSITION;
	
	private static final String STATE_ACTIVATED_POSITION = "activated_position";
	
    private static Callbacks sDummyCallbacks = new Callbacks() {
        @Override
        public void onItemSelected() {
        }
    };
	
    /**
     * Passing INVALID_POSITION unchecks the previously activated row; any other position checks
     * that row. Either way the value is remembered for saving.
     */
    private void setActivatedPosition(int position) {
        if (position == ListView.INVALID_POSITION) {
            getListView().setItemChecked(mActivatedPosition, false);
        } else {
            getListView().setItemChecked(position, true);
        }

        mActivatedPosition = position;
    }

	/**
	 * Defers to the superclass, which later calls updateMenu(Menu) on this fragment.
	 */
	final void updateMenu() {
       	superUpdateMenu();
	}

	/**
	 * The title has three forms, for example: in edit mode "Name, Selected 2/10", in two-pane mode
	 * "Name, Page 3/10" when the zero-based current page is 2, and otherwise "Name, 10 pages". The
	 * words come from string resources.
	 */
	final void updateTitle(Activity activity){
		String projectName =  Document.getDoc().getProjectName();
		String str = projectName;
		if(editMode){
			str = projectName+", "+getString(R.string.selected)+ " "+Integer.toString(mAdapter.getNumSelected())+"/"+Integer.toString(Document.getDoc().numPages());
		}else
			{
			if (twoPaneMode) {
				str = projectName + ", " + getString(R.string.menu_page)
						+ " " + Integer.toString(Document.getCurPage() + 1)
						+ "/" + Integer.toString(Document.getDoc().numPages());
			} else {
				str = projectName + ", "
						+ Integer.toString(Document.getDoc().numPages()) + " "
						+ getString(R.string.pages);
			}
		}

		activity.setTitle(str);
	}

	final void viewAsText(){
		// Opens the text viewer only if at least one page has recognised text; otherwise it shows
		// a message.
		if (Document.getDoc().numRecognized() == 0){
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.no_text_found);
			builder.show();
		}
		else {
			Intent intent = new Intent(getActivity(), ViewAsTextActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}
	
	public void collapse(){
		expanded = false;
		updateMenu();
	}
	
	/**
	 * Asks before deleting the single zero-based page; the question shows it one-based, so page 0
	 * appears as 1. Used for a context-menu delete without a selection and for swipe-to-delete.
	 */
	void deleteContent(final int page) {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    String alertText = getString(R.string.delete_page)
	    		+Integer.toString(page+1)+"?";
	    String yesText = getString(android.R.string.yes);
	    String noText = getString(android.R.string.no);
	
	    builder.setMessage(alertText)
	    .setCancelable(false)
	    .setPositiveButton(yesText, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Document.getDoc().deletePage(page);
			        ((FragmentActivityMDScan)getActivity()).backAsUpFlag = true;
			        ListView listView = getListView();
			        int topIndex = listView.getFirstVisiblePosition();
			        mAdapter.listChanged();
			        if(twoPaneMode)
			        	((PagesListActivity)getActivity()).updatePager();
			        listView.setSelectionFromTop(topIndex, 0);
			        updateTitle(getActivity());
				}
	    	})
	    	.setNegativeButton(noText, new DialogInterface.OnClickListener(){
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
	    	});
	    AlertDialog alert = builder.create();
	    alert.show();
	}
	
	
	public void expand(){
		expanded = true;
		updateMenu();
	}
	
	@Override
	public int getABarMenuID() {
		return R.menu.pages_list_abar;
	}

	@Override
	public int getMenuID() {
		// Two-pane mode uses the landscape menu resource.
		return twoPaneMode ? R.menu.fragment_pages_list_menu_land : R.menu.fragment_pages_list_menu;
	}

	@Override
	public int getTBarMenuID() {
		return R.menu.fragment_pages_list_tbar;
	}

	/**
	 * twoPaneMode must be set here, before setSwypeDrop and later handlers read it. Ads start only
	 * in single-pane mode. A batch processor that is already running is pointed at this activity
	 * so that its updates reach the current one.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

        if (getActivity().findViewById(R.id.two_pane) != null) 
        	twoPaneMode = true;
        else 
        	twoPaneMode = false;
        
        if (!twoPaneMode)
        	if(Customization.showAds)
                AdsManager.startAdsInView(getActivity());
        
        setSwypeDrop();
        Processor processor = Globals.getBatchProcessor();
        if (processor != null)
        	processor.setActivity(getActivity());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent imageReturnedIntent) { 
        // The camera result is tried first, then a gallery pick, then a PDF write, then a JPEGs
        // folder. Only the first of these that matches is handled.
        if (resultCode == Activity.RESULT_OK && CameraUtils.ProcessResult(getActivity(), requestCode, resultCode, imageReturnedIntent, false, "")) 
        {
            // After a successful camera result: refresh the pager, start bounds calculation when
            // auto-select is on, and always open SelectAreaActivity.
            if(twoPaneMode)
                ((PagesListActivity)getActivity()).updatePager();
            if(Prefs.getAutoSelect(getActivity())) {
            	Globals.startProcess(getActivity(), Processor.PROCESS.PROCESS_CALCBOUNDS, false, false);
            }
            startActivity(new Intent(getActivity(), SelectAreaActivity.class));
        }else if (resultCode == Activity.RESULT_OK && ImageFileUtils.ProcessResult(this, requestCode, resultCode, imageReturnedIntent, false, "")) 
        { 
            if(twoPaneMode)
                ((PagesListActivity)getActivity()).updatePager();
        }else if (requestCode == Globals.PDF_WRITE_CODE && resultCode == Activity.RESULT_OK)
        	PDFUtils.ProcessResult(this, requestCode, resultCode, imageReturnedIntent);
        else if (resultCode == Activity.RESULT_OK)
        	JPEGsSaver.ProcessResult(getActivity(), requestCode, resultCode, imageReturnedIntent);
        	
    }

	/**
	 * Throws IllegalStateException when the activity lacks Callbacks, and casts it to
	 * ActionBarActivity. When there is an action bar, it installs a custom share view whose PDF
	 * intent points at a temporary file named from the normalized project name. The PDF is written
	 * only when a share target is chosen. Finally, pages still waiting to be processed are either
	 * batch-processed at once or offered in a dialog.
	 */
	@Override
	public void onAttach(final Activity activity) {
		super.onAttach(activity);
		
		if (!(activity instanceof Callbacks)) 
			throw new IllegalStateException("Activity must implement fragment's callbacks.");

		mCallbacks = (Callbacks) activity;
		ActionBar actionBar = ((ActionBarActivity)activity).getSupportActionBar();
		if (actionBar != null) {
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_CUSTOM | ActionBar.DISPLAY_SHOW_TITLE);
            // The action bar's themed context is used on Ice Cream Sandwich and later so the
            // inflated view matches the bar's theme.
            View view = View.inflate(Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH ? actionBar.getThemedContext() : getActivity(),
            		R.layout.share_action_view, null);
            actionBar.setCustomView(view, new ActionBar.LayoutParams(Gravity.RIGHT));
            myShareActionProvider = new ShareActionProvider(getActivity());
            shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("application/pdf");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, Document.getDoc().getProjectName());
            pathToSend = Utils.tmpPdfFile(activity, Document.getDoc().getNormalizedProjectName()); 
            File file = new File(pathToSend);
            shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            myShareActionProvider.setShareIntent(shareIntent);
            shareListener = new ShareActionProvider.OnShareTargetSelectedListener() {
            	@Override
                public boolean onShareTargetSelected(ShareActionProvider provider, Intent intent) {
            		// The PDF is written to pathToSend when a target is picked, so shares always
            		// carry the document's current pages.
            		PDFUtils.saveDocAsPDF(Document.getDoc(), activity, pathToSend);
            		return false;
                }
            };
            myShareActionProvider.setOnShareTargetSelectedListener(shareListener);
            ActivityChooserView activityChooserView = (ActivityChooserView) view.findViewById(R.id.activity_chooser_view);
            activityChooserView.setProvider(myShareActionProvider);
            // Share-target history is kept under the name share_history.xml.
            activityChooserView.setActivityChooserModel(ActivityChooserModel.get(activity, "share_history.xml"));
            TypedValue value = new TypedValue();
            activity.getTheme().resolveAttribute(R.attr.shareActionProviderIcon, value, true);
            Drawable expandActivityOverflowButtonDrawable = activity.getResources().getDrawable(value.resourceId);            
            activityChooserView.setExpandActivityOverflowButtonDrawable(expandActivityOverflowButtonDrawable);
            activityChooserView.setDefaultActionButtonContentDescription(R.string.abc_shareactionprovider_share_with_application);
            activityChooserView.setExpandActivityOverflowButtonContentDescription(R.string.abc_shareactionprovider_share_with);
         }
		
		int numToProcess = Document.getDoc().numPageToProcess();
		if (numToProcess != 0)
		{
			// When the extra asks not to prompt, a new batch starts only if no batch processor
			// exists yet, which avoids starting a second one.
			if (activity.getIntent().getBooleanExtra(EXTRA_DONT_ASK_PROCESS, false))
			{
				if (Globals.getBatchProcessor() == null){
		    		Processor p = new Processor();
		        	p.startBatchProcess(activity, true, Document.getDoc().numPageToProcess());
		        	p.setActivity(activity);
				}
	        }
			else
			{
				askProcessPages(activity, numToProcess);
			}
		}
		updateTitle(activity);
	}
	
	/**
	 * Set by onCreateContextMenu and cleared after each context item. null means the command came
	 * from the options menu, so copy, paste and preview do nothing, and delete acts on the
	 * selection.
	 */
	AdapterView.AdapterContextMenuInfo contextMenuInfo = null;
		
	/**
	 * An empty name becomes the system "untitled" string. The document is saved, and the share
	 * subject and temporary PDF path are recomputed so that later shares use the new name.
	 */
	protected void rename() {
	    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	    builder.setTitle(getString(R.string.enter_project_name));
	    final EditText text = new EditText(getActivity());
	    text.setText(Document.getDoc().getProjectName() );
	    builder.setView(text);
	    builder.setPositiveButton(getString(android.R.string.ok), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int id) {
		                String projectName = text.getText().toString();
		                if (projectName.length() == 0)
		                	projectName = getActivity().getString(android.R.string.untitled); 
		                Document.getDoc().setProjectName(projectName);		                
		                Document.getDoc().save();
		                updateTitle(getActivity());
		                
		                pathToSend = Utils.tmpPdfFile(getActivity(), Document.getDoc().getNormalizedProjectName()); 
        				File file = new File(pathToSend);
        	        	shareIntent.putExtra(Intent.EXTRA_SUBJECT, Document.getDoc().getProjectName() );
		                shareIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
					}
	   	   	});
	    builder.setNegativeButton(getString(android.R.string.cancel), new DialogInterface.OnClickListener(){
			@Override
			public void onClick(DialogInterface dialog, int id) {		        	
			}
	   	   	});
	    builder.show();
		
		
	}
	
    /**
     * contextMenuInfo is cleared on both paths so that a later options-menu command is not taken
     * as a context-menu one.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
    	if(!processCommand(item.getItemId()))
        {
    		contextMenuInfo = null;
            return super.onContextItemSelected(item);
    	}else
        {
            contextMenuInfo = null;
            return true;
        }
	}
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
    }

    /**
     * Context information is kept only for the list's own rows. Outside edit mode, the simple
     * group shows only in single-pane mode and the selection group is hidden. Paste shows only
     * when the clipboard can paste.
     */
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
    	super.onCreateContextMenu(menu, v, menuInfo);
        MenuInflater inflater = getActivity().getMenuInflater();
        inflater.inflate(R.menu.pages_list_fragment_context_menu, menu);
        if (v == getListView())
        {
        	contextMenuInfo = (AdapterView.AdapterContextMenuInfo) menuInfo;
        	if(!editMode ){
        		menu.setGroupVisible(R.id.ctx_simple, !twoPaneMode);
        		menu.setGroupVisible(R.id.ctx_selected, false);
        	}
        	menu.setGroupVisible(R.id.ctx_paste_group, Clipboard.canPaste());
        } 
    }
    
    
    @Override
    @SuppressLint("NewApi")
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
    	 superOnCreateOptionsMenu(menu, inflater);
	}
    
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_pages_list, container, false);
		// Because && binds tighter than ||, the deco1 view stays visible in the lite screenshot
		// build with ads enabled and is left alone when the layout lacks it; in every other case
		// it is hidden.
		if (Customization.liteVersion(getActivity(), R.id.screenshot_version) && AdsManager.useAds != 0 ||
	    			view.findViewById(R.id.deco1) == null)
	    		{
	    		}
		else
			view.findViewById(R.id.deco1).setVisibility(View.GONE);
		return view;
	}

    @Override
    public void onDetach() {
        super.onDetach();
        // Restoring the no-op callbacks drops the reference to the detached activity.
        mCallbacks = sDummyCallbacks;
    }

    @Override
    public void onListItemClick(ListView listView, View view, int position, long id) {
        super.onListItemClick(listView, view, position, id);
 
       	// In edit mode a click only toggles selection; otherwise it makes the row the current page
       	// and tells the host activity.
       	if(editMode){    		
    		mAdapter.select(position);
    	}else{
    		Document.setCurPage(position);
    		mCallbacks.onItemSelected();
    	}
       	updateTitle(getActivity());
    }

	@Override
	public void onMultiplePicturesTaken() {
		// A fresh adapter shows the newly added pages before their batch processing starts.
		setListAdapter(mAdapter = new PagesListAdapter(getActivity()));
		Processor p = new Processor();
    	p.startBatchProcess(getActivity(), true, Document.getDoc().numPageToProcess());
    	p.setActivity(getActivity());
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
        return (processCommand(item.getItemId()) ) ? true : super.onOptionsItemSelected(item);
	}

	@Override
	public void onPictureTaken() {
		startActivity(new Intent(getActivity(), SelectAreaActivity.class));
	}

    @Override
    public void onResume() {
        super.onResume();
        // The adapter is rebuilt on every resume so that page changes made in other screens
        // appear. The share intent and listener are handed to the provider again.
        setListAdapter(mAdapter = new PagesListAdapter(getActivity()));
        myShareActionProvider.setShareIntent(shareIntent);
        myShareActionProvider.setOnShareTargetSelectedListener(shareListener);
    }
    
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
        if (mActivatedPosition != ListView.INVALID_POSITION) 
            outState.putInt(STATE_ACTIVATED_POSITION, mActivatedPosition);
    }
	
	public void onStateChanged(Processor.STATE newState) {
		// Only the processed state refreshes the list; other states are ignored.
		if (newState == Processor.STATE.STATE_PROCESSED)
			updateList();
	}

	/**
	 * Rebuilds the adapter after a batch step. In two-pane mode it refreshes the pager while pages
	 * are still pending and refreshes the whole pager once none are left. Exceptions are
	 * swallowed.
	 */
	public void onStateChangedBatch(Processor.STATE newState) {
		try{
			setListAdapter(mAdapter = new PagesListAdapter(getActivity()));
			ListView listView = getListView();
	        int topIndex = listView.getFirstVisiblePosition();
	        if(twoPaneMode)
	        	if(Document.getDoc().numPageToProcess() > 0)
	        		((PagesListActivity)getActivity()).updatePager();
	        	else
	        		((PagesListActivity)getActivity()).updateWholePager();
	        listView.setSelectionFromTop(topIndex, 0);
		}catch (Exception e)
		{
			
		}
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		if (savedInstanceState != null && savedInstanceState.containsKey(STATE_ACTIVATED_POSITION)) 
            setActivatedPosition(savedInstanceState.getInt(STATE_ACTIVATED_POSITION));
		
		// A stored theme value of 3 in two-pane mode gives the list a light grey background.
		if (Prefs.getTheme(getActivity()) == 3 && twoPaneMode)
			view.setBackgroundColor(Color.LTGRAY);
		// The list scrolls to the current page before the context menu is registered on it.
		setCurPage();
		registerContextMenu();
	}

	@Override
	public boolean processCommand(int cmdId) {
		boolean bRet = false;
        switch (cmdId) {
	    case R.id.ctx_view_source:
	    {
	    	preview();
	    	return true;
	    }
	    case R.id.action_edit_done:
	    {
	    	editMode = false;
        	updateList();
        	updateMenu();
	    	if(twoPaneMode)
	    		((PagesListActivity)getActivity()).doneEdit();
	    	updateTitle(getActivity());
	    	return true;
	    }
	    case R.id.action_edit:
	    {
	    	editMode = true;
        	updateList();
        	updateMenu();
	    	if(twoPaneMode)
	    		((PagesListActivity)getActivity()).edit();
	    	updateTitle(getActivity());
	    	return true;
	    }
	    case R.id.action_camera:
	    	camera();
	    	return true;
	    case R.id.action_gallery:
	    	ImageFileUtils.getImage(this);
	    	return true;
		case R.id.action_ocr:
	        selectOcrLanguage();
    		return true;
		case R.id.action_send:
			PDFUtils.saveDocAsPDF(this);
    		return true;
		case R.id.action_save_jpeg:
			JPEGsSaver.saveJPEGs(this);
    		return true;			
		case R.id.action_send_qmail:
		{
			new QuickMail(getActivity(), Document.getDoc(), false);
			return true;
		}
		case R.id.action_ship_jpegs_qmail:
		{
			Document.getDoc().sendzip(getActivity());
			return true;
		}
		case R.id.action_print_pdf:
		{
			PDFUtils.printPDF(getActivity());
			return true;
		}
		case R.id.ctx_reedit:
		{
			reedit();
			return true;
		}
		case R.id.action_delete:
			// From the context menu, a selection deletes the selection and no selection deletes
			// the pressed row; from the options menu, delete() requires a selection.
			if(contextMenuInfo != null)
	        {
				if (mAdapter.isSelected())
					delete();
				else
					deleteContent(contextMenuInfo.position);
	        }
	        else
	        	delete();
			updateTitle(getActivity());
			return true;
		case R.id.ctx_copy:
			copy();
			return true;
		case R.id.ctx_paste:
			paste();
			return true;
		case R.id.action_ocr_txt:
			viewAsText();
			return true;
		case R.id.action_create_new_doc:
			newDocFromSelected();
			updateTitle(getActivity());
			return true;			
		case R.id.action_select_all:
			selectAll();
			return true;
		case R.id.action_select_none:
			selectNone();
			return true;
		case R.id.action_rename: 
			rename();
			return true;
		default:
                break;
        }
		return bRet;
	}

	/**
	 * Both selection changes refresh the adapter so the row check marks redraw.
	 */
	protected void selectAll() {
		mAdapter.selectAll();
		mAdapter.listChanged();
	}
	
	protected void selectNone() {
		mAdapter.deselectAll();
		mAdapter.listChanged();
	}
	
    public void setActivateOnItemClick(boolean activateOnItemClick) {
		// Single choice lets setActivatedPosition check one row; none turns checking off.
		getListView().setChoiceMode(activateOnItemClick ? ListView.CHOICE_MODE_SINGLE : ListView.CHOICE_MODE_NONE);
	}
    
    public void setCurPage(){
		// Scrolls to the document's current page and rebuilds the title, which in two-pane mode
		// shows that page.
		getListView().setSelection(Document.getCurPage());
		updateTitle(getActivity());
    }
	
    public interface Callbacks {
        public void onItemSelected();
    }
    
    boolean ocrCanceled = false; 
    
    /**
     * Used only as a Runnable by the pool in ocr(), never started as its own thread. Each task
     * recognises one page and adds its results to the fragment's totals.
     */
    class OcrPageThread extends Thread {

		private int pageNum;
		final PagesListFragment fragment;
		Handler handler;

		OcrPageThread(PagesListFragment fragment, int pageNum, Handler handler) {
			this.fragment = fragment;
			this.pageNum = pageNum;
			this.handler = handler;
		}

		@Override
		public void run() {
	        // The pool's thread runs this, so the handler goes on that thread.
	        Thread.currentThread().setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler(){
	            @Override
	            public void uncaughtException(Thread thread, Throwable ex) {
	            	handler.sendEmptyMessage(-1);
	            }
	            
	        });
			// As used below, element 0 is the page's word count and element 1 its confidence; a
			// null result still counts the page as processed.
			int[] nn = Document.getDoc().getPage(pageNum).ocr(this.fragment.getActivity());
			// Several pool threads update the shared counters
			synchronized (this.fragment) {
				if (nn != null) {
					this.fragment.numWords += nn[0];
					this.fragment.confidence += nn[1];
				}
				this.fragment.numProcessedPages++;
				// Posting inside the lock makes the counts enter the queue in increasing order.
				handler.sendEmptyMessage(this.fragment.numProcessedPages);
			}
		}
	}     
    
    /**
     * Null when the list view is missing; while it exists, a drag turns swiping off and stopDrag
     * restores the preference.
     */
    SwipeDismissList swipeList = null;
    
    /**
     * Wires swipe-to-delete and drag-and-drop on the list. A swipe asks for confirmation through
     * deleteContent and offers no undo. A drop moves the page in the adapter, saves the document
     * and, in two-pane mode, shows the moved page. The cast requires the list to be a
     * DragDropListView.
     */
    void setSwypeDrop(){
    	
        ListView listView = getListView();
    	if(listView != null){
        SwipeDismissList.OnDismissCallback callback = new SwipeDismissList.OnDismissCallback()
        {
            public SwipeDismissList.Undoable onDismiss(AbsListView listView, final int position)
            {
                // The swiped row's adapter id is passed to deleteContent as the page index.
                final int id = (int)mAdapter.getItemId(position);
                final Runnable r = new Runnable()
          	      {
                	   public void run() 
                	   { 
                		   deleteContent(id);
                	   }
          	       };     
                getActivity().runOnUiThread(r);
                
                return null;
            }
        };
        SwipeDismissList.UndoMode mode = SwipeDismissList.UndoMode.SINGLE_UNDO;    
        
        swipeList = new SwipeDismissList(listView, callback, mode);
        // Swipe stays off unless the swipe-to-delete preference is on.
        swipeList.setSwipeDisabled(!Prefs.getSwipeToDel(getActivity()));
    	}else
    		swipeList = null;
    	
    	final DragDropListView dragDropListView = (DragDropListView) listView;
    	dragDropListView.setDropListener(new DragDropListView.DropListener() {
			public void drop(int from, int to) {
				mAdapter.drop(from, to);
				dragDropListView.setSelection(to);
				
				// The new order is saved right away, so a later screen reading the document sees
				// the moved page.
				Document.getDoc().save(); 

				if(twoPaneMode){
					((PagesListActivity)getActivity()).updatePager();
					Document.setCurPage(to);
					mCallbacks.onItemSelected();
				}
			}
		}
		);
        
    	dragDropListView.setRemoveListener(new DragDropListView.RemoveListener() {
			public void remove(int which) {
			mAdapter.remove(mAdapter.getItem(which));
			}
		}
		);
    	
    	dragDropListView.setDragListener(new DragDropListView.DragListener() {
			@Override
			public void startDrag() {
				swipeList.setSwipeDisabled(true);
			}

			@Override
			public void drag(int from, int to) {
			}

			@Override
			public void stopDrag() {
				swipeList.setSwipeDisabled(!Prefs.getSwipeToDel(getActivity()));
			}
		}
		);

    }
    
    /**
     * Does nothing before an adapter exists. It pushes editMode into the adapter and refreshes it,
     * keeping the first visible row in place.
     */
    void updateList(){
    	if (mAdapter != null){
		    int topIndex = getListView().getFirstVisiblePosition();
		    mAdapter.setEditMode(editMode);
		    mAdapter.listChanged();
		    getListView().setSelectionFromTop(topIndex, 0);
		}
    }
    
    

	@Override
	public void updateMenu(Menu menu) {
		if(menu != null){
			// OCR items are removed entirely when OCR is unsupported, not just hidden.
			if (!Customization.supportOCR()){
				menu.removeItem(R.id.action_ocr);
				menu.removeItem(R.id.action_ocr_txt);
			}
            // In two-pane mode expanded hides both bottom bars; otherwise, in either mode, edit
            // mode shows only the edit bar and normal mode only the normal bar.
            if (twoPaneMode)
            {
            	if (expanded){                	
                		menu.setGroupVisible(R.id.bottombar, false);
                		menu.setGroupVisible(R.id.bottombar_edit, false);
            	}else if(editMode){
                		menu.setGroupVisible(R.id.bottombar, false);
                		menu.setGroupVisible(R.id.bottombar_edit, true);
                }
                else
                {
	                menu.setGroupVisible(R.id.bottombar, true);
	                menu.setGroupVisible(R.id.bottombar_edit, false);
                }
            }
            else
            {
                if(editMode){                	
            		menu.setGroupVisible(R.id.bottombar, false);
            		menu.setGroupVisible(R.id.bottombar_edit, true);
                }
                else
                {
	    	        menu.setGroupVisible(R.id.bottombar, true);
	    	        menu.setGroupVisible(R.id.bottombar_edit, false);
                }
            }
		}
	}

}
