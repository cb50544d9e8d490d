// Stand-in for DallaLor's backend (https://<host>/index.php?m=..&a=.., images, audio streams, the APK).
// Every answer is computed from catalogue.json and from per-user state kept in memory, the way the app's code
// reads it (see notes/server-api.md). Sign-in, VIP and payment are plain stand-ins: nobody is VIP, orders stay unpaid.
// Not compiled into the app. Run:
//   java -cp target/backend-lib/json-20240303.jar stubs/backend/BackendServer.java stubs/backend/catalogue.json \
//        [target/tls/backend.p12 <password>]
// It listens on 127.0.0.1:80 and, given the key, on 443 over TLS (the same answers on both); the app reaches it through
// -Djdk.net.hosts.file=stubs/hosts and trusts the key's certificate through -Djavax.net.ssl.trustStore (pom.xml).
//
// URLs it hands out (all under the code's own host api.dallalor.com):
//   audio    http://api.dallalor.com/media/track/<trackId>.mp3   (high quality: /media/hq/<trackId>.mp3)
//   images   http://api.dallalor.com/pic/<kind>/<id>.png         (any path under /pic/ answers a blank PNG)
//   APK      https://api.dallalor.com/apk/DallaLor-<versionName>.apk
//   payment  http://api.dallalor.com/pay?order=<orderId>        (an HTML page; the order is always unpaid)
// Test only (no app code calls it): /test/grantVip?uid=<userId>[&days=30] makes that user VIP.
// Test only: /test/checkCode?no=<phone or e-mail> answers the verification code sendCheckCode made for it; register
// then needs that code (`checkcode`). A name that never asked for a code registers without one.

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import org.json.JSONArray;
import org.json.JSONObject;

