// Stand-in for the app's own server, the Qiniu upload host and the IM relay: state kept in memory.
package server;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves one loopback HTTP endpoint that keeps every user, session, uploaded file, saved message
 * and chat inbox in memory, with handle and the seeding methods all holding the instance lock
 * while they touch that state. Paths under /dl/ return stored bytes, the root path takes a
 * multipart form upload, /im_file stores a raw body under its query key, and every other path is a
 * form-encoded interface name answered as JSON. Except for log_reg, log_psd and update, a known
 * name needs a session_str that login has recorded, and an unknown name gets 404. Tests seed state
 * through addUser, addContact, recommend, addComment and login before the app calls in.
 */
public class StubServer {

	public static class User {
		public String id, phone, password = "", nickname = "", sex = "2", age = "", love = "", province = "",
				city = "", address = "", ava = "", voice = "";
		public String[] labels = {"", "", "", "", "", "", "", "", "", ""};
		public final List<Map<String, Object>> comments = new ArrayList<>();
		/** ids of the users this one recommends */
		public final TreeSet<String> recs = new TreeSet<>(StubServer::byId);
		/** rows {id, name, phone} */
		public final List<Map<String, String>> contacts = new ArrayList<>();
		public final List<Map<String, Object>> inbox = new ArrayList<>();
		public long active = now();
	}

	private static int version = 1;
	private static String versionName = "1.0", www = "", splash = "splash";

	private static final Set<String> SIGNED_IN = Set.of("set_passwd_byId", "person_inf", "mod_inf", "leave_msg",
			"new_voice", "save_msg", "chat_inf", "get_contacts", "add_contacts", "change_contacts", "friends_list",
			"not_friends_list", "im_send", "im_fetch");

	public final Map<String, User> users = new LinkedHashMap<>();
	public final Map<String, String> sessions = new HashMap<>();
	public final Map<String, byte[]> files = new HashMap<>();
	/** save_msg records {from, to_id, type, content, time} */
	public final List<Map<String, String>> saved = new ArrayList<>();
	private int nextId = 10, nextRow = 1;
	private final Gson gson = new Gson();
	private HttpServer http;
	private ExecutorService pool;

	public static void setVersion(int code, String name, String url, String splashKey) {
		version = code;
		versionName = name;
		www = url;
		splash = splashKey;
	}

	public static StubServer start(int port) throws IOException {
		StubServer s = new StubServer();
		s.user("3", "").nickname = "客服";
		s.user("4", "").nickname = "官方";
		s.http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		s.http.createContext("/", s::handle);
		s.pool = Executors.newCachedThreadPool();
		s.http.setExecutor(s.pool);
		s.http.start();
		return s;
	}

	public void stop() {
		http.stop(0);
		pool.shutdownNow();
	}

	/** Port from args[0], else from server_url in settings.xml; optional version code, name, www, splash. */
	public static void main(String[] args) throws IOException {
		int port;
		if (args.length > 0) {
			port = Integer.parseInt(args[0]);
		} else {
			String xml = new String(Files.readAllBytes(Paths.get("src/main/res/values/settings.xml")), StandardCharsets.UTF_8);
			Matcher m = Pattern.compile("server_url\"[^>]*>\\s*https?://[^:/]+:(\\d+)").matcher(xml);
			m.find();
			port = Integer.parseInt(m.group(1));
		}
		if (args.length > 4) {
			setVersion(Integer.parseInt(args[1]), args[2], args[3], args[4]);
		}
		start(port);
		System.out.println("StubServer listening on http://127.0.0.1:" + port + "/");
	}

	// Seeding for tests

	/** A user with a complete profile; returns its id. */
	public synchronized String addUser(String phone, String password, String nickname, String sex, String age,
			String province, String city) {
		User u = user(String.valueOf(nextId++), phone);
		u.password = password;
		u.nickname = nickname;
		u.sex = sex;
		u.age = age;
		u.province = province;
		u.city = city;
		return u.id;
	}

	public synchronized void addContact(String ownerId, String name, String phone) {
		contact(users.get(ownerId), name, phone);
	}

	public synchronized void recommend(String fromId, String toId) {
		users.get(fromId).recs.add(toId);
	}

	public synchronized void addComment(String toId, String fromId, String content) {
		comment(users.get(toId), users.get(fromId), content);
	}

	/** A new session for the user, as log_reg would give it. */
	public synchronized String login(String userId) {
		String s = userId + "_" + UUID.randomUUID().toString().replace("-", "");
		sessions.put(s, userId);
		return s;
	}

	// State helpers

	private static long now() {
		return System.currentTimeMillis();
	}

	private static int byId(String a, String b) {
		return Long.compare(Long.parseLong(a), Long.parseLong(b));
	}

