/*
 * Runs the app's settings screen on the framework PreferenceActivity. On smaller screens, or below
 * Honeycomb, it merges four preference XML resources into one list and adds category headers
 * between them. On extra-large screens from Honeycomb on, it loads headers instead, and four
 * nested fragments each build one section. Both paths remove items the build or device can't use,
 * bind summaries to stored values, and attach folder-picker, OCR and mail click listeners.
 * showSettings records the theme before launching, and ProcessResult, called from the launching
 * activity, compares it afterwards to restart that activity if the theme changed. The payment
 * helpers live from onCreate to onDestroy.
 */
package com.zenvetec.jetscanlite;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.FragmentBreadCrumbs;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.preference.RingtonePreference;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.galdatec.FileSelector.FileOperation;
import com.galdatec.FileSelector.FileSelector;
import com.galdatec.FileSelector.OnHandleFileListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class SettingsActivity extends PreferenceActivity implements InAppData {
    /**
     * When true, the single merged list is used on every screen size; at false the choice depends
     * on API level and screen size.
     */
    private static final boolean ALWAYS_SIMPLE_PREFS = false;
    /**
     * Theme captured by showSettings just before this screen opens, and -1 until then. It is
     * static so that ProcessResult, which runs in the caller's activity after this one has
     * finished, can still read it.
     */
    private static int oldTheme = -1;


    /**
     * Call from the launching activity's onActivityResult; true means the result belonged to the
     * settings request and needs no further handling. resultCode and data are not read, so leaving
     * with Back still triggers the theme check. If the theme now stored differs from oldTheme, the
     * caller's colours are reapplied and the caller is restarted so it is rebuilt under the new
     * theme.
     */
    static boolean ProcessResult(Activity activity, int requestCode, int resultCode, Intent data)
    {
        if(requestCode == Globals.SETTINGS_CODE)
        {
            if (oldTheme != Prefs.getTheme(activity)) {
                Globals.setActivityColor(activity);
                reload(activity);
            }
            return true;
        }
        return false;
    }


    /**
     * onCreate creates at most one of these, chosen by Customization.PAYMENT; the other stays
     * null.
     */
    GoogleInapp googleInApp = null;
    SamsungInApp samsungInApp = null;

    /**
     * Returns the helper matching the configured payment kind, or null for other payment kinds and
     * before onCreate has run.
     */
    @Override
    public Object GetInAppData()
    {
        if(Customization.PAYMENT == Customization.Payment.GOOGLE_INAPP)
        {
            return googleInApp;
        }
        if(Customization.PAYMENT == Customization.Payment.SAMSUNG_INAPP)
        {
            return samsungInApp;
        }

        return null;
    }

    /**
     * Only the Google helper receives INAPP_CODE results, and when googleInApp is null such a
     * result is not passed on. Every other request code goes to the framework.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        if(requestCode == Globals.INAPP_CODE)
        {
            if(googleInApp != null)
                googleInApp.ProcessResult(this, requestCode, resultCode, data);
        }
        else
            super.onActivityResult(requestCode, resultCode, data);

    }

    /**
     * Restarts the activity with its own intent. Suppressing the transition on both sides of
     * finish, and adding the no-animation flag, lets the restart appear as a plain redraw rather
     * than a screen change.
     */
    public static void reload(Activity activity) {
        Intent intent = activity.getIntent();
        activity.overridePendingTransition(0, 0);
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.finish();
        activity.overridePendingTransition(0, 0);
        activity.startActivity(intent);
    }



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Only a missing "systemcamera" key triggers this write, which covers a first run with
        // empty preferences. A value the user has already stored, true or false, is left alone.
        if(Customization.CUR_MARKET == Customization.Markets.AMAZON)
        {
            Map<String, ?> prefsMap = PreferenceManager.getDefaultSharedPreferences(this).getAll();

            if ((prefsMap == null) || (prefsMap.size() == 0) || (prefsMap.get("systemcamera") == null))
                Prefs.setUseSystemCamera(this, true);
        }

        // start ties the helper to this activity; onDestroy stops it before the activity goes
        // away.
        if(Customization.PAYMENT == Customization.Payment.GOOGLE_INAPP)
        {
            googleInApp = new GoogleInapp();
            googleInApp.start(this);
        }
        if(Customization.PAYMENT == Customization.Payment.SAMSUNG_INAPP)
        {
            samsungInApp = new SamsungInApp();
            samsungInApp.start(this);
        }
    }


    /**
     * The merged list is built after onCreate has finished. In two-pane mode
     * setupSimplePreferencesScreen returns at once and the header fragments build each section
     * instead.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        setupSimplePreferencesScreen();
    }


    @Override
    public void onDestroy()
    {
        // Each helper that onCreate started is stopped before super.onDestroy runs.
        if(googleInApp != null) {
            googleInApp.stop(this);
        }
        if(samsungInApp != null) {
            samsungInApp.stop(this);
        }
        super.onDestroy();
    }



    /**
     * The framework asks this before creating a fragment named by a header or an intent extra.
     * Only the four section fragments pass, so any new section fragment must be added here or it
     * will not open.
     */
    @Override
    protected boolean isValidFragment(String fragmentName) {
        return(
                FoldersPreferenceFragment.class.getName().equals(fragmentName) ||
                GeneralPreferenceFragment.class.getName().equals(fragmentName) ||
                InterfacePreferenceFragment.class.getName().equals(fragmentName) ||
                OutputPreferenceFragment.class.getName().equals(fragmentName)
        );
    }




    /**
     * Each resource is pruned right after it is added, because findPreference only finds items
     * already inflated into the screen. The general section's category object is created but never
     * added, so only the later three sections get visible headers.
     */
    private void setupSimplePreferencesScreen() {
        if (!isSimplePreferences(this))
            return ;

        PreferenceCategory fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_general);
        addPreferencesFromResource(R.xml.pref_general);


        // The promocode item is kept, and opens the payment flow, only in promo-code payment
        // builds where gauss(this, 0) returns false; in every other case it is removed.
        Preference p = findPreference("promocode");

        if(p != null) {
            if (Customization.PAYMENT == Customization.Payment.PROMOCODE_PAYMENT && (!(new GaussBlur()).gauss(this, 0)))
            {
                p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        Payment.pay(SettingsActivity.this, null);

                        return true;
                    }
                });
            }
            else
            {
                PreferenceScreen ps = getPreferenceScreen();

                if(ps != null)
                    ps.removePreference(p);
            }
        }




        // The camera2 option stays only on API 21 and up, and only when
        // CameraActivity2.canCamera2() is true; on older APIs it is always removed.
        if( Build.VERSION.SDK_INT >= 21)
        {
            if( !CameraActivity2.canCamera2())
            {
                p = findPreference("usecamera2api");

                PreferenceScreen ps = getPreferenceScreen();

                if(ps != null)
                    ps.removePreference(p);
            }
        }
        else
        {
            p = findPreference("usecamera2api");

            PreferenceScreen ps = getPreferenceScreen();

            if(ps != null)
                ps.removePreference(p);
        }

        // When OCR is supported this item is used without a null check, so pref_general must
        // define "install_ocr".
        p = findPreference("install_ocr");

        // if No support OCR
        if(! Customization.supportOCR()) {
            PreferenceScreen ps = getPreferenceScreen();

            if(ps != null)
                ps.removePreference(p);
        }
        else
            p.setOnPreferenceClickListener(new OnClickListenerInstallOcr(this));




        p = findPreference("uninstall_ocr");

        // The uninstall item appears only when OCR is supported and Ocr.numIstalled reports at
        // least one install. The count is read once here, so an install or uninstall made from
        // this screen shows only after the list is rebuilt.
        if((! Customization.supportOCR()) || (Ocr.numIstalled(this) == 0)) {
            PreferenceScreen ps = getPreferenceScreen();

            if(ps != null)
                ps.removePreference(p);
        }
        else
            p.setOnPreferenceClickListener(new OnClickListenerUnInstallOcr(this));




        p = findPreference("try_usespen");

        // The pen option is removed unless drawing is supported in this build and
        // SPenPainter.canSupported accepts the device.
        if(! Customization.supportDraw() || !SPenPainter.canSupported(this)) {
            PreferenceScreen ps = getPreferenceScreen();

            if(ps != null)
                ps.removePreference(p);
        }



        // Besides its bound summary, a click on this item opens QuickMail for the current
        // document.
        p = findPreference("home_mail");

        if(p !=null){
            bindPreferenceSummaryToValue(p);

            p.setOnPreferenceClickListener(new OnClickListenerQuickMail(this));
        }



        p = findPreference("default_name");

        if(p != null) {
            bindPreferenceSummaryToValue(p);
        }



        // Adding the category before the resource makes its title appear above that section's
        // items in the merged list.
        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_interface);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_interface);



        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_header_folders);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_folders);



        fakeHeader = new PreferenceCategory(this);
        fakeHeader.setTitle(R.string.pref_export_output);
        getPreferenceScreen().addPreference(fakeHeader);
        addPreferencesFromResource(R.xml.pref_output);


        // add_text_to_pdf stays only when all four hold: OCR is supported, the OCR language list
        // is non-null, that list is non-empty, and Utils.canTextInPDF() is true. If any one fails,
        // the item is removed.
        p = findPreference("add_text_to_pdf");

        if((p!=null) && (!(Customization.supportOCR() && (Ocr.getIsoNames() != null) && (Ocr.getIsoNames().length != 0) && Utils.canTextInPDF()))) {

            PreferenceScreen ps = getPreferenceScreen();

            if(ps != null)
                ps.removePreference(p);
        }






        // defaults
        bindPreferenceSummaryToValue(findPreference("ui_layout"));
        // Summaries come from getString, so these list items must store string values; a stored
        // value that is not one of the entry values leaves the summary empty.
        bindPreferenceSummaryToValue(findPreference("ui_theme"));



        // folders
        int SDK_INT = Build.VERSION.SDK_INT;
        // Below API 19 the export-folder switch is removed and the two export folders are always
        // shown.
        if( SDK_INT < 19)
        {
            p = findPreference("use_export_folders");

            getPreferenceScreen().removePreference(p);
        }

        // For example, API 18 gives true whatever the switch says, while API 21 with the switch
        // off gives false, which removes pdfsdir and pagesdir. The switch is read once here, so
        // toggling it shows or hides the folders only after the list is rebuilt.
        boolean include = (SDK_INT < 19) || Prefs.getUseExportFolder(this);

        Preference pp = findPreference("pdfsdir");

        PreferenceScreen ps = getPreferenceScreen();

        if(include) {
            bindPreferenceSummaryToValue(pp);
            pp.setOnPreferenceClickListener(new OnClickListenerPDFsDir(this));
        }
        else
            ps.removePreference(pp);



        pp = findPreference("pagesdir");

        if(include) {
            bindPreferenceSummaryToValue(pp);
            pp.setOnPreferenceClickListener(new OnClickListenerPagesDir(this));
        }
        else
            ps.removePreference(pp);



        // The data folder is shown on every API level, with its summary and picker.
        pp = findPreference("mdscandir");
        bindPreferenceSummaryToValue(pp);
        pp.setOnPreferenceClickListener(new OnClickListenerMDScanDir(this));
    }


    /**
     * The three folder listeners follow one pattern. Each opens a FileSelector in a folder mode,
     * then passes the chosen path and its owned flag to a Utils.SetDirWithOwnedAlert, whose setDir
     * override stores the path and updates the summary. Being static, they reach the activity only
     * through their field.
     */
    private static class OnClickListenerPagesDir implements Preference.OnPreferenceClickListener {

        final SettingsActivity settingsActivity;

        OnClickListenerPagesDir(SettingsActivity settingsActivity)
        {
            this.settingsActivity = settingsActivity;
        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            OnHandleFileListener handleFile = new OnHandleFileListener() {
                public void handleFile(final String filePath, boolean owned) {
                    // The object is built and not kept. setDir sets the summary directly because
                    // the path is written through Prefs rather than through the preference, so the
                    // summary change listener is not triggered.
                    new Utils.SetDirWithOwnedAlert(settingsActivity, owned) {
                        void setDir(Activity activity) {
                            Prefs.setPagesDir(settingsActivity,filePath);
                            preference.setSummary(filePath);
                        }
                    };
                }
            };

            // FOLDER_SAVE_IMG is the picker mode for the pages folder; the PDF and data folders
            // use their own modes.
            FileSelector fileSelector = new FileSelector(settingsActivity, FileOperation.FOLDER_SAVE_IMG, handleFile, null);

            fileSelector.show();

            return true;
        }
    }



    private static class OnClickListenerPDFsDir implements Preference.OnPreferenceClickListener {

        final SettingsActivity settingsActivity;

        OnClickListenerPDFsDir(SettingsActivity settingsActivity)
        {
            this.settingsActivity = settingsActivity;
        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            OnHandleFileListener handleFile = new OnHandleFileListener() {
                public void handleFile(final String filePath, boolean owned) {
                    new Utils.SetDirWithOwnedAlert(settingsActivity, owned) {
                        void setDir(Activity activity) {
                            Prefs.setPDFsDir(settingsActivity, filePath);
                            preference.setSummary(filePath);
                        }
                    };
                }
            };

            FileSelector fileSelector = new FileSelector(settingsActivity, FileOperation.FOLDER_SAVE_PDF, handleFile, null);

            fileSelector.show();

            return true;
        }
    }


    private static class OnClickListenerMDScanDir implements Preference.OnPreferenceClickListener {

        final SettingsActivity settingsActivity;

        OnClickListenerMDScanDir(SettingsActivity settingsActivity)
        {
            this.settingsActivity = settingsActivity;
        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            OnHandleFileListener handleFile = new OnHandleFileListener() {
                public void handleFile(final String filePath, boolean owned) {
                    new Utils.SetDirWithOwnedAlert(settingsActivity, owned) {
                        void setDir(Activity activity) {
                            Prefs.setMDScanDir(settingsActivity,filePath);
                            preference.setSummary(filePath);
                            // Of the three folders, only the data folder runs Globals.init again
                            // once the new path is stored.
                            Globals.init(settingsActivity);
                        }
                    };
                }
            };

            FileSelector fileSelector = new FileSelector(settingsActivity, FileOperation.FOLDER_SAVE_DATA, handleFile, null);

            fileSelector.show();

            return true;
        }
    }


    private static class OnClickListenerQuickMail implements Preference.OnPreferenceClickListener {

        final SettingsActivity settingsActivity;

        OnClickListenerQuickMail(SettingsActivity settingsActivity)
        {
            this.settingsActivity = settingsActivity;
        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            // The mail form is opened for the document returned by Document.getDoc().
            new QuickMail(settingsActivity, Document.getDoc(), true);

            return true;
        }
    }


    private static class  OnClickListenerUnInstallOcr implements Preference.OnPreferenceClickListener {

        final SettingsActivity settingsActivity;

        OnClickListenerUnInstallOcr(SettingsActivity settingsActivity)
        {
            this.settingsActivity = settingsActivity;
        }

        @Override
        public boolean onPreferenceClick(final Preference preference) {
            Ocr.unInstallOcr(settingsActivity);

            return true;
        }
    }


    private static class  OnClickListenerInstallOcr implements Preference.OnPreferenceClickListener {

        final  SettingsActivity settingsActivity;
        OnClickListenerInstallOcr(SettingsActivity settingsActivity)
        {
            this.settingsActivity = settingsActivity;
        }


        @Override
        public boolean onPreferenceClick(final Preference preference) {
            Ocr.installOcr(settingsActivity);

            return true;
        }
    }




    /**
     * Called by other activities to open settings. The theme is recorded before launch so
     * ProcessResult can compare against it. CLEAR_TOP reuses an instance already in the task by
     * clearing the activities above it, and the result comes back under SETTINGS_CODE.
     */
    public static void showSettings(Activity activity){
        oldTheme = Prefs.getTheme(activity);

        Intent settings = new Intent(activity, SettingsActivity.class);
        settings.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);

        activity.startActivityForResult(settings, Globals.SETTINGS_CODE);
    }



    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if we are on a device running pre-Honeycomb android, the screen is
     * not extra-large, or it was forced by the ALWAYS_SIMPLE_PREFS flag.
     */
    private static boolean isSimplePreferences(Context context) {
        // For example, an extra-large tablet on API 21 gives false, so headers and fragments are
        // used, while a normal-size phone on API 21 gives true.
        return ALWAYS_SIMPLE_PREFS
                || Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeTablet(context);
    }


    /**
     * The framework's dark theme colours the right pane's header for a light background; the
     * header takes the dark theme's text colour instead.
     */
    @Override
    public void showBreadCrumbs(CharSequence title, CharSequence shortTitle) {
        // findViewsWithText matches every view in the window whose text contains the title,
        // ignoring case. The loop then recolours only the matches whose third ancestor is the
        // FragmentBreadCrumbs, so other matching text is left alone. Each match is cast to
        // TextView, and must have three ancestors.
        super.showBreadCrumbs(title, shortTitle);
        ArrayList<View> texts = new ArrayList<View>();
        if (title != null)
            getWindow().getDecorView().findViewsWithText(texts, title, View.FIND_VIEWS_WITH_TEXT);
        // A crumb's text sits in its item, in the crumbs' row, in the FragmentBreadCrumbs.
        for (View text : texts)
            if (text.getParent().getParent().getParent() instanceof FragmentBreadCrumbs)
                ((TextView) text).setTextColor(getResources().getColor(android.R.color.primary_text_dark));
    }

    /** {@inheritDoc} */
    @Override
    public boolean onIsMultiPane() {
        // Together with isSimplePreferences, this is true only on extra-large screens from
        // Honeycomb on, with ALWAYS_SIMPLE_PREFS off.
        return isXLargeTablet(this) && !isSimplePreferences(this);
    }

    /**
     * Helper method to determine if the device has an extra-large screen.
     * For example, 10" tablets are extra-large.
     */
    private static boolean isXLargeTablet(Context context) {
        // The masked size field runs small 1, normal 2, large 3, xlarge 4. A large screen gives 3
        // and returns false; an extra-large one gives 4 and returns true.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }




    /** {@inheritDoc} */
    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void onBuildHeaders(List<Header> target) {
        // In simple mode no headers are loaded, so the activity shows the list that
        // setupSimplePreferencesScreen builds.
        if (!isSimplePreferences(this)) {
            loadHeadersFromResource(R.xml.pref_headers, target);
        }
    }




/**
 * A preference value change listener that updates the preference's summary
 * to reflect its new value.
 */
private static Preference.OnPreferenceChangeListener sBindPreferenceSummaryToValueListener = new Preference.OnPreferenceChangeListener() {
    @Override
    public boolean onPreferenceChange(Preference preference, Object value) {
        // value must not be null. bindPreferenceSummaryToValue passes "" for a missing key, and an
        // empty string leads to an empty or silent summary depending on the preference type.
        String stringValue = value.toString();

        if (preference instanceof ListPreference) {
            // For list preferences, look up the correct display value in
            // the preference's 'entries' list.
            ListPreference listPreference = (ListPreference) preference;


            // The result is -1 when the value is not among the entry values, for example "" for an
            // unset key, and the summary is then cleared.
            int index = listPreference.findIndexOfValue(stringValue);

            // Set the summary to reflect the new value.
            preference.setSummary(
                    index >= 0
                            ? listPreference.getEntries()[index]
                            : null);
        } else if (preference instanceof RingtonePreference) {
            // For ringtone preferences, look up the correct display value
            // using RingtoneManager.
            if (TextUtils.isEmpty(stringValue)) {
                // Empty values correspond to 'silent' (no ringtone).
                preference.setSummary(R.string.pref_ringtone_silent);

            } else {
                Ringtone ringtone = RingtoneManager.getRingtone(
                        preference.getContext(), Uri.parse(stringValue));

                if (ringtone == null) {
                    // Clear the summary if there was a lookup error.
                    preference.setSummary(null);
                } else {
                    // Set the summary to reflect the new ringtone display
                    // name.
                    String name = ringtone.getTitle(preference.getContext());
                    preference.setSummary(name);
                }
            }

        } else {
            // For all other preferences, set the summary to the value's
            // simple string representation.
            preference.setSummary(stringValue);
        }
        // Returning true lets the framework store the new value after the summary has been
        // updated.
        return true;
    }
};

/**
 * Binds a preference's summary to its value. More specifically, when the
 * preference's value is changed, its summary (line of text below the
 * preference title) is updated to reflect the value. The summary is also
 * immediately updated upon calling this method. The exact display format is
 * dependent on the type of preference.
 *
 * @see #sBindPreferenceSummaryToValueListener
 */
static void bindPreferenceSummaryToValue(Preference preference) {
    // Set the listener to watch for value changes.
    preference.setOnPreferenceChangeListener(sBindPreferenceSummaryToValueListener);

    // Trigger the listener immediately with the preference's
    // current value.
    sBindPreferenceSummaryToValueListener.onPreferenceChange(preference,
            PreferenceManager
                    .getDefaultSharedPreferences(preference.getContext())
                    .getString(preference.getKey(), ""));
}





    /**
     * This fragment shows general preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class GeneralPreferenceFragment extends PreferenceFragment {
        /**
         * In two-pane mode this repeats the general-section pruning and wiring of
         * setupSimplePreferencesScreen, so a rule changed in one place must be changed in the
         * other too.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);



            addPreferencesFromResource(R.xml.pref_general);



            Activity activity = getActivity();

            // Under any other host everything below is skipped, so every item in pref_general
            // stays, with no listeners and no bound summaries.
            if(! (activity instanceof SettingsActivity))
                return ;


            // A final copy is needed because the anonymous click listener captures it.
            final Activity activity_fin = activity;
            Preference p = findPreference("promocode");

            if(p != null) {
                if (Customization.PAYMENT == Customization.Payment.PROMOCODE_PAYMENT && (!(new GaussBlur()).gauss(activity, 0)))
                {
                    p.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                        @Override
                        public boolean onPreferenceClick(Preference preference) {
                            Payment.pay(activity_fin, null);

                            return true;
                        }
                    });
                }
                else
                {
                    PreferenceScreen ps = getPreferenceScreen();

                    if(ps != null)
                        ps.removePreference(p);
                }
            }


            if( Build.VERSION.SDK_INT >= 21)
            {
                if( !CameraActivity2.canCamera2())
                {
                    p = findPreference("usecamera2api");

                    PreferenceScreen ps = getPreferenceScreen();

                    if(ps != null)
                        ps.removePreference(p);
                }
            }
            else
            {
                p = findPreference("usecamera2api");

                PreferenceScreen ps = getPreferenceScreen();

                if(ps != null)
                    ps.removePreference(p);
            }

            p = findPreference("install_ocr");

            // if No support OCR
            if(! Customization.supportOCR()) {
                PreferenceScreen ps = getPreferenceScreen();

                if(ps != null)
                    ps.removePreference(p);
            }
            else
                p.setOnPreferenceClickListener(new OnClickListenerInstallOcr(Objects.requireNonNull((SettingsActivity) activity)));



            p = findPreference("uninstall_ocr");

            // The installed count is read once, when the fragment is created.
            if((! Customization.supportOCR()) || (Ocr.numIstalled(getActivity()) == 0)) {
                PreferenceScreen ps = getPreferenceScreen();

                if(ps != null)
                    ps.removePreference(p);
            }
            else
                p.setOnPreferenceClickListener(new OnClickListenerUnInstallOcr(Objects.requireNonNull((SettingsActivity) activity)));




            p = findPreference("try_usespen");

            if(! Customization.supportDraw() || !SPenPainter.canSupported(activity)) {
                PreferenceScreen ps = getPreferenceScreen();

                if(ps != null)
                    ps.removePreference(p);
            }

            // The mail item gets the same summary binding and QuickMail listener as in the merged
            // list.
            p = findPreference("home_mail");

            if(p !=null){
                bindPreferenceSummaryToValue(p);

                p.setOnPreferenceClickListener(new OnClickListenerQuickMail(Objects.requireNonNull((SettingsActivity) activity)));
            }



            p = findPreference("default_name");

            if(p != null) {
                bindPreferenceSummaryToValue(p);
            }

        }
    }



    /**
     * This fragment shows interface preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class InterfacePreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // In two-pane mode the theme can be changed here too; ProcessResult notices the change
            // after the screen closes.
            addPreferencesFromResource(R.xml.pref_interface);


            // defaults
            bindPreferenceSummaryToValue(findPreference("ui_layout"));
            bindPreferenceSummaryToValue(findPreference("ui_theme"));

        }
    }



    /**
     * This fragment shows output preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class OutputPreferenceFragment extends PreferenceFragment {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // add_text_to_pdf is pruned here under the same four conditions used in the merged
            // list.
            addPreferencesFromResource(R.xml.pref_output);


            Preference p = findPreference("add_text_to_pdf");

            if((p!=null) && (!(Customization.supportOCR() && (Ocr.getIsoNames() != null) && (Ocr.getIsoNames().length != 0) && Utils.canTextInPDF()))) {

                PreferenceScreen ps = getPreferenceScreen();

                if(ps != null)
                    ps.removePreference(p);
            }

        }
    }




    /**
     * This fragment shows folder preferences only. It is used when the
     * activity is showing a two-pane settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public static class FoldersPreferenceFragment extends PreferenceFragment {
        /**
         * Only delegates to the framework; nothing is set up at attach time.
         */
        @Override
        public void onAttach(Activity activity) {
            super.onAttach(activity);
        }

        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(R.xml.pref_folders);


            // folders
            int SDK_INT = Build.VERSION.SDK_INT;
            // On API 19 and up the switch stays, and its stored value decides below whether the
            // export folders are shown.
            if( SDK_INT < 19)
            {
                Preference p = findPreference("use_export_folders");

                getPreferenceScreen().removePreference(p);
            }

            // The switch is read once, so toggling it takes effect only when this fragment is
            // created again.
            boolean include = (SDK_INT < 19) || Prefs.getUseExportFolder(getActivity());

            PreferenceScreen ps = getPreferenceScreen();

            Preference pp = findPreference("pdfsdir");

            if(include)
                bindPreferenceSummaryToValue(pp);
            else
                ps.removePreference(pp);



            pp = findPreference("pagesdir");
            bindPreferenceSummaryToValue(pp);

            if(include)
                bindPreferenceSummaryToValue(pp);
            else
                ps.removePreference(pp);



            pp = findPreference("mdscandir");
            bindPreferenceSummaryToValue(pp);

            // The summaries above are bound for any host, but the click listeners below need a
            // SettingsActivity.
            Activity activity = getActivity();

            if(! (activity instanceof SettingsActivity))
                return ;

            // Listeners are added only when include is true, because otherwise pdfsdir and
            // pagesdir have already been removed from the screen.
            if(include)
            {
                pp = findPreference("pdfsdir");
                pp.setOnPreferenceClickListener(new OnClickListenerPDFsDir(Objects.requireNonNull((SettingsActivity) activity)));



                pp = findPreference("pagesdir");
                pp.setOnPreferenceClickListener(new OnClickListenerPagesDir(Objects.requireNonNull((SettingsActivity) activity)));
            }


            // The data folder gets its picker on every API level and whatever the switch says.
            pp = findPreference("mdscandir");
            pp.setOnPreferenceClickListener(new OnClickListenerMDScanDir(Objects.requireNonNull((SettingsActivity) activity)));
        }
    }







}
