/*
 * Writes the given files into one zip archive. Each entry is named from the zip_name_base string
 * plus a 1-based index and ".jpg", whatever the source file is called. For example, with a base of
 * scan and three files, the entries are scan1.jpg, scan2.jpg and scan3.jpg. The method returns
 * true only if every file was copied and the archive closed. Any exception returns false and may
 * leave a partial zip on disk.
 */
package com.zenvetec.jetscanlite;

import android.app.Activity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class Compress {
	private static final int BUFFER = 2048;
	private String[] _files;
	private String _zipFile;

	public Compress(String[] files, String zipFile) {
		_files = files;
		_zipFile = zipFile;
	}

	public boolean zip(Activity activity) {
        boolean ok = false;
		BufferedInputStream origin = null;
		ZipOutputStream out = null;

        try {
			FileOutputStream dest = new FileOutputStream(_zipFile);
			out = new ZipOutputStream(new BufferedOutputStream(
					dest));
			byte data[] = new byte[BUFFER];

            String zip_name  = activity.getString(R.string.zip_name_base);
            // Array order sets the entry numbering, and each file is copied in 2048-byte chunks.
            for (int i = 0; i < _files.length; i++) {
				FileInputStream fi = new FileInputStream(_files[i]);

				origin = new BufferedInputStream(fi, BUFFER);
				ZipEntry entry = new ZipEntry(zip_name + Integer.toString(i + 1) + ".jpg");

				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER)) != -1) {
					out.write(data, 0, count);
				}
				origin.close();
			}

			out.close();

            ok = true;
		} catch (Exception e) {
            ok = false;
		} finally {
			// Closes on the error path too; a second close after success does nothing.
			try {
				if (origin != null) origin.close();
				if (out != null) out.close();
			} catch (Exception e) {
			}
		}

        return ok;
	}

}