	private User user(String id, String phone) {
		User u = new User();
		u.id = id;
		u.phone = phone;
		users.put(id, u);
		return u;
	}

	private User byPhone(String phone) {
		for (User u : users.values()) {
			if (!phone.isEmpty() && u.phone.equals(phone)) {
				return u;
			}
		}
		return null;
	}

	private static boolean complete(User u) {
		return u != null && !u.nickname.isEmpty();
	}

	private void contact(User owner, String name, String phone) {
		for (Map<String, String> c : owner.contacts) {
			if (c.get("phone").equals(phone)) {
				c.put("name", name);
				return;
			}
		}
		Map<String, String> c = new HashMap<>();
		c.put("id", String.valueOf(nextRow++));
		c.put("name", name);
		c.put("phone", phone);
		owner.contacts.add(c);
	}

	private void comment(User to, User from, String content) {
		Map<String, Object> c = new HashMap<>();
		c.put("id", String.valueOf(nextRow++));
		c.put("from", from.id);
		c.put("nickname", from.nickname);
		c.put("time", now() / 1000);
		c.put("content", content);
		to.comments.add(c);
	}

	// HTTP

	private void handle(HttpExchange ex) throws IOException {
		try {
			String path = ex.getRequestURI().getPath();
			byte[] body = ex.getRequestBody().readAllBytes();
			int code = 200;
			byte[] out;
			synchronized (this) {
				if (path.startsWith("/dl/")) {
					out = files.get(path.substring(4));
					if (out == null) {
						code = 404;
						out = new byte[0];
					}
				} else if (path.equals("/")) {
					out = upload(ex, body);
				} else if (path.equals("/im_file")) {
					files.put(query(ex.getRequestURI().getRawQuery()).get("key"), body);
					out = json(Map.of("e", 0));
				} else {
					Map<String, String> p = query(new String(body, StandardCharsets.UTF_8));
					Object r = answer(path.substring(1), p);
					if (r == null) {
						code = 404;
						out = new byte[0];
					} else {
						out = json(r);
					}
				}
			}
			ex.getResponseHeaders().set("Content-Type", code == 200 && !path.startsWith("/dl/")
					? "application/json; charset=utf-8" : "application/octet-stream");
			ex.sendResponseHeaders(code, out.length == 0 ? -1 : out.length);
			try (OutputStream os = ex.getResponseBody()) {
				os.write(out);
			}
		} catch (RuntimeException e) {
			e.printStackTrace();
			ex.sendResponseHeaders(500, -1);
		} finally {
			ex.close();
		}
	}

	private byte[] json(Object o) {
		return gson.toJson(o).getBytes(StandardCharsets.UTF_8);
	}

	private static Map<String, String> query(String s) {
		Map<String, String> m = new HashMap<>();
		if (s != null && !s.isEmpty()) {
			for (String kv : s.split("&")) {
				int i = kv.indexOf('=');
				m.put(URLDecoder.decode(i < 0 ? kv : kv.substring(0, i), StandardCharsets.UTF_8),
						i < 0 ? "" : URLDecoder.decode(kv.substring(i + 1), StandardCharsets.UTF_8));
			}
		}
		return m;
	}

	/** Qiniu form upload: multipart token, key, file; the file is stored under key. */
	private byte[] upload(HttpExchange ex, byte[] body) {
		String ct = ex.getRequestHeaders().getFirst("Content-Type");
		byte[] sep = ("--" + ct.substring(ct.indexOf("boundary=") + 9).replace("\"", "")).getBytes(StandardCharsets.ISO_8859_1);
		Map<String, byte[]> parts = new HashMap<>();
		int at = indexOf(body, sep, 0);
		while (at >= 0) {
			int start = at + sep.length + 2;
			int next = indexOf(body, sep, start);
			if (next < 0) {
				break;
			}
			int head = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
			Matcher m = Pattern.compile("name=\"([^\"]*)\"").matcher(new String(body, start, head - start, StandardCharsets.UTF_8));
			if (m.find()) {
				parts.put(m.group(1), Arrays.copyOfRange(body, head + 4, next - 2));
			}
			at = next;
		}
		String key = new String(parts.get("key"), StandardCharsets.UTF_8);
		files.put(key, parts.get("file"));
		ex.getResponseHeaders().set("X-Reqid", UUID.randomUUID().toString());
		return json(Map.of("hash", Integer.toHexString(Arrays.hashCode(parts.get("file"))), "key", key));
	}

	private static int indexOf(byte[] a, byte[] b, int from) {
		outer:
		for (int i = from; i <= a.length - b.length; i++) {
			for (int j = 0; j < b.length; j++) {
				if (a[i + j] != b[j]) {
					continue outer;
				}
			}
			return i;
		}
		return -1;
	}

