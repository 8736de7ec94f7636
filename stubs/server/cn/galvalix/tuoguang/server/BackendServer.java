/*
 * BackendServer stands in for the app's remote backend, which we do not have: the HTTP API
 * (/comm, /supei, /message and /personal *.action, plus GET of every stored image) on port 18080
 * and the chat server (plain TCP, ChatService's protocol) on port 18888, both on 127.0.0.1 only.
 * The data lives in memory, seeded at start from the plain files in stubs/server/data/; uploads
 * go to a temporary folder that stop() removes. Every reply is {"head":{"resultCode":N},"body":...}
 * with the codes of data.ErrorCode. JDK only, one file: run it alone with
 *   java stubs/server/cn/galvalix/tuoguang/server/BackendServer.java [dataFolder]
 * or from tests: BackendServer.start() ... stop(). No seed or request grants a VIP role;
 * only setRole (called by tests) does.
 */
package cn.galvalix.tuoguang.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.*;
import java.util.concurrent.*;

public class BackendServer {
	public static final int HTTP_PORT = 18080, CHAT_PORT = 18888;
	static final int PAGE = 18, MSG_PAGE = 20, MAX_PHOTOS = 6, FREE_CONTACTS = 5;
	static final int NEAR_METRES = 150000;	// "附近": within 150 km of the user's saved location
	static final long PENDING_MS = 30000;	// pushes for a subscriber between two chat connections
	// Error codes, as data.ErrorCode explains them
	static final int OK = 0, BAD_LOGIN = 1001, TAKEN = 1002, BAD_PARAM = 1003, NO_LOGIN = 1004,
			NOT_FOUND = 1005, NO_THIRD_PART = 1011, GREETED = 1043, NO_ANALYSIS = 1050, SERVER_ERROR = 9999;
	static final List<String> ROLES = Arrays.asList("DPL", "PLV", "MDV", "MPG", "FDV");
	static final String[] CHART_KEYS = {"xtMingMainStars", "xtFuQiMainStars", "xtZiNvMainStars",
			"xtZiNvSFSZMainStars", "xtZodiac", "xtMingZodiacs", "xtFuQiZodiacs", "dyFuQiMainStars"};
	static final String[] EXT_KEYS = {"career", "wealth", "charm", "vanves", "keepHouse"};
	static final String BRANCHES = "子丑寅卯辰巳午未申酉戌亥";

	static class Sub {
		String subCode, acctCode, showId, username, part, password, name, gender, birthday, bazi,
				livePlace = "", ip = "0.0.0.0", port = "", platform = "A", token;
		int seq, height;
		double lat = -1, lon = -1;
		List<Photo> photos = new ArrayList<>();	// the avatar first
		Map<String, Boolean> roles = new LinkedHashMap<>();
		Map<String, String> chart;				// savePersonalMingPanInfo, null until saved
		Map<String, Integer> ext;				// saveSubscriberExtInfo, null until saved
		Map<String, String> lastSearch;			// for nextPage4SuPei
		int lastPage;
	}
	static class Photo { int pid; String dir = "photos", name; boolean uploaded; }
	static class Msg { long time; String from, to, type, content, file; boolean read; }
	static class Link { long time; String from, to; boolean checked; }	// a greeting or a visit
	static class Question { String no, type, genders, name, js; }
	static class Fail extends RuntimeException {
		final int code;
		Fail(int code) { super("code " + code, null, false, false); this.code = code; }
	}

	private static BackendServer running;
	private final File dataDir;
	private final Path uploads;
	private final List<Sub> subs = new ArrayList<>();
	private final List<Msg> msgs = new ArrayList<>();
	private final List<Link> greets = new ArrayList<>(), visits = new ArrayList<>();
	private final List<Question> questions = new ArrayList<>();
	private final Map<String, String> analyses = new HashMap<>();
	private int nextPid = 1, nextFile = 1;
	private long lastTime;
	private HttpServer http;
	private ExecutorService httpPool;
	private ServerSocket chatSocket;
	private final Map<String, Conn> online = new ConcurrentHashMap<>();
	private final Set<Conn> conns = ConcurrentHashMap.newKeySet();
	private final Map<String, List<Object[]>> pending = new HashMap<>();	// subCode → [time, text]

	// ---- start / stop / test hooks ----

	/** Starts with the data folder "stubs/server" (the project root is the working folder). */
	public static BackendServer start() throws IOException { return start(new File("stubs/server")); }

	/** Loads the seeds from dataDir/data and opens both ports; a server still running is stopped first. */
	public static synchronized BackendServer start(File dataDir) throws IOException {
		if (running != null) running.stop();
		BackendServer s = new BackendServer(dataDir);
		s.open();
		running = s;
		return s;
	}

	private BackendServer(File dataDir) throws IOException {
		this.dataDir = new File(dataDir, "data");
		if (!new File(this.dataDir, "subscribers.txt").isFile())
			throw new IOException("no seed data in " + this.dataDir.getAbsolutePath());
		uploads = Files.createTempDirectory("tuoguang-server");
		load();
	}

	/** Closes both ports and every chat connection; all threads end; the uploads are removed. */
	public void stop() {
		synchronized (BackendServer.class) { if (running == this) running = null; }
		if (http != null) http.stop(0);
		if (httpPool != null) httpPool.shutdownNow();
		try { if (chatSocket != null) chatSocket.close(); } catch (IOException ignored) { }
		for (Conn c : conns) c.close();
		try (var walk = Files.walk(uploads)) {
			walk.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
		} catch (IOException ignored) { }
	}

	/** For tests only: sets the status of a VIP role ("DPL","PLV","MDV","MPG","FDV") of a subscriber. */
	public synchronized void setRole(String username, String role, boolean on) {
		if (!ROLES.contains(role)) throw new IllegalArgumentException("unknown role " + role);
		Sub s = byUsername(username, null);
		if (s == null) throw new IllegalArgumentException("unknown subscriber " + username);
		s.roles.put(role, on);
	}

