package com.zenvetec.jetscanlite;

import android.app.Activity;
import android.os.AsyncTask;
import android.widget.Toast;

import com.dropbox.core.android.Auth;

import org.json.JSONObject;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

/**
 * Backup's link to Dropbox: uploads a file to the root of the account's Dropbox and downloads one,
 * over Dropbox's HTTP calls files/upload and files/download. The token comes from the sign-in.
 */
public class DropBoxUtils {

	/** Address of Dropbox's content calls; the system property "jetscan.dropbox.url" sets it. */
	static String CONTENT_URL = System.getProperty("jetscan.dropbox.url", "https://content.dropboxapi.com");

	static HttpURLConnection open(String call, String path, String token) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(CONTENT_URL + "/2/files/" + call).openConnection();
		c.setRequestMethod("POST");
		c.setRequestProperty("Authorization", "Bearer " + token);
		JSONObject arg = new JSONObject().put("path", path);
		if (call.equals("upload"))
			arg.put("mode", "overwrite");
		c.setRequestProperty("Dropbox-API-Arg", arg.toString());
		return c;
	}

	/** Uploads the file at path as /<its name>, replacing an older one. */
	public static void uploadFile(final Activity activity, final String path) {
		final String token = Auth.getOAuth2Token();
		new AsyncTask<Void, Void, Boolean>() {
			@Override
			protected Boolean doInBackground(Void... args) {
				try {
					File file = new File(path);
					HttpURLConnection c = open("upload", "/" + file.getName(), token);
					c.setRequestProperty("Content-Type", "application/octet-stream");
					c.setDoOutput(true);
					c.setFixedLengthStreamingMode(file.length());
					return Utils.copyFile(path, c.getOutputStream()) && c.getResponseCode() == 200;
				} catch (Exception e) {
					return false;
				}
			}

			@Override
			protected void onPostExecute(Boolean ok) {
				Toast.makeText(activity, ok ? R.string.dropbox_uploaded : R.string.dropbox_error,
						Toast.LENGTH_LONG).show();
			}
		}.execute();
	}

	/** Downloads the Dropbox file at path and hands its content to process on the UI thread. */
	public static void getInputStream(final Activity activity, final String path, final ProcessDownloadStream process) {
		final String token = Auth.getOAuth2Token();
		new AsyncTask<Void, Void, File>() {
			@Override
			protected File doInBackground(Void... args) {
				try {
					HttpURLConnection c = open("download", path, token);
					if (c.getResponseCode() != 200)
						return null;
					File file = new File(activity.getCacheDir(), new File(path).getName());
					InputStream in = c.getInputStream();
					Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
					in.close();
					return file;
				} catch (Exception e) {
					return null;
				}
			}

			@Override
			protected void onPostExecute(File file) {
				try {
					process.processDownloadStream(new FileInputStream(file));
				} catch (Exception e) {
					Toast.makeText(activity, R.string.dropbox_error, Toast.LENGTH_LONG).show();
				}
			}
		}.execute();
	}
}