	private static Map<String, Object> ok(Object data) {
		Map<String, Object> m = new HashMap<>();
		m.put("e", 0);
		m.put("data", data);
		return m;
	}

	private static Map<String, Object> err(int e) {
		return Map.of("e", e);
	}

	private Object signIn(User u) {
		return ok(Map.of("step", complete(u) ? "0" : "1", "session_str", login(u.id)));
	}

	/** The answer of interface name, or null for an unknown name. */
	private Object answer(String name, Map<String, String> p) {
		switch (name) {
		case "log_reg": {
			User u = byPhone(p.get("phone"));
			return signIn(u != null ? u : user(String.valueOf(nextId++), p.get("phone")));
		}
		case "log_psd": {
			User u = byPhone(p.get("phone"));
			String step = u == null ? "9" : u.password.isEmpty() ? "8" : u.password.equals(p.get("password")) ? "" : "7";
			return step.isEmpty() ? signIn(u) : ok(Map.of("step", step));
		}
		case "update":
			return ok(Map.of("code", version, "name", versionName, "www", www, "splash", splash));
		}
		if (!SIGNED_IN.contains(name)) {
			return null;
		}
		String sid = sessions.get(p.getOrDefault("session_str", ""));
		if (sid == null) {
			return err(2);
		}
		User me = users.get(sid);
		me.active = now();
		String uid = p.getOrDefault("user_id", "");
		User target = uid.isEmpty() ? me : users.get(uid);
		switch (name) {
		case "set_passwd_byId":
			me.password = p.get("password");
			return ok("");
		case "person_inf":
			return target == null ? err(3) : ok(profile(target));
		case "mod_inf":
			return target == null ? err(3) : modify(target, p);
		case "leave_msg":
			if (target == null) {
				return err(3);
			}
			comment(target, me, p.get("content"));
			return ok("");
		case "new_voice":
			me.voice = p.get("voice");
			return ok("");
		case "save_msg": {
			Map<String, String> r = new HashMap<>(p);
			r.remove("session_str");
			r.put("from", me.id);
			r.put("time", String.valueOf(now() / 1000));
			saved.add(r);
			return ok("");
		}
		case "chat_inf":
			return chat(p);
		case "get_contacts":
			return contacts(me);
		case "add_contacts":
			for (Object o : gson.fromJson(p.get("contacts"), List.class)) {
				Map<?, ?> c = (Map<?, ?>) o;
				contact(me, String.valueOf(c.get("name")), String.valueOf(c.get("phone")));
			}
			return ok("");
		case "change_contacts":
			return change(me, p);
		case "friends_list":
		case "not_friends_list":
			return list(me, name.equals("friends_list"), "1".equals(p.get("own")),
					Integer.parseInt(p.get("offset")), Integer.parseInt(p.get("page_size")));
		case "im_send": {
			User to = users.get(p.get("to").replace("jmsg", ""));
			if (to == null) {
				return err(3);
			}
			Map<String, Object> m = new HashMap<>();
			m.put("id", String.valueOf(nextRow++));
			m.put("from", "jmsg" + me.id);
			m.put("type", p.get("type"));
			m.put("text", p.getOrDefault("text", ""));
			m.put("key", p.getOrDefault("key", ""));
			String d = p.getOrDefault("duration", "");
			m.put("duration", d.isEmpty() ? 0 : Integer.parseInt(d));
			m.put("time", now());
			to.inbox.add(m);
			return ok(Map.of("id", m.get("id"), "time", m.get("time")));
		}
		case "im_fetch": {
			List<Map<String, Object>> l = new ArrayList<>(me.inbox);
			me.inbox.clear();
			return ok(l);
		}
		}
		return null;
	}

	private Map<String, Object> profile(User u) {
		Map<String, Object> d = new HashMap<>();
		d.put("id", u.id);
		d.put("avatar_url", u.ava);
		d.put("sex", u.sex);
		d.put("nickname", u.nickname);
		d.put("age", u.age);
		d.put("province", u.province);
		d.put("city", u.city);
		d.put("address", u.address);
		d.put("love", u.love);
		d.put("voice", u.voice);
		for (int i = 0; i < 10; i++) {
			d.put("label" + (i + 1), u.labels[i]);
		}
		d.put("comments", u.comments);
		return d;
	}

