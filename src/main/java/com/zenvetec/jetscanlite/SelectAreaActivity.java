/*
 * Lets the user adjust the four corner points of the current page's shot before processing. It
 * also offers rotation, automatic bound detection, magnifier and mid-corner toggles, and a preset
 * chosen from an action-bar spinner. The page comes from the shared Document singleton. onCreate
 * restores the angle and any saved corners, onResume redraws the bitmap and reapplies them, and
 * onPause copies the view's corners back into curCorners and drops the bitmap. Processor callbacks
 * push detected corners into the view, and the done command writes the corners to the page, starts
 * processing with the chosen preset and navigates away.
 */
package com.zenvetec.jetscanlite;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBar.LayoutParams;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Spinner;
import android.widget.Toast;

public class SelectAreaActivity extends ActivityMDScan implements
		Processor.Callback, SelectAreaView.Callback {
	private static String LOG_TAG = "myLogs";

	private SelectAreaView view;
	/**
	 * Rotation in degrees, taken from the view, kept across pause and recreation so resume can
	 * reapply it to a freshly loaded bitmap.
	 */
	int mAngle;
	/**
	 * Four user-edited corners, null until a pause, rotation or restored state fills them; when
	 * set they override the page's stored corners on resume.
	 */
	Point curCorners[];

	/**
	 * Chooses what calc_bounds does and which icon it shows: CALCULATE runs automatic bound
	 * detection, RESET restores the page's default corners.
	 */
	public enum RESET_STATE {
		CALCULATE, RESET
	};

	RESET_STATE reset_state = RESET_STATE.CALCULATE;

	public int getABarMenuID() {
		return R.menu.select_area_action_bar;
	}

	public int getTBarMenuID() {
		return R.menu.select_area_toolbar;
	}

	public int getMenuID() {
		return R.menu.select_area;
	}

	protected String getHelpPage() {
		return "screen_area.html";
	}

	public SelectAreaActivity() {
		mAngle = 0;
		curCorners = null;
	}

	/**
	 * Order matters: page corners are set first, then the rotation, then curCorners, so
	 * in-progress edits win over the page's stored corners. On a missing page or bitmap it shows a
	 * toast and returns before reattaching to the processor.
	 */
	private void resume() {
		Document doc = Document.getDoc();
		Page page = doc.getPage(doc.getCurPage());
		if (page == null) {
			Toast.makeText(this, getString(R.string.cant_load_image),
					Toast.LENGTH_LONG).show();
			return;
		}

		Bitmap bitmap = page.getShotBitmap(true);
		if (bitmap == null) {
			Toast.makeText(this, getString(R.string.cant_load_image),
					Toast.LENGTH_LONG).show();
			return;
		}

		view.setImageBitmap(bitmap);
		view.setCorners(page.getCorners());

		if (mAngle != 0) {
			view.rotateBitmap(mAngle);
			view.fit();
		}

		if (curCorners != null) {
			view.setCorners(curCorners);
		}

		// Reattaches a running global processor so its state callbacks reach this instance after
		// recreation.
		Processor processor = Globals.getProcessor();
		if (processor != null)
			processor.setActivity(this);
	}

	protected void loadInterface() {

		setContentView(R.layout.activity_select_area);

		view = (SelectAreaView) findViewById(R.id.view);
		view.drawMagnifier(Prefs.getMagnifier(this));
		view.midCorners(Prefs.getMidcorners(this));

	}

	@Override
	protected Intent navigateUP() {

		Intent upIntent = new Intent(this, PagesListActivity.class);
		upIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

		return upIntent;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Make sure the request was successful
		if (resultCode == RESULT_OK) {

			if (CameraUtils.ProcessResult(this, requestCode, resultCode, data,
					false, "")) {

				Document doc = Document.getDoc();
				Page page = doc.getPage(doc.getCurPage());

				// A new shot starts unrotated with its own corners.
				mAngle = 0;
				curCorners = null;
				view.setImageBitmap(page.getShotBitmap(true));
				view.setCorners(page.getCorners());

				// With auto-select on, bound detection starts immediately and its result arrives
				// through onStateChanged.
				if (Prefs.getAutoSelect(this)) {
					Processor processor = new Processor();
					processor.startProcess(this,
							Processor.PROCESS.PROCESS_CALCBOUNDS, false, false);
					processor.setActivity(this);
				}

			}
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		updateMenu();
	}

	@SuppressLint("NewApi")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Document.restoreDocument(savedInstanceState);
		mAngle = 0;

		// A bundle always allocates curCorners, and any missing key falls back to the page's
		// stored value. For example, with no "Corner2x" key, x of corner 2 comes from
		// page.getCorners()[2].x.
		if (savedInstanceState != null) {
			mAngle = savedInstanceState.getInt("Angle", 0);

			curCorners = new Point[4];
			Page page = Document.getDoc().getPage(Document.getCurPage());
			for (int i = 0; i < 4; i++) {
				curCorners[i] = new Point();
				curCorners[i].x = savedInstanceState.getInt(
						"Corner" + Integer.toString(i) + "x",
						page.getCorners()[i].x);
				curCorners[i].y = savedInstanceState.getInt(
						"Corner" + Integer.toString(i) + "y",
						page.getCorners()[i].y);
			}
		}

		loadInterface();

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM
				| ActionBar.DISPLAY_SHOW_HOME
				| ActionBar.DISPLAY_HOME_AS_UP | ActionBar.DISPLAY_SHOW_TITLE);
		Context context;
		// The themed context makes the inflated spinner match the action bar's theme where that
		// API exists.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
			context = actionBar.getThemedContext();
		else
			context = this;
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View customNav = inflater
				.inflate(R.layout.action_bar_select_area, null);
		Spinner spinner = (Spinner) customNav.findViewById(R.id.spinner);

		CharSequence[] items = getResources().getTextArray(R.array.presets);
		ArrayAdapter<CharSequence> adapter = new ArrayAdapter<CharSequence>(
				this, R.layout.spinner_item, android.R.id.text1, items);

		adapter.setDropDownViewResource(R.layout.spinner_dropdown);
		spinner.setAdapter(adapter);
		spinner.setSelection(Prefs.getPreset(this));
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// The preset index is persisted immediately; the done command reads it back to
				// pick the process.
				Prefs.setPreset(SelectAreaActivity.this, position);
			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {
			}

		});

		actionBar.setCustomView(customNav, new LayoutParams(Gravity.RIGHT));

		Document doc = Document.getDoc();
		if (doc != null) {
			Page page = doc.getPage(doc.getCurPage());
			if (page != null) {
				// Corners still in their reset form offer calculation; otherwise the button offers
				// a reset.
				reset_state = page.isCornersReseted() ? RESET_STATE.CALCULATE : RESET_STATE.RESET;
			} else {
				Globals.error = Globals.ERROR.ERROR_MEMORY;
				Globals.showError(this);
				Log.d(LOG_TAG, "SelectAreaActivity.java page = null");
			}
		} else {
			Globals.error = Globals.ERROR.ERROR_MEMORY;
			Globals.showError(this);
			Log.d(LOG_TAG, "SelectAreaActivity.java Document.getDoc() = null");
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		superOnCreateOptionsMenu(menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		if (processCommand(item.getItemId()))
			return true;

		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		super.onPause();

		// Lazily allocates the array, because view.getCorners fills a caller-supplied array rather
		// than returning one.
		if (curCorners == null) {
			curCorners = new Point[4];
			for (int i = 0; i < 4; i++)
				curCorners[i] = new Point();
		}
		view.getCorners(curCorners);

		// Drops the bitmap reference while paused; resume reloads it from the page.
		view.setImageBitmap(null);

	}

	@Override
	public void onResume() {
		super.onResume();
		resume();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		// The document is stored in the same bundle so onCreate can restore it before reading the
		// page's corners as fallbacks.
		Document.storeDocument(savedInstanceState);
		savedInstanceState.putInt("Angle", mAngle);

		if (curCorners != null) {
			for (int i = 0; i < 4; i++) {
				savedInstanceState.putInt("Corner" + Integer.toString(i) + "x",
						curCorners[i].x);
				savedInstanceState.putInt("Corner" + Integer.toString(i) + "y",
						curCorners[i].y);
			}
		}

	}

	@Override
	public void onStateChanged(Processor.STATE state) {
		// Only the finished state matters. The detected corners are already in the page, so they
		// are copied into the view, the button switches to reset, and the global processor is
		// released.
		if (state == Processor.STATE.STATE_PROCESSED) {
			Document doc = Document.getDoc();
			Page page = doc.getPage(doc.getCurPage());

			view.setCorners(page.getCorners());
			view.invalidate();
			reset_state = RESET_STATE.RESET;
			updateMenu();

			Globals.resetProcessor();
		}
	}

	@Override
	public void onStateChangedBatch(Processor.STATE state) {
	}

	@Override
	public boolean processCommand(int command) {
		switch (command) {
		case R.id.done: {

			// Saving the rotated bitmap first keeps the stored shot in the same orientation as the
			// view whose corners are copied next.
			saveRotated();

			Document doc = Document.getDoc();
			Page page = doc.getPage(doc.getCurPage());

			// Fills the page's own corner array in place.
			view.getCorners(page.getCorners());

			Globals.startProcess(this,
					Processor.presetIndexToProcess(Prefs.getPreset(this)),
					true, false);

			// Layout 0 opens the single-page screen and any other value opens the list. Only
			// layout 1 asks the list to start expanded.
			int layout = Prefs.getLayout(this);
			Intent intent = new Intent(this,
					(layout == 0 ? PageActivity.class : PagesListActivity.class));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

			if (layout == 1)
				intent.putExtra(PagesListActivity.START_EXPANDED, true);
			startActivity(intent);

			return true;
		}

		case R.id.calc_bounds: {
			// The same command alternates: calculate starts detection (onStateChanged then sets
			// RESET), and reset restores default corners and returns to CALCULATE.
			if (reset_state == RESET_STATE.CALCULATE) {
				Processor processor = new Processor();
				processor.startProcess(this,
						Processor.PROCESS.PROCESS_CALCBOUNDS, false, false);
				processor.setActivity(this);
			} else {
				Document doc = Document.getDoc();
				Page page = doc.getPage(doc.getCurPage());

				page.resetCorners();
				view.setCorners(page.getCorners());
				view.invalidate();

				setResetState(RESET_STATE.CALCULATE);

			}

			return true;
		}

		case R.id.rotate_reverse:
			rotate(-90);
			return true;

		case R.id.rotate_forward:
			rotate(90);
			return true;

		case R.id.camera:
			CameraUtils.camera(this, Prefs.useSystemCamera(this), false);
			return true;

		case R.id.toggle_magnifier: {
			boolean magnifier = !Prefs.getMagnifier(this);
			view.drawMagnifier(magnifier);
			Prefs.setMagnifier(this, magnifier);
			updateMenu();
			return true;
		}

		case R.id.toggle_midcorners: {
			boolean midcorners = !Prefs.getMidcorners(this);
			view.midCorners(midcorners);
			Prefs.setMidcorners(this, midcorners);
			updateMenu();
			return true;
		}

		}
		return false;
	}

	/**
	 * Rebuilds the menu only on an actual change, so repeated calls with the same state cost
	 * nothing.
	 */
	public void setResetState(RESET_STATE reset_state) {
		if (reset_state != this.reset_state) {
			this.reset_state = reset_state;
			updateMenu();
		}
	}

	protected void updateMenu() {
		superUpdateMenu();
	}

	/**
	 * Ignores a null menu and skips any item it can't find. Checked states come from the
	 * preferences, and the bounds icon comes from reset_state.
	 */
	public void updateMenu(Menu menu) {
		boolean magnifier;
		boolean midcorners;

		if (menu != null) {
			MenuItem item = menu.findItem(R.id.toggle_magnifier);
			if (item != null) {
				magnifier = Prefs.getMagnifier(this);
				item.setChecked(magnifier);
			}

			item = menu.findItem(R.id.toggle_midcorners);
			if (item != null) {
				midcorners = Prefs.getMidcorners(this);
				item.setChecked(midcorners);
			}

			item = menu.findItem(R.id.calc_bounds);
			if (item != null) {
				item.setIcon(reset_state == RESET_STATE.CALCULATE ? R.drawable.select_bounds
						: R.drawable.rest_bounds);
			}
		}
	}

	/**
	 * Rotates bitmap and corners together so the corners stay on the same image points, then
	 * refits. mAngle is read back from the view instead of summed here, so it always matches the
	 * view's cumulative angle. The corners are then snapshotted so a later resume keeps them.
	 */
	private void rotate(int angle) {
		view.rotateBitmap(angle);
		view.rotateCorners(angle);
		view.fit();

		mAngle = view.getAngle();

		if (curCorners == null) {
			curCorners = new Point[4];
			for (int i = 0; i < 4; i++)
				curCorners[i] = new Point();
		}

		view.getCorners(curCorners);
	}

	private void saveRotated() {
		// Does nothing when unrotated. Otherwise it replaces the page's shot with the view's
		// rotated bitmap at quality 85.
		if (view.getAngle() != 0) {
			Bitmap bitmap = view.getBitmap();
			if (bitmap != null) {
				Document doc = Document.getDoc();
				Page page = doc.getPage(doc.getCurPage());
				page.saveShotBitmap(bitmap, 85);
			}
		}
	}

}
