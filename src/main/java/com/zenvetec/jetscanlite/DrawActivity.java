/*
 * Hosts a drawing editor over the current document page and returns a result to the activity that
 * started it. onCreate picks a painter, passes it the view scale extra and the text and image
 * flags, and builds its view. The painter field is shared state: menu IDs, menu updates and
 * unhandled commands go to it, and a null painter leaves the screen without an editor. The done
 * command saves to the page's file and finishes with RESULT_OK, while home finishes with
 * RESULT_CANCELED without saving.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.FrameLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.galdatec.painter.GeneralPainter;

public class DrawActivity extends ActivityMDScan {

	/**
	 * Float extra read in onCreate; when the intent lacks it the scale defaults to 1.0f before
	 * being passed to createView.
	 */
	public static final String VIEW_FITSCALE = "com.jetscanlite.view_fitscale";	// input

	/**
	 * These three values are read only in onCreate, so they must hold their final values before
	 * super.onCreate returns control there.
	 */
	protected boolean useText = true;
	protected boolean useImage = true;
	protected String prefSuffics = "";


	Painter painter = null;

	/**
	 * Tries SPenPainter first. If its init is not OK, RET_NEEDINSTALL leaves painter null, and
	 * any other result falls back to GeneralPainter. A null painter turns the menu and command
	 * overrides below into no-ops.
	 */
	private void selectPainter() {
		painter = new SPenPainter();
		Painter.INIT_RETURN ret = painter.init(this);
		if (ret != Painter.INIT_RETURN.RET_OK) {
			if (ret == Painter.INIT_RETURN.RET_NEEDINSTALL) {
				painter = null;
			} else {
				painter = new GeneralPainter();
				painter.init(this);
			}
		}
	}

	/**
	 * Saves the painter's settings, refreshes the current page and writes the drawing to that
	 * page's file name. On success the activity finishes with RESULT_OK; on failure it shows a
	 * centered toast and stays open, so the user can try again.
	 */
	void done() {
		if (painter == null)
			return;

		painter.saveSettingInfo();

		int cp = Document.getCurPage();
		Document doc = Document.getDoc();
		Page page = doc.getPage(cp);
		page.updateBU();

		if (painter.saveAs(page.getPageFileName())) {
			Intent resultData = new Intent();
			setResult(Activity.RESULT_OK, resultData);
			finish();

		} else {
			Toast toast = Toast.makeText(this, getString(R.string.saving_fail),
					Toast.LENGTH_SHORT);
			toast.setGravity(Gravity.CENTER, 0, 0);
			toast.show();
		}
	}

	@Override
	public int getABarMenuID() {
		// Zero stands for no menu when there is no painter; the other two menu ID getters follow
		// the same rule.
		return painter != null ? painter.getABarMenuID() : 0;
	}

	@Override
	protected String getHelpPage() {
		return null;
	}

	@Override
	public int getMenuID() {
		return painter != null ? painter.getMenuID() : 0;
	}

	@Override
	public int getTBarMenuID() {
		return painter != null ? painter.getTBarMenuID() : 0;
	}

	@Override
	protected Intent navigateUP() {
		return null;
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		// The superclass rebuilds the menus only once they exist, so it runs without a painter too.
		super.onConfigurationChanged(newConfig);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.draw);

		selectPainter();
		// With no painter the draw layout is shown without any drawing view, and the setup below
		// is skipped.
		if (painter != null) {
			painter.setPrefSuffics(prefSuffics);
			FrameLayout rootView = (FrameLayout) findViewById(R.id.rootDrawView);
			RelativeLayout loadingView = (RelativeLayout) findViewById(R.id.LoadingPanel);

			Intent intent = getIntent();
			float vs = intent.getFloatExtra(VIEW_FITSCALE, 1.0f);
			painter.createView(rootView, loadingView, useImage, useText, vs);
		}

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true even without a painter, so the menu is still displayed but the superclass
		// never fills it.
		if (painter != null) superOnCreateOptionsMenu(menu);

		return true;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The painter is freed only after the superclass has finished its own teardown.
		if (painter != null)
			painter.free();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Commands go through processCommand first, and the superclass sees only the IDs it
		// reports as unhandled.
		if (processCommand(item.getItemId()))
			return true;
		else return super.onOptionsItemSelected(item);
	}

	@Override
	public boolean processCommand(int commandId) {
		// Starts as handled; only the default branch can clear it.
		boolean processed = true;
		switch (commandId) {
			case R.id.done:
				done();
				break;
			case android.R.id.home:
				Intent resultData = new Intent();
				setResult(Activity.RESULT_CANCELED, resultData);
				finish();
				break;
			default:
				// Unknown IDs go to the painter, and they count as unhandled when there is no
				// painter or the painter rejects them.
				if (painter != null) {
					if (!painter.processCommand(commandId))
						processed = false;
				} else
					processed = false;
				break;
		}
		return processed;
	}

	@Override
	public void updateMenu(Menu menu) {
		if (painter != null) painter.updateMenu(menu);
	}

}