	private Object modify(User u, Map<String, String> p) {
		switch (p.get("type")) {
		case "ava":
			u.ava = p.get("ava");
			break;
		case "salra":
			u.nickname = p.get("nickname");
			u.sex = p.get("sex").equals("1") || p.get("sex").equals("0") ? p.get("sex") : "2";
			u.age = p.get("age");
			u.love = p.get("love");
			u.province = p.get("province");
			u.city = p.get("city");
			u.address = p.get("address");
			break;
		case "lll":
			for (int i = 0; i < 10; i++) {
				u.labels[i] = p.getOrDefault("label" + (i + 1), "");
			}
			break;
		case "it":
			u.comments.removeIf(c -> c.get("id").equals(p.get("comment_id")));
			break;
		default:
			return err(3);
		}
		return ok("");
	}

	private Object chat(Map<String, String> p) {
		if (p.get("type").equals("single")) {
			User u = users.get(p.get("user_id"));
			return u == null ? err(3) : ok(Map.of("nickname", u.nickname, "active_time", String.valueOf(u.active / 1000)));
		}
		List<String> names = new ArrayList<>(), avas = new ArrayList<>();
		for (Object id : gson.fromJson(p.get("user_id"), List.class)) {
			User u = users.get(String.valueOf(id));
			names.add(u == null ? "" : u.nickname);
			avas.add(u == null ? "" : u.ava);
		}
		return ok(Map.of("nickname", names, "avatar_url", avas));
	}

	private Object contacts(User me) {
		List<Map<String, String>> rec = new ArrayList<>(), notRec = new ArrayList<>();
		for (Map<String, String> c : me.contacts) {
			User u = byPhone(c.get("phone"));
			Map<String, String> row = new HashMap<>(c);
			row.put("ava", u == null ? "" : u.ava);
			row.put("cts_id", complete(u) ? u.id : "-1");
			(u != null && me.recs.contains(u.id) ? rec : notRec).add(row);
		}
		return ok(Map.of("rec", rec, "not_rec", notRec));
	}

	/** Step "0" applies the toggle; step "1" asks for the contact's profile first (user made if needed). */
	private Object change(User me, Map<String, String> p) {
		Map<String, String> c = null;
		for (Map<String, String> row : me.contacts) {
			if (row.get("id").equals(p.get("id"))) {
				c = row;
			}
		}
		if (c == null) {
			return err(3);
		}
		User u = byPhone(c.get("phone"));
		if (u == null) {
			u = user(String.valueOf(nextId++), c.get("phone"));
		}
		if (!complete(u)) {
			return ok(Map.of("step", "1", "user_id", u.id));
		}
		if (p.get("is").equals("1")) {
			me.recs.add(u.id);
		} else {
			me.recs.remove(u.id);
		}
		return ok(Map.of("step", "0", "user_id", u.id));
	}

	// friends: recommended by me or a contact of mine who is a user; own: mine (page 0, then not in other); not_friends: the rest
	private Object list(User me, boolean friends, boolean ownFirst, int offset, int size) {
		TreeSet<String> f = new TreeSet<>(me.recs);
		for (Map<String, String> c : me.contacts) {
			User u = byPhone(c.get("phone"));
			if (u != null) {
				f.addAll(u.recs);
			}
		}
		f.remove(me.id);
		List<User> all = new ArrayList<>();
		for (User u : users.values()) {
			boolean in = f.contains(u.id);
			if (friends ? in && !(ownFirst && me.recs.contains(u.id))
					: !in && u != me && complete(u) && !u.phone.isEmpty()) {
				all.add(u);
			}
		}
		all.sort((a, b) -> byId(a.id, b.id));
		List<Object> own = new ArrayList<>(), other = new ArrayList<>();
		if (friends && ownFirst && offset == 0) {
			for (String id : me.recs) {
				own.add(entry(users.get(id), me, f));
			}
		}
		for (User u : all.subList(Math.min(offset, all.size()), Math.min(offset + size, all.size()))) {
			other.add(entry(u, me, f));
		}
		return own.isEmpty() && other.isEmpty() ? err(1) : ok(Map.of("own", own, "other", other));
	}

	private Map<String, Object> entry(User u, User me, TreeSet<String> friends) {
		Map<String, Object> d = profile(u);
		d.remove("comments");
		if (!u.comments.isEmpty()) {
			d.put("comments", u.comments.get(u.comments.size() - 1));
		}
		d.put("reg", me.recs.contains(u.id) ? "1" : friends.contains(u.id) ? "11" : "0");
		List<String> names = new ArrayList<>(), ids = new ArrayList<>();
		for (User r : users.values()) {
			if (r.recs.contains(u.id)) {
				names.add(r.nickname);
				ids.add(r.id);
			}
		}
		d.put("recommend", String.join("&", names));
		d.put("recommendId", String.join("&", ids));
		int like = 0;
		for (Map<String, String> s : saved) {
			if (s.get("type").equals("eye") && s.get("to_id").equals(u.id)) {
				like++;
			}
		}
		d.put("like", String.valueOf(like));
		return d;
	}
}
