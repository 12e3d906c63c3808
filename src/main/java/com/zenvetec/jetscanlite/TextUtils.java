/*
 * Copies, saves and translates recognised text: Copy puts it on the clipboard, Save writes it to a
 * .txt file, and YandexTranslate sends it to Yandex.Translate. Save uses its own dialog below
 * KitKat. From KitKat on it opens the system document creator, and the result must come back to
 * the calling activity, which passes it to ProcessResult. Translation takes two network rounds.
 * The one-argument-pair overload fetches the supported directions and asks for a target language,
 * and the three-argument overload fetches the translation and opens TranslatedTextActivity. Every
 * failure ends in an alert from cantTranslate or cantTranslateEx.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.view.Gravity;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.URLEncoder;
import java.util.ArrayList;

import com.galdatec.FileSelector.FileOperation;
import com.galdatec.FileSelector.FileSelector;
import com.galdatec.FileSelector.OnHandleFileListener;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.json.JSONArray;
import org.json.JSONObject;

public class TextUtils {

	/** Address of the translation service; the system property "jetscan.translate.url" sets it. */
	static String TRANSLATE_URL = System.getProperty("jetscan.translate.url", "https://translate.yandex.net/api/v1.5/tr.json/");

	/**
	 * Puts the text on the primary clipboard as a plain-text clip labelled "OCR Text", replacing
	 * whatever was there.
	 */
	static void Copy(Activity activity, String ocrText) {
		ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(activity.CLIPBOARD_SERVICE);
		ClipData clip = ClipData.newPlainText("OCR Text", ocrText);
		clipboard.setPrimaryClip(clip);
	}

	/**
	 * Receives the result of the document picker that Save starts on KitKat and later. This method
	 * does not check requestCode or resultCode, so callers must filter them first. A null Intent
	 * or Uri throws inside the try, and the method then shows the file error with nothing written.
	 */
	public static void ProcessResult(Activity activity, int requestCode, int resultCode,
			Intent data, String ocrText) {
		// Declared outside the try so the finally block can close the stream even when creating or
		// writing through the writer fails.
		OutputStream outputStream = null;
		try {
			Uri selectedUri = data.getData();
			outputStream = activity.getContentResolver().openOutputStream(selectedUri);
			OutputStreamWriter out = new OutputStreamWriter(outputStream);
			// Null or empty text still leaves the created document in place, as an empty file.
			if (ocrText != null && ocrText.length() != 0)
				out.write(ocrText);
			// Closing the writer flushes its buffered characters; the later close in finally is a
			// second close of the same stream and any error it raises is ignored.
			out.close();
		} catch (Exception e) {
			Globals.error = Globals.ERROR.ERROR_FILE;
			Globals.showError(activity);
		} finally {
			try {
				if (outputStream != null)
					outputStream.close();
			} catch (Exception e) {
			}
		}
	}

	/**
	 * Saves the text to a file; only the pre-KitKat branch writes anything here, while the other
	 * branch only starts the picker whose result ProcessResult handles.
	 */
	static void Save(final Activity activity, final String ocrText) {

		// The save dialog is shared with image saving, so its original-JPG checkbox is hidden
		// here.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			final Dialog dialog = new Dialog(activity);
			dialog.setContentView(R.layout.save_dialog);
			
			((CheckBox) dialog.findViewById(R.id.saveOriginalJpgId)).setVisibility(View.GONE);
			
			dialog.setTitle(activity.getString(R.string.save_text));

			// Default file name is the project name plus the one-based page number, e.g. current
			// page index 2 gives "<project> Page 3".
			String s = Document.getDoc().getNormalizedProjectName() + " Page " + Integer.toString(Document.getCurPage() + 1);
			EditText fName = (EditText) dialog.findViewById(R.id.projectNameInput);
			fName.setText(s);

			TextView fDir = (TextView) dialog.findViewById(R.id.projectDirName);
			fDir.setText(activity.getString(R.string.default_dir) + "\n" + Globals.pagesFolder(activity));

			View ok = dialog.findViewById(R.id.okButton);
			ok.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {

					// The folder is read again at click time, so a folder picked through
					// chooseDirButton after the dialog opened is the one used.
					String dirStr = Globals.pagesFolder(activity);
					// The user-edited name is normalised and ".txt" appended, giving
					// "<folder>/<name>.txt".
					String fileName = Utils.normalizeFName(((EditText) dialog.findViewById(R.id.projectNameInput)).getText().toString());
					String path = dirStr + "/" + fileName + ".txt";

					String pageFileName = Document.getDoc().
							getPage(Document.getCurPage()).getPageFileName();
					
					// The dialog closes before writing; if writeStringToFile returns false, no
					// message is shown.
					dialog.dismiss();
					
					if (Utils.writeStringToFile(ocrText, path)) {
						// Scans the new file so it shows up to media and file browsers without a
						// rescan.
						new SingleMediaScanner(activity, new File(path));
						String msg = activity.getString(R.string.text_saved) + " " + path;
						Toast toast = Toast.makeText(activity, msg, Toast.LENGTH_LONG);
						toast.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL, 0, 0);
						toast.show();
					}
				}
			});

			View cancel = dialog.findViewById(R.id.cancelButton);
			cancel.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					dialog.dismiss();
				}
			});

			View selectDir = dialog.findViewById(R.id.chooseDirButton);
			selectDir.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					OnHandleFileListener onHandleFileListener = new OnHandleFileListener() {
						public void handleFile(final String filePath, boolean owned) {
							// The picked folder is stored in preferences and the dialog's folder
							// label refreshed; the owned flag from the selector is passed through
							// unchanged.
							new Utils.SetDirWithOwnedAlert(activity, owned) {
								void setDir(Activity activity) {
									Prefs.setPagesDir(activity, filePath);
									String s = activity.getString(R.string.default_dir) + "\n" + Globals.pagesFolder(activity);
									TextView v = (TextView) dialog.findViewById(R.id.projectDirName);
									v.setText(s);
								}
							};
						}
					};

					FileSelector fileSelector = new FileSelector(activity, 
							FileOperation.FOLDER_SAVE_IMG,
							onHandleFileListener, null);
					fileSelector.show();
				}
			});
			
			dialog.show();		
		
		} else {
			
			// Only the project name is proposed here, without a page number; the user can still
			// rename it in the picker.
			String fileName = Document.getDoc().getNormalizedProjectName() + ".txt";

			Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT);
			intent.addCategory(Intent.CATEGORY_OPENABLE);
			intent.setType("text/plain");
			intent.putExtra(Intent.EXTRA_TITLE, fileName);
			// The picked document returns via onActivityResult with TEXT_WRITE_CODE, which the
			// caller must match before calling ProcessResult.
			activity.startActivityForResult(intent, Globals.TEXT_WRITE_CODE);
			
		}
	}
	
	/*
	 * Yandex.Translate API
	 * Fetches the available translation directions in the background,
	 * lets the user choose the target language and then translates the text.
	 */

	public static void YandexTranslate(final Activity activity, final String text) {
		
        // The device locale's language is sent as the ui parameter, so the service returns
        // language names in that language.
        final String language = activity.getResources().getConfiguration().locale.getLanguage();

		// process makes the getLangs request and leaves the parsed reply in jObject, or the error
		// in ex; postprocess then reads those two fields to build the target-language dialog.
		new TaskWithProgress(activity) {

			private static final String YANDEX_API_KEY = "YOUR_YANDEX_API_KEY";
			JSONObject jObject = null;
			Exception ex = null;

			@Override
			void process() {
				String json;
				InputStream is = null;
				
				DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
				// TRANSLATE_URL is joined directly to the method name, so any value set for it
				// must end with a slash.
				String api = TRANSLATE_URL + "getLangs?";
				String uri =  api + "key=" + YANDEX_API_KEY
						+ "&ui=" + language
						;
				HttpPost httppost = new HttpPost(uri);
				httppost.setHeader("Content-type", "application/json");

				try {
					
		            HttpResponse response = httpclient.execute(httppost);
		            HttpEntity entity = response.getEntity();
		            is = entity.getContent();	            
		            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
		            StringBuilder sb = new StringBuilder();
		            String line = null;
		            while ((line = reader.readLine()) != null) {
		            	sb.append(line + "\n");
		            }
		            json = sb.toString();		            
		            if (json != null) {
		                jObject = new JSONObject(json);
		            }

				} catch (Exception e) {
					json = null;
		            jObject = null;
		            ex = e;
				} finally {
					try {
						if (is != null)		is.close();
					} catch (Exception squish) {
					}
				}
				
			}

			@Override
			void postprocess() {

				// A null jObject means the request or parse failed; ex then holds the cause, or is
				// null and yields the generic message.
				if (jObject == null)
					cantTranslateEx(activity, ex);
				else {
					
					try {
						String ocrLang = Document.getDoc().getOCRLanguage(activity);
						
						String from = "";
						
						// The OCR setting may hold several languages joined by "+"; each is turned
						// into a display name for the error text, joined by ", ", and into a
						// locale code for matching.
						String[] langs = ocrLang.split("\\+");
						for (int i = 0; i < langs.length; i++) {
							if (from.length() != 0)
								from += ", ";
							from += Ocr.getLangName(langs[i]);
						}
						
						final ArrayList<String> codesFrom = new ArrayList<String>();
						for (int i = 0; i < langs.length; i++)
							codesFrom.add(Ocr.getLangLocale(langs[i]));
						
						if (codesFrom.size() == 0)
							cantTranslate(activity, from);
						else {

							JSONArray dirs = jObject.getJSONArray("dirs");
							int len = dirs.length();
						    
						    final ArrayList<String> dirCodes = new ArrayList<String>();
						    // Each direction in "dirs" has the form "source-target"; a match on
						    // the source code keeps the part after the dash, e.g. source "en" and
						    // direction "en-ru" add "ru", so dirCodes lists targets in service
						    // order.
						    for (int i = 0; i < codesFrom.size(); i++)
						    	for (int j = 0; j < len; j++)
									if (dirs.getString(j).startsWith(codesFrom.get(i)))
										dirCodes.add(dirs.getString(j).substring(3));
						    
						    if (dirCodes.size() == 0)
								cantTranslate(activity, from);
							else {
							
								// "langs" maps each language code to its display name, which
								// becomes a dialog entry.
								JSONObject langsObj = jObject.getJSONObject("langs");
								
								if (langsObj == null)
									cantTranslate(activity, from);
								else {	
									len = dirCodes.size();
									CharSequence[] langNames = new CharSequence[len];
									for (int i = 0; i < len; i++) 
										langNames[i] = langsObj.getString(dirCodes.get(i));
									
									AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
									dialog.setTitle(R.string.translate_select_to_lang);
									
									// A one-element array lets the click listeners change the
									// selection, because captured locals must be final.
									final int[] languageTo = new int[1];
									languageTo[0] = Prefs.getTranslateToLang(activity);
									// The stored choice is a list position, not a code; if the
									// list is now shorter, -1 shows the dialog with nothing
									// preselected.
									if (languageTo[0] >= len)
										languageTo[0] = -1;
									
									dialog.setSingleChoiceItems(langNames,
											languageTo[0],
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											languageTo[0] = which;
										}
									});
									
									dialog.setPositiveButton(android.R.string.ok,
											new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The choice is saved before the check below, so -1 is
											// stored when the user confirms without picking.
											Prefs.setTranslateToLang(activity, languageTo[0]);
											// no target language chosen
											if (languageTo[0] < 0)
												return;
											// With one OCR language the full "source-target" pair
											// is sent, e.g. "en-ru"; with several, only the target
											// code is sent.
											if (codesFrom.size() == 1)
												YandexTranslate(activity, 
														codesFrom.get(0) + "-" + dirCodes.get(languageTo[0]),
														text);
											else
												YandexTranslate(activity, 
														dirCodes.get(languageTo[0]),
														text);
										}
									});
													
									dialog.show();
																		
								}
								
							}
							
						}
					} catch (Exception e) {
						cantTranslateEx(activity, e);
					}					
					
				}
			}
	
		};
	}	

	// executed when translate-to-language is chosen		
	static void YandexTranslate(final Activity activity, final String lang, final String text) {
		
		// Runs the translation request for the chosen direction; process fills jObject or ex, and
		// postprocess turns the reply into the translated-text screen.
		new TaskWithProgress(activity) {	
			
			private static final String YANDEX_API_KEY = "YOUR_YANDEX_API_KEY";

			JSONObject jObject = null;
			Exception ex = null;
			@Override
			void process() {
				String json;
				InputStream is = null;
				
				try {
					
					DefaultHttpClient httpclient = new DefaultHttpClient(new BasicHttpParams());
					// The text is URL-encoded as UTF-8 and sent in the query string; lang is
					// appended unencoded.
					String uri =  TRANSLATE_URL + "translate?"
							+ "key=" + YANDEX_API_KEY
							+ "&text=" + URLEncoder.encode(text, "UTF-8")
							+ "&lang=" + lang
							;
					HttpPost httppost = new HttpPost(uri);
					httppost.setHeader("Content-type", "application/json");

		            HttpResponse response = httpclient.execute(httppost);
		            HttpEntity entity = response.getEntity();
		            is = entity.getContent();		            
		            BufferedReader reader = new BufferedReader(new InputStreamReader(is, "UTF-8"), 8);
		            StringBuilder sb = new StringBuilder();
		            String line = null;
		            while ((line = reader.readLine()) != null) {
		            	sb.append(line + "\n");
		            }
		            json = sb.toString();		            
		            if (json != null) {
		                jObject = new JSONObject(json);
		            }

				} catch (Exception e) {
					json = null;
		            jObject = null;
		            ex = e;
				} finally {
					try {
						if (is != null)		is.close();
					} catch (Exception squish) {
					}
				}
			}

			@Override
			void postprocess() {
				
				try {
					
					if (jObject == null) {
						cantTranslateEx(activity, ex);
					}
						
					else {

						// The reply carries its own status code field; only 200 counts as success,
						// and a non-numeric value throws and ends in the generic message.
						String code = jObject.getString("code");
						if (code == null) {
							cantTranslate(activity, null);
							return;
						}
						
						if (Integer.decode(code) != 200) {
							cantTranslate(activity, null);
							return;
						}
						
						JSONArray transl = jObject.getJSONArray("text");
						if (transl == null) {
							cantTranslate(activity, null);
							return;
						}
						
						
					    int len = transl.length();
					    if (len == 0)
					    	cantTranslate(activity, null);
					    else {
							// The returned text pieces are joined with newlines, e.g. ["Hello",
							// "World"] becomes "Hello\nWorld" with no trailing newline.
							String s = "";	
						    for (int i = 0; i < len; i++) {
						    	s += transl.getString(i);
						    	if (i != len - 1)
						    		s += "\n";
						    }
						    
						    if (s == null || s.length() == 0)
						    	cantTranslate(activity, null);
						    else {
						    	// The attribution line and link are shown under the translated
						    	// text by TranslatedTextActivity.
						    	showTranslation(activity, s,
						    			"Powered by Yandex.Translate",
						    			" http://translate.yandex.com/");
						    }
							
					    }
					    
					}
					
				} catch (Exception e) {
					cantTranslate(activity, null);
				}
				
				
			}
	
		};
	}
	
	// end Yandex.Translate API
	
	// shows that the text can't be translated
	static void cantTranslate(Activity activity, String from) {
		String msg;
		// A null from selects the generic message. Otherwise from holds the language names
		// already.
		if (from == null)
			msg = activity.getString(R.string.cant_translate);
		else
			msg = activity.getString(R.string.translate_cant_translate_from) + " " + from;
		
    	AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage(msg);
        dialog.show();
	}

	/**
	 * Shows the exception's localized message, or falls back to the generic message when there is
	 * no exception to report.
	 */
	static void cantTranslateEx(Activity activity, Exception ex) {
		if (ex == null) {
			cantTranslate(activity, null);
			return;
		}
		String msg = ex.getLocalizedMessage();
    	AlertDialog.Builder dialog = new AlertDialog.Builder(activity);
        dialog.setMessage(msg);
        dialog.show();
	}
	
	// start activity to view translated text
	static void showTranslation(Activity activity, String text, String message, String link) {
		// The extras use the keys defined on TranslatedTextActivity, which reads them in onCreate.
		Intent intent = new Intent(activity, TranslatedTextActivity.class);	    		    	
		intent.putExtra(TranslatedTextActivity.TEXT, text);
		intent.putExtra(TranslatedTextActivity.MESSAGE, message);
		intent.putExtra(TranslatedTextActivity.LINK, link);
		activity.startActivity(intent);
	}
	
}
