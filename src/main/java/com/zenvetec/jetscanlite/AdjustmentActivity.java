/*
 * Lets the user tune brightness, contrast and saturation of the document's current page with three
 * seek bars. onCreate restores the shared Document state and loads the page's reduced bitmap.
 * Every bar change redraws the preview through adjust. The full-size bitmap is loaded and
 * processed only when Done is picked. The activity closes at once when the current page yields no
 * preview.
 */
package com.zenvetec.jetscanlite;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;
import android.widget.SeekBar;

import com.galdatec.ImageSDK.ImageSDK;

/**
 * Brightness, contrast and saturation of the current page. The preview shows the scaled page;
 * Done applies the same values to the full page, saves it (undoable) and returns RESULT_OK.
 */
@SuppressWarnings("deprecation")
public class AdjustmentActivity extends ActionBarActivity implements SeekBar.OnSeekBarChangeListener {

	private ImageView image;
	private SeekBar brightness, contrast, saturation;
	private Bitmap preview, shown;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must run before getDoc below, so that a recreated activity reads the document that
		// onSaveInstanceState stored in this bundle.
		Document.restoreDocument(savedInstanceState);
		setContentView(R.layout.activity_adjustment);
		image = (ImageView) findViewById(R.id.adjust_image);
		brightness = (SeekBar) findViewById(R.id.adjust_brightness);
		contrast = (SeekBar) findViewById(R.id.adjust_contrast);
		saturation = (SeekBar) findViewById(R.id.adjust_saturation);
		brightness.setOnSeekBarChangeListener(this);
		contrast.setOnSeekBarChangeListener(this);
		saturation.setOnSeekBarChangeListener(this);

		Page page = Document.getDoc().getPage(Document.getCurPage());
		// A missing page or bitmap ends the activity here, because updatePreview would otherwise
		// work on a null preview.
		preview = page == null ? null : page.getPageBitmap(true);
		if (preview == null) {
			finish();
			return;
		}
		updatePreview();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		Document.storeDocument(outState);
	}

	/** Applies the controls' values to a copy of bm; 100 on each control leaves it unchanged. */
	private Bitmap adjust(Bitmap bm) {
		// Saturation goes first, by drawing bm through a color matrix into a fresh ARGB_8888
		// bitmap, so bm itself is left as it was. Progress 100 gives factor 1.0 and progress 0
		// gives grayscale.
		Bitmap out = Bitmap.createBitmap(bm.getWidth(), bm.getHeight(), Bitmap.Config.ARGB_8888);
		ColorMatrix cm = new ColorMatrix();
		cm.setSaturation(saturation.getProgress() / 100f);
		Paint paint = new Paint();
		paint.setColorFilter(new ColorMatrixColorFilter(cm));
		new Canvas(out).drawBitmap(bm, 0, 0, paint);
		// Brightness and contrast are passed as signed offsets from the bars' midpoint 100: a bar
		// at 130 passes 30 and a bar at 70 passes -30. out is returned as it stands after the
		// call.
		new ImageSDK(out.getWidth(), out.getHeight()).BrightnessContrast(out, brightness.getProgress() - 100,
				contrast.getProgress() - 100);
		return out;
	}

	private void updatePreview() {
		// The previous bitmap is recycled only after the ImageView has the new one, so the view
		// never holds a recycled bitmap.
		Bitmap old = shown;
		shown = adjust(preview);
		image.setImageBitmap(shown);
		if (old != null)
			old.recycle();
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		// preview stays null until onCreate has loaded it, and it stays null when that load
		// failed.
		if (preview != null)
			updatePreview();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.adjustment, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.done) {
			Page page = Document.getDoc().getPage(Document.getCurPage());
			// The full-resolution bitmap (false) is adjusted with the same bar values the preview
			// showed.
			Bitmap bm = page.getPageBitmap(false);
			if (bm != null) {
				// updateBU is called before savePageBitmap overwrites the page's image.
				page.updateBU();
				Bitmap out = adjust(bm);
				page.savePageBitmap(out, 90, true, false);
				// Both bitmaps are recycled after the save because neither is displayed.
				out.recycle();
				bm.recycle();
			}
			// RESULT_OK is returned even when no full bitmap could be loaded.
			setResult(RESULT_OK);
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
