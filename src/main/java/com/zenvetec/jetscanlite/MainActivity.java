/*
 * Start screen of the app. Its buttons open the camera, a batch dialog, the scan list or the
 * market page, and its menu ids go through processCommand. onCreate builds a billing helper only
 * for the payment mode in Customization.PAYMENT. GetInAppData hands that same helper to
 * Utils.purchase, and onDestroy stops whichever helper was built. onActivityResult offers each
 * result first to in-app purchase, then to settings, then to the camera. A finished single capture
 * leads on to SelectAreaActivity.
 */
package com.zenvetec.jetscanlite;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

/**
 * The start screen: take a photo, start a batch, open the scans; the menu holds settings and backup.
 */
public class MainActivity extends ActivityMDScan implements Sifts.SiftsInterface, View.OnClickListener, InAppData {

    private Sifts sifts;

    /**
     * For a given Customization.PAYMENT value, at most one of these two is non-null: the one
     * onCreate starts. Both stay null in any other payment mode.
     */
    GoogleInapp googleInApp = null;
    SamsungInApp samsungInApp = null;

    /** The billing helper of the configured payment mode, as the other screens hand it out. */
    public Object GetInAppData() {
        // The result is null outside the two in-app modes or before onCreate has run.
        // Utils.purchase then matches neither instanceof test and does nothing.
        if (Customization.PAYMENT == Customization.Payment.GOOGLE_INAPP)
            return googleInApp;
        if (Customization.PAYMENT == Customization.Payment.SAMSUNG_INAPP)
            return samsungInApp;
        return null;
    }

    protected String getHelpPage() { return "screen_main.html"; }

    protected Intent navigateUP() { return null; }

    public int getABarMenuID() { return R.menu.main; }

    public int getTBarMenuID() { return R.menu.main; }

    public int getMenuID() { return R.menu.main; }

    /** The purchase items of features already bought are hidden. */
    public void updateMenu(Menu menu) {
        for (int id : new int[] { R.id.inapp_adsopout, R.id.inapp_readpdf, R.id.inapp_ocr }) {
            MenuItem item = menu.findItem(id);
            // findItem gives null for an id that this menu resource lacks, so such an id is
            // skipped and not dereferenced.
            if (item != null)
                item.setVisible(Customization.liteVersion(this, id));
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        findViewById(R.id.main_camera).setOnClickListener(this);
        findViewById(R.id.main_batch).setOnClickListener(this);
        findViewById(R.id.main_scans).setOnClickListener(this);
        findViewById(R.id.buy_button).setOnClickListener(this);
        OldProject.checkOldProjects(this);
        // The activity passes itself as the Sifts listener so that onFinished can close it.
        // onDestroy dereferences this field.
        sifts = new Sifts(this, this);
        if (Customization.PAYMENT == Customization.Payment.GOOGLE_INAPP) {
            googleInApp = new GoogleInapp();
            googleInApp.start(this);
        }
        if (Customization.PAYMENT == Customization.Payment.SAMSUNG_INAPP) {
            samsungInApp = new SamsungInApp();
            samsungInApp.start(this);
        }
    }

    /**
     * Any click other than camera, buy or batch opens the scan list. The list screen is the folder
     * view or the flat document list, as the preference says.
     */
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.main_camera)
            CameraUtils.camera(this, Prefs.useSystemCamera(this), false);
        else if (id == R.id.buy_button)
            Payment.goToMarket(this);
        else if (id == R.id.main_batch)
            new BatchSettingsDlg(this, Prefs.getDefaultDocFolder(this));
        else
            startActivity(new Intent(this, Prefs.useFolders(this) ? FoldersActivity.class : DocumentsActivity.class));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        superOnCreateOptionsMenu(menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // processCommand is tried first, and only ids it does not handle reach the base class.
        return processCommand(item.getItemId()) || super.onOptionsItemSelected(item);
    }

    /**
     * Returns true for each id listed below and false for any other, which lets
     * onOptionsItemSelected fall back to the base class. The three store backups differ only in
     * the BACKUP_SERVICE value passed.
     */
    public boolean processCommand(int id) {
        if (id == R.id.settings)
            SettingsActivity.showSettings(this);
        else if (id == R.id.backup_store)
            new Backup().storeBackup(this, Backup.BACKUP_SERVICE.BACKUP_STORE);
        else if (id == R.id.backup_send)
            new Backup().storeBackup(this, Backup.BACKUP_SERVICE.BACKUP_STORE_SEND);
        else if (id == R.id.backup_dropbox)
            new Backup().storeBackup(this, Backup.BACKUP_SERVICE.BACKUP_DROPBOX);
        else if (id == R.id.restore_sd)
            new Backup().restoreFromSD(this);
        else if (id == R.id.restore_dropbox)
            new Backup().restoreFromDropBox(this);
        else if (id == R.id.purchase_full)
            Payment.goToMarket(this);
        else if (id == R.id.inapp_adsopout || id == R.id.inapp_readpdf || id == R.id.inapp_ocr)
            Utils.purchase(this, id);
        else if (id == R.id.exit)
            MoreSoft.app_stoped(this, true);
        else
            return false;
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The in-app request code ends handling here even when no Google helper exists, so
        // settings and camera never see it.
        if (requestCode == Globals.INAPP_CODE) {
            if (googleInApp != null)
                googleInApp.ProcessResult(this, requestCode, resultCode, data);
            return;
        }
        // A true result from SettingsActivity.ProcessResult ends handling before any camera
        // processing.
        if (SettingsActivity.ProcessResult(this, requestCode, resultCode, data))
            return;
        // A batch ends on any result (Back or the system camera's Cancel); a single shot only on OK.
        if ((resultCode == RESULT_OK || CameraUtils.batchMode())
                && CameraUtils.ProcessResult(this, requestCode, resultCode, data, true, Prefs.getDefaultDocFolder(this))
                && !CameraUtils.batchMode()) {
            // batchMode() is read again after ProcessResult has run, so its value at that moment
            // decides whether the area screen opens. With auto-select on, PROCESS_CALCBOUNDS is
            // started before SelectAreaActivity opens.
            if (Prefs.getAutoSelect(this))
                Globals.startProcess(this, Processor.PROCESS.PROCESS_CALCBOUNDS, false, false);
            startActivity(new Intent(this, SelectAreaActivity.class));
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        CameraUtils.onResume(this);
    }

    @Override
    public void onBackPressed() {
        // Back does not finish the activity directly but goes through MoreSoft.app_stoped with
        // false; the exit command passes true.
        MoreSoft.app_stoped(this, false);
    }

    /**
     * Keeps access to the default Back behaviour that onBackPressed replaces.
     */
    void processBackButton() {
        super.onBackPressed();
    }

    void processExit() {
        finish();
    }

    /** The licence check refused: the app ends. */
    public void onFinished() {
        finish();
    }

    @Override
    public void onDestroy() {
        // sifts is released first, then whichever billing helper onCreate started, and only then
        // the base class teardown runs.
        sifts.onDestroy();
        if (googleInApp != null)
            googleInApp.stop(this);
        if (samsungInApp != null)
            samsungInApp.stop(this);
        super.onDestroy();
    }
}
