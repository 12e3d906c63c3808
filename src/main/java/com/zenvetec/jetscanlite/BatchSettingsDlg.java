/*
 * Shows a dialog for batch-scan settings. It first reads the saved auto-crop, preset and spy-mode
 * values from Prefs and shows them in a spinner and two checkboxes. The Start button writes the
 * current choices back to Prefs, dismisses the dialog and calls Batch.startBatch with the folder
 * it was given. Screen orientation is locked while the dialog is up. The spy checkbox is hidden
 * only when auto-crop is unchecked and the preset position is 0 or less, and this rule is applied
 * when the dialog opens, when the spinner changes and when auto-crop is clicked.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.app.Dialog;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.Spinner;
import android.widget.TextView;

public class BatchSettingsDlg {
    public BatchSettingsDlg(final Activity activity, final String folder) {

        // Locked before the dialog is built; the only unlock is in the dialog's onStop below, so
        // orientation stays fixed while the dialog is shown.
        Utils.lockScreenOrientation(activity);

        final boolean auto_crop = Prefs.getBatchAutoCrop(activity);
        final int preset = Prefs.getBatchPreset(activity);
        final boolean spy_mode = Prefs.getBatchSpyMode(activity);

        // The anonymous subclass puts the unlock in onStop rather than in the Start handler, so
        // the lock is released however the dialog is closed.
        final Dialog dialog = new Dialog(activity) {
            @Override
            public void onStop() {
                Utils.unLockScreenOrientation(activity);
                super.onStop();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.batch_dialog);
        final Spinner spinner = (Spinner) dialog.findViewById(R.id.batch_preset);
        final CheckBox box = (CheckBox) dialog.findViewById(R.id.batch_autocrop);
        box.setChecked(auto_crop);
        final CheckBox box2 = (CheckBox) dialog.findViewById(R.id.batch_spy);
        box2.setChecked(spy_mode);


        ArrayAdapter adapter = ArrayAdapter.createFromResource(activity,
                R.array.pref_preset_titles, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The stored preset is used directly as the spinner position, so it indexes into
        // pref_preset_titles, with 0 being the first title.
        spinner.setSelection(preset);
        final TextView note = (TextView) dialog.findViewById(R.id.batch_notes);
        // The note is only overwritten when a nonzero preset is combined with a device where
        // Globals.numProcessors() is below 2; otherwise it keeps the layout's text.
        if (preset > 0) {
            if (Globals.numProcessors() < 2) {
                note.setText(R.string.false_colors_note);
            }
        }
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // Example: auto-crop off with position 0 hides spy mode, while auto-crop off with
                // position 2 shows it.
                if (!box.isChecked() && position <= 0) {
                    box2.setVisibility(View.INVISIBLE);
                } else {
                    box2.setVisibility(View.VISIBLE);
                }

                // When Globals.numProcessors() is 2 or more the note is never changed here.
                if (Globals.numProcessors() < 2) {
                    if (position > 0) {
                        note.setText(R.string.false_colors_note);
                    } else {
                        note.setText(R.string.batch_notes);
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }

        });

        // Applies the same visibility rule to the saved values, so the dialog opens in the state
        // the listeners would produce.
        if (!auto_crop) {
            if (preset == 0) {
                box2.setVisibility(View.INVISIBLE);
            }
        }
        box.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Mirrors the spinner rule, reading the spinner's current position instead of the
                // saved preset.
                if (!box.isChecked() && spinner.getSelectedItemPosition() <= 0) {
                    box2.setVisibility(View.INVISIBLE);
                } else {
                    box2.setVisibility(View.VISIBLE);
                }
            }
        });


        Button button = (Button) dialog.findViewById(R.id.batch_start);
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three choices are saved before dismissing, so they become the starting
                // values the next time this dialog opens. Spy mode is saved even when its checkbox
                // is hidden.
                boolean auto_crop = box.isChecked();
                Prefs.setBatchAutoCrop(activity, auto_crop);
                boolean spy_mode = box2.isChecked();
                Prefs.setBatchSpyMode(activity, spy_mode);
                int preset = spinner.getSelectedItemPosition();
                Prefs.setBatchPreset(activity, preset);
                dialog.dismiss();

                Batch.startBatch(activity, false, folder);


            }
        });

        dialog.show();

    }

}
