/*
 * Lets the user adjust the painter's shared brush settings in a dialog: choose brush or marker,
 * set the size with a seek bar, and pick a color by tapping a preview. Every control writes
 * straight into the static PainterView.brushParams and saves the matching per-type value in Prefs
 * under the prefSuffics key passed to the constructor. After each change the embedded demo
 * PainterView rebuilds its preview with createDemo and invalidate, and updateButtons highlights
 * the active type. Fields are only filled in onCreate, so the listeners and helpers depend on it
 * having run first.
 */
package com.galdatec.painter;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.SeekBar;

import com.zenvetec.jetscanlite.Prefs;
import com.zenvetec.jetscanlite.R;

public class SettingsDlg extends Dialog implements
		ColorPickerDialog.OnColorChangedListener {
	
/**
 * prefSuffics is kept so every Prefs read and write from this dialog targets the same settings
 * set.
 */
public SettingsDlg(Context context, String prefSuffics) {
	super(context);
	
	this.prefSuffics = prefSuffics;
}

/**
 * Assigned in onCreate from the dlg_size layout and null before then.
 */
PainterView view;
ImageButton brushButton, markerButton, airbrushButton;
SeekBar sizeBar;
String prefSuffics;

/**
 * Stores the color in the shared params and persists it under the brush or marker key; an AIRBRUSH
 * type has no case here, so only the in-memory color changes before the demo is rebuilt.
 */
public void colorChanged(int color) {
	PainterView.brushParams.color = color;

	switch (PainterView.brushParams.type) {
	case BRUSH:
		Prefs.setGeneralBrushColor(getContext(), prefSuffics, PainterView.brushParams.color);
		break;

	case MARKER:
		Prefs.setGeneralMarkerColor(getContext(), prefSuffics, PainterView.brushParams.color);
		break;
	}

	view.createDemo(view.getWidth(), view.getHeight());
	view.invalidate();
}

/** Called when the dialog is first created. */
@Override
protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    // Inflate size choose dlg
    setContentView(R.layout.dlg_size);
    
    this.view = (PainterView) findViewById(R.id.view);
    // Demo mode makes this view render a sample stroke, which createDemo refreshes after each
    // change.
    view.setDemo(true);
    this.brushButton = (ImageButton) findViewById(R.id.brushButton);
    this.markerButton = (ImageButton) findViewById(R.id.markerButton);
    this.airbrushButton = (ImageButton) findViewById(R.id.airbrushButton);
    // Airbrush is not offered
    airbrushButton.setVisibility(ImageButton.GONE);
    this.sizeBar = (SeekBar) findViewById(R.id.sizeBar);
    // Progress 0..31 plus the offset of 1 gives sizes 1..32; a stored size of 8 shows as progress
    // 7.
    sizeBar.setMax(31);
    sizeBar.setProgress((int) (PainterView.brushParams.brushSize - 1));
    
    view.setOnClickListener(new View.OnClickListener() {

		public void onClick(View arg0) {
			selectColor();
		}
    	
    });
    
    brushButton.setOnClickListener(new View.OnClickListener() {

		public void onClick(View arg0) {
			// Type indexes written to Prefs are 0 for brush, 1 for marker and 2 for airbrush.
			Prefs.setGeneralBrushType(getContext(), prefSuffics, 0);
			
			PainterView.brushParams.color = Prefs.getGeneralBrushColor(getContext(), prefSuffics);
			
			// The type is set before resolveType, and the bar is synced afterwards from whatever
			// brushSize that call leaves.
			PainterView.brushParams.type = BrushParams.DRAW_TYPE.BRUSH;
			PainterView.brushParams.resolveType(getContext(), prefSuffics);
			// A programmatic setProgress reports fromUser as false, so the size listener does not
			// write this value back to Prefs.
			sizeBar.setProgress((int) (PainterView.brushParams.brushSize - 1));
			view.createDemo(view.getWidth(), view.getHeight());
			view.invalidate();
			
			updateButtons();
		}
    });

	markerButton.setOnClickListener(new View.OnClickListener() {

		public void onClick(View arg0) {
			Prefs.setGeneralBrushType(getContext(), prefSuffics, 1);

			PainterView.brushParams.color = Prefs.getGeneralMarkerColor(getContext(), prefSuffics);

			PainterView.brushParams.type = BrushParams.DRAW_TYPE.MARKER;
			PainterView.brushParams.resolveType(getContext(), prefSuffics);
			sizeBar.setProgress((int) (PainterView.brushParams.brushSize - 1));
			view.createDemo(view.getWidth(), view.getHeight());
			view.invalidate();
			
			updateButtons();
		}
	});

	airbrushButton.setOnClickListener(new View.OnClickListener() {

		public void onClick(View arg0) {
			Prefs.setGeneralBrushType(getContext(), prefSuffics, 2);

			PainterView.brushParams.color = Prefs.getGeneralBrushColor(getContext(), prefSuffics);

			PainterView.brushParams.type = BrushParams.DRAW_TYPE.AIRBRUSH;
			PainterView.brushParams.resolveType(getContext(), prefSuffics);
			sizeBar.setProgress((int) (PainterView.brushParams.brushSize - 1));
			view.invalidate();
			
			updateButtons();
		}
	});
	
    sizeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

		public void onProgressChanged(SeekBar seekBar, int progress,
				boolean fromUser) {
			
			// Skips programmatic updates such as the sync in the type buttons.
			if (fromUser) {
				// Reverses the offset: progress 31 becomes size 32.
				PainterView.brushParams.brushSize = progress + 1;
				
				// Only brush and marker sizes are persisted; other types change in memory only.
				switch (PainterView.brushParams.type) {
				case BRUSH:
					Prefs.setGeneralBrushSize(getContext(), prefSuffics, (int) PainterView.brushParams.brushSize);
					break;

				case MARKER:
					Prefs.setGeneralMarkerSize(getContext(), prefSuffics, (int) PainterView.brushParams.brushSize);
					break;
				}
				
				view.createDemo(view.getWidth(), view.getHeight());
				view.invalidate();
			}
		}

		public void onStartTrackingTouch(SeekBar seekBar) {
		}

		public void onStopTrackingTouch(SeekBar seekBar) {
		}
    	
    });
    
    // Highlights the type already in brushParams when the dialog opens.
    updateButtons();
  }

	/**
	 * Opens a picker seeded with the current color; its overriding colorChanged stores airbrush
	 * colors under the brush color key, just as for the brush.
	 */
	void selectColor() {
		// Select color for brush and marker

		ColorPickerDialog cpd = new ColorPickerDialog(getContext(), this,
				PainterView.brushParams.color) {

			public void colorChanged(int color) {
				PainterView.brushParams.color = color;

				switch (PainterView.brushParams.type) {
				case MARKER:
					Prefs.setGeneralMarkerColor(
							getContext(),
							prefSuffics,
							PainterView.brushParams.color);
					break;

				case AIRBRUSH:
					Prefs.setGeneralBrushColor(
							getContext(),
							prefSuffics,
							PainterView.brushParams.color);
					break;

				case BRUSH:
					Prefs.setGeneralBrushColor(
							getContext(),
							prefSuffics,
							PainterView.brushParams.color);
					break;
				}

				view.createDemo(view.getWidth(), view.getHeight());
				view.invalidate();
			}

		};

		// Requested before show, since window features must be set before the window content is
		// created.
		cpd.requestWindowFeature(Window.FEATURE_NO_TITLE);
		cpd.show();

	}
	
	/**
	 * Gives the active type's button its pressed image and resets the other two to their normal
	 * icons.
	 */
	void updateButtons() {
		switch (PainterView.brushParams.type) {
		case BRUSH:
			brushButton.setImageResource(R.drawable.button_pressed);
			markerButton.setImageResource(R.drawable.marker);
			airbrushButton.setImageResource(R.drawable.aerograf);
			break;

		case MARKER:
			brushButton.setImageResource(R.drawable.brush);
			markerButton.setImageResource(R.drawable.button_pressed_marker);
			airbrushButton.setImageResource(R.drawable.aerograf);
			break;

		case AIRBRUSH:
			brushButton.setImageResource(R.drawable.brush);
			markerButton.setImageResource(R.drawable.marker);
			airbrushButton.setImageResource(R.drawable.button_pressed_aerograf);
			break;
		}
	}
}
