// Stand-in for the app's web API server (not the real server): answers the models and site pages
// the app calls, from made-up RC dictionary entries, with per-user state kept in memory.
package webapi;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;

public class StubApiServer {
	private static final int DEFAULT_PORT = 8335;

	private static final Gson GSON = new GsonBuilder().disableHtmlEscaping().create();
	private static final DateTimeFormatter TIME = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss");

	private final HttpServer server;
	private final StubData data;
	private final PublicKey publicKey;
	private final Map<String, UserState> users = new ConcurrentHashMap<>();
	private final Set<String> tokens = ConcurrentHashMap.newKeySet();
	private final Set<String> paid = ConcurrentHashMap.newKeySet();
	private File offlineDb;

	/** Per-user records, keyed by the UserId header. */
	private static class UserState {
		final List<Map<String, Object>> browses = new ArrayList<>();
		final List<Map<String, Object>> ratings = new ArrayList<>();
		final List<Map<String, Object>> collects = new ArrayList<>();
		final Map<String, Map<String, String>> sessions = new LinkedHashMap<>();
		final List<Map<String, String>> operations = new ArrayList<>();
	}

	private StubApiServer(int port) throws IOException {
		File dataFile = StubData.locate();
		data = StubData.load(dataFile);
		publicKey = loadPublicKey(new File(dataFile.getParentFile(), "pubsystem.pub"));
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", this::handle);
	}

	public static StubApiServer start(int port) throws IOException {
		StubApiServer s = new StubApiServer(port);
		s.server.start();
		return s;
	}

	public void stop() {
		server.stop(0);
		if (offlineDb != null) {
			offlineDb.delete();
		}
	}

	/** Billing stand-in: only a test's own in-process call marks an order paid. */
	public void markPaid(String payId) {
		paid.add(payId);
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT;
		start(port);
		System.out.println("Stub web API server listening on http://127.0.0.1:" + port + "/ (API under /api/)");
	}