import javax.imageio.ImageIO;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class BackendServer {

	static final String HOST = "http://api.dallalor.com";
	/** the ten item types of the library, as the app names them (MyApp.getTypeEnName) */
	static final String[] TYPES = { "artist", "album", "track", "cloud", "cate", "style", "instrument", "function", "country", "corp", "series" };
	static final String[] TAG_TYPES = { "cate", "style", "instrument", "function", "series", "country", "corp" };
	static final Map<String, String> TYPE_LABEL = new HashMap<String, String>();
	static {
		String[] l = { "artist", "艺术家", "album", "专辑", "track", "曲目", "cloud", "歌单", "cate", "类别", "style", "风格", "instrument", "乐器",
				"function", "功能", "country", "国家", "corp", "公司", "series", "系列" };
		for (int i = 0; i < l.length; i += 2)
			TYPE_LABEL.put(l[i], l[i + 1]);
	}

	static JSONObject cat;
	/** type -> id -> catalogue object, in file order */
	static final Map<String, LinkedHashMap<String, JSONObject>> items = new HashMap<String, LinkedHashMap<String, JSONObject>>();
	static final LinkedHashMap<String, JSONObject> radioCates = new LinkedHashMap<String, JSONObject>();
	static final LinkedHashMap<String, JSONObject> radios = new LinkedHashMap<String, JSONObject>();

	// ---- state in memory ----
	static class User {
		String id, loginname, pwd, nickname;
		long vipUntil; // 0 = not VIP; set only by /test/grantVip
		final Map<String, List<String>> favs = new HashMap<String, List<String>>(); // album/artist/track/cloud -> ids, newest first
		final LinkedHashMap<String, String> radios = new LinkedHashMap<String, String>(); // radio id -> radioType
		final List<String> history = new ArrayList<String>(); // track ids, newest first
		final Map<String, Integer> ratings = new HashMap<String, Integer>(); // album id -> 10-point mood
		final Set<String> recommended = new LinkedHashSet<String>();

		List<String> fav(String type) {
			if (!favs.containsKey(type))
				favs.put(type, new ArrayList<String>());
			return favs.get(type);
		}
	}

	static final Map<String, User> users = new LinkedHashMap<String, User>();
	static final Map<String, User> byLogin = new HashMap<String, User>();
	static final Map<String, User> sessions = new HashMap<String, User>();
	static final Map<String, User> bindings = new HashMap<String, User>(); // "sina:<uid>" -> user
	static final Map<String, String> checkCodes = new HashMap<String, String>(); // phone/e-mail -> code
	static final Map<String, List<JSONObject>> comments = new HashMap<String, List<JSONObject>>(); // "type:id" -> newest first
	static final Map<String, Integer> plays = new HashMap<String, Integer>(); // "type:id" -> plays counted by addUserHistory
	static final Map<String, String[]> orders = new LinkedHashMap<String, String[]>(); // order id -> {uid, amount}
	static int nextUser = 10001, nextOrder = 1;
	static final Random random = new Random();

	public static void main(String[] args) throws Exception {
		cat = new JSONObject(new String(Files.readAllBytes(Paths.get(args.length > 0 ? args[0] : "stubs/backend/catalogue.json")), StandardCharsets.UTF_8));
		String[] keys = { "artists", "albums", "tracks", "clouds", "cates", "styles", "instruments", "functions", "countries", "corps", "series" };
		for (int i = 0; i < keys.length; i++)
			items.put(TYPES[i], index(cat.getJSONArray(keys[i])));
		radioCates.putAll(index(cat.getJSONArray("radioCates")));
		radios.putAll(index(cat.getJSONArray("radios")));

		if (args.length > 2) {
			// the API over TLS on 443, with the key the build makes (pom.xml): the app's index.php calls are https
			KeyStore keyStore = KeyStore.getInstance("PKCS12");
			keyStore.load(Files.newInputStream(Paths.get(args[1])), args[2].toCharArray());
			KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			kmf.init(keyStore, args[2].toCharArray());
			SSLContext tls = SSLContext.getInstance("TLS");
			tls.init(kmf.getKeyManagers(), null, null);
			HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 50);
			https.setHttpsConfigurator(new HttpsConfigurator(tls));
			https.setExecutor(Executors.newFixedThreadPool(8));
			https.createContext("/", BackendServer::handle);
			https.start();
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 50);
		server.setExecutor(Executors.newFixedThreadPool(8));
		server.createContext("/", BackendServer::handle);
		server.start();
		System.out.println("DallaLor backend stand-in on 127.0.0.1:80" + (args.length > 2 ? " and :443 (TLS)" : ""));
	}

	static LinkedHashMap<String, JSONObject> index(JSONArray arr) {
		LinkedHashMap<String, JSONObject> m = new LinkedHashMap<String, JSONObject>();
		for (int i = 0; i < arr.length(); i++)
			m.put(arr.getJSONObject(i).optString("id"), arr.getJSONObject(i));
		return m;
	}

	// =========================================== HTTP ===========================================

	static void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			Map<String, String> p = new HashMap<String, String>();
			parseForm(ex.getRequestURI().getRawQuery(), p);
			byte[] body = readAll(ex.getRequestBody());
			if (body.length > 0)
				parseForm(new String(body, StandardCharsets.UTF_8), p);
			if (path.equals("/index.php") && "pay".equals(p.get("a"))) {
				// the payment page PerchaseDialog posts the order to
				send(ex, 200, "text/html; charset=utf-8", payPage(p.get("orderid")).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/index.php")) {
				JSONObject answer;
				synchronized (BackendServer.class) {
					answer = api(p.get("m"), p.get("a"), p);
				}
				send(ex, 200, "application/json; charset=utf-8", answer.toString().getBytes(StandardCharsets.UTF_8));
			} else if (path.startsWith("/media/")) {
				media(ex, path);
			} else if (path.startsWith("/pic/")) {
				send(ex, 200, "image/png", png());
			} else if (path.startsWith("/apk/")) {
				send(ex, 200, "application/vnd.android.package-archive", apk());
			} else if (path.equals("/pay")) {
				send(ex, 200, "text/html; charset=utf-8", payPage(p.get("order")).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/test/checkCode")) {
				// FOR TESTS ONLY: the code sendCheckCode "sent" to `no` (the message the user reads)
				String code;
				synchronized (BackendServer.class) {
					code = checkCodes.get(p.get("no"));
				}
				send(ex, code != null ? 200 : 404, "text/plain; charset=utf-8", String.valueOf(code).getBytes(StandardCharsets.UTF_8));
			} else if (path.equals("/test/grantVip")) {
				// FOR TESTS ONLY: no app code calls this. Makes user `uid` VIP for `days` days (default 30).
				String msg;
				synchronized (BackendServer.class) {
					User u = users.get(p.get("uid"));
					if (u != null)
						u.vipUntil = System.currentTimeMillis() + 86400000L * Integer.parseInt(p.containsKey("days") ? p.get("days") : "30");
					msg = u != null ? "ok" : "no such user";
				}
				send(ex, "ok".equals(msg) ? 200 : 404, "text/plain; charset=utf-8", msg.getBytes(StandardCharsets.UTF_8));
			} else {
				send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain", String.valueOf(e).getBytes(StandardCharsets.UTF_8));
		} finally {
			ex.close();
		}
	}

	/** url-encoded form or query; the value "null" (a Java null put in the app's map) counts as absent */
	static void parseForm(String s, Map<String, String> p) throws IOException {
		if (s == null || s.isEmpty())
			return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), "UTF-8");
			String v = i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), "UTF-8");
			if (!v.isEmpty() && !v.equals("null"))
				p.put(k, v);
		}
	}

	static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] b = new byte[4096];
		for (int n; (n = in.read(b)) > 0;)
			out.write(b, 0, n);
		return out.toByteArray();
	}

	static void send(HttpExchange ex, int status, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		OutputStream out = ex.getResponseBody();
		out.write(body);
		out.close();
	}

	// =========================================== media ===========================================

	/** /media/track/<id>.mp3 and /media/hq/<id>.mp3: Content-Length, and 206 + Content-Range for a Range */
	static void media(HttpExchange ex, String path) throws IOException {
		String[] parts = path.split("/"); // "", "media", "track"|"hq", "<id>.mp3"
		String id = parts.length == 4 ? parts[3].replace(".mp3", "") : "";
		JSONObject t = items.get("track").get(id);
		if (t == null || !(parts[2].equals("track") || parts[2].equals("hq"))) {
			send(ex, 404, "text/plain", "no such track".getBytes(StandardCharsets.UTF_8));
			return;
		}
		byte[] audio = audio(id, t.getInt("duration"), parts[2].equals("hq"));
		int len = audio.length, start = 0, end = len - 1;
		String range = ex.getRequestHeaders().getFirst("Range");
		ex.getResponseHeaders().set("Accept-Ranges", "bytes");
		if (range != null && range.startsWith("bytes=")) {
			String[] se = range.substring(6).split("-", -1);
			start = se[0].isEmpty() ? 0 : Integer.parseInt(se[0].trim());
			if (se.length > 1 && !se[1].trim().isEmpty())
				end = Math.min(Integer.parseInt(se[1].trim()), len - 1);
			if (start >= len) {
				ex.getResponseHeaders().set("Content-Range", "bytes */" + len);
				send(ex, 416, "text/plain", new byte[0]);
				return;
			}
			ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + len);
			send(ex, 206, "audio/mpeg", Arrays.copyOfRange(audio, start, end + 1));
			return;
		}
		send(ex, 200, "audio/mpeg", audio);
	}

	/** MP3-looking frames (MPEG-1 layer III headers, 104-byte frames) whose length follows the duration; deterministic per track */
	static byte[] audio(String id, int seconds, boolean hq) {
		int frames = seconds * (hq ? 4 : 2) + 1;
		byte[] b = new byte[frames * 104];
		long seed = Long.parseLong(id) * 31 + (hq ? 7 : 0);
		for (int f = 0; f < frames; f++) {
			int o = f * 104;
			b[o] = (byte) 0xFF; b[o + 1] = (byte) 0xFB; b[o + 2] = (byte) 0x10; b[o + 3] = (byte) 0xC4;
			for (int i = 4; i < 104; i++) {
				seed = seed * 6364136223846793005L + 1442695040888963407L;
				b[o + i] = (byte) (seed >>> 56);
			}
		}
		return b;
	}

	static byte[] pngBytes;

	static synchronized byte[] png() throws IOException {
		if (pngBytes == null) {
			BufferedImage img = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
			for (int x = 0; x < 8; x++)
				for (int y = 0; y < 8; y++)
					img.setRGB(x, y, 0xEEEEEE);
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			pngBytes = out.toByteArray();
		}
		return pngBytes;
	}

	/** a small zip standing in for the new version's APK */
	static byte[] apk() throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ZipOutputStream zip = new ZipOutputStream(out);
		zip.putNextEntry(new ZipEntry("AndroidManifest.xml"));
		zip.write(("DallaLor " + cat.getJSONObject("app").optString("versionName") + " (stand-in APK)\n").getBytes(StandardCharsets.UTF_8));
		zip.closeEntry();
		zip.close();
		return out.toByteArray();
	}

	static String payPage(String orderId) {
		String[] o;
		synchronized (BackendServer.class) {
			o = orderId == null ? null : orders.get(orderId);
		}
		if (o == null)
			return "<html><body><h3>订单不存在 No such order</h3><p id=\"status\">unpaid</p></body></html>";
		return "<html><head><meta charset=\"utf-8\"><title>支付 Payment</title></head><body>"
				+ "<h3>订单 Order " + orderId + "</h3><p>金额 Amount: " + o[1] + "</p>"
				+ "<p>支付服务不可用，订单未支付。Payment is not available here; the order is unpaid.</p>"
				+ "<p id=\"status\">unpaid</p></body></html>";
	}

	// =========================================== API ===========================================

	static JSONObject api(String m, String a, Map<String, String> p) {
		if ("list".equals(m)) {
			switch (a == null ? "" : a) {
			case "content": return content(p);
			case "dallalorRank": return ok(new JSONObject().put("result", rank(p.get("type"), p)));
			case "getAlbumInfo": return albumInfo(p);
			case "getAlbumListByType": return ok(page(refs("album", albumsOf(p.get("type"), p.get("id"))), p, 20));
			case "getArtistListByType": return ok(page(refs("artist", artistsOf(p.get("type"), p.get("id"))), p, 20));
			case "getCloudList": return libList("cloud", p);
			case "getCategoryList": return libList("cate", p);
			case "getStyleList": return libList("style", p);
			case "getArtistList": return libList("artist", p);
			case "getAlbumList": return libList("album", p);
			case "getFunctionList": return libList("function", p);
			case "getInstrumentList": return libList("instrument", p);
			case "getCorporationList": return libList("corp", p);
			case "getCountryList": return libList("country", p);
			case "getSeriesList": return libList("series", p);
			case "getTrackList": return libList("track", p);
			case "getComment": return ok(page(comments(p.get("type"), p.get("id")), p, 1000));
			case "getFocus": return focus();
			case "getMusicIndex": return musicIndex();
			case "getMusicInfo": return musicInfo(p);
			case "getRadioTracksList": return ok(page(tracks(radioTracks(p.get("id"), p.get("type")), uid(p)), p, 20));
			case "getRadioType": return ok(page(radioType(p.get("id"), p), p, 20));
			case "getRecommendTracks": return ok(page(tracks(recommended(), uid(p)), p, 20));
			case "getTrackListByType": return ok(page(tracks(tracksOf(p.get("type"), p.get("id")), uid(p)), p, 1000));
			case "getUserAlbumFavList": return favList("album", p);
			case "getUserArtistFavList": return favList("artist", p);
			case "getUserCloudFavList": return favList("cloud", p);
			case "getUserTrackFavList": return favList("track", p);
			case "getUserMusicVisitList": return userHistory(p);
			case "getUserRadio": return userRadio(p);
			case "getVersion": return version();
			case "playHighQuolity": return playHQ(p);
			case "random": return randomTracks(p);
			case "search": return search(p);
			}
		} else if ("user".equals(m)) {
			switch (a == null ? "" : a) {
			case "addUserHistory": return addHistory(p);
			case "bindAccount": return bindAccount(p);
			case "checkModifyNick": return ok(session(p) != null);
			case "checkVip": return ok(isVip(session(p)));
			case "comment": return comment(p);
			case "connectThirdParty": return connectThirdParty(p);
			case "createOrder": return createOrder(p);
			case "favAlbum": return fav("album", p.get("albumid"), p);
			case "favArtist": return fav("artist", p.get("artistid"), p);
			case "favCloud": return fav("cloud", p.get("cloudid"), p);
			case "favTrack": return fav("track", p.get("musicid"), p);
			case "favRadio": return favRadio(p);
			case "getMyVipList": return vipList(p);
			case "get_headpic": return headpic(p);
			case "grade": return grade(p);
			case "login": return login(p);
			case "modify_base": return modifyBase(p);
			case "recommend": return recommend(p);
			case "register": return register(p);
			case "sendCheckCode": return sendCheckCode(p);
			}
		}
		return fail("404", "unknown action " + m + "/" + a);
	}

	static JSONObject ok(Object data) {
		return new JSONObject().put("code", "200").put("message", "success").put("data", data);
	}

	static JSONObject fail(String code, String message) {
		return new JSONObject().put("code", code).put("message", message).put("data", false);
	}

	/** failure whose `data` is an object with `msg` (login, register, bindAccount, connectThirdParty read it there) */
	static JSONObject failMsg(String msg) {
		return new JSONObject().put("code", "400").put("message", msg).put("data", new JSONObject().put("msg", msg).put("status", 0));
	}

	/** `count` per page and the 1-based `page` ("2.0" accepted); `search` and `keyword` go elsewhere */
	static JSONObject page(List<JSONObject> all, Map<String, String> p, int defaultCount) {
		int count = p.containsKey("count") ? (int) Double.parseDouble(p.get("count")) : defaultCount;
		int page = p.containsKey("page") ? Math.max(1, (int) Double.parseDouble(p.get("page"))) : 1;
		return pageOf(all, page, count);
	}

	static JSONObject pageOf(List<JSONObject> all, int page, int count) {
		JSONArray arr = new JSONArray();
		for (int i = (page - 1) * count; i < all.size() && i < page * count; i++)
			arr.put(all.get(i));
		return new JSONObject().put("result", arr).put("total", all.size()).put("page", page).put("count", count);
	}

	static boolean matches(JSONObject o, String search) {
		if (search == null)
			return true;
		String s = search.trim().toLowerCase();
		return o.optString("nameCh").toLowerCase().contains(s) || o.optString("nameEn").toLowerCase().contains(s);
	}

	static String uid(Map<String, String> p) {
		return p.containsKey("uid") ? p.get("uid") : p.get("UserID");
	}

	/** the user of `uid` + `session_id`, or null when the session is not that user's */
	static User session(Map<String, String> p) {
		User u = sessions.get(p.get("session_id"));
		return u != null && u.id.equals(p.get("uid")) ? u : null;
	}

	static boolean isVip(User u) {
		return u != null && u.vipUntil > System.currentTimeMillis();
	}

	static String now() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date());
	}

	// ---------------------------------------- catalogue ----------------------------------------

	static JSONObject item(String type, String id) {
		LinkedHashMap<String, JSONObject> m = items.get(type);
		return m == null || id == null ? null : m.get(id);
	}

	static List<String> ids(JSONArray arr) {
		List<String> l = new ArrayList<String>();
		for (int i = 0; arr != null && i < arr.length(); i++)
			l.add(arr.optString(i));
		return l;
	}

	static String pic(String type, String id) {
		return HOST + "/pic/" + type + "/" + id + ".png";
	}

	static int clicks(String type, JSONObject o) {
		Integer n = plays.get(type + ":" + o.optString("id"));
		return o.optInt("click") + (n == null ? 0 : n);
	}

	static List<JSONObject> albumsOfArtist(String artistId) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject al : items.get("album").values())
			if (ids(al.optJSONArray("artists")).contains(artistId))
				l.add(al);
		return l;
	}

	/** albums related to an item: the album itself, an artist's albums, a tag's albums, a play list's albums */
	static List<JSONObject> albumsOf(String type, String id) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		if ("album".equals(type)) {
			if (item("album", id) != null)
				l.add(item("album", id));
		} else if ("artist".equals(type)) {
			l.addAll(albumsOfArtist(id));
		} else if ("cloud".equals(type) || "track".equals(type)) {
			for (JSONObject t : tracksOf(type, id))
				if (!l.contains(item("album", t.optString("album"))))
					l.add(item("album", t.optString("album")));
		} else if (Arrays.asList(TAG_TYPES).contains(type)) {
			for (JSONObject al : items.get("album").values())
				if (ids(al.optJSONArray(type)).contains(id))
					l.add(al);
		}
		return l;
	}

	/** tracks of an item, album tracks in CD order */
	static List<JSONObject> tracksOf(String type, String id) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		if ("track".equals(type)) {
			if (item("track", id) != null)
				l.add(item("track", id));
		} else if ("cloud".equals(type)) {
			JSONObject c = item("cloud", id);
			if (c != null)
				for (String t : ids(c.optJSONArray("tracks")))
					l.add(item("track", t));
		} else if ("artist".equals(type)) {
			for (JSONObject t : items.get("track").values())
				if (ids(t.optJSONArray("artists")).contains(id))
					l.add(t);
		} else {
			for (JSONObject al : albumsOf(type, id))
				for (JSONObject t : items.get("track").values())
					if (t.optString("album").equals(al.optString("id")))
						l.add(t);
			if ("album".equals(type))
				Collections.sort(l, (x, y) -> x.optInt("cd") - y.optInt("cd")); // stable: file order within a CD
		}
		return l;
	}

	/** artists related to an item; for an artist, the similar artists (sharing a style) */
	static List<JSONObject> artistsOf(String type, String id) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		if ("artist".equals(type)) {
			Set<String> styles = new HashSet<String>(tagsOfArtist(id, "style"));
			for (JSONObject ar : items.get("artist").values())
				if (!ar.optString("id").equals(id) && !Collections.disjoint(styles, tagsOfArtist(ar.optString("id"), "style")))
					l.add(ar);
			return l;
		}
		List<String> artistIds = new ArrayList<String>();
		if ("cloud".equals(type) || "track".equals(type))
			for (JSONObject t : tracksOf(type, id))
				artistIds.addAll(ids(t.optJSONArray("artists")));
		else
			for (JSONObject al : albumsOf(type, id))
				artistIds.addAll(ids(al.optJSONArray("artists")));
		for (String a : artistIds)
			if (!l.contains(item("artist", a)))
				l.add(item("artist", a));
		return l;
	}

	/** an artist's tags of one kind: the union over the artist's albums */
	static List<String> tagsOfArtist(String artistId, String tagType) {
		List<String> l = new ArrayList<String>();
		for (JSONObject al : albumsOfArtist(artistId))
			for (String t : ids(al.optJSONArray(tagType)))
				if (!l.contains(t))
					l.add(t);
		return l;
	}

	/** albums sharing a category or style with this one */
	static List<JSONObject> similarAlbums(JSONObject album) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject al : items.get("album").values())
			if (al != album && (!Collections.disjoint(ids(al.optJSONArray("cate")), ids(album.optJSONArray("cate")))
					|| !Collections.disjoint(ids(al.optJSONArray("style")), ids(album.optJSONArray("style")))))
				l.add(al);
		return l;
	}

	/** the reference object of any item: the keys every list reads ([L], [AL], [AR], [TG], favourites, search items) */
	static JSONObject ref(String type, JSONObject o) {
		String id = o.optString("id");
		JSONObject r = new JSONObject().put("id", id).put("type", type)
				.put("ChnName", o.optString("nameCh")).put("chnName", o.optString("nameCh"))
				.put("EngName", o.optString("nameEn")).put("engName", o.optString("nameEn"));
		switch (type) {
		case "artist": r.put("OriName", o.optString("nameEn")).put("HeadPic", pic(type, id)); break;
		case "album": r.put("LogoURLs", pic(type, id)); break;
		case "cloud": r.put("ShowTitle", o.optString("nameCh")).put("PicCache", pic(type, id)); break;
		case "series": r.put("SeriesName", o.optString("nameCh")); break;
		case "country": r.put("Flag", pic(type, id)); break;
		case "corp": r.put("CorpLogo", pic(type, id)); break;
		case "instrument": r.put("PictureURL", pic(type, id)); break;
		}
		return r;
	}

	static List<JSONObject> refs(String type, List<JSONObject> l) {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject o : l)
			r.add(ref(type, o));
		return r;
	}

	static JSONArray tagRefs(String type, List<String> tagIds) {
		JSONArray arr = new JSONArray();
		for (String t : tagIds)
			if (item(type, t) != null)
				arr.put(ref(type, item(type, t)));
		return arr;
	}

	static String artistNames(JSONArray artistIds, String key, String sep) {
		StringBuilder sb = new StringBuilder();
		for (String a : ids(artistIds))
			if (item("artist", a) != null)
				sb.append(sb.length() > 0 ? sep : "").append(item("artist", a).optString(key));
		return sb.toString();
	}

	static int favCount(String type, String id) {
		int n = 0;
		for (User u : users.values())
			if (u.fav(type).contains(id))
				n++;
		return n;
	}

	/** the track object [T], with this user's isFav */
	static JSONObject track(JSONObject t, String uid) {
		String id = t.optString("id");
		JSONObject al = item("album", t.optString("album"));
		User u = uid == null ? null : users.get(uid);
		return new JSONObject().put("id", id)
				.put("ChnName", t.optString("nameCh")).put("chnName", t.optString("nameCh")).put("EngName", t.optString("nameEn"))
				.put("TimeLength", t.optInt("duration")).put("DownClick", t.optInt("downClick")).put("Click", clicks("track", t))
				.put("CreateDate", t.optString("createDate"))
				.put("ArtistIDs", String.join(",", ids(t.optJSONArray("artists"))))
				.put("InstrumentIDs", String.join(",", ids(al.optJSONArray("instrument"))))
				.put("ListenURLFooterAndServerID", HOST + "/media/track/" + id + ".mp3")
				.put("FavCount", favCount("track", id)).put("cover", pic("album", al.optString("id"))).put("Intro", t.optString("intro"))
				.put("AlbumID", al.optString("id")).put("AlbumChnName", al.optString("nameCh")).put("AlbumEngName", al.optString("nameEn"))
				.put("ArtistChnName", artistNames(t.optJSONArray("artists"), "nameCh", "、"))
				.put("ArtistEngName", artistNames(t.optJSONArray("artists"), "nameEn", ", "))
				.put("CDNo", al.getJSONArray("cds").optString(t.optInt("cd", 1) - 1, "CD" + t.optInt("cd", 1)))
				.put("isFav", u != null && u.fav("track").contains(id) ? 1 : 0);
	}

	static List<JSONObject> tracks(List<JSONObject> l, String uid) {
		List<JSONObject> r = new ArrayList<JSONObject>();
		for (JSONObject t : l)
			r.add(track(t, uid));
		return r;
	}

	static int totalLength(List<JSONObject> tracks) {
		int n = 0;
		for (JSONObject t : tracks)
			n += t.optInt("duration");
		return n;
	}

	/** the radio of an item: the catalogue radio built on it, else a radio whose id is the item's id */
	static String radioIdOf(String type, String id) {
		for (JSONObject r : radios.values())
			if (r.optString("type").equals(type) && r.optString("ref").equals(id))
				return r.optString("id");
		return id;
	}

	// ---------------------------------------- list/* ----------------------------------------

	static JSONObject libList(String type, Map<String, String> p) {
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject o : items.get(type).values())
			if (matches(o, p.get("search")))
				l.add("track".equals(type) ? track(o, uid(p)) : ref(type, o));
		return ok(page(l, p, 20));
	}

	static JSONObject content(Map<String, String> p) {
		String type = p.get("type"), id = p.get("id");
		JSONObject o = item(type, id);
		if (o == null)
			return fail("404", "no such " + type);
		User u = uid(p) == null ? null : users.get(uid(p));
		String radioId = radioIdOf(type, id);
		List<JSONObject> albums = albumsOf(type, id), tracks = tracksOf(type, id);
		if ("series".equals(type))
			return ok(new JSONArray(refs("album", albums))).put("RadioId", radioId);

		JSONObject d = ref(type, o).put("RadioId", radioId).put("Intro", o.optString("intro"))
				.put("isFav", u != null && u.fav(type).contains(id) ? 1 : 0)
				.put("isRadioFav", u != null && u.radios.containsKey(radioId) ? 1 : 0);
		JSONArray trackRows = pageOf(tracks(tracks, uid(p)), 1, 20).getJSONArray("result");
		if ("album".equals(type)) {
			JSONObject artist = item("artist", o.getJSONArray("artists").optString(0));
			d.put("AlbumChnName", o.optString("nameCh")).put("AlbumEngName", o.optString("nameEn"))
					.put("HeadPic", pic("artist", artist.optString("id"))).put("ArtistID", artist.optString("id"))
					.put("ArtistChnName", artistNames(o.optJSONArray("artists"), "nameCh", "、"))
					.put("ArtistEngName", artistNames(o.optJSONArray("artists"), "nameEn", ", "))
					.put("BirthDate", artist.optString("birthDate")).put("IssueDate", o.optString("issueDate"));
			List<Integer> moods = new ArrayList<Integer>();
			for (int i = 0; i < o.getJSONArray("mood").length(); i++)
				moods.add(o.getJSONArray("mood").getInt(i));
			for (User x : users.values())
				if (x.ratings.containsKey(id))
					moods.add(x.ratings.get(id));
			double sum = 0;
			for (int mood : moods)
				sum += mood;
			d.put("AvgMoodPoint", moods.isEmpty() ? "0" : String.format(Locale.US, "%.2f", sum / moods.size())).put("MoodCount", moods.size());
			d.put("Corp", tagRefs("corp", ids(o.optJSONArray("corp"))))
					.put("Country", tagRefs("country", ids(o.optJSONArray("country"))).optJSONObject(0));
			for (String tag : new String[] { "cate", "style", "instrument", "function", "series" })
				d.put(tag.substring(0, 1).toUpperCase() + tag.substring(1), tagRefs(tag, ids(o.optJSONArray(tag))));
			JSONArray cdInfo = new JSONArray();
			for (int cd = 1; cd <= o.getJSONArray("cds").length(); cd++) {
				List<JSONObject> onCd = new ArrayList<JSONObject>();
				for (JSONObject t : tracks)
					if (t.optInt("cd", 1) == cd)
						onCd.add(t);
				cdInfo.put(new JSONObject().put("name", o.getJSONArray("cds").optString(cd - 1)).put("TimeLength", totalLength(onCd)));
			}
			d.put("CDInfo", cdInfo).put("Tracks", trackRows);
			JSONArray similar = new JSONArray();
			for (JSONObject al : similarAlbums(o)) {
				JSONArray info = new JSONArray();
				for (String a : ids(al.optJSONArray("artists")))
					info.put(new JSONObject().put("engName", item("artist", a).optString("nameEn")).put("chnName", item("artist", a).optString("nameCh")));
				similar.put(ref("album", al).put("ArtistInfo", info));
			}
			d.put("similar", similar);
		} else if ("artist".equals(type)) {
			JSONObject latest = null;
			for (JSONObject al : albums)
				if (latest == null || al.optString("issueDate").compareTo(latest.optString("issueDate")) > 0)
					latest = al;
			d.put("Period", o.optString("period")).put("BirthDate", o.optString("birthDate"));
			d.put("AlbumId", latest == null ? "" : latest.optString("id"));
			if (latest != null)
				d.put("AlbumLogoURLs", pic("album", latest.optString("id"))).put("AlbumEngName", latest.optString("nameEn"))
						.put("AlbumChnName", latest.optString("nameCh")).put("AlbumIssueDate", latest.optString("issueDate"));
			for (String tag : new String[] { "cate", "style", "instrument" })
				d.put(tag.substring(0, 1).toUpperCase() + tag.substring(1), tagRefs(tag, tagsOfArtist(id, tag)));
			d.put("Tracks", new JSONArray().put(trackRows));
			d.put("similar", pageOf(refs("artist", artistsOf(type, id)), 1, 20).getJSONArray("result"));
			d.put("AlbumList", pageOf(refs("album", albums), 1, 20).getJSONArray("result"));
		} else if ("cloud".equals(type)) {
			d.put("ExpContent", o.optString("intro")).put("TrackList", trackRows);
		} else { // cate, style, function, country, corp, instrument
			d.put("ArtistList", pageOf(refs("artist", artistsOf(type, id)), 1, 20).getJSONArray("result"));
			d.put("AlbumList", pageOf(refs("album", albums), 1, 20).getJSONArray("result"));
			d.put("TrackList", trackRows);
		}
		return ok(d);
	}

	/** charts: by click counts (catalogue base + plays reported through user/addUserHistory) */
	static JSONArray rank(String type, Map<String, String> p) {
		if (!"album".equals(type) && !"artist".equals(type))
			type = "track";
		final String t = type;
		List<JSONObject> l = new ArrayList<JSONObject>(items.get(type).values());
		Collections.sort(l, (x, y) -> clicks(t, y) - clicks(t, x));
		JSONArray arr = new JSONArray();
		for (JSONObject o : l)
			arr.put("track".equals(type) ? track(o, uid(p)) : ref(type, o).put("Click", clicks(type, o)));
		return arr;
	}

	static JSONObject albumInfo(Map<String, String> p) {
		JSONObject t = item("track", p.get("id"));
		if (t == null)
			return fail("404", "no such track");
		JSONObject al = item("album", t.optString("album"));
		return ok(new JSONArray().put(ref("album", al)
				.put("ArtistChnName", artistNames(al.optJSONArray("artists"), "nameCh", "、"))
				.put("ArtistEngName", artistNames(al.optJSONArray("artists"), "nameEn", ", "))));
	}

	static JSONObject musicInfo(Map<String, String> p) {
		JSONObject t = item("track", p.get("id"));
		if (t == null)
			return fail("404", "no such track");
		JSONObject d = track(t, uid(p)).put("AlbumLogoURLs", pic("album", t.optString("album")));
		JSONArray artists = new JSONArray();
		for (String a : ids(t.optJSONArray("artists")))
			artists.put(new JSONObject().put("id", a).put("ArtistChnName", item("artist", a).optString("nameCh"))
					.put("ArtistEngName", item("artist", a).optString("nameEn")));
		return ok(d.put("Artist", artists));
	}

	static List<JSONObject> comments(String type, String id) {
		List<JSONObject> l = comments.get(type + ":" + id);
		return l == null ? new ArrayList<JSONObject>() : l;
	}

	static JSONObject focus() {
		JSONObject f = cat.getJSONObject("focus"), d = new JSONObject();
		for (String part : new String[] { "top", "bottom" }) {
			JSONArray arr = new JSONArray();
			for (int i = 0; i < f.getJSONArray(part).length(); i++) {
				JSONObject x = f.getJSONArray(part).getJSONObject(i);
				JSONObject o = item(x.getString("type"), x.optString("typeid"));
				arr.put(new JSONObject(x.toMap()).put("typeid", x.optString("typeid")).put("name", x.optString("name", o.optString("nameCh")))
						.put("pic", pic(x.getString("type"), x.optString("typeid"))).put("href", x.optString("href", "")));
			}
			d.put(part, arr);
		}
		return ok(d);
	}

	static JSONObject musicIndex() {
		JSONObject d = new JSONObject().put("date", cat.getJSONObject("app").optString("updated"));
		for (String type : TYPES)
			if (!"cloud".equals(type))
				d.put(type, items.get(type).size());
		return ok(d);
	}

	/** tracks of a radio: a catalogue radio plays the item it is built on; any other id is an item's own radio */
	static List<JSONObject> radioTracks(String id, String type) {
		JSONObject r = radios.get(id);
		if (r != null)
			return tracksOf(r.optString("type"), r.optString("ref"));
		if (type != null && item(type, id) != null)
			return tracksOf(type, id);
		for (String t : TYPES)
			if (item(t, id) != null)
				return tracksOf(t, id);
		return new ArrayList<JSONObject>();
	}

	/** the RadioInfo object of a radio id */
	static JSONObject radioInfo(String id, String radioType) {
		JSONObject r = radios.get(id);
		int subscribers = 0;
		for (User u : users.values())
			if (u.radios.containsKey(id))
				subscribers++;
		if (r != null) {
			JSONObject c = radioCates.get(r.optString("cate"));
			return new JSONObject().put("id", id).put("name", r.optString("nameCh")).put("nameEn", r.optString("nameEn"))
					.put("typeName", c == null ? "" : c.optString("nameCh")).put("num", subscribers).put("radioType", r.optString("type"))
					.put("cateId", r.optString("cate")).put("isLast", true);
		}
		String type = radioType != null && item(radioType, id) != null ? radioType : null;
		for (int i = 0; type == null && i < TYPES.length; i++)
			if (item(TYPES[i], id) != null)
				type = TYPES[i];
		if (type == null)
			return null;
		return new JSONObject().put("id", id).put("name", item(type, id).optString("nameCh")).put("nameEn", item(type, id).optString("nameEn"))
				.put("typeName", TYPE_LABEL.get(type)).put("num", subscribers).put("radioType", type).put("isLast", true);
	}

	/**
	 * The radio category tree. No id (or "0"): the top types. A category with sub-types: its sub-types
	 * ({id, name, nameEn, isLast}). A last-level category: its radios (RadioInfo objects). A radio's id (e.g. from a QR
	 * code): that radio alone.
	 */
	static List<JSONObject> radioType(String id, Map<String, String> p) {
		if (id == null)
			id = "0";
		List<JSONObject> l = new ArrayList<JSONObject>();
		JSONObject c = radioCates.get(id);
		if (c != null || "0".equals(id)) {
			boolean hasSub = false;
			for (JSONObject x : radioCates.values())
				if (x.optString("parent").equals(id)) {
					hasSub = true;
					boolean last = true;
					for (JSONObject y : radioCates.values())
						if (y.optString("parent").equals(x.optString("id")))
							last = false;
					l.add(new JSONObject().put("id", x.optString("id")).put("name", x.optString("nameCh")).put("nameEn", x.optString("nameEn"))
							.put("isLast", last));
				}
			if (!hasSub)
				for (JSONObject r : radios.values())
					if (r.optString("cate").equals(id))
						l.add(radioInfo(r.optString("id"), null));
		} else if (radioInfo(id, p.get("type")) != null) {
			l.add(radioInfo(id, p.get("type")));
		}
		return l;
	}

	/** catalogue picks first, then tracks users recommended, most recommended first */
	static List<JSONObject> recommended() {
		final Map<String, Integer> votes = new HashMap<String, Integer>();
		for (User u : users.values())
			for (String t : u.recommended)
				votes.put(t, votes.containsKey(t) ? votes.get(t) + 1 : 1);
		List<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject t : items.get("track").values())
			if (t.optBoolean("rec"))
				l.add(t);
		List<JSONObject> byUsers = new ArrayList<JSONObject>();
		for (JSONObject t : items.get("track").values())
			if (votes.containsKey(t.optString("id")) && !l.contains(t))
				byUsers.add(t);
		Collections.sort(byUsers, (x, y) -> votes.get(y.optString("id")) - votes.get(x.optString("id")));
		l.addAll(byUsers);
		return l;
	}

	static JSONObject favList(String type, Map<String, String> p) {
		User u = users.get(p.get("UserID"));
		List<JSONObject> l = new ArrayList<JSONObject>();
		if (u != null)
			for (String id : u.fav(type))
				if (matches(item(type, id), p.get("search")))
					l.add("track".equals(type) ? track(item(type, id), u.id) : ref(type, item(type, id)));
		return ok(page(l, p, 20));
	}

	static JSONObject userHistory(Map<String, String> p) {
		User u = users.get(p.get("UserID"));
		List<JSONObject> l = new ArrayList<JSONObject>();
		if (u != null)
			for (String id : u.history)
				l.add(track(item("track", id), u.id));
		return ok(page(l, p, 20));
	}

	static JSONObject userRadio(Map<String, String> p) {
		User u = users.get(p.get("UserID"));
		List<JSONObject> l = new ArrayList<JSONObject>();
		if (u != null)
			for (Map.Entry<String, String> r : u.radios.entrySet())
				if (radioInfo(r.getKey(), r.getValue()) != null)
					l.add(radioInfo(r.getKey(), r.getValue()));
		return ok(page(l, p, 1000));
	}

	static JSONObject version() {
		JSONObject app = cat.getJSONObject("app");
		return ok(new JSONObject().put("versionCode", app.optInt("versionCode")).put("versionName", app.optString("versionName"))
				.put("downurl", HOST.replace("http:", "https:") + "/apk/DallaLor-" + app.optString("versionName") + ".apk"));
	}

	static JSONObject playHQ(Map<String, String> p) {
		User u = session(p);
		if (u == null)
			return fail("401", "请先登录");
		if (!isVip(u))
			return fail("403", "高音质仅限VIP会员");
		if (item("track", p.get("id")) == null)
			return fail("404", "no such track");
		return ok(HOST + "/media/hq/" + p.get("id") + ".mp3");
	}

	static JSONObject randomTracks(Map<String, String> p) {
		List<JSONObject> l = new ArrayList<JSONObject>(items.get("track").values());
		Collections.shuffle(l, random);
		JSONArray arr = new JSONArray();
		for (JSONObject t : l.subList(0, Math.min(10, l.size())))
			arr.put(track(t, uid(p)));
		return ok(arr);
	}

	/** global search over names (tracks also by artist name); `page` starts at 0 */
	static JSONObject search(Map<String, String> p) {
		String k = p.get("keyword");
		int count = p.containsKey("count") ? Integer.parseInt(p.get("count")) : 10;
		int page = (p.containsKey("page") ? (int) Double.parseDouble(p.get("page")) : 0) + 1;
		JSONObject d = new JSONObject();
		for (String type : new String[] { "track", "artist", "album" }) {
			List<JSONObject> l = new ArrayList<JSONObject>();
			for (JSONObject o : items.get(type).values())
				if (k != null && (matches(o, k) || "track".equals(type) && (artistNames(o.optJSONArray("artists"), "nameCh", " ")
						+ " " + artistNames(o.optJSONArray("artists"), "nameEn", " ")).toLowerCase().contains(k.trim().toLowerCase())))
					l.add("track".equals(type) ? track(o, uid(p)) : ref(type, o));
			d.put("track".equals(type) ? "music" : type, pageOf(l, page, count));
		}
		return ok(d);
	}

	// ---------------------------------------- user/* ----------------------------------------

	static JSONObject userObj(User u, String session) {
		return new JSONObject().put("id", u.id).put("nickname", u.nickname).put("loginname", u.loginname).put("session_id", session);
	}

	static String newSession(User u) {
		String s = UUID.randomUUID().toString().replace("-", "");
		sessions.put(s, u);
		return s;
	}

	static JSONObject sendCheckCode(Map<String, String> p) {
		String no = p.get("no");
		if (no == null)
			return ok(new JSONObject().put("status", 0).put("msg", "请输入手机号或邮箱"));
		if (byLogin.containsKey(no))
			return ok(new JSONObject().put("status", 0).put("msg", "该账号已注册"));
		checkCodes.put(no, String.format("%06d", random.nextInt(1000000)));
		return ok(new JSONObject().put("status", 1));
	}

	static JSONObject register(Map<String, String> p) {
		String name = p.get("username"), pwd = p.get("pwd");
		if (name == null || pwd == null)
			return failMsg("用户名和密码不能为空");
		if (byLogin.containsKey(name))
			return failMsg("该账号已注册");
		if (checkCodes.containsKey(name) && !checkCodes.get(name).equals(p.get("checkcode")))
			return failMsg("验证码错误");
		checkCodes.remove(name);
		User u = new User();
		u.id = String.valueOf(nextUser++);
		u.loginname = name;
		u.pwd = pwd;
		u.nickname = name;
		users.put(u.id, u);
		byLogin.put(name, u);
		return ok(new JSONObject().put("status", 1).put("id", u.id));
	}

	static JSONObject login(Map<String, String> p) {
		User u = byLogin.get(p.get("username"));
		if (u == null || !u.pwd.equals(p.get("pwd")))
			return failMsg("用户名或密码错误，请重新登陆!");
		return ok(new JSONArray().put(userObj(u, newSession(u))));
	}

	/** nickname change (`nickname`) and password change (`oldpwd` + `pwd`), for the session's user */
	static JSONObject modifyBase(Map<String, String> p) {
		User u = session(p);
		if (u == null)
			return fail("401", "请先登录");
		String nick = p.get("nickname");
		if (nick != null) {
			for (User x : users.values())
				if (x != u && nick.equals(x.nickname))
					return fail("409", "昵称已被使用，请更换");
			u.nickname = nick;
		}
		if (p.containsKey("pwd")) {
			if (!u.pwd.equals(p.containsKey("oldpwd") ? p.get("oldpwd") : ""))
				return fail("403", "原密码错误");
			u.pwd = p.get("pwd");
		}
		return ok("true");
	}

	static JSONObject headpic(Map<String, String> p) {
		User u = users.get(p.get("userid"));
		return u == null ? fail("404", "no such user") : ok(new JSONObject().put("headpic", pic("head", u.id)));
	}

	static JSONObject bindAccount(Map<String, String> p) {
		User u = byLogin.get(p.get("username"));
		String pwd = p.containsKey("pwd") ? p.get("pwd") : "";
		if (u == null || !u.pwd.equals(pwd))
			return failMsg("用户名或密码错误");
		if (p.get("type") == null || p.get("uid") == null)
			return failMsg("缺少第三方账号");
		String key = p.get("type") + ":" + p.get("uid");
		if (bindings.containsKey(key) && bindings.get(key) != u)
			return failMsg("该第三方账号已绑定其他用户");
		bindings.put(key, u);
		return ok(new JSONArray().put(new JSONObject().put("id", u.id).put("nickname", u.nickname).put("loginname", u.loginname).put("type", p.get("type"))));
	}

	/** log-in with a bound third-party account: `data` as an array (as most callers read it) */
	static JSONObject connectThirdParty(Map<String, String> p) {
		User u = bindings.get(p.get("type") + ":" + p.get("uid"));
		if (u == null)
			return failMsg("unbind");
		return ok(new JSONArray().put(userObj(u, newSession(u))));
	}

	static JSONObject vipList(Map<String, String> p) {
		User u = session(p);
		if (u == null)
			return fail("401", "请先登录");
		if (!isVip(u))
			return ok(new JSONObject().put("id", u.id).put("name", "普通用户").put("expire", ""));
		long days = (u.vipUntil - System.currentTimeMillis() + 86399999L) / 86400000L;
		return ok(new JSONObject().put("id", u.id).put("name", "VIP").put("expire", days + "天"));
	}

	static JSONObject createOrder(Map<String, String> p) {
		User u = session(p);
		if (u == null)
			return fail("401", "请先登录");
		String id = "DL" + String.format("%06d", nextOrder++);
		orders.put(id, new String[] { u.id, p.containsKey("count") ? p.get("count") : "0" });
		return ok(id);
	}

	static JSONObject fav(String type, String id, Map<String, String> p) {
		User u = session(p);
		if (u == null)
			return fail("401", "请先登录");
		if (item(type, id) == null)
			return fail("404", "no such " + type);
		u.fav(type).remove(id);
		if (!"del".equals(p.get("type")))
			u.fav(type).add(0, id);
		return ok(true);
	}

	/** one answer both callers read as success: code "200" and data true */
	static JSONObject favRadio(Map<String, String> p) {
		User u = session(p);
		if (u == null)
			return fail("401", "请先登录");
		String id = p.get("radioid");
		if (id == null || radioInfo(id, p.get("radioType")) == null)
			return fail("404", "no such radio");
		if ("del".equals(p.get("type")))
			u.radios.remove(id);
		else
			u.radios.put(id, radioInfo(id, p.get("radioType")).optString("radioType"));
		return ok(true);
	}

	static JSONObject comment(Map<String, String> p) {
		User u = session(p);
		if (u == null)
			return fail("401", "请先登录");
		if (item(p.get("type"), p.get("id")) == null)
			return fail("404", "评论对象不存在");
		if (p.get("content") == null)
			return fail("400", "评论内容不能为空");
		String key = p.get("type") + ":" + p.get("id");
		if (!comments.containsKey(key))
			comments.put(key, new ArrayList<JSONObject>());
		comments.get(key).add(0, new JSONObject().put("Username", u.nickname).put("UserID", u.id).put("CommentContent", p.get("content"))
				.put("CommentDate", now()).put("HeadPic", pic("head", u.id)));
		return ok(true);
	}

	/** `rate` is the 5-star RatingBar value; kept on the 10-point scale of AvgMoodPoint */
	static JSONObject grade(Map<String, String> p) {
		User u = session(p);
		if (u == null)
			return fail("401", "请先登录");
		if (item(p.get("type"), p.get("id")) == null || !p.containsKey("rate"))
			return fail("404", "no such item");
		u.ratings.put(p.get("id"), Math.min(10, 2 * (int) Double.parseDouble(p.get("rate"))));
		return ok("true");
	}

	/** a play: goes to the user's history and counts a click for the track, its album and its artists */
	static JSONObject addHistory(Map<String, String> p) {
		User u = session(p);
		JSONObject t = item("track", p.get("id"));
		if (u == null || t == null)
			return fail("400", "no user or track");
		u.history.remove(t.optString("id"));
		u.history.add(0, t.optString("id"));
		List<String> keys = new ArrayList<String>();
		keys.add("track:" + t.optString("id"));
		keys.add("album:" + t.optString("album"));
		for (String a : ids(t.optJSONArray("artists")))
			keys.add("artist:" + a);
		for (String k : keys)
			plays.put(k, plays.containsKey(k) ? plays.get(k) + 1 : 1);
		return ok(true);
	}

	/** success is read from a root key literally named "true" */
	static JSONObject recommend(Map<String, String> p) {
		User u = session(p);
		if (u == null || item("track", p.get("id")) == null)
			return fail("400", "no user or track").put("true", false);
		u.recommended.add(p.get("id"));
		return ok(true).put("true", true);
	}
}
