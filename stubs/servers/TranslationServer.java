/*
 * Replacement for the translation service TextUtils posts to (Yandex.Translate's tr.json calls), handing
 * on to Debian's apertium. getLangs?ui=xx answers {"dirs": ["en-es", ...], "langs": {"en": "English", ...}}
 * with the pairs whose apertium modes are installed (/usr/share/apertium/modes/<from>-<to>.mode, e.g.
 * from apertium-eng-spa); translate?text=...&lang=en-es (or a bare target code) answers
 * {"code": 200, "lang": "en-es", "text": ["..."]}, or code 501 for a direction it lacks.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TreeSet;

public class TranslationServer {
	static final File MODES = new File("/usr/share/apertium/modes");

	public static HttpServer start(int port) throws IOException {
		return Http.start(port, TranslationServer::serve);
	}

	/** Two-letter code of an ISO 639 three-letter code, e.g. "eng" gives "en"; null if none. */
	static String twoLetter(String iso3) {
		for (String code : Locale.getISOLanguages())
			if (new Locale(code).getISO3Language().equals(iso3))
				return code;
		return null;
	}

	/** Installed directions, "en-es" to the apertium mode "eng-spa". */
	static Map<String, String> directions() {
		Map<String, String> dirs = new LinkedHashMap<String, String>();
		String[] modes = MODES.list();
		if (modes != null)
			for (String mode : new TreeSet<String>(java.util.Arrays.asList(modes))) {
				if (!mode.matches("[a-z]{3}-[a-z]{3}\\.mode"))
					continue;
				String from = twoLetter(mode.substring(0, 3)), to = twoLetter(mode.substring(4, 7));
				if (from != null && to != null)
					dirs.put(from + "-" + to, mode.substring(0, 7));
			}
		return dirs;
	}

	static void serve(HttpExchange ex) throws IOException {
		String path = ex.getRequestURI().getPath();
		Map<String, String> q = Http.query(ex);
		Map<String, String> dirs = directions();
		if (path.endsWith("/getLangs")) {
			Locale ui = new Locale(q.containsKey("ui") ? q.get("ui") : "en");
			StringBuilder d = new StringBuilder(), l = new StringBuilder();
			TreeSet<String> codes = new TreeSet<String>();
			for (String dir : dirs.keySet()) {
				d.append(d.length() == 0 ? "" : ", ").append(Http.quote(dir));
				codes.add(dir.substring(0, 2));
				codes.add(dir.substring(3));
			}
			for (String code : codes)
				l.append(l.length() == 0 ? "" : ", ").append(Http.quote(code)).append(": ")
						.append(Http.quote(new Locale(code).getDisplayLanguage(ui)));
			Http.sendJson(ex, 200, "{\"dirs\": [" + d + "], \"langs\": {" + l + "}}");
		} else if (path.endsWith("/translate")) {
			String lang = q.get("lang"), text = q.get("text");
			if (lang != null && !lang.contains("-"))
				for (String dir : dirs.keySet())
					if (dir.endsWith("-" + lang)) {
						lang = dir;
						break;
					}
			String mode = lang == null ? null : dirs.get(lang);
			if (mode == null || text == null) {
				Http.sendJson(ex, 200, "{\"code\": 501, \"message\": \"The specified translation direction is not supported\"}");
				return;
			}
			Http.sendJson(ex, 200, "{\"code\": 200, \"lang\": " + Http.quote(lang) + ", \"text\": ["
					+ Http.quote(apertium(mode, text)) + "]}");
		} else
			Http.send(ex, 404, "text/plain", new byte[0]);
	}

	static String apertium(String mode, String text) throws IOException {
		Process p = new ProcessBuilder("apertium", "-u", mode).redirectErrorStream(true).start();
		OutputStream in = p.getOutputStream();
		in.write(text.getBytes(StandardCharsets.UTF_8));
		in.close();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		try {
			p.waitFor();
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
		return out.trim();
	}
}