	private static PublicKey loadPublicKey(File f) throws IOException {
		try {
			String b64 = new String(Files.readAllBytes(f.toPath()), StandardCharsets.US_ASCII).replaceAll("\\s", "");
			return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Base64.getDecoder().decode(b64)));
		} catch (Exception e) {
			throw new IOException("cannot read public key " + f, e);
		}
	}

	// ---------------------------------------------------------------- dispatch

	private void handle(HttpExchange ex) throws IOException {
		try (InputStream in = ex.getRequestBody()) {
			in.readAllBytes();
		}
		try {
			String path = ex.getRequestURI().getPath();
			String rawQuery = ex.getRequestURI().getRawQuery();
			if (path.startsWith("/api/")) {
				handleApi(ex, path.substring(5), ex.getRequestMethod().toLowerCase(Locale.ROOT), rawQuery);
			} else if (path.startsWith("/Dictionary/Offline/")) {
				handleOffline(ex, path.substring("/Dictionary/Offline/".length()));
			} else {
				handlePage(ex, path, parse(rawQuery));
			}
		} catch (Exception e) {
			e.printStackTrace();
			send(ex, 500, "text/plain; charset=utf-8", String.valueOf(e));
		} finally {
			ex.close();
		}
	}

	private void handleApi(HttpExchange ex, String model, String method, String rawQuery) throws IOException {
		Map<String, String> q = parse(rawQuery);
		// the Sign covers the decoded query, "key=value" joined by "&" in the order sent
		StringBuilder query = new StringBuilder();
		for (Map.Entry<String, String> e : q.entrySet()) {
			query.append(query.length() == 0 ? "" : "&").append(e.getKey()).append('=').append(e.getValue());
		}
		String appId = ex.getRequestHeaders().getFirst("AppId");
		String userId = ex.getRequestHeaders().getFirst("UserId");
		String token = ex.getRequestHeaders().getFirst("Token");
		if (!verify(appId, userId, token, query.toString(), ex.getRequestHeaders().getFirst("Sign"))) {
			sendJson(ex, caseAnswer(2, 2, "签名验证失败", null));
			return;
		}
		UserState u = users.computeIfAbsent(userId == null ? "" : userId, k -> newUser());
		Object answer;
		synchronized (u) {
			answer = api(model + " " + method, q, u, token);
		}
		if (answer == null) {
			send(ex, 404, "text/plain; charset=utf-8", "unknown model " + model);
		} else {
			sendJson(ex, answer instanceof String ? (String) answer : GSON.toJson(answer));
		}
	}

	private Object api(String call, Map<String, String> q, UserState u, String token) {
		String dictId = q.getOrDefault("DictId", "");
		String keyword = q.getOrDefault("Keyword", "");
		switch (call) {
			case "SearchDict post":
			case "SearchDict put": {
				String py = q.getOrDefault("PY", "").toLowerCase(Locale.ROOT);
				String kw = keyword.toLowerCase(Locale.ROOT);
				List<Map<String, Object>> found = new ArrayList<>();
				for (StubData.Entry e : data.sorted) {
					String t = e.title.toLowerCase(Locale.ROOT);
					if ((dictId.isEmpty() || dictId.equals("RC")) && t.contains(kw) && t.startsWith(py)) {
						found.add(entryItem(e));
					}
				}
				return page(found, q);
			}
			case "AppBrowse post":
				if (q.containsKey("PageIndex")) {
					return page(filter(u.browses, dictId, keyword, null), q);
				}
				return addBrowse(u, dictId, q.getOrDefault("Data", ""));
			case "AppBrowse delete":
				return remove(u.browses, "BrowseId", q.get("BrowseId"));
			case "AppRating get": {
				Map<String, Object> r = findRating(u, dictId, q.getOrDefault("Data", ""));
				return r == null ? "null" : r;
			}
			case "AppRating post":
				if (q.containsKey("PageIndex")) {
					String rating = q.getOrDefault("Rating", "");
					return page(filter(u.ratings, dictId, keyword,
							r -> rating.isEmpty() || String.valueOf(r.get("Rating")).equals(rating)), q);
				}
				return setRating(u, dictId, q.getOrDefault("Data", ""), q.getOrDefault("Rating", "0"));
			case "AppRating delete":
				return remove(u.ratings, "RatingId", q.get("RatingId"));
			case "AppCollect get":
				return page(filter(u.collects, dictId, keyword, null), q);
			case "AppCollect delete":
				return remove(u.collects, "CollectId", q.get("CollectId"));
			case "AppClean post":
				u.ratings.clear();
				return caseAnswer(1, 1, "清除成功", null);
			case "AppClean delete":
				u.browses.clear();
				return caseAnswer(1, 1, "清除成功", null);
			case "AppPay post": {
				String id = UUID.randomUUID().toString().replace("-", "");
				return caseAnswer(0, 0, "订单已创建，请完成支付", id);
			}
			case "AppPay get": {
				String id = q.getOrDefault("PayId", "");
				return paid.contains(id) ? caseAnswer(1, 1, "已支付", id) : caseAnswer(0, 0, "尚未支付", id);
			}
			case "AppUser get":
				return GSON.toJson(data.Version);
			case "AppOperation post": {
				String id = UUID.randomUUID().toString();
				u.sessions.put(id, q);
				return caseAnswer(1, 1, "会话已创建", id);
			}
			case "AppOperation put": {
				String id = UUID.randomUUID().toString();
				Map<String, String> op = new LinkedHashMap<>(q);
				op.put("OperationId", id);
				u.operations.add(op);
				return caseAnswer(1, 1, "操作已记录", id);
			}
			case "App post": {
				// Sign-in stand-in: any non-empty user and password get a token.
				String user = q.getOrDefault("UserId", "");
				String pwd = q.getOrDefault("Password", "");
				if (user.isEmpty() || pwd.isEmpty()) {
					return appAnswer(1, "登录失败", null);
				}
				String t = UUID.randomUUID().toString().replace("-", "");
				tokens.add(t);
				return appAnswer(0, "登录成功", t);
			}
			case "App delete":
				if (token != null) {
					tokens.remove(token);
				}
				return appAnswer(0, "退出成功", null);
			case "App get":
				return token != null && tokens.contains(token) ? caseAnswer(1, 1, "已登录", null) : caseAnswer(0, 0, "未登录", null);
			default:
				return null;
		}
	}

	// ---------------------------------------------------------------- records

	private UserState newUser() {
		UserState u = new UserState();
		for (StubData.Collect c : data.Collects) {
			StubData.Entry e = data.byId.get(c.DataId);
			if (e != null) {
				Map<String, Object> m = record("CollectId", c.CollectId, e);
				m.put("AddTime", c.AddTime);
				u.collects.add(m);
			}
		}
		return u;
	}

	private static Map<String, Object> record(String idName, String id, StubData.Entry e) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put(idName, id);
		m.put("DataId", e.entryid);
		m.put("Data", e.title);
		m.put("SubTitle", e.body);
		m.put("Title", e.title);
		m.put("etitle", e.etitle);
		m.put("AppId", "GeoRCDict");
		m.put("DictId", "RC");
		m.put("AddTime", now());
		m.put("Status", 0);
		return m;
	}

	private Object addBrowse(UserState u, String dictId, String entryId) {
		StubData.Entry e = data.byId.get(entryId);
		if (e == null || !(dictId.isEmpty() || dictId.equals("RC"))) {
			return caseAnswer(0, 0, "词条不存在", null);
		}
		Map<String, Object> m = record("BrowseId", UUID.randomUUID().toString(), e);
		u.browses.add(0, m);
		return caseAnswer(1, 1, "已记录", (String) m.get("BrowseId"));
	}

	private static Map<String, Object> findRating(UserState u, String dictId, String entryId) {
		for (Map<String, Object> r : u.ratings) {
			if (entryId.equals(r.get("DataId")) && (dictId.isEmpty() || dictId.equals(r.get("DictId")))) {
				return r;
			}
		}
		return null;
	}

	private Object setRating(UserState u, String dictId, String entryId, String rating) {
		int value;
		try {
			value = Integer.parseInt(rating);
		} catch (NumberFormatException nfe) {
			return caseAnswer(0, 0, "词频无效", null);
		}
		Map<String, Object> r = findRating(u, dictId, entryId);
		if (r == null) {
			StubData.Entry e = data.byId.get(entryId);
			if (e == null || !(dictId.isEmpty() || dictId.equals("RC"))) {
				return caseAnswer(0, 0, "词条不存在", null);
			}
			r = record("RatingId", UUID.randomUUID().toString(), e);
			u.ratings.add(0, r);
		}
		r.put("Rating", value);
		r.put("UpdateTime", now());
		return caseAnswer(1, 1, "设置成功", (String) r.get("RatingId"));
	}

	private static List<Map<String, Object>> filter(List<Map<String, Object>> list, String dictId, String keyword,
			Predicate<Map<String, Object>> extra) {
		String kw = keyword.toLowerCase(Locale.ROOT);
		List<Map<String, Object>> out = new ArrayList<>();
		for (Map<String, Object> m : list) {
			if ((dictId.isEmpty() || dictId.equals(m.get("DictId")))
					&& String.valueOf(m.get("Data")).toLowerCase(Locale.ROOT).contains(kw)
					&& (extra == null || extra.test(m))) {
				out.add(m);
			}
		}
		return out;
	}

	private static Object remove(List<Map<String, Object>> list, String idName, String id) {
		if (id != null && list.removeIf(m -> id.equals(m.get(idName)))) {
			return caseAnswer(1, 1, "删除成功", id);
		}
		return caseAnswer(0, 0, "删除失败，记录不存在", id);
	}

	// ---------------------------------------------------------------- answers

	private static Map<String, Object> entryItem(StubData.Entry e) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("entryid", e.entryid);
		m.put("title", e.title);
		m.put("etitle", e.etitle);
		m.put("body", e.body);
		m.put("special", e.title);
		m.put("DictId", "RC");
		m.put("TitleAllogeneic", e.english);
		m.put("classification", e.classification);
		return m;
	}

	private static Map<String, Object> page(List<Map<String, Object>> all, Map<String, String> q) {
		int index = Math.max(1, toInt(q.get("PageIndex"), 1));
		int size = Math.max(1, toInt(q.get("PageSize"), 10));
		int from = Math.min(all.size(), (index - 1) * size);
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("DataTable", new ArrayList<>(all.subList(from, Math.min(all.size(), from + size))));
		return m;
	}

	private static int toInt(String s, int def) {
		try {
			return Integer.parseInt(s);
		} catch (Exception e) {
			return def;
		}
	}

	private static Map<String, Object> caseAnswer(int result, int code, String info, String data) {
		Map<String, Object> c = new LinkedHashMap<>();
		c.put("Code", code);
		c.put("Info", info);
		if (data != null) {
			c.put("Data", data);
		}
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("Result", result);
		m.put("Cases", List.of(c));
		return m;
	}

	/** One answer for both SimpleApiResponse (Code, Desc) and the Case form (Result, Cases). */
	private static Map<String, Object> appAnswer(int code, String info, String token) {
		Map<String, Object> m = new LinkedHashMap<>();
		m.put("Code", code);
		m.put("Desc", token != null ? token : info);
		m.putAll(caseAnswer(code, code, info, token));
		return m;
	}

	private static String now() {
		return LocalDateTime.now().format(TIME);
	}

	// ---------------------------------------------------------------- sign check

	/**
	 * The client signs AppId + UserId + Token + query; a null header value was printed as "null"
	 * but is sent empty, so each empty header is tried both as "" and as "null".
	 */
	private boolean verify(String appId, String userId, String token, String query, String sign) {
		if (sign == null || sign.isEmpty()) {
			return false;
		}
		String[] h = {appId == null ? "" : appId, userId == null ? "" : userId, token == null ? "" : token};
		try {
			byte[] sig = Base64.getMimeDecoder().decode(sign);
			for (int mask = 0; mask < 8; mask++) {
				StringBuilder sb = new StringBuilder();
				boolean skip = false;
				for (int i = 0; i < 3; i++) {
					boolean asNull = (mask & (1 << i)) != 0;
					if (asNull && !h[i].isEmpty()) {
						skip = true;
					}
					sb.append(asNull ? "null" : h[i]);
				}
				if (skip) {
					continue;
				}
				Signature s = Signature.getInstance("SHA1withRSA");
				s.initVerify(publicKey);
				s.update(sb.append(query).toString().getBytes(StandardCharsets.UTF_8));
				if (s.verify(sig)) {
					return true;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	// ---------------------------------------------------------------- site pages and offline file

	private void handlePage(HttpExchange ex, String path, Map<String, String> q) throws IOException {
		String html;
		StubData.Entry e = data.byId.get(q.getOrDefault("EntryId", ""));
		switch (path) {
			case "/MobileDetail/InfoById":
				if (e == null) {
					send(ex, 404, "text/html; charset=utf-8", htmlPage("词条不存在", ""));
					return;
				}
				html = htmlPage(e.title, "<h1>" + esc(e.title) + "</h1>\n<h2>" + esc(e.etitle) + "</h2>\n<p>"
						+ esc(e.english) + "</p>\n<p>" + esc(e.classification) + "</p>\n<div>"
						+ e.body.replace("<para>", "<p>").replace("</para>", "</p>") + "</div>");
				break;
			case "/MobileDetail/SpecialWordById":
				html = htmlPage(e == null ? "" : e.title, "<span>" + esc(e == null ? "" : e.title) + "</span>");
				break;
			case "/MobileDetail/SpecialWord":
				html = htmlPage(q.getOrDefault("Word", ""), "<span>" + esc(q.getOrDefault("Word", "")) + "</span>");
				break;
			case "/MobileFeedback/Submit":
				html = htmlPage("单词反馈", params("单词反馈", q));
				break;
			case "/MobileFeedback/SubmitApp":
				html = htmlPage("应用反馈", params("应用反馈", q));
				break;
			case "/MobileFeedback/About":
				html = htmlPage("关于", params("简明俄汉地质词典", q));
				break;
			default:
				send(ex, 404, "text/plain; charset=utf-8", "not found");
				return;
		}
		send(ex, 200, "text/html; charset=utf-8", html);
	}

	private static String params(String heading, Map<String, String> q) {
		StringBuilder sb = new StringBuilder("<h1>" + esc(heading) + "</h1>\n<dl>\n");
		for (Map.Entry<String, String> p : q.entrySet()) {
			sb.append("<dt>").append(esc(p.getKey())).append("</dt><dd>").append(esc(p.getValue())).append("</dd>\n");
		}
		return sb.append("</dl>").toString();
	}

	private static String htmlPage(String title, String body) {
		return "<!DOCTYPE html>\n<html><head><meta charset=\"utf-8\"><title>" + esc(title) + "</title></head>\n<body>\n"
				+ body + "\n</body></html>\n";
	}

	private static String esc(String s) {
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
	}

	private void handleOffline(HttpExchange ex, String name) throws Exception {
		if (!name.equals("RC.db")) {
			send(ex, 404, "text/plain; charset=utf-8", "unknown dictionary");
			return;
		}
		File f;
		synchronized (this) {
			if (offlineDb == null) {
				offlineDb = OfflineDb.build(data.sorted);
			}
			f = offlineDb;
		}
		byte[] bytes = Files.readAllBytes(f.toPath());
		ex.getResponseHeaders().set("Content-Type", "application/octet-stream");
		ex.sendResponseHeaders(200, bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	// ---------------------------------------------------------------- http helpers

	private static void sendJson(HttpExchange ex, Object json) throws IOException {
		send(ex, 200, "application/json; charset=utf-8", json instanceof String ? (String) json : GSON.toJson(json));
	}

	private static void send(HttpExchange ex, int status, String type, String text) throws IOException {
		byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
		try (OutputStream os = ex.getResponseBody()) {
			os.write(bytes);
		}
	}

	/** Percent-decodes one part of a raw query as UTF-8 (raw non-ASCII kept); '+' is a space. */
	private static String decode(String raw) {
		if (raw == null) {
			return "";
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int i = 0; i < raw.length(); i++) {
			char c = raw.charAt(i);
			if (c == '%' && i + 2 < raw.length() && isHex(raw.charAt(i + 1)) && isHex(raw.charAt(i + 2))) {
				out.write(Integer.parseInt(raw.substring(i + 1, i + 3), 16));
				i += 2;
			} else if (c == '+') {
				out.write(' ');
			} else if (c < 0x100) {
				out.write(c);
			} else {
				out.writeBytes(String.valueOf(c).getBytes(StandardCharsets.UTF_8));
			}
		}
		return new String(out.toByteArray(), StandardCharsets.UTF_8);
	}

	private static boolean isHex(char c) {
		return Character.digit(c, 16) >= 0;
	}

	/** Splits a raw query on '&' and the first '=', then decodes each key and value; the first occurrence of a key wins, empty values are kept. */
	private static Map<String, String> parse(String rawQuery) {
		Map<String, String> m = new LinkedHashMap<>();
		if (rawQuery == null || rawQuery.isEmpty()) {
			return m;
		}
		for (String part : rawQuery.split("&", -1)) {
			int eq = part.indexOf('=');
			m.putIfAbsent(decode(eq < 0 ? part : part.substring(0, eq)), eq < 0 ? "" : decode(part.substring(eq + 1)));
		}
		return m;
	}
}
