/*
 * Plugs a freehand painter into the DrawActivity framework through the Painter base class.
 * createView reads the brush type preference into the shared PainterView brush settings, then adds
 * a full-size PainterView to the canvas layout and, when asked to repaint, shows the current
 * page's bitmap in it. The undo, redo and settings menu commands go to the view or to a settings
 * dialog, and both save methods hand off to the view. The view calls updateMenu() back after undo,
 * redo or a new stroke, so updateMenu(Menu) must have stored the menu before that happens.
 */
package com.galdatec.painter;

import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;

import com.zenvetec.jetscanlite.Document;
import com.zenvetec.jetscanlite.DrawActivity;
import com.zenvetec.jetscanlite.Page;
import com.zenvetec.jetscanlite.Painter;
import com.zenvetec.jetscanlite.Prefs;
import com.zenvetec.jetscanlite.R;

import java.io.FileOutputStream;

public class GeneralPainter extends Painter {

    PainterView view;

    Menu mainMenu;

    private void settings() {
        SettingsDlg dlg = new SettingsDlg(mContext, prefSuffics);
        dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dlg.show();
    }

    @Override
    public boolean createView(FrameLayout containerContent, RelativeLayout canvasView, boolean repaint, boolean scrollable, float scale) {


        // A preference of 0 selects BRUSH and 1 selects MARKER, while any other value keeps the
        // previous type. The type must be set before resolveType, because the type decides which
        // preferences are read.
        switch (Prefs.getGeneralBrushType(canvasView.getContext(), prefSuffics)) {
        case 0:
            PainterView.brushParams.type = BrushParams.DRAW_TYPE.BRUSH;
            break;
        case 1:
            PainterView.brushParams.type = BrushParams.DRAW_TYPE.MARKER;
            break;
        }
        PainterView.brushParams.resolveType(canvasView.getContext(), prefSuffics);

        // The view is created only after the shared settings are resolved, because each stroke
        // copies them when it begins.
        view = new PainterView(canvasView.getContext());
        view.setParent(this);
        canvasView.addView(view, RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        if (repaint) {
            Page p = Document.getDoc().getPage(Document.getCurPage());
            view.setImageBitmap(p.getPageBitmap(false));
        }
        return true;
    }

    @Override
    public void free() {
        view.free();
    }

    @Override
    public int getMenuID() {
        return R.menu.painter_menu;
    }

    @Override
    public INIT_RETURN init(DrawActivity parent) {
        super.init(parent);
        return INIT_RETURN.RET_OK;
    }

    @Override
    public boolean processCommand(int cmd) {
        // Returns false for commands it does not know, so the caller can handle them.
        switch (cmd) {
        case R.id.undo:
            view.undo();
            break;
        case R.id.redo:
            view.redo();
            break;
        case R.id.settings:
            settings();
            break;
        default:
            return false;
        }
        return true;
    }

    @Override
    public boolean saveAs(String dstFullPath) {
        return view.saveAs(dstFullPath);
    }

    @Override
    public boolean saveDrawing(FileOutputStream fos) {
        return view.saveDrawing(fos);
    }

    @Override
    public void saveSettingInfo() {
    }

    @Override
    public void updateMenu(Menu menu) {
        // The menu is stored so the view can refresh the icons later through updateMenu().
        mainMenu = menu;
        updateMenu();
    }

    /**
     * Dims the undo or redo icon when the matching stroke list in the view is empty. A missing
     * menu item is skipped.
     */
    public void updateMenu() {
        MenuItem mi;
        mi = mainMenu.findItem(R.id.undo);
        if (mi != null) {
            mi.setIcon(view.canUndo() ? R.drawable.ic_action_undo : R.drawable.ic_action_undo_dim);
        }
        mi = mainMenu.findItem(R.id.redo);
        if (mi != null) {
            mi.setIcon(view.canRedo() ? R.drawable.ic_action_redo : R.drawable.ic_action_redo_dim);
        }
    }

}
