// Stand-in for the station's backend servers (backend.example, www.radio-backend.example and
// schedule.example), written from the app's own code for local runs and tests. It is not the
// real service.
package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BackendServer {

	private final HttpServer server;
	private final ExecutorService executor = Executors.newCachedThreadPool();
	private final Path dataDir;
	private final List<String> tokens = new CopyOnWriteArrayList<String>();

	private BackendServer(HttpServer server, File dataDir) {
		this.server = server;
		this.dataDir = dataDir.toPath().toAbsolutePath().normalize();
	}

	public static File dataDir() {
		return new File(System.getProperty("backend.data", "stubs/data"));
	}

	// The JDK's server socket already sets SO_REUSEADDR on Linux; HttpServer has no option for it.
	public static BackendServer start(File dataDir, int port) throws IOException {
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		BackendServer backend = new BackendServer(http, dataDir);
		http.createContext("/", backend::handle);
		http.setExecutor(backend.executor);
		http.start();
		return backend;
	}

	public void stop() {
		server.stop(0);
		executor.shutdownNow();
	}

	public List<String> tokens() {
		return tokens;
	}

	private void handle(HttpExchange ex) throws IOException {
		try {
			byte[] body = ex.getRequestBody().readAllBytes();
			String path = ex.getRequestURI().getPath();
			try {
				if (path.equals("/rgapp/c")) {
					sendJson(ex, rgapp(parse(body)));
				} else if (path.equals("/ssanta/front")) {
					sendJson(ex, front(parse(body)));
				} else {
					sendFile(ex, path);
				}
			} catch (JSONException | IOException e) {
				send(ex, 500, "text/plain; charset=UTF-8", ("Error: " + e).getBytes(StandardCharsets.UTF_8));
			}
		} finally {
			ex.close();
		}
	}

	private JSONObject rgapp(JSONObject req) throws JSONException, IOException {
		String cod = code(req);
		if (cod.equals("S000N")) {
			File news = dataDir.resolve("news.json").toFile();
			JSONObject data = new JSONObject();
			data.put("lu", news.lastModified());
			data.put("new", readArray("news.json"));
			return answer("OK", null, data);
		}
		if (cod.equals("SP0")) {
			JSONObject data = req.optJSONObject("data");
			String token = data == null ? "" : data.optString("t", "");
			if (token.isEmpty()) {
				return answer("KO", "Falta el token", null);
			}
			tokens.add(token);
			return answer("OK", null, null);
		}
		return answer("KO", "Petición desconocida: " + cod, null);
	}

	private JSONObject front(JSONObject req) throws JSONException, IOException {
		String cod = code(req);
		if (cod.equals("PDS0")) {
			JSONObject pods = new JSONObject();
			pods.put("pod", readArray("podcasts.json"));
			JSONObject data = new JSONObject();
			data.put("pods", pods);
			return answer("OK", null, data);
		}
		return answer("KO", "Petición desconocida: " + cod, null);
	}

	private static JSONObject parse(byte[] body) {
		try {
			return new JSONObject(new String(body, StandardCharsets.UTF_8));
		} catch (JSONException e) {
			return null;
		}
	}

	private static String code(JSONObject req) {
		return req == null ? "" : req.optString("codRequest", "");
	}

	private static JSONObject answer(String status, String message, JSONObject data) throws JSONException {
		JSONObject res = new JSONObject();
		res.put("status", status);
		if (message != null) res.put("statusMessage", message);
		if (data != null) res.put("data", data);
		return res;
	}

	private JSONArray readArray(String name) throws JSONException, IOException {
		return new JSONArray(Files.readString(dataDir.resolve(name), StandardCharsets.UTF_8));
	}

	private void sendJson(HttpExchange ex, JSONObject json) throws IOException {
		// JSONObject.toString() writes no line breaks, so the answer is a single line.
		send(ex, 200, "application/json; charset=UTF-8", json.toString().getBytes(StandardCharsets.UTF_8));
	}

	private void sendFile(HttpExchange ex, String path) throws IOException {
		Path file = dataDir.resolve(path.replaceFirst("^/+", "")).normalize();
		if (!file.startsWith(dataDir) || !Files.isRegularFile(file)) {
			send(ex, 404, "text/plain; charset=UTF-8", ("No encontrado: " + path).getBytes(StandardCharsets.UTF_8));
			return;
		}
		String type = "application/octet-stream";
		if (path.endsWith(".txt")) type = "text/plain; charset=ISO-8859-15";
		else if (path.endsWith(".png")) type = "image/png";
		send(ex, 200, type, Files.readAllBytes(file));
	}

	private static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = Integer.getInteger("backend.port", 80);
		File dir = dataDir();
		start(dir, port);
		System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/: POST /rgapp/c (S000N, SP0),"
				+ " POST /ssanta/front (PDS0), other paths from " + dir.getAbsolutePath());
	}
}
