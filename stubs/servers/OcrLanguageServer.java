/*
 * Replacement for the OCR language server that Ocr.installOcr asks: GET .../index.txt lists the
 * language codes, one a line, and GET .../<code>.zip returns a zip holding <code>.traineddata.
 * The data is the traineddata that Debian's tesseract-ocr-* packages install
 * (/usr/share/tesseract-ocr/<version>/tessdata; the system property "jetscan.tessdata" names
 * another folder). Any path prefix is served, e.g. Customization.OCR_URL's "/ocr/".
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class OcrLanguageServer {
	public static HttpServer start(int port) throws IOException {
		final File dir = tessdata();
		return Http.start(port, ex -> serve(ex, dir));
	}

	static File tessdata() {
		String prop = System.getProperty("jetscan.tessdata");
		if (prop != null)
			return new File(prop);
		File[] versions = new File("/usr/share/tesseract-ocr").listFiles();
		if (versions != null)
			for (File v : versions)
				if (new File(v, "tessdata").isDirectory())
					return new File(v, "tessdata");
		return new File("/usr/share/tesseract-ocr/tessdata");
	}

	static void serve(HttpExchange ex, File dir) throws IOException {
		String path = ex.getRequestURI().getPath();
		String name = path.substring(path.lastIndexOf('/') + 1);
		if (name.equals("index.txt")) {
			StringBuilder index = new StringBuilder();
			String[] files = dir.list();
			if (files != null)
				for (String f : files)
					if (f.endsWith(".traineddata") && !f.equals("osd.traineddata"))
						index.append(f, 0, f.length() - ".traineddata".length()).append('\n');
			Http.send(ex, 200, "text/plain", index.toString().getBytes(StandardCharsets.UTF_8));
			return;
		}
		File data = new File(dir, name.replaceFirst("\\.zip$", "") + ".traineddata");
		if (!name.endsWith(".zip") || name.contains("..") || !data.isFile()) {
			Http.send(ex, 404, "text/plain", new byte[0]);
			return;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(bytes);
		zip.putNextEntry(new ZipEntry(data.getName()));
		Files.copy(data.toPath(), zip);
		zip.close();
		Http.send(ex, 200, "application/zip", bytes.toByteArray());
	}
}