	/** The subCode of a subscriber by mobile number or openId, or null. */
	public synchronized String subCodeOf(String username) {
		Sub s = byUsername(username, null);
		return s == null ? null : s.subCode;
	}

	public static void main(String[] args) throws Exception {
		BackendServer s = start(new File(args.length > 0 ? args[0] : "stubs/server"));
		Runtime.getRuntime().addShutdownHook(new Thread(s::stop));
		System.out.println("BackendServer: http://127.0.0.1:" + HTTP_PORT + ", chat 127.0.0.1:" + CHAT_PORT);
		Thread.currentThread().join();
	}

	private void open() throws IOException {
		InetAddress lo = InetAddress.getByName("127.0.0.1");
		http = HttpServer.create(new InetSocketAddress(lo, HTTP_PORT), 50);
		httpPool = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "backend-http"); t.setDaemon(true); return t; });
		http.setExecutor(httpPool);
		http.createContext("/", this::exchange);
		chatSocket = new ServerSocket();
		chatSocket.setReuseAddress(true);
		try {
			chatSocket.bind(new InetSocketAddress(lo, CHAT_PORT), 50);
		} catch (IOException e) {
			http.stop(0);
			httpPool.shutdownNow();
			throw e;
		}
		http.start();
		Thread accept = new Thread(() -> {
			while (!chatSocket.isClosed()) {
				try { new Conn(chatSocket.accept()).begin(); } catch (IOException e) { /* closed */ }
			}
		}, "backend-chat-accept");
		accept.setDaemon(true);
		accept.start();
	}

	// ---- seeds ----

	private List<String[]> rows(String file) throws IOException {
		List<String[]> out = new ArrayList<>();
		File f = new File(dataDir, file);
		if (!f.isFile()) return out;
		for (String line : Files.readAllLines(f.toPath(), StandardCharsets.UTF_8))
			if (!line.isBlank() && !line.startsWith("#")) out.add(line.split("\t", -1));
		return out;
	}

	private void load() throws IOException {
		for (String[] r : rows("subscribers.txt")) {
			Sub s = newSub(r[0], r[1], r[2].equals("-") ? null : r[2], r[3], r[4], r[5], r[6]);
			s.height = Integer.parseInt(r[7]);
			s.livePlace = r[8];
			s.lat = Double.parseDouble(r[9]);
			s.lon = Double.parseDouble(r[10]);
			for (String name : r[11].split(",")) addPhoto(s, name.trim(), false);
		}
		for (String[] r : rows("greetings.txt")) greets.add(link(r));
		for (String[] r : rows("visits.txt")) visits.add(link(r));
		for (String[] r : rows("messages.txt")) {
			Msg m = new Msg();
			m.from = byUsername(r[0], null).subCode;
			m.to = byUsername(r[1], null).subCode;
			m.time = time(r[2]);
			m.type = r[3];
			if (m.type.equals("I")) m.file = r[4]; else m.content = r[4];
			m.read = r[5].equals("1");
			msgs.add(m);
		}
		msgs.sort(Comparator.comparingLong(m -> m.time));
		for (Msg m : msgs) lastTime = Math.max(lastTime, m.time);
		for (String[] r : rows("questions.txt")) {
			Question q = new Question();
			q.no = r[0]; q.type = r[1]; q.genders = r[2]; q.name = r[3]; q.js = r[4];
			questions.add(q);
		}
		for (String[] r : rows("analyses.txt")) analyses.put(r[0] + "|" + r[1], r[2]);
	}

	private Link link(String[] r) {
		Link l = new Link();
		l.from = byUsername(r[0], null).subCode;
		l.to = byUsername(r[1], null).subCode;
		l.time = time(r[2]);
		return l;
	}

	private Sub newSub(String username, String part, String password, String name, String gender, String birthday, String bazi) {
		Sub s = new Sub();
		s.seq = subs.size() + 1;
		s.subCode = String.format("S%05d", s.seq);
		s.acctCode = String.format("A%05d", s.seq);
		s.showId = String.valueOf(100000 + s.seq);
		s.username = username; s.part = part; s.password = password; s.name = name;
		s.gender = gender; s.birthday = birthday; s.bazi = bazi;
		for (String role : ROLES) s.roles.put(role, false);
		subs.add(s);
		return s;
	}

	private Photo addPhoto(Sub s, String name, boolean uploaded) {
		Photo p = new Photo();
		p.pid = nextPid++;
		p.name = name;
		p.uploaded = uploaded;
		s.photos.add(p);
		return p;
	}

	// ---- HTTP ----

	private void exchange(HttpExchange ex) throws IOException {
		try (ex) {
			String path = ex.getRequestURI().getPath();
			if (!path.endsWith(".action")) { serveFile(ex, path); return; }
			Map<String, String> p = new HashMap<>();
			Map<String, Object[]> files = new HashMap<>();	// field → [filename, bytes]
			form(ex.getRequestURI().getRawQuery(), p);
			byte[] body = ex.getRequestBody().readAllBytes();
			String type = ex.getRequestHeaders().getFirst("Content-Type");
			if (type != null && type.toLowerCase().startsWith("multipart/")) multipart(type, body, p, files);
			else form(new String(body, StandardCharsets.UTF_8), p);
			int code = OK;
			Object out;
			try {
				synchronized (this) { out = call(path, new Req(p, files)); }
				if (out == null) { ex.sendResponseHeaders(404, -1); return; }
			} catch (Fail f) {
				code = f.code;
				out = new LinkedHashMap<>();
			} catch (RuntimeException e) {
				e.printStackTrace();
				code = SERVER_ERROR;
				out = new LinkedHashMap<>();
			}
			byte[] reply = ("{\"head\":{\"resultCode\":" + code + "},\"body\":" + json(out) + "}").getBytes(StandardCharsets.UTF_8);
			ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
			ex.sendResponseHeaders(200, reply.length);
			ex.getResponseBody().write(reply);
		}
	}

	private void serveFile(HttpExchange ex, String path) throws IOException {
		String rel = path.replaceFirst("^/+", "");
		boolean stored = (rel.startsWith("photos/") || rel.startsWith("chat/")) && !rel.contains("..");
		File f = stored ? uploads.resolve(rel).toFile() : null;
		if (f != null && !f.isFile()) f = new File(dataDir, rel);
		if (f == null || !f.isFile() || !ex.getRequestMethod().equals("GET")) { ex.sendResponseHeaders(404, -1); return; }
		String n = f.getName().toLowerCase();
		ex.getResponseHeaders().set("Content-Type", n.endsWith(".png") ? "image/png"
				: n.endsWith(".jpg") || n.endsWith(".jpeg") ? "image/jpeg" : "application/octet-stream");
		byte[] data = Files.readAllBytes(f.toPath());
		ex.sendResponseHeaders(200, data.length);
		ex.getResponseBody().write(data);
	}

	static void form(String s, Map<String, String> into) {
		if (s == null || s.isEmpty()) return;
		for (String kv : s.split("&")) {
			int i = kv.indexOf('=');
			String k = i < 0 ? kv : kv.substring(0, i), v = i < 0 ? "" : kv.substring(i + 1);
			try {
				into.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
			} catch (IllegalArgumentException e) {
				into.put(k, v);
			}
		}
	}

	/** Splits a multipart/form-data body into text fields and files. */
	static void multipart(String type, byte[] body, Map<String, String> fields, Map<String, Object[]> files) {
		int b = type.indexOf("boundary=");
		if (b < 0) return;
		String boundary = type.substring(b + 9).split(";")[0].trim().replace("\"", "");
		byte[] delim = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
		int pos = indexOf(body, delim, 0);
		while (pos >= 0) {
			int start = pos + delim.length;
			if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') break;
			start += 2;	// CRLF after the boundary
			int next = indexOf(body, delim, start);
			if (next < 0) break;
			int headEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			if (headEnd < 0 || headEnd > next) break;
			String head = new String(body, start, headEnd - start, StandardCharsets.UTF_8);
			byte[] content = Arrays.copyOfRange(body, headEnd + 4, Math.max(headEnd + 4, next - 2));
			String name = headParam(head, "name"), filename = headParam(head, "filename");
			if (name != null) {
				if (filename != null) files.put(name, new Object[]{filename, content});
				else fields.put(name, new String(content, StandardCharsets.UTF_8));
			}
			pos = next;
		}
	}

	static String headParam(String head, String key) {
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?i)[; ]" + key + "=\"([^\"]*)\"").matcher(head);
		return m.find() ? m.group(1) : null;
	}

	static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = Math.max(from, 0); i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
			return i;
		}
		return -1;
	}

	/** The request's parameters, with the credential check. */
	class Req {
		final Map<String, String> p;
		final Map<String, Object[]> files;
		Req(Map<String, String> p, Map<String, Object[]> files) { this.p = p; this.files = files; }
		String need(String k) {
			String v = p.get(k);
			if (v == null || v.isEmpty()) throw new Fail(BAD_PARAM);
			return v;
		}
		String opt(String k, String def) { String v = p.get(k); return v == null ? def : v; }
		int num(String k) { try { return Integer.parseInt(need(k).trim()); } catch (NumberFormatException e) { throw new Fail(BAD_PARAM); } }
		/** A filter value: "0", or any text that is not a number (e.g. "null"), means no limit. */
		int filter(String k) { try { return Integer.parseInt(need(k).trim()); } catch (NumberFormatException e) { return 0; } }
		Object[] file() { Object[] f = files.get("file"); if (f == null || ((byte[]) f[1]).length == 0) throw new Fail(BAD_PARAM); return f; }
		Sub auth() {
			String acct = p.get("acctCode"), sub = p.get("subCode"), token = p.get("loginToken");
			Sub s = sub == null ? null : bySubCode(sub);
			if (s == null || s.token == null || !s.acctCode.equals(acct) || !s.token.equals(token)) throw new Fail(NO_LOGIN);
			return s;
		}
		Sub other(String k) { Sub s = bySubCode(need(k)); if (s == null) throw new Fail(NOT_FOUND); return s; }
	}

	/** One API call; null means no such URL. */
	private Object call(String path, Req r) {
		switch (path) {
		case "/comm/checkAcctName.action":
			return obj("isRegisted", byUsername(r.need("acctname"), "M") != null ? "1" : "0");
		case "/comm/register.action": return register(r, "M");
		case "/comm/register4ThirdPart.action": return register(r, r.need("part"));
		case "/comm/login.action": {
			Sub s = byUsername(r.need("username"), "M");
			if (s == null || !s.password.equalsIgnoreCase(r.need("password"))) throw new Fail(BAD_LOGIN);
			return login(s, r);
		}
		case "/comm/login4ThirdPart.action": {
			Sub s = byUsername(r.need("username"), r.need("part"));
			if (s == null) throw new Fail(NO_THIRD_PART);
			return login(s, r);
		}
		case "/comm/getUsrInfo.action": return userInfo(r.auth());
		case "/comm/modifySubInfo.action": return modify(r.auth(), r);
		case "/comm/getAllPhotos.action": {
			List<Object> out = new ArrayList<>();
			Sub s = r.auth();
			for (Photo p : s.photos)
				out.add(obj("pid", p.pid, "photoPath", p.dir, "photoName", p.name, "isAvatar", p == s.photos.get(0)));
			return out;
		}
		case "/comm/uploadSubPhoto.action": {
			Sub s = r.auth();
			Object[] f = r.file();
			if (s.photos.size() >= MAX_PHOTOS) throw new Fail(BAD_PARAM);
			Photo p = storePhoto(s, f);
			return obj("pid", p.pid, "photoPath", p.dir, "photoName", p.name);
		}
		case "/comm/deleteSubPhoto.action": {
			Sub s = r.auth();
			Photo p = photo(s, r.num("photo"));
			if (p == s.photos.get(0)) throw new Fail(BAD_PARAM);	// the avatar stays
			s.photos.remove(p);
			if (p.uploaded) uploads.resolve(p.dir).resolve(p.name).toFile().delete();
			return obj();
		}
		case "/comm/setAvatar.action": {
			Sub s = r.auth();
			Photo p = photo(s, r.num("photo"));
			s.photos.remove(p);
			s.photos.add(0, p);
			return obj();
		}
		case "/comm/getAllSecretQuestions.action": {
			String type = r.need("type"), gender = r.need("gender");
			List<Object> out = new ArrayList<>();
			for (Question q : questions)
				if (q.type.equals(type) && q.genders.contains(gender))
					out.add(obj("questionNo", q.no, "type", q.type, "questionName", q.name, "jsMethod", q.js));
			return out;
		}
		case "/comm/getSecretAnalyze.action": {
			r.auth();
			String type = r.need("type"), no = r.need("questionNo"), answer = r.need("answerItem").trim();
			if (questions.stream().noneMatch(q -> q.no.equals(no) && q.type.equals(type))) throw new Fail(BAD_PARAM);
			String text = analyses.get(no + "|" + answer);
			if (text == null) throw new Fail(NO_ANALYSIS);
			return obj("questionNo", no, "answerItem", answer, "analyze", text);
		}
		case "/comm/updateLoginInfo.action": {
			Sub s = r.auth();
			if (!setLocation(s, r.need("latitude"), r.need("longitude"))) throw new Fail(BAD_PARAM);
			return obj();
		}
		case "/supei/savePersonalMingPanInfo.action": {
			Sub s = r.auth();
			Map<String, String> chart = new LinkedHashMap<>();
			for (String k : CHART_KEYS) { String v = r.p.get(k); if (v == null) throw new Fail(BAD_PARAM); chart.put(k, v); }
			s.chart = chart;
			return obj();
		}
		case "/supei/saveSubscriberExtInfo.action": {
			Sub s = r.auth();
			Map<String, Integer> ext = new LinkedHashMap<>();
			for (String k : EXT_KEYS) { int v = r.num(k); if (v < 1 || v > 3) throw new Fail(BAD_PARAM); ext.put(k, v); }
			s.ext = ext;
			return obj();
		}
		case "/supei/supei.action": {
			Sub s = r.auth();
			Map<String, String> q = new HashMap<>();
			for (String k : new String[]{"region", "ageFrom", "ageTo", "heightFrom", "heightTo", "status", "wealth",
					"career", "charm", "vanves", "keepHouse", "hamornic", "pageIndex"}) q.put(k, r.need(k));
			s.lastSearch = q;
			s.lastPage = Math.max(1, new Req(q, null).filter("pageIndex"));
			return search(s, q, s.lastPage);
		}
		case "/supei/nextPage4SuPei.action": {
			Sub s = r.auth();
			return s.lastSearch == null ? new ArrayList<>() : search(s, s.lastSearch, ++s.lastPage);
		}
		case "/supei/greet.action": {
			Sub s = r.auth(), d = r.other("destSubCode");
			if (d == s) throw new Fail(BAD_PARAM);
			if (greeted(s, d)) throw new Fail(GREETED);
			Link g = new Link();
			g.from = s.subCode; g.to = d.subCode; g.time = now();
			greets.add(g);
			return obj("greetNum", greetNum(d));
		}
		case "/message/queryUncheckedMsgNum.action": {
			Sub s = r.auth();
			int normal = 0, distinguished = 0, seen = 0;
			for (Msg m : msgs)
				if (m.to.equals(s.subCode) && !m.read) { if (distinguished(bySubCode(m.from))) distinguished++; else normal++; }
			for (Link v : visits)	// visits count once: reported here, then checked
				if (v.to.equals(s.subCode) && !v.checked) { seen++; v.checked = true; }
			return obj("uncheckedNormalMsgNum", normal, "uncheckedDistinguishedMsgNum", distinguished, "uncheckedVisitLogNum", seen);
		}
		case "/message/queryMessage.action": return queryMessage(r.auth(), r.other("destSubCode"), r.num("pageIndex"));
		case "/message/queryContacts.action": return contacts(r.auth());
		case "/personal/visitAnotherSubscriber.action": {
			Sub s = r.auth(), d = r.other("anotherSubCode");
			if (d != s) {
				Link v = new Link();
				v.from = s.subCode; v.to = d.subCode; v.time = now();
				visits.add(v);
			}
			return obj();
		}
		case "/personal/getGreetMeSubAvatars.action": {
			Sub s = r.auth();
			String type = r.need("type");
			Sub target = type.equals("WO") ? s : type.equals("TA") ? r.other("anotherSubCode") : null;
			if (target == null) throw new Fail(BAD_PARAM);
			List<Object> out = new ArrayList<>();
			for (int i = greets.size() - 1; i >= 0; i--)
				if (greets.get(i).to.equals(target.subCode)) out.add(avatar(bySubCode(greets.get(i).from)));
			return out;
		}
		default: return null;
		}
	}

	private Object register(Req r, String part) {
		String username = r.need("username");
		String password = part.equals("M") ? r.need("password") : null;
		String name = r.need("subname"), birthday = r.need("birthdate"), gender = r.need("gender");
		if (!gender.equals("0") && !gender.equals("1") || !validBirthday(birthday)) throw new Fail(BAD_PARAM);
		Object[] f = r.file();
		if (byUsername(username, part) != null) throw new Fail(TAKEN);
		Sub s = newSub(username, part, password, name, gender, birthday, r.opt("lunarBirthdate", ""));
		s.platform = r.opt("platform", "A");
		storePhoto(s, f);
		return obj("acctCode", s.acctCode, "subCode", s.subCode);
	}

	private Object login(Sub s, Req r) {
		s.token = UUID.randomUUID().toString().replace("-", "");
		setLocation(s, r.opt("latitude", "-1"), r.opt("longitude", "-1"));
		s.ip = r.opt("ip", s.ip);
		s.port = r.opt("port", s.port);
		return obj("acctCode", s.acctCode, "subCode", s.subCode, "loginToken", s.token);
	}

	private Object userInfo(Sub s) {
		return obj("acctInfo", obj("acctCode", s.acctCode, "acctName", s.username, "part", s.part, "platform", s.platform),
				"logInfo", obj("loginToken", s.token, "reverseGeocodingIsLegal", hasLocation(s),
						"latitude", s.lat, "longitude", s.lon, "ip", s.ip, "port", s.port),
				"roleInfo", roleInfo(s),
				"subInfo", obj("subCode", s.subCode, "subName", s.name, "birthday", s.birthday, "lunarBirthday", s.bazi,
						"gender", s.gender, "avatar", avatar(s), "livePlace", s.livePlace, "height", String.valueOf(s.height),
						"photoNum", s.photos.size(), "age", age(s), "greetNum", greetNum(s), "showId", s.showId),
				"hasMainStarInfo", s.chart != null, "hasSubExtInfo", s.ext != null);
	}

	private Object modify(Sub s, Req r) {
		String name = r.need("subName");
		String height = r.p.get("height"), birthday = r.p.get("birthday"), place = r.p.get("livePlace");
		int h = s.height;
		if (height != null) {
			try { h = Integer.parseInt(height.trim()); } catch (NumberFormatException e) { throw new Fail(BAD_PARAM); }
			if (h < 0 || h > 300) throw new Fail(BAD_PARAM);
		}
		if (birthday != null && !validBirthday(birthday)) throw new Fail(BAD_PARAM);
		s.name = name;
		s.height = h;
		if (place != null) s.livePlace = place;
		if (birthday != null && !birthday.equals(s.birthday)) {
			s.birthday = birthday;
			s.bazi = r.opt("lunarBirthday", "");
			s.chart = null;	// the chart follows the birthday: the app uploads it again
			s.ext = null;
		}
		return obj();
	}

	private Photo storePhoto(Sub s, Object[] f) {
		String ext = ((String) f[0]).toLowerCase().endsWith(".png") ? ".png" : ".jpg";
		Photo p = addPhoto(s, "u" + nextPid + ext, true);
		try {
			Files.createDirectories(uploads.resolve(p.dir));
			Files.write(uploads.resolve(p.dir).resolve(p.name), (byte[]) f[1]);
		} catch (IOException e) {
			throw new Fail(SERVER_ERROR);
		}
		return p;
	}

	private Photo photo(Sub s, int pid) {
		for (Photo p : s.photos) if (p.pid == pid) return p;
		throw new Fail(NOT_FOUND);
	}

	// ---- matching ----

	private List<Object> search(Sub s, Map<String, String> q, int page) {
		Req f = new Req(q, null);
		String region = q.get("region");
		boolean near = region.equals("NEAR");
		int ageFrom = f.filter("ageFrom"), ageTo = f.filter("ageTo"), hFrom = f.filter("heightFrom"), hTo = f.filter("heightTo");
		int status = f.filter("status");
		List<Sub> found = new ArrayList<>();
		for (Sub c : subs) {
			if (c.gender.equals(s.gender)) continue;
			if (near ? !hasLocation(s) || !hasLocation(c) || distance(s, c) > NEAR_METRES
					: !Arrays.asList(c.livePlace.split("-")).contains(region)) continue;
			int age = age(c);
			if (ageFrom > 0 && age < ageFrom || ageTo > 0 && age > ageTo) continue;
			if (hFrom > 0 && c.height < hFrom || hTo > 0 && c.height > hTo) continue;
			boolean on = online.containsKey(c.subCode);
			if (status == 1 && on || status == 2 && !on) continue;
			boolean ok = true;
			for (String k : EXT_KEYS) { int want = f.filter(k); if (want > 0 && level(c, k) != want) ok = false; }
			int want = f.filter("hamornic");
			if (want > 0 && hamornic(s, c) != want) ok = false;
			if (ok) found.add(c);
		}
		// 附近: nearest first; a region: newest members first
		Comparator<Sub> order = near ? Comparator.comparingInt(c -> distance(s, c)) : Comparator.comparingInt(c -> -c.seq);
		found.sort(order);
		List<Object> out = new ArrayList<>();
		for (int i = (page - 1) * PAGE; i < Math.min(found.size(), page * PAGE); i++) out.add(person(s, found.get(i)));
		return out;
	}

	/** A subscriber as the viewer sees it (Person + SuPeiPerson fields). */
	private Map<String, Object> person(Sub viewer, Sub c) {
		List<Object> photos = new ArrayList<>();
		for (Photo p : c.photos) photos.add(p.dir + "/" + p.name);
		int harmony = hamornic(viewer, c);
		boolean recommended = harmony == 3;
		return obj("subCode", c.subCode, "subName", c.name, "age", age(c), "gender", c.gender, "height", c.height,
				"livePlace", c.livePlace, "avatar", avatar(c), "birthday", c.birthday, "roleInfo", roleInfo(c),
				"online", online.containsKey(c.subCode),
				"distance", hasLocation(viewer) && hasLocation(c) ? distance(viewer, c) : 0,
				"photos", photos,
				"career", level(c, "career"), "wealth", level(c, "wealth"), "charm", level(c, "charm"),
				"vanves", level(c, "vanves"), "keepHouse", level(c, "keepHouse"), "hamornic", harmony,
				"masterRecommended", recommended,
				"normalSiXinIsFull", !distinguished(viewer) && !peers(viewer, true).contains(c.subCode)
						&& peers(viewer, true).size() >= FREE_CONTACTS,
				"canGreet", c != viewer && !greeted(viewer, c), "greetNum", greetNum(c),
				// 大师推荐 entries are masked for users without 钻石/铂金 (getIsVIP: MDV, FDV or PLV)
				"showMask", recommended && !(on(viewer, "PLV") || on(viewer, "MDV") || on(viewer, "FDV")));
	}

	/**
	 * 性谐 of two people from the year branches of their BaZi: 3 for 六合 or 三合, 1 for 六冲, else 2;
	 * 0 when either BaZi is unknown. 3 also makes the pair 大师推荐.
	 */
	static int hamornic(Sub a, Sub b) {
		int x = yearBranch(a.bazi), y = yearBranch(b.bazi);
		if (x < 0 || y < 0) return 0;
		if ((x + y) % 12 == 1 || x != y && x % 4 == y % 4) return 3;	// 六合 (子丑, 寅亥 ...), 三合 (申子辰 ...)
		if ((x - y + 12) % 12 == 6) return 1;	// 六冲
		return 2;
	}

	static int yearBranch(String bazi) {
		if (bazi == null) return -1;
		for (char ch : bazi.toCharArray()) if (BRANCHES.indexOf(ch) >= 0) return BRANCHES.indexOf(ch);
		return -1;
	}

	static int level(Sub c, String k) { return c.ext == null ? 0 : c.ext.get(k); }

	static boolean hasLocation(Sub s) {
		return !(s.lat == -1 && s.lon == -1) && !(s.lat == 0 && s.lon == 0) && Math.abs(s.lat) <= 90 && Math.abs(s.lon) <= 180;
	}

	static boolean setLocation(Sub s, String lat, String lon) {
		try {
			double a = Double.parseDouble(lat.trim()), b = Double.parseDouble(lon.trim());
			if (Double.isNaN(a) || Double.isNaN(b) || Math.abs(a) > 90 || Math.abs(b) > 180 || a == -1 && b == -1 || a == 0 && b == 0) return false;
			s.lat = a;
			s.lon = b;
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Great-circle distance in metres. */
	static int distance(Sub a, Sub b) {
		double p1 = Math.toRadians(a.lat), p2 = Math.toRadians(b.lat);
		double dp = p2 - p1, dl = Math.toRadians(b.lon - a.lon);
		double h = Math.sin(dp / 2) * Math.sin(dp / 2) + Math.cos(p1) * Math.cos(p2) * Math.sin(dl / 2) * Math.sin(dl / 2);
		return (int) Math.round(2 * 6371000 * Math.asin(Math.sqrt(h)));
	}

	// ---- messages ----

	private Object queryMessage(Sub s, Sub d, int page) {
		if (page < 1) throw new Fail(BAD_PARAM);
		List<Msg> conv = new ArrayList<>();
		for (Msg m : msgs)
			if (m.from.equals(s.subCode) && m.to.equals(d.subCode) || m.from.equals(d.subCode) && m.to.equals(s.subCode)) conv.add(m);
		int end = conv.size() - (page - 1) * MSG_PAGE;	// page 1 = the newest messages
		List<Object> items = new ArrayList<>();
		for (int i = Math.max(0, end - MSG_PAGE); i < end; i++) {
			Msg m = conv.get(i);
			if (m.to.equals(s.subCode)) m.read = true;
			items.add(msgJson(m));
		}
		return obj("pageIndex", page, "pageCount", (conv.size() + MSG_PAGE - 1) / MSG_PAGE, "items", items);
	}

	private Object contacts(Sub s) {
		Map<String, Long> last = new HashMap<>();
		for (Msg m : msgs) touch(last, s, m.from, m.to, m.time);
		for (Link g : greets) touch(last, s, g.from, g.to, g.time);
		List<String> order = new ArrayList<>(last.keySet());
		order.sort(Comparator.comparingLong(c -> -last.get(c)));
		List<Object> out = new ArrayList<>();
		for (String code : order) {
			Map<String, Object> p = person(s, bySubCode(code));
			p.put("contactTime", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(last.get(code))));
			p.put("ordinal", out.size());
			p.put("hasUncheckedMsg", msgs.stream().anyMatch(m -> m.from.equals(code) && m.to.equals(s.subCode) && !m.read));
			out.add(p);
		}
		return out;
	}

	private static void touch(Map<String, Long> last, Sub s, String from, String to, long time) {
		String peer = from.equals(s.subCode) ? to : to.equals(s.subCode) ? from : null;
		if (peer != null) last.merge(peer, time, Math::max);
	}

	/** The people s has written to (sentOnly) or exchanged messages with. */
	private Set<String> peers(Sub s, boolean sentOnly) {
		Set<String> out = new HashSet<>();
		for (Msg m : msgs) {
			if (m.from.equals(s.subCode)) out.add(m.to);
			else if (!sentOnly && m.to.equals(s.subCode)) out.add(m.from);
		}
		return out;
	}

	static Map<String, Object> msgJson(Msg m) {
		Map<String, Object> o = obj("senderSubCode", m.from, "receiverSubCode", m.to, "sendTime", m.time, "messageType", m.type,
				"content", m.content == null ? "" : m.content);
		if (m.file != null) o.put("filePath", m.file);
		return o;
	}

	/** A message time in ms, unique and rising, since the app keys messages by sendTime. */
	private synchronized long now() {
		lastTime = Math.max(System.currentTimeMillis(), lastTime + 1);
		return lastTime;
	}

	private synchronized Msg store(String from, String to, String type, String content, String file) {
		Msg m = new Msg();
		m.from = from; m.to = to; m.type = type; m.content = content; m.file = file; m.time = now();
		msgs.add(m);
		return m;
	}

	// ---- lookups ----

	Sub bySubCode(String code) { for (Sub s : subs) if (s.subCode.equals(code)) return s; return null; }

	/** By mobile number or openId; part null = any. */
	Sub byUsername(String username, String part) {
		for (Sub s : subs) if (s.username.equals(username) && (part == null || s.part.equals(part))) return s;
		return null;
	}

	boolean greeted(Sub from, Sub to) {
		for (Link g : greets) if (g.from.equals(from.subCode) && g.to.equals(to.subCode)) return true;
		return false;
	}

	int greetNum(Sub s) { int n = 0; for (Link g : greets) if (g.to.equals(s.subCode)) n++; return n; }

	static String avatar(Sub s) { return s.photos.isEmpty() ? "" : s.photos.get(0).dir + "/" + s.photos.get(0).name; }
	static boolean on(Sub s, String role) { return s.roles.getOrDefault(role, false); }
	static boolean vip(Sub s) { return on(s, "DPL") || on(s, "PLV") || on(s, "MDV") || on(s, "FDV"); }
	/** 尊贵私信: messages from members with a paid mail role (DPL, PLV, MDV, FDV). */
	static boolean distinguished(Sub s) { return s != null && vip(s); }

	/** MDV is the men's diamond role and FDV the women's: the app reads both into one flag, the later wins. */
	static List<Object> roleInfo(Sub s) {
		List<Object> out = new ArrayList<>();
		for (Map.Entry<String, Boolean> e : s.roles.entrySet())
			if (!e.getKey().equals(s.gender.equals("0") ? "FDV" : "MDV")) out.add(obj("roleCode", e.getKey(), "status", e.getValue()));
		return out;
	}

	static int age(Sub s) {
		Calendar b = Calendar.getInstance(), now = Calendar.getInstance();
		b.setTimeInMillis(time(s.birthday));
		int age = now.get(Calendar.YEAR) - b.get(Calendar.YEAR);
		if (now.get(Calendar.DAY_OF_YEAR) < b.get(Calendar.DAY_OF_YEAR)) age--;
		return Math.max(age, 0);
	}

	static long time(String yyyyMMddHHmmss) {
		try {
			SimpleDateFormat f = new SimpleDateFormat("yyyyMMddHHmmss");
			f.setLenient(false);
			return f.parse(yyyyMMddHHmmss).getTime();
		} catch (ParseException e) {
			throw new Fail(BAD_PARAM);
		}
	}

	static boolean validBirthday(String s) {
		if (!s.matches("\\d{14}")) return false;
		try { time(s); return true; } catch (Fail e) { return false; }
	}

	// ---- chat socket ----

	/** One chat connection: a reader thread, and a writer thread that sends one message per write. */
	class Conn {
		final Socket socket;
		final BlockingQueue<String> out = new LinkedBlockingQueue<>();
		volatile String subCode;
		private Thread reader, writer;

		Conn(Socket socket) { this.socket = socket; }

		void begin() {
			conns.add(this);
			reader = new Thread(this::read, "backend-chat-read");
			writer = new Thread(this::write, "backend-chat-write");
			reader.setDaemon(true);
			writer.setDaemon(true);
			reader.start();
			writer.start();
		}

		void send(String text) { out.offer(text); }

		void close() {
			conns.remove(this);
			if (subCode != null) online.remove(subCode, this);
			try { socket.close(); } catch (IOException ignored) { }
			if (writer != null) writer.interrupt();
		}

		private void write() {
			try {
				OutputStream os = socket.getOutputStream();
				while (!socket.isClosed()) {
					String text = out.take();
					os.write(text.getBytes(StandardCharsets.UTF_8));
					os.flush();
					Thread.sleep(150);	// the client reads each read() as one message: keep them apart
				}
			} catch (IOException | InterruptedException e) {
				// closed
			}
		}

		private void read() {
			try (socket) {
				socket.setTcpNoDelay(true);
				InputStream in = new BufferedInputStream(socket.getInputStream());
				String line;
				while ((line = readLine(in)) != null) {
					if (line.isBlank()) continue;
					Map<?, ?> cmd, data;
					try {
						cmd = (Map<?, ?>) new JsonIn(line).value();
						data = cmd.get("data") instanceof Map ? (Map<?, ?>) cmd.get("data") : Map.of();
					} catch (RuntimeException e) {
						continue;
					}
					String c = String.valueOf(cmd.get("cmd"));
					if (c.equals("HTBT")) heartbeat(this, String.valueOf(data.get("subCode")));
					else if (c.equals("TXT")) text(this, data);
					else if (c.equals("BIN")) { image(this, data, in); return; }
				}
			} catch (IOException e) {
				// closed
			} finally {
				close();
			}
		}
	}

	static String readLine(InputStream in) throws IOException {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		int c;
		while ((c = in.read()) != -1 && c != '\n') if (b.size() < 65536) b.write(c);
		if (c == -1 && b.size() == 0) return null;
		return b.toString(StandardCharsets.UTF_8).trim();
	}

	private void heartbeat(Conn conn, String subCode) {
		Sub s;
		synchronized (this) { s = bySubCode(subCode); }
		if (s == null) { conn.send("FAIL"); return; }
		if (!subCode.equals(conn.subCode)) {
			conn.subCode = subCode;
			Conn old = online.put(subCode, conn);
			if (old != null && old != conn) old.close();
		}
		conn.send("SUCCESS");
		synchronized (pending) {
			List<Object[]> list = pending.remove(subCode);
			if (list != null)
				for (Object[] p : list) if (System.currentTimeMillis() - (Long) p[0] < PENDING_MS) conn.send((String) p[1]);
		}
	}

	private void text(Conn conn, Map<?, ?> data) {
		String src = String.valueOf(data.get("src")), dst = String.valueOf(data.get("dst"));
		Object content = data.get("content");
		Msg m;
		synchronized (this) {
			Sub from = bySubCode(src), to = bySubCode(dst);
			if (from == null || to == null || content == null || conn.subCode != null && !conn.subCode.equals(src)) return;
			m = store(src, dst, "T", content.toString(), null);
		}
		deliver(m, "TXT");
	}

	/** BIN: answers SUCREQ, reads the image bytes up to the end of the stream, then pushes a BIN message. */
	private void image(Conn conn, Map<?, ?> data, InputStream in) throws IOException {
		String src = String.valueOf(data.get("src")), dst = String.valueOf(data.get("dst"));
		String postfix = String.valueOf(data.get("postfix")).toLowerCase();
		if (!postfix.matches("\\.[a-z0-9]{1,5}")) postfix = ".jpg";
		synchronized (this) { if (bySubCode(src) == null || bySubCode(dst) == null) return; }
		conn.send("SUCREQ");
		conn.socket.setSoTimeout(30000);
		byte[] bytes = in.readAllBytes();
		conn.close();	// the client has closed its side and reconnects with a new HTBT
		// a heartbeat sent just before the bytes belongs to the command stream, not to the image
		while (bytes.length > 0 && bytes[0] == '{') {
			int nl = indexOf(bytes, new byte[]{'\n'}, 0);
			if (nl < 0) break;
			bytes = Arrays.copyOfRange(bytes, nl + 1, bytes.length);
		}
		if (bytes.length == 0) return;
		Msg m;
		synchronized (this) {
			String name = "chat/c" + (nextFile++) + postfix;
			Files.createDirectories(uploads.resolve("chat"));
			Files.write(uploads.resolve(name), bytes);
			m = store(src, dst, "I", "", name);
		}
		deliver(m, "BIN");
	}

	/** Pushes a stored message to the receiver and back to the sender (the app stores only what it receives). */
	private void deliver(Msg m, String cmd) {
		Sub from;
		synchronized (this) { from = bySubCode(m.from); }
		String text = json(obj("cmd", cmd, "type", "M", "messageType", distinguished(from) ? "D" : "N", "data", msgJson(m)));
		push(m.to, text);
		if (!m.to.equals(m.from)) push(m.from, text);
	}

	private void push(String subCode, String text) {
		Conn c = online.get(subCode);
		if (c != null && !c.socket.isClosed()) { c.send(text); return; }
		synchronized (pending) { pending.computeIfAbsent(subCode, k -> new ArrayList<>()).add(new Object[]{System.currentTimeMillis(), text}); }
	}

	// ---- minimal JSON ----

	static Map<String, Object> obj(Object... kv) {
		Map<String, Object> m = new LinkedHashMap<>();
		for (int i = 0; i < kv.length; i += 2) m.put((String) kv[i], kv[i + 1]);
		return m;
	}

	static String json(Object o) {
		StringBuilder b = new StringBuilder();
		json(o, b);
		return b.toString();
	}

	private static void json(Object o, StringBuilder b) {
		if (o == null) b.append("null");
		else if (o instanceof Number || o instanceof Boolean) b.append(o);
		else if (o instanceof Map) {
			b.append('{');
			boolean first = true;
			for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) {
				if (!first) b.append(',');
				first = false;
				json(String.valueOf(e.getKey()), b);
				b.append(':');
				json(e.getValue(), b);
			}
			b.append('}');
		} else if (o instanceof Collection) {
			b.append('[');
			boolean first = true;
			for (Object e : (Collection<?>) o) { if (!first) b.append(','); first = false; json(e, b); }
			b.append(']');
		} else {
			b.append('"');
			for (char c : o.toString().toCharArray()) {
				if (c == '"' || c == '\\') b.append('\\').append(c);
				else if (c == '\n') b.append("\\n");
				else if (c == '\r') b.append("\\r");
				else if (c == '\t') b.append("\\t");
				else if (c < 0x20) b.append(String.format("\\u%04x", (int) c));
				else b.append(c);
			}
			b.append('"');
		}
	}

	/** Reads the JSON the chat client sends: objects, arrays, strings, numbers, true/false/null. */
	static class JsonIn {
		private final String s;
		private int i;
		JsonIn(String s) { this.s = s; }

		Object value() {
			skip();
			char c = s.charAt(i);
			if (c == '{') {
				Map<String, Object> m = new LinkedHashMap<>();
				i++;
				skip();
				if (s.charAt(i) == '}') { i++; return m; }
				do {
					skip();
					String k = (String) value();
					skip();
					expect(':');
					m.put(k, value());
					skip();
				} while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != '}') throw new IllegalArgumentException("bad JSON");
				return m;
			}
			if (c == '[') {
				List<Object> l = new ArrayList<>();
				i++;
				skip();
				if (s.charAt(i) == ']') { i++; return l; }
				do { l.add(value()); skip(); } while (s.charAt(i++) == ',');
				if (s.charAt(i - 1) != ']') throw new IllegalArgumentException("bad JSON");
				return l;
			}
			if (c == '"') {
				StringBuilder b = new StringBuilder();
				i++;
				while ((c = s.charAt(i++)) != '"') {
					if (c != '\\') { b.append(c); continue; }
					c = s.charAt(i++);
					switch (c) {
					case 'n': b.append('\n'); break;
					case 'r': b.append('\r'); break;
					case 't': b.append('\t'); break;
					case 'b': b.append('\b'); break;
					case 'f': b.append('\f'); break;
					case 'u': b.append((char) Integer.parseInt(s.substring(i, i + 4), 16)); i += 4; break;
					default: b.append(c);	// \" \\ \/
					}
				}
				return b.toString();
			}
			int start = i;
			while (i < s.length() && ",}] \t\r\n".indexOf(s.charAt(i)) < 0) i++;
			String w = s.substring(start, i);
			if (w.equals("true")) return true;
			if (w.equals("false")) return false;
			if (w.equals("null")) return null;
			return Double.parseDouble(w);
		}

		private void skip() { while (i < s.length() && Character.isWhitespace(s.charAt(i))) i++; }
		private void expect(char c) { if (s.charAt(i++) != c) throw new IllegalArgumentException("bad JSON"); }
	}
}
