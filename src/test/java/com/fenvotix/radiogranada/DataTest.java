package com.fenvotix.radiogranada;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.graphics.Bitmap;

import com.fenvotix.base.UXSException;
import com.fenvotix.base.imports.json.ImportsJSON;
import com.fenvotix.base.model.OperationResult;
import com.fenvotix.radiogranada.activities.HomeActivity;
import com.fenvotix.radiogranada.config.IConfig;
import com.fenvotix.radiogranada.config.StatusManager;
import com.fenvotix.radiogranada.objects.Audio;
import com.fenvotix.radiogranada.objects.Images;
import com.fenvotix.radiogranada.objects.News;
import com.fenvotix.radiogranada.objects.PodCasts;
import com.fenvotix.radiogranada.objects.bbdd;
import com.fenvotix.radiogranada.utils.ComUtils;
import com.fenvotix.radiogranada.utils.ImgsUtils;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import backend.BackendServer;

/** The data layer: the news sync at start and the helper calls (ComUtils, ImportsJSON, bbdd). */
@RunWith(RobolectricTestRunner.class)
public class DataTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void setUp() throws Exception {
		TestHost.newProcess();
	}

	@Test
	public void newsSyncStoresTheBackendsNewsAndKeepsThemUnlessLuChanges() throws Exception {
		HomeActivity home = Robolectric.buildActivity(HomeActivity.class).setup().get();
		TestHost.waitFor(() -> HomeActivity.download);
		TestHost.drainTasks(); // the tabs' loads, which wait for "download", run before a new sync
		bbdd bd = bbdd.getInstance(app);
		String backendNews = dump(new JSONArray(new String(Files.readAllBytes(
				new File(BackendServer.dataDir(), "news.json").toPath()), StandardCharsets.UTF_8)));
		assertEquals(backendNews, dump(bd));
		assertEquals(Arrays.asList("1001", "1002"), sorted(bd.getNews_Cat("portada", null, false)));

		// A local change: 1001 loses its images, 1002 gets one more, 1008 a category.
		bd.delImages("1001", null, false);
		Images extra = new Images();
		extra.setCodNew("1002");
		extra.setUrl("http://www.radio-backend.example/images/news/old.png");
		bd.insertImages(extra, null, false);
		bd.insertCats("1008", "Local", null, false);
		String local = dump(bd);
		assertNotEquals(backendNews, local);

		sync(home); // same "lu": nothing replaced
		assertEquals(local, dump(bd));

		StatusManager.setLastUpdateNews(app, 0L);
		TestHost.backend.stop();
		try {
			sync(home); // the request fails: what was stored stays
		} finally {
			TestHost.backend = BackendServer.start(BackendServer.dataDir(), 80);
		}
		assertEquals(local, dump(bd));

		sync(home); // "lu" differs: everything replaced by the backend's news
		assertEquals(backendNews, dump(bd));
		assertEquals(new File(BackendServer.dataDir(), "news.json").lastModified(),
				(long) StatusManager.getLastUpdateNews(app));

		TestHost.backend.stop();
		HttpServer noData = serve(80, ex -> answer(ex, 200, "{\"status\":\"OK\"}".getBytes()));
		try {
			sync(home); // an OK answer without data: what was stored stays
		} finally {
			noData.stop(0);
			TestHost.backend = BackendServer.start(BackendServer.dataDir(), 80);
		}
		assertEquals(backendNews, dump(bd));
		bd.close();
	}

	@Test
	public void comUtilsReportsFailedCallsAndSavesEachUrl() throws Exception {
		JSONObject req = new JSONObject().put("codRequest", "S000N");
		assertThrows(UXSException.class, () -> ComUtils.sendJSONData("http://backend.example/nothing", req, "UTF-8"));
		File data = tmp.newFolder("data");
		new File(data, "empty").createNewFile();
		int port;
		try (ServerSocket s = new ServerSocket(0)) {
			port = s.getLocalPort();
		}
		BackendServer empty = BackendServer.start(data, port);
		try {
			assertThrows(UXSException.class, () -> ComUtils.sendJSONData("http://127.0.0.1:" + port + "/empty", req, "UTF-8"));
		} finally {
			empty.stop();
		}

		// A failed URL first: it is reported, its stale file removed, and the next ones still saved.
		String base = "http://www.radio-backend.example/images/news/";
		String[] urls = { base + "missing.png", base + "n1002.png", base + "n1001-1.png" };
		File[] dests = { tmp.newFile(), tmp.newFile(), tmp.newFile() };
		Files.write(dests[0].toPath(), "stale".getBytes());
		String[] paths = new String[3];
		for (int i = 0; i < 3; i++) {
			paths[i] = dests[i].getPath();
		}
		ArrayList<UXSException> failures = ComUtils.saveDataFromUrl(urls, paths);
		assertEquals(1, failures.size());
		assertTrue(failures.get(0).getExceptionTitle().contains("missing.png"));
		assertFalse(dests[0].exists());
		for (int i = 1; i < 3; i++) {
			File served = new File(BackendServer.dataDir(), "images/news/" + urls[i].substring(base.length()));
			assertArrayEquals(urls[i], Files.readAllBytes(served.toPath()), Files.readAllBytes(dests[i].toPath()));
		}
	}

	@Test
	public void imgsUtilsRetriesAFailedImageFromItsUrl() throws Exception {
		byte[] png = Files.readAllBytes(new File(BackendServer.dataDir(), "images/news/n1002.png").toPath());
		AtomicInteger calls = new AtomicInteger();
		HttpServer once = serve(0, ex -> answer(ex, calls.getAndIncrement() == 0 ? 500 : 200, png));
		try {
			// The first answer fails; the retry decodes the 64 by 48 picture from the URL, sampled by 2.
			Bitmap picture = ImgsUtils.getImgFromURL("http://127.0.0.1:" + once.getAddress().getPort() + "/n1002.png", 64, 64);
			assertEquals(32, picture.getWidth());
			assertEquals(24, picture.getHeight());
		} finally {
			once.stop(0);
		}
	}

	/** A server on this machine answering every request with the handler. */
	private static HttpServer serve(int port, HttpHandler handler) throws IOException {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", handler);
		server.start();
		return server;
	}

	private static void answer(HttpExchange ex, int status, byte[] body) throws IOException {
		ex.sendResponseHeaders(status, body.length);
		ex.getResponseBody().write(body);
		ex.close();
	}

	@Test
	public void importsJsonRules() throws Exception {
		OperationResult wrapped = ImportsJSON.JSON2OperationResult(new JSONObject(
				"{\"response\":{\"status\":\"OK\",\"statusMessage\":\"m\",\"data\":{\"lu\":5}}}"));
		assertEquals("OK", wrapped.getStatus());
		assertEquals("m", wrapped.getStatusMessage());
		assertEquals(5, ((JSONObject) wrapped.getData()).getLong("lu"));

		assertNull(ImportsJSON.JSON2NewList(new JSONArray()));
		News bare = ImportsJSON.JSON2New(new JSONObject("{\"cod\":7,\"cats\":[],\"iCs\":[],\"aus\":[]}"));
		assertNull(bare.getCats());
		assertNull(bare.getImages());
		assertNull(bare.getAudio());
		assertThrows(ParseException.class, () -> ImportsJSON.JSON2NewList(new JSONArray(
				"[{\"cod\":1,\"f\":\"12/03/2026 09:15\"},{\"cod\":2,\"f\":\"2026-03-12\"}]")));

		// A podcast without a length is stored and read back as 0 and does not lose the list.
		ArrayList<PodCasts> pods = ImportsJSON.JSON2PodCastList(new JSONObject(
				"{\"pod\":[{\"cod\":9,\"t\":\"Sin duración\",\"au\":{\"ur\":\"http://x/9.mp3\"}}]}"));
		bbdd bd = bbdd.getInstance(app);
		bd.insertPodCasts(pods.get(0), null, false);
		assertEquals(0, bd.getPodCasts(null, true).get(0).getLength());
	}

	private void sync(HomeActivity home) throws Exception {
		HomeActivity.download = false;
		home.new NewsTask().execute();
		TestHost.waitFor(() -> HomeActivity.download);
	}

	/** The stored news as text: one line per news with its images, audio and categories. */
	private static String dump(bbdd bd) throws Exception {
		TreeMap<String, String> lines = new TreeMap<String, String>();
		for (News n : bd.getNews(null, false)) {
			String cod = n.getCodNew();
			List<String> imgs = new ArrayList<String>(), aus = new ArrayList<String>();
			for (Images i : list(bd.getImages(cod, null, false))) {
				imgs.add(i.getUrl() + " " + i.getDescription());
			}
			for (Audio a : list(bd.getAudio(cod, null, false))) {
				aus.add(a.getUrl() + " " + a.getLength());
			}
			lines.put(cod, line(cod, n.getTitle(), n.getDescription(), n.getContent(), n.getUrl(),
					IConfig.sdfDateTime.format(n.getDate().getTime()), imgs, aus, list(bd.getCats(cod, null, false))));
		}
		return String.join("\n", lines.values());
	}

	/** The backend's news.json in the same text. */
	private static String dump(JSONArray news) throws Exception {
		TreeMap<String, String> lines = new TreeMap<String, String>();
		for (int k = 0; k < news.length(); k++) {
			JSONObject o = news.getJSONObject(k);
			String cod = Long.toString(o.getLong("cod"));
			List<String> imgs = new ArrayList<String>(), aus = new ArrayList<String>(), cats = new ArrayList<String>();
			JSONArray a = o.optJSONArray("iCs");
			for (int i = 0; a != null && i < a.length(); i++) {
				imgs.add(a.getJSONObject(i).getString("u") + " " + a.getJSONObject(i).optString("d", null));
			}
			a = o.optJSONArray("aus");
			for (int i = 0; a != null && i < a.length(); i++) {
				aus.add(a.getJSONObject(i).getString("ur") + " " + a.getJSONObject(i).optLong("le", 0));
			}
			a = o.optJSONArray("cats");
			for (int i = 0; a != null && i < a.length(); i++) {
				cats.add(a.getString(i));
			}
			lines.put(cod, line(cod, o.getString("t"), o.getString("dp"), o.getString("cp"), o.optString("u", null),
					o.getString("f"), imgs, aus, cats));
		}
		return String.join("\n", lines.values());
	}

	private static String line(String cod, String t, String dp, String cp, String u, String f,
			List<String> imgs, List<String> aus, List<String> cats) {
		return cod + " | " + t + " | " + dp + " | " + cp + " | " + u + " | " + f
				+ " | images " + sorted(imgs) + " | audio " + sorted(aus) + " | cats " + sorted(cats);
	}

	private static <T> List<T> list(List<T> l) {
		return l == null ? new ArrayList<T>() : l;
	}

	private static List<String> sorted(List<String> l) {
		List<String> s = new ArrayList<String>(list(l));
		Collections.sort(s);
		return s;
	}
}
