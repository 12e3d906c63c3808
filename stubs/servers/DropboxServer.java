/*
 * Replacement for Dropbox's content server, as DropBoxUtils calls it: POST /2/files/upload stores the
 * request body under the path in the Dropbox-API-Arg header, POST /2/files/download returns it
 * (409 path/not_found when absent). Files are kept in memory; any bearer token is taken.
 */
package servers;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class DropboxServer {
	static final Map<String, byte[]> files = new ConcurrentHashMap<String, byte[]>();

	public static HttpServer start(int port) throws IOException {
		return Http.start(port, DropboxServer::serve);
	}

	/** The stored file at a Dropbox path such as "/MDScan3Backup.zip", or null. */
	public static byte[] file(String path) {
		return files.get(path.toLowerCase());
	}

	static void serve(HttpExchange ex) throws IOException {
		String auth = ex.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer ") || auth.length() == "Bearer ".length()) {
			Http.sendJson(ex, 401, "{\"error_summary\": \"invalid_access_token/\"}");
			return;
		}
		String path = Http.jsonString(ex.getRequestHeaders().getFirst("Dropbox-API-Arg"), "path");
		if (path == null) {
			Http.sendJson(ex, 400, "{\"error_summary\": \"bad Dropbox-API-Arg\"}");
			return;
		}
		String key = path.toLowerCase();
		String call = ex.getRequestURI().getPath();
		if (call.equals("/2/files/upload")) {
			byte[] body = ex.getRequestBody().readAllBytes();
			files.put(key, body);
			Http.sendJson(ex, 200, "{\"path_display\": " + Http.quote(path) + ", \"size\": " + body.length + "}");
		} else if (call.equals("/2/files/download")) {
			byte[] body = files.get(key);
			if (body == null) {
				Http.sendJson(ex, 409, "{\"error_summary\": \"path/not_found/\"}");
				return;
			}
			ex.getResponseHeaders().set("Dropbox-API-Result", "{\"path_display\": " + Http.quote(path) + "}");
			Http.send(ex, 200, "application/octet-stream", body);
		} else
			Http.send(ex, 404, "text/plain", new byte[0]);
	}
}
