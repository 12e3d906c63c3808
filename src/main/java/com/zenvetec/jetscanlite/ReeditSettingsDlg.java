/*
 * Shows re-edit settings for a set of selected pages and, on save, stores the choices and starts
 * the re-edit. Screen orientation is locked on entry and unlocked in the dialog's onStop, so every
 * way of closing the dialog releases the lock. The dialog reuses the general settings layout,
 * hides its crop display title and relabels the filter title. The spinner position is the preset
 * value itself: it is set from the stored preset and saved back as the selected position.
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

import java.util.ArrayList;

public class ReeditSettingsDlg {
    public ReeditSettingsDlg(final Activity parent, final ArrayList selected_pages) {
        // Locked before the dialog exists; the matching unlock is in onStop below.
        Utils.lockScreenOrientation(parent);
        final boolean defaultAutoCropOn = Prefs.getReeditAutoCrop(parent);
        final int contrastPreset = Prefs.getReeditPreset(parent);

        final Dialog dialog = new Dialog(parent) {
            @Override
                public void onStop() {
                Utils.unLockScreenOrientation(parent);
                super.onStop();
            }
        };
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.settings);

        dialog.findViewById(R.id.display_crop_title).setVisibility(View.GONE);
        ((TextView) dialog.findViewById(R.id.one_filer_title)).setText(R.string.enhancement_filters);

        final Spinner spinner = (Spinner) dialog.findViewById(R.id.filter_preset);
        final CheckBox cb_autocrop = (CheckBox) dialog.findViewById(R.id.enable_autocrop);
        cb_autocrop.setChecked(defaultAutoCropOn);

        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(parent, R.array.contrast_presets, android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        // The stored preset must be a valid index into contrast_presets, since it is used directly
        // as the spinner position.
        spinner.setSelection(contrastPreset);
        final TextView note = (TextView) dialog.findViewById(R.id.preset_note);
        // The slowness note appears only on devices with fewer than two processors, and only for a
        // preset other than position 0.
        if (contrastPreset > 0  && Globals.numProcessors() < 2)
            note.setText(R.string.filters_may_be_slow);
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> arg0, View arg1, int position, long arg3) {
                if (Globals.numProcessors() < 2) {
                    // Position 0 clears the note; on devices with two or more processors the note
                    // is never touched.
                    if (position > 0)
                        note.setText(R.string.filters_may_be_slow);
                    else
                        note.setText("");
                }
                
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });
        cb_autocrop.setOnClickListener( new View.OnClickListener() {
                public void onClick(View view) {
                }
            });
        final Button btn = (Button) dialog.findViewById(R.id.save_settings);
        btn.setOnClickListener(new View.OnClickListener() {
                public void onClick(View view) {
                    boolean autocrop_on = cb_autocrop.isChecked();
                    Prefs.setReeditAutoCrop(parent, autocrop_on);
                    int new_contrastPreset =  spinner.getSelectedItemPosition();
                    Prefs.setReeditPreset(parent, new_contrastPreset);
                    // Prefs are written before the dialog closes and the re-edit runs, so
                    // reeditPages is called with the same preset and autocrop values that were
                    // saved, applied to the pages passed in.
                    dialog.dismiss();
                    Document.getDoc().reeditPages(parent, new_contrastPreset, autocrop_on, selected_pages);
                }
            });
        dialog.show();
    }
}
