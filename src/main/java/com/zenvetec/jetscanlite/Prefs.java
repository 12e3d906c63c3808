/*
 * Static accessors that read and write individual user settings in the app's default
 * SharedPreferences, each looking up the store again from the Context it is given, so no state
 * lives in this class. Getters return a fixed default, or in a few cases one computed from the
 * device or build, when a key has never been written. Every setter commits at once with commit(),
 * which writes synchronously on the calling thread and ignores the returned success flag. Several
 * settings are kept as numeric strings and parsed on read, so the same key must always be written
 * as a string. Settings taking a suffix keep one independent value per suffix string.
 */
package com.zenvetec.jetscanlite;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.hardware.camera2.CaptureRequest;
import android.os.Build;
import android.preference.PreferenceManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class Prefs {
	/**
	 * Unlike most integer settings here, the preset defaults to 1 rather than 0 when nothing has
	 * been stored.
	 */
	public static int getPreset(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		int res = prefs.getInt("preset", 1);

		return res;
	}

	public static void setPreset(Context context, int i) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putInt("preset", i);
		editor.commit();
	}

	/**
	 * Returns 0 until setFolder has stored a value.
	 */
	public static int getFolder(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		int res = prefs.getInt("folder", 0);

		return res;
	}

	public static void setFolder(Context context, int folder) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putInt("folder", folder);
		editor.commit();
	}

	/**
	 * Returns "" both when no directory was stored and when the stored path no longer exists on
	 * disk, so callers only need to test for an empty string.
	 */
	public static String getPDFsDir(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String res = prefs.getString("pdfsdir", "");

		if ((res.length() != 0) && (!new File(res).exists()))
			return "";

		return res;
	}

	/**
	 * Same rule as getPDFsDir: a stored path that has disappeared is reported as "".
	 */
	public static String getPagesDir(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String res = prefs.getString("pagesdir", "");

		if ((res.length() != 0) && (!new File(res).exists()))
			return "";

		return res;
	}

	/**
	 * Same rule as getPDFsDir, applied to its own key.
	 */
	public static String getMDScanDir(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String res = prefs.getString("mdscandir", "");

		if ((res.length() != 0) && (!new File(res).exists()))
			return "";

		return res;
	}

	/**
	 * Stores the path as given; nothing checks that it exists until the matching getter reads it
	 * back.
	 */
	public static void setPDFsDir(Context context, String dir) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putString("pdfsdir", dir);
		editor.commit();
	}

	public static void setPagesDir(Context context, String dir) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putString("pagesdir", dir);
		editor.commit();
	}

	public static void setMDScanDir(Context context, String dir) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putString("mdscandir", dir);
		editor.commit();
	}

	/**
	 * Defaults to null rather than "", so callers must check for null before using the result.
	 */
	public static String getCurSignature(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String res = prefs.getString("cursignature", null);

		return res;
	}

	public static void setCurSignature(Context context, String sig) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putString("cursignature", sig);
		editor.commit();
	}

	/**
	 * Fills the caller's array rather than returning a value; size must have room for two
	 * elements. Index 0 always gets the shorter side and index 1 the longer, in inches for the
	 * named standard sizes; for example "Letter" gives 8.5 and 11.0.
	 */
	public static void getPaperSize(Context context, float[] size) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String s = prefs.getString("papersize", "A4");

		if (s.equals("A4")) {
			size[0] = 8.27f;
			size[1] = 11.69f;
		} else if (s.equals("Letter")) {
			size[0] = 8.5f;
			size[1] = 11.0f;
		} else if (s.equals("Legal")) {
			size[0] = 8.5f;
			size[1] = 14f;
		} else if (s.equals("Executive")) {
			size[0] = 7.25f;
			size[1] = 10.5f;
		} else if (s.equals("Tabloid")) {
			size[0] = 11f;
			size[1] = 17f;
		} else if (s.equals("A3")) {
			size[0] = 11.69f;
			size[1] = 16.54f;
		} else if (s.equals("B4")) {
			size[0] = 10.12f;
			size[1] = 14.33f;
		} else if (s.equals("B5")) {
			size[0] = 7.17f;
			size[1] = 10.12f;
		} else if (s.equals("Business card")) {
			size[0] = 2.125f;
			size[1] = 3.37f;
		} else if (s.equals("US Business card")) {
			size[0] = 2.0f;
			size[1] = 3.5f;
		} else if (s.equals("Envelope #10")) {
			size[0] = 4.125f;
			size[1] = 9.5f;
		} else if (s.equals("Envelope Monarch")) {
			size[0] = 3.875f;
			size[1] = 7.5f;
		} else {
			size[0] = 8.27f;
			size[1] = 11.69f;
		}
	}

	/**
	 * Maps a stored level index to a quality number: "0" gives 85, "1" gives 50, "2" gives 30. Any
	 * other integer keeps the initial 85.
	 */
	public static int getQuality(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String s = prefs.getString("quality", "0");
		int q = 85;

		// A stored string that is not an integer makes parseInt throw NumberFormatException.
		switch (Integer.parseInt(s)) {
		case 0:
			q = 85;
			break;
		case 1:
			q = 50;
			break;
		case 2:
			q = 30;
			break;
		}

		return q;
	}

	/**
	 * The theme index is stored as a string and parsed, so a non-numeric value throws
	 * NumberFormatException.
	 */
	public static int getTheme(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String s = prefs.getString("ui_theme", "0");

		return Integer.parseInt(s);
	}

	/**
	 * Only indices 1 and 3 count as light. Index 0, index 2 and any unknown value are treated as
	 * dark.
	 */
	static boolean isThemeLight(Context context) {
		switch (getTheme(context)) {
		case 0:
		default:
			return false;
		case 1:
			return true;
		case 2:
			return false;
		case 3:
			return true;
		}
	}

	/**
	 * Returns -1 when no layout has been stored. The stored value is a numeric string.
	 */
	public static int getLayout(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String s = prefs.getString("ui_layout", "-1");

		return Integer.parseInt(s);
	}

	public static void setLayout(Context context, int layout) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		SharedPreferences.Editor editor = prefs.edit();

		// Written as a string so that getLayout's getString and parseInt can read it back; storing
		// it with putInt would make getString throw ClassCastException.
		editor.putString("ui_layout", Integer.toString(layout));

		editor.commit();
	}

	/**
	 * The key is the fixed prefix plus the suffix, so "spentype" with suffix "A" reads key
	 * "spentypeA", separate from every other suffix. The default is 2.
	 */
	public static int getSpenType(Context context, String suffix) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getInt("spentype" + suffix, 2);
	}

	public static void setSpenType(Context context, String suffix, int penType) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putInt("spentype" + suffix, penType);
		editor.commit();
	}

	/**
	 * Uses the same prefix-plus-suffix key scheme; the default size is 10.
	 */
	public static int getSpenSize(Context context, String suffix) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getInt("spensize" + suffix, 10);
	}

	public static void setSpenSize(Context context, String suffix, int penSize) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putInt("spensize" + suffix, penSize);
		editor.commit();
	}

	/**
	 * Defaults to Color.BLACK for any suffix that has no stored color.
	 */
	public static int getSpenColor(Context context, String suffix) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getInt("spencolor" + suffix, Color.BLACK);
	}

	public static void setSpenColor(Context context, String suffix,
			int penColor) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putInt("spencolor" + suffix, penColor);
		editor.commit();
	}

	/**
	 * Swipe-to-delete is on by default.
	 */
	public static boolean getSwipeToDel(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("swipe_to_del", true);
	}

	public static void setSwipeToDel(Context context, boolean swipeToDel) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putBoolean("swipe_to_del", swipeToDel);
		editor.commit();
	}

	/**
	 * The key is "try_usespen" and the default is true, so this is on until setUseSPen(false) is
	 * called.
	 */
	public static boolean getUseSPen(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("try_usespen", true);
	}

	public static void setUseSPen(Context context, boolean useSPen) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putBoolean("try_usespen", useSPen);
		editor.commit();
	}

	/**
	 * Read-only here; defaults to true.
	 */
	public static boolean getAutoSelect(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("autoselect", true);
	}

	/**
	 * Writes to "genmarkercolor" plus suffix, the same key getGeneralMarkerColor reads.
	 */
	public static void setGeneralMarkerColor(Context context, String suffix,
			int markerColor) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putInt("genmarkercolor" + suffix, markerColor);
		editor.commit();
	}

	/**
	 * Defaults to Color.YELLOW.
	 */
	public static int getGeneralMarkerColor(Context context, String suffix) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getInt("genmarkercolor" + suffix, Color.YELLOW);
	}

	/**
	 * Defaults to a marker size of 15.
	 */
	public static int getGeneralMarkerSize(Context context, String suffix) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getInt("genmarkersize" + suffix, 15);
	}

	public static void setGeneralMarkerSize(Context context, String suffix,
			int markerSize) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putInt("genmarkersize" + suffix, markerSize);
		editor.commit();
	}

	/**
	 * When Utils.canTextInPDF() reports false, this returns false without reading the stored
	 * choice, so the saved flag only matters when that check passes.
	 */
	public static boolean getAddTextToPdf(Context context) {
		if (!Utils.canTextInPDF())
			return false;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("add_text_to_pdf", false);
	}

	/**
	 * The stored value is either "0" or a string whose part before the first "x" is a number, for
	 * example "1600x1200", which yields 1600.
	 */
	public static int getMaxImageSize(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String s = prefs.getString("imagesize", "0");

		int res;
		// "0" short-circuits to 0 before any splitting.
		if (s.equals("0"))
			return 0;
		String sres[] = s.split("x");

		// A value such as "x" splits into an empty array, and this branch then returns 0.
		if (sres.length > 0)
			res = Integer.parseInt(sres[0]);
		else
			res = 0;

		return res;
	}

	/**
	 * Picks the entry of R.array.imagesizes_values that best fits size and stores that string, not
	 * the number. The loop needs the array ordered by descending leading number.
	 */
	public static void setMaxImageSize(Context context, int size) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();

		String imageSizes[] = context.getResources().getStringArray(
				R.array.imagesizes_values);

		// A size above the first and largest entry is clamped to that first entry.
		if (size > Integer.parseInt(imageSizes[0].split("x")[0])) {
			editor.putString("imagesize", imageSizes[0]);
			editor.commit();
			return;
		}

		int n = imageSizes.length;
		// Finds the pair where val2 < size <= val1 and stores the larger entry, rounding up to the
		// next listed size. With leading numbers 2000, 1600, 1024: size 1800 gives the 2000 entry,
		// and size 1600 gives the 1600 entry because 1600 > 1600 fails at i = 0 and matches at i =
		// 1.
		for (int i = 0; i < n - 1; i++) {
			int val1 = Integer.parseInt(imageSizes[i].split("x")[0]);
			int val2 = Integer.parseInt(imageSizes[i + 1].split("x")[0]);

			if ((size <= val1) && (size > val2)) {
				editor.putString("imagesize", imageSizes[i]);
				editor.commit();

				return;
			}
		}

		// A size at or below the smallest leading number, which no pair brackets, is stored as the
		// last entry.
		editor.putString("imagesize", imageSizes[n - 1]);
		editor.commit();
	}

	public static boolean getDoNotUseDefaultFolder(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("not_use_default_folder", false);
	}

	public static void setDoNotUseDefaultFolder(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putBoolean("not_use_default_folder", value);
		editor.commit();
	}

	public static boolean getUseExportFolder(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("use_export_folders", false);
	}

	/**
	 * Defaults to the folder name "Common".
	 */
	public static String getDefaultDocFolder(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getString("defaultdocfolder", "Common");
	}

	/**
	 * Writes the "backasup" flag that getBackAsUp reads; it defaults to false.
	 */
	public static void setBackAsUp(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putBoolean("backasup", value);
		editor.commit();

	}

	public static boolean getBackAsUp(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("backasup", false);
	}

	/**
	 * Unlike getPDFsDir, this returns the stored path without checking that it still exists.
	 */
	public static String getPDFInitialDir(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getString("pdfinitialdir", "");
	}

	public static void setPDFInitialDir(Context context, String dir) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putString("pdfinitialdir", dir);
		editor.commit();
	}

	/**
	 * The default depends on the build: true when Customization.CUR_MARKET is AMAZON, otherwise
	 * false. Once setUseSystemCamera has stored a value, that value wins.
	 */
	public static boolean useSystemCamera(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		boolean systemcamera;

		if (Customization.CUR_MARKET == Customization.Markets.AMAZON)
			systemcamera = true;
		else
			systemcamera = false;

		return prefs.getBoolean("systemcamera", systemcamera);
	}

	public static void setUseSystemCamera(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putBoolean("systemcamera", value);
		editor.commit();
	}

	/**
	 * The text size defaults to 30 for any suffix.
	 */
	public static int getTextSize(Context context, String suffix) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getInt("textsize" + suffix, 30);
	}

	public static void setTextSize(Context context, String suffix, int textSize) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putInt("textsize" + suffix, textSize);
		editor.commit();
	}

	/**
	 * Brush settings use "genbrushsize", "genbrushtype" and "genbrushcolor" plus the suffix; the
	 * defaults are size 10, type 0 and Color.BLUE.
	 */
	public static int getGeneralBrushSize(Context context, String suffix) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getInt("genbrushsize" + suffix, 10);
	}

	public static void setGeneralBrushSize(Context context, String suffix,
			int brushSize) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putInt("genbrushsize" + suffix, brushSize);
		editor.commit();
	}

	public static int getGeneralBrushType(Context context, String suffix) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getInt("genbrushtype" + suffix, 0);
	}

	public static void setGeneralBrushType(Context context, String suffix,
			int brushType) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putInt("genbrushtype" + suffix, brushType);
		editor.commit();
	}

	public static int getGeneralBrushColor(Context context, String suffix) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getInt("genbrushcolor" + suffix, Color.BLUE);
	}

	public static void setGeneralBrushColor(Context context, String suffix,
			int brushColor) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putInt("genbrushcolor" + suffix, brushColor);
		editor.commit();
	}

	/**
	 * The eraser size defaults to 30, larger than the brush default of 10.
	 */
	public static int getEraserSize(Context context, String suffix) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getInt("erasersize" + suffix, 30);
	}

	public static void setEraserSize(Context context, String suffix,
			int eraserSize) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putInt("erasersize" + suffix, eraserSize);
		editor.commit();
	}

	/**
	 * This flag starts false and can only become true, because setFoldersCreateted takes no value
	 * and always writes true.
	 */
	public static boolean getFoldersCreateted(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("folderscreated", false);
	}

	/**
	 * No method in this class resets the flag to false.
	 */
	public static void setFoldersCreateted(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putBoolean("folderscreated", true);
		editor.commit();
	}

	/**
	 * -1 is returned when no target language has been stored.
	 */
	public static int getTranslateToLang(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getInt("translate_to", -1);
	}

	public static void setTranslateToLang(Context context, int value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putInt("translate_to", value);
		editor.commit();
	}

	/**
	 * Preset and auto-crop used when several images are loaded at once; the defaults are 0 and
	 * false.
	 */
	public static int getMultipleLoadPreset(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getInt("mlpreset", 0);
	}

	public static void setMultipleLoadPreset(Context context, int value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putInt("mlpreset", value);
		editor.commit();
	}

	public static boolean getMultipleLoadAutoCrop(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("mlautocrop", false);
	}

	public static void setMultipleLoadAutoCrop(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putBoolean("mlautocrop", value);
		editor.commit();
	}

	/**
	 * Builds a name for a new project from the numeric "default_name" style and count. For
	 * example, count 7 with style 0 gives "Scan 7". The date styles use the current time and
	 * Locale.US, so digits do not depend on the device locale.
	 */
	public static String getDefaultProjectName(Context context, int count) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String res = null;
		String df = prefs.getString("default_name", "0");
		// A non-numeric stored style makes parseInt throw NumberFormatException.
		switch (Integer.parseInt(df)) {
		case 0:
			res = "Scan " + Integer.toString(count);
			break;

		// Style 1 appends a year-first date in parentheses with no space before it, for example
		// "Scan 7(yy.MM.dd)".
		case 1: {
			SimpleDateFormat dtf = new SimpleDateFormat("yy.MM.dd",
					Locale.US);
			Date date = new Date();
			String dateStr = dtf.format(date);
			res = "Scan " + Integer.toString(count) + "(" + dateStr + ")";
		}
			break;

		// Styles 2, 3 and 5 ignore count entirely: the name is only the formatted timestamp, so
		// two projects created in the same second get the same name.
		case 2: {
			SimpleDateFormat dtf = new SimpleDateFormat("yyMMddHHmmss",
					Locale.US);
			Date date = new Date();
			res = dtf.format(date);
		}
			break;

		case 3: {
			SimpleDateFormat dtf = new SimpleDateFormat(
					"yy.MM.dd HH:mm:ss", Locale.US);
			Date date = new Date();
			res = dtf.format(date);
		}
			break;
		// Style 4 matches style 1 but puts the date day-first.
		case 4: {
			SimpleDateFormat dtf = new SimpleDateFormat("dd.MM.yy",
					Locale.US);
			Date date = new Date();
			String dateStr = dtf.format(date);
			res = "Scan " + Integer.toString(count) + "(" + dateStr + ")";
		}
			break;

		case 5: {
			SimpleDateFormat dtf = new SimpleDateFormat(
					"dd.MM.yy HH:mm:ss", Locale.US);
			Date date = new Date();
			res = dtf.format(date);
		}
			break;
		// Unknown style numbers fall back to the plain "Scan <count>" form of style 0.
		default:
			res = "Scan " + Integer.toString(count);
			break;
		}

		return res;
	}

	/**
	 * Adding the date to the mail is on by default.
	 */
	public static boolean getAddDateToHomeMail(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("home_mail_date", true);
	}

	public static void setAddDateToHomeMail(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putBoolean("home_mail_date", value);
		editor.commit();
	}

	/**
	 * Returns "" when no address has been stored.
	 */
	public static String getHomeMail(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getString("home_mail", "");
	}

	public static void setHomeMail(Context context, String value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putString("home_mail", value);
		editor.commit();
	}

	/**
	 * The default body is built from the scanned_with and app_name string resources joined by one
	 * space. It is built on every call, even when a stored text will be returned instead.
	 */
	public static String getHomeMailText(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		String defaultBody = context.getText(R.string.scanned_with) + " "
				+ context.getText(R.string.app_name);

		return prefs.getString("home_mail_text", defaultBody);
	}

	public static void setHomeMailText(Context context, String value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putString("home_mail_text", value);
		editor.commit();
	}

	/**
	 * One-way flag like getFoldersCreateted: setOldProjectChecked always writes true.
	 */
	public static boolean oldProjectChecked(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("old_projects_checked", false);
	}

	public static void setOldProjectChecked(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putBoolean("old_projects_checked", true);
		editor.commit();
	}

	/**
	 * The magnifier and mid-corner options both default to true.
	 */
	public static boolean getMagnifier(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("magnifier", true);
	}

	public static void setMagnifier(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putBoolean("magnifier", value);
		editor.commit();
	}

	public static boolean getMidcorners(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("midcorners", true);
	}

	public static void setMidcorners(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putBoolean("midcorners", value);
		editor.commit();
	}

	/**
	 * Defaults to "eng" when no OCR language has been stored.
	 */
	public static String getOcrLanguage(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getString("ocrlanguage", "eng");
	}

	public static void setOcrLanguage(Context context, String value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putString("ocrlanguage", value);
		editor.commit();
	}

	/**
	 * Batch spy mode defaults to off, and batch auto-crop to on.
	 */
	public static boolean getBatchSpyMode(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("batchspymode", false);
	}

	public static void setBatchSpyMode(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putBoolean("batchspymode", value);
		editor.commit();
	}

	public static boolean getBatchAutoCrop(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("batchautocrop", true);
	}

	public static void setBatchAutoCrop(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putBoolean("batchautocrop", value);
		editor.commit();
	}

	/**
	 * The default depends on the device: 0 when Globals.numProcessors() reports one processor or
	 * fewer, otherwise 1.
	 */
	public static int getBatchPreset(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getInt("batchpreset", (Globals.numProcessors() <= 1) ? 0
				: 1);
	}

	public static void setBatchPreset(Context context, int value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putInt("batchpreset", value);
		editor.commit();
	}

	/**
	 * Re-edit auto-crop defaults to true, matching batch auto-crop.
	 */
	public static boolean getReeditAutoCrop(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("reeditautocrop", true);
	}

	public static void setReeditAutoCrop(Context context, boolean value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putBoolean("reeditautocrop", value);
		editor.commit();
	}

	/**
	 * Uses the same processor-count default as getBatchPreset under its own key.
	 */
	public static int getReeditPreset(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getInt("reeditpreset",
				(Globals.numProcessors() <= 1) ? 0 : 1);
	}

	public static void setReeditPreset(Context context, int value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putInt("reeditpreset", value);
		editor.commit();
	}

	/**
	 * Returns "" when no name has been stored for the suffix.
	 */
	public static String getSpenName(Context context, String suffix) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getString("spenname" + suffix, "");
	}

	public static void setSpenName(Context context, String suffix,
			String spenName) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putString("spenname" + suffix, spenName);
		editor.commit();
	}

	/**
	 * A string flash mode under "flashmode", separate from the integer Camera2 setting under
	 * "camera2flashmode"; changing one does not affect the other.
	 */
	public static void setFlashMode(Context context, String flashMode) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putString("flashmode", flashMode);
		editor.commit();
	}

	public static String getFlashMode(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getString("flashmode", "");
	}

	public static void setUseNewPDF(Context context, boolean useNewPDF) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putBoolean("use_new_pdf_converter", useNewPDF);
		editor.commit();
	}

	/**
	 * The new PDF converter is used by default.
	 */
	public static boolean getUseNewPDF(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("use_new_pdf_converter", true);
	}

	/**
	 * Matches any manufacturer string that contains "SONY" after upper-casing, not only an exact
	 * match.
	 */
	public static boolean isSony() {
		return (Build.MANUFACTURER.toUpperCase().contains("SONY"));
	}

	/**
	 * Returns true only when all three checks pass: API level 21 or higher,
	 * CameraActivity2.canCamera2() true, and the stored flag set.
	 */
	public static boolean getUseCamera2Api(Context context) {
		// The API-level check runs first, so canCamera2() is never reached on older systems.
		if (Build.VERSION.SDK_INT < 21)
			return false;

		if (!CameraActivity2.canCamera2())
			return false;

		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("usecamera2api", false);
	}

	/**
	 * Returns 0 until setCamera2Resolution stores an index.
	 */
	public static int getCamera2Resolution(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getInt("camera2resolution", 0);
	}

	public static void setCamera2Resolution(Context context, int value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putInt("camera2resolution", value);
		editor.commit();
	}

	/**
	 * Defaults to the auto-exposure mode constant that turns on auto flash; callers store and read
	 * the raw int.
	 */
	public static int getCamera2FlashMode(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getInt("camera2flashmode",
				CaptureRequest.CONTROL_AE_MODE_ON_AUTO_FLASH);
	}

	public static void setCamera2FlashMode(Context context, int value) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		Editor editor = prefs.edit();
		editor.putInt("camera2flashmode", value);
		editor.commit();
	}

	/**
	 * Folders are used by default.
	 */
	public static boolean useFolders(Context context) {
		SharedPreferences prefs = PreferenceManager
				.getDefaultSharedPreferences(context);

		return prefs.getBoolean("use_folders", true);
	}

}
