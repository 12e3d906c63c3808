/*
 * Starts the replacement servers of this package on loopback, for the start command: the OCR language
 * server on 8765 (Customization.OCR_URL's default, http://localhost:8765/ocr/), the translation
 * service on 8766 and the Dropbox store on 8767. startAll also sets the system properties that point
 * the app at them ("jetscan.ocr.url", "jetscan.translate.url", "jetscan.dropbox.url"); call it before
 * the app's classes load.
 */
package servers;

import java.io.IOException;

public class StubServers {
	public static void startAll() throws IOException {
		OcrLanguageServer.start(8765);
		TranslationServer.start(8766);
		DropboxServer.start(8767);
		System.setProperty("jetscan.ocr.url", "http://localhost:8765/ocr/");
		System.setProperty("jetscan.translate.url", "http://localhost:8766/api/v1.5/tr.json/");
		System.setProperty("jetscan.dropbox.url", "http://localhost:8767");
	}

	public static void main(String[] args) throws IOException {
		startAll();
		System.out.println("OCR languages http://localhost:8765/ocr/, translation http://localhost:8766/api/v1.5/tr.json/, Dropbox http://localhost:8767");
	}
}
