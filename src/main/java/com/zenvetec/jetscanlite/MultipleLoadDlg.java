/*
 * Shows a dialog for importing several picked images at once, with an auto-crop checkbox and a
 * processing-preset spinner that both start from saved preferences. The screen orientation stays
 * locked from construction until the dialog stops. Pressing the button starts a task that saves
 * both choices, closes the dialog and loads each non-null URI into the document. When auto-crop or
 * a preset is chosen, the task also marks each newly added last page for processing. After that,
 * the callbacks are told the pictures were taken.
 */
package com.zenvetec.jetscanlite;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("NewApi")
public class MultipleLoadDlg {
	public MultipleLoadDlg(final Activity activity,
			final ImageFileUtils.Callbacks callbacks,
			final ArrayList imageUris, final boolean newDoc,
			final String docName) {

		// Unlocked again in the dialog's onStop, so every way of closing the dialog releases the
		// lock.
		Utils.lockScreenOrientation(activity);

		final boolean isChecked = Prefs.getMultipleLoadAutoCrop(activity);
		final int preset = Prefs.getMultipleLoadPreset(activity);

		final Dialog dialog = new Dialog(activity) {
			@Override
			public void onStop() {
				Utils.unLockScreenOrientation(activity);
				super.onStop();
			}
		};
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		dialog.setContentView(R.layout.multiple_load_dlg);
		dialog.findViewById(R.id.preview).setVisibility(View.GONE);

		final Spinner spinner = (Spinner) dialog.findViewById(R.id.spinner1);
		final CheckBox box = (CheckBox) dialog.findViewById(R.id.checkBox1);
		box.setChecked(isChecked);

		ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
				activity, R.array.autoproccessing_options_array,
				android.R.layout.simple_spinner_item);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		spinner.setAdapter(adapter);
		spinner.setSelection(preset);

		final TextView note = (TextView) dialog.findViewById(R.id.highspeed_note);
		// The speed note only matters on single-processor devices with a non-zero preset, so
		// otherwise it starts hidden.
		if (preset <= 0 || Globals.numProcessors() >= 2)
			note.setVisibility(View.GONE);
		else {
			note.setText(R.string.highspeed_note);
		}
		spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view,
					int position, long id) {
				// On multi-core devices the note is left untouched, which keeps it hidden there.
				if (Globals.numProcessors() < 2) {
					if (position > 0) {
						note.setText(R.string.highspeed_note);
						note.setVisibility(View.VISIBLE);
					} else
						note.setText(R.string.medspeed_note);
				}
			}

			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
		});

		box.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});

		Button btn = (Button) dialog.findViewById(R.id.button1);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				new TaskWithProgress(activity) {

					@Override
					void process() {
						boolean autocrop = box.isChecked();
						Prefs.setMultipleLoadAutoCrop(activity, autocrop);
						int preset = spinner.getSelectedItemPosition();
						Prefs.setMultipleLoadPreset(activity, preset);

						dialog.dismiss();

						// With preset 0 and no auto-crop, pages are only loaded and never marked
						// or re-saved.
						boolean processing = (autocrop || preset > 0);
						int k = 0;
						int n = imageUris.size();
						for (int i = 0; i < n; i++) {
							final Uri uri = (Uri) imageUris.get(i);
							// k counts loaded URIs, not loop steps, so skipped nulls don't use up
							// the first slot; for [null, a, b] with newDoc, only a gets true.
							boolean flag = newDoc ? (k == 0) : false;

							if (uri == null)
								continue;

							ImageFileUtils.loadUri(uri, activity, flag, docName);
							k++;

							// only mark the page for processing if auto-crop
							// or a preset is selected
							if (!processing)
								continue;

							// get the last page of the document
							final Document doc = Document.getDoc();
							// The page loadUri just added is taken to be the last one; an empty
							// document is skipped.
							int pn = doc.numPages();
							if (pn <= 0)
								continue;
							final Page page = doc.getPage(pn - 1);

							page.needProcessing(preset, autocrop);
							page.save();
						}
					}

					@Override
					void postprocess() {
						// May be null, in which case the import still runs and simply notifies no
						// one.
						if (callbacks != null)
							callbacks.onMultiplePicturesTaken();
					}
				};
			}
		});

		dialog.show();
	}
}
