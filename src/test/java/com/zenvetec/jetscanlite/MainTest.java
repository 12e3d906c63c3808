package com.zenvetec.jetscanlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.ListView;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The start screen (issue 3) and the settings it opens (issue 14). */
@RunWith(RobolectricTestRunner.class)
public class MainTest {
    Application app;

    @Before
    public void setUp() throws Exception {
        app = freshApp();
    }

    /**
     * What each screen test starts from: no processor left from an earlier test (a finished job
     * would be handed to the next screen), the permissions granted, and Globals' texture size
     * measured anew (Globals.init runs once per process; each test has fresh storage and preferences).
     */
    static Application freshApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Globals.resetProcessor();
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Field f = Globals.class.getDeclaredField("maxTextureSize");
        f.setAccessible(true);
        f.setInt(null, -1);
        return app;
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
    }

    MainActivity main() {
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity m = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        idle();
        return m;
    }

    /** The home screen from the launcher intent; the licence check (its server refuses) then ends it. */
    @Test
    public void launcherShowsHomeScreenWithTitleAndButtons() throws InterruptedException {
        MainActivity m = main();
        assertEquals("JetScan Lite", m.getSupportActionBar().getTitle().toString());
        assertTrue(m.getSupportActionBar().isShowing());
        int[] ids = {R.id.main_camera, R.id.main_batch, R.id.main_scans};
        String[] texts = {"Take a photo", "Batch scan", "My scans"};
        for (int i = 0; i < ids.length; i++) {
            Button b = (Button) m.findViewById(ids[i]);
            assertEquals(View.VISIBLE, b.getVisibility());
            assertEquals(texts[i], b.getText().toString());
        }
        for (int i = 0; i < 200 && !m.isFinishing(); i++) {
            Thread.sleep(25);
            idle();
        }
        assertTrue(m.isFinishing());
    }

    static void assertMarket(Intent market) {
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        assertEquals(Customization.appProMarketAddress, market.getDataString());
    }

    /** Buying (issue 18): Buy and the full-version item open its market page; each lock still on goes to the in-app helper. */
    @Test
    public void buyOpensTheFullVersionsPageAndFeatureItemsStartTheirPurchase() {
        MainActivity m = main();
        final List<String> asked = new ArrayList<String>();
        m.googleInApp = new GoogleInapp() {
            public boolean OCRPurchase(Activity a) { asked.add("ocr"); return false; }
            public boolean adsOpoutPurchase(Activity a) { asked.add("ads"); return false; }
        };
        m.findViewById(R.id.buy_button).performClick();
        assertMarket(shadowOf(m).getNextStartedActivity());
        assertTrue(shadowOf(m).clickMenuItem(R.id.purchase_full));
        assertMarket(shadowOf(m).getNextStartedActivity());
        assertTrue(shadowOf(m).clickMenuItem(R.id.inapp_ocr));
        assertTrue(shadowOf(m).clickMenuItem(R.id.inapp_adsopout));
        assertEquals(Arrays.asList("ocr", "ads"), asked);
        // Read PDF counts as bought, so its item is hidden; the others stay.
        Menu menu = m.actionBarMenu;
        assertFalse(menu.findItem(R.id.inapp_readpdf).isVisible());
        assertTrue(menu.findItem(R.id.inapp_ocr).isVisible() && menu.findItem(R.id.inapp_adsopout).isVisible());
    }

    /** The button of the offer of other apps, shown on exit, whose label is text. */
    static Button offerButton(String text) {
        AlertDialog offer = (AlertDialog) ShadowDialog.getLatestDialog();
        for (int which : new int[] { AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_NEUTRAL })
            if (text.equals(offer.getButton(which).getText().toString())) return offer.getButton(which);
        return null;
    }

    /** Remind me later in the offer of other apps brings it back at the next exit; No, thanks ends it. */
    @Test
    public void remindMeLaterKeepsTheOfferOfOtherAppsAndNoThanksEndsIt() {
        SharedPreferences ms = app.getSharedPreferences("moresoft", 0);
        ms.edit().putLong("ms_launch_count", 5).putLong("ms_date_firstlaunch", 1).commit();
        MainActivity m = main();
        assertTrue(shadowOf(m).clickMenuItem(R.id.exit));
        offerButton("Remind me later").performClick();
        idle();
        assertFalse(ms.getBoolean("ms_dontshowagain", false));
        assertTrue(shadowOf(m).clickMenuItem(R.id.exit));
        offerButton("No, thanks").performClick();
        idle();
        assertTrue(ms.getBoolean("ms_dontshowagain", false));
    }

    /** Settings from the menu: folders mode turned off there makes the scans button open the documents. */
    @Test
    public void foldersModeOffInSettingsMakesScansButtonOpenDocuments() {
        MainActivity m = main();
        assertTrue(shadowOf(m).clickMenuItem(R.id.settings));
        Intent settings = shadowOf(m).getNextStartedActivity();
        SettingsActivity s = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        idle();
        ListView list = s.getListView();
        int pos = -1;
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            Object item = list.getAdapter().getItem(i);
            if (item instanceof Preference && "use_folders".equals(((Preference) item).getKey())) pos = i;
        }
        assertTrue(((CheckBoxPreference) list.getAdapter().getItem(pos)).isChecked());
        list.performItemClick(null, pos, pos);
        idle();
        assertFalse(Prefs.useFolders(app));

        m.findViewById(R.id.main_scans).performClick();
        assertEquals(DocumentsActivity.class.getName(),
                shadowOf(m).getNextStartedActivity().getComponent().getClassName());
    }
}
