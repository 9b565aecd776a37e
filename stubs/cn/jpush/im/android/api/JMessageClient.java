// Stand-in for the JMessage IM SDK 1.x client: relays messages through the server stand-in (/im_file, /im_send, /im_fetch).
// A received message of a conversation other than the one entered shows a system notification; tapping it posts
// NotificationClickEvent with that message on EventBus.
package cn.jpush.im.android.api;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.enums.MessageDirect;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.event.NotificationClickEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;
import de.greenrobot.event.EventBus;

public class JMessageClient {
	private static final String TAG = "JMessage";
	private static final String CLICK = "cn.jpush.im.android.NOTIFICATION_CLICK";
	/** The newest notified message of each sender, until its notification is tapped. */
	private static final Map<String, Message> notified = new HashMap<>();
	private static Context app;
	private static final Map<String, Conversation> conversations = new LinkedHashMap<>();
	private static final ExecutorService sender = Executors.newSingleThreadExecutor(r -> {
		Thread t = new Thread(r, "im-send");
		t.setDaemon(true);
		return t;
	});
	private static String url;
	private static File dir;
	private static String user;
	private static String session = "";
	private static UserInfo me;
	private static String current;
	private static volatile int gen;

	/** Starts the client of a new process: no user, no conversations. */
	public static synchronized void init(Context ctx) {
		conversations.clear();
		notified.clear();
		user = null;
		current = null;
		app = ctx.getApplicationContext();
		BroadcastReceiver click = new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent i) {
				Message m;
				synchronized (JMessageClient.class) {
					m = notified.remove(i.getStringExtra("target"));
				}
				if (m != null) {
					EventBus.getDefault().post(new NotificationClickEvent(m));
				}
			}
		};
		if (Build.VERSION.SDK_INT >= 33) {
			app.registerReceiver(click, new IntentFilter(CLICK), Context.RECEIVER_NOT_EXPORTED);
		} else {
			app.registerReceiver(click, new IntentFilter(CLICK));
		}
		if (Build.VERSION.SDK_INT >= 26) {
			((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE))
					.createNotificationChannel(new NotificationChannel(TAG, TAG, NotificationManager.IMPORTANCE_DEFAULT));
		}
		url = ctx.getResources().getString(ctx.getResources().getIdentifier("server_url", "string", ctx.getPackageName()));
		dir = new File(ctx.getCacheDir(), "im");
		dir.mkdirs();
	}

	/** password is the app's session string; the first fetch answers cb (0 = signed in). */
	public static synchronized void login(String username, String password, final BasicCallback cb) {
		if (!username.equals(user)) {
			conversations.clear();
		}
		user = username;
		session = password;
		me = new UserInfo(username);
		final int g = ++gen;
		Thread t = new Thread(() -> poll(g, password, cb), "im-fetch");
		t.setDaemon(true);
		t.start();
	}

	public static synchronized void logout() {
		gen++;
		me = null;
		session = "";
	}

	private static void poll(int g, String sn, BasicCallback cb) {
		while (g == gen) {
			int e;
			try {
				JSONObject j = form("im_fetch", "session_str", sn);
				e = j.getInt("e");
				JSONArray a = j.optJSONArray("data");
				for (int i = 0; a != null && i < a.length(); i++) {
					receive(g, a.getJSONObject(i));
				}
			} catch (Exception x) {
				Log.e(TAG, "im_fetch", x);
				e = -1;
			}
			if (cb != null) {
				cb.gotResult(e, e == 0 ? "ok" : "im_fetch failed");
				cb = null;
			}
			if (e > 0) {
				synchronized (JMessageClient.class) {
					if (g == gen) {
						logout();
					}
				}
				return;
			}
			try {
				Thread.sleep(1000);
			} catch (InterruptedException x) {
				return;
			}
		}
	}

	private static void receive(int g, JSONObject o) {
		String type = o.optString("type");
		MessageContent c;
		if (type.equals("voice")) {
			c = new VoiceContent(download(o.optString("key")), o.optInt("duration", 1));
		} else if (type.equals("image")) {
			c = new ImageContent(null, download(o.optString("key")));
		} else {
			c = new TextContent(o.optString("text"));
		}
		Message m = new Message(o.optString("from"), MessageDirect.receive, c, o.optLong("time", System.currentTimeMillis()));
		synchronized (JMessageClient.class) {
			if (g != gen) {
				return;
			}
			add(m);
			if (!m.getTargetID().equals(current)) {
				notify(m, c instanceof TextContent ? ((TextContent) c).getText() : c instanceof VoiceContent ? "[语音]" : "[图片]");
			}
		}
		EventBus.getDefault().post(new MessageEvent(m));
	}

	private static void notify(Message m, String text) {
		String t = m.getTargetID();
		notified.put(t, m);
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		Intent click = new Intent(CLICK).setPackage(app.getPackageName()).putExtra("target", t);
		nm.notify(t, 0, new NotificationCompat.Builder(app, TAG).setSmallIcon(android.R.drawable.stat_notify_chat)
				.setContentTitle(t).setContentText(text).setAutoCancel(true)
				.setContentIntent(PendingIntent.getBroadcast(app, t.hashCode(), click, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE))
				.build());
	}

	private static synchronized void add(Message m) {
		String t = m.getTargetID();
		Conversation c = conversations.get(t);
		if (c == null) {
			c = new Conversation(t);
			conversations.put(t, c);
		}
		c.addMessage(m, m.getDirect() == MessageDirect.send || t.equals(current));
	}

	private static String download(String key) {
		File f = new File(dir, key);
		try {
			HttpURLConnection c = open("dl/" + key);
			try (InputStream in = c.getInputStream(); OutputStream out = new FileOutputStream(f)) {
				copy(in, out);
			} finally {
				c.disconnect();
			}
		} catch (IOException x) {
			Log.e(TAG, "download " + key, x);
			f.delete();
		}
		return f.getPath();
	}

	private static HttpURLConnection open(String path) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url + path).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		return c;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[8192];
		for (int n; (n = in.read(b)) > 0; ) {
			out.write(b, 0, n);
		}
	}

	private static JSONObject post(String path, String type, InputStream body) throws Exception {
		HttpURLConnection c = open(path);
		c.setDoOutput(true);
		c.setRequestProperty("Content-Type", type);
		try (InputStream b = body; OutputStream o = c.getOutputStream()) {
			copy(b, o);
		}
		ByteArrayOutputStream r = new ByteArrayOutputStream();
		try (InputStream in = c.getInputStream()) {
			copy(in, r);
		} finally {
			c.disconnect();
		}
		return new JSONObject(r.toString("UTF-8"));
	}

	private static JSONObject form(String path, String... kv) throws Exception {
		StringBuilder s = new StringBuilder();
		for (int i = 0; i < kv.length; i += 2) {
			s.append(i == 0 ? "" : "&").append(kv[i]).append('=').append(URLEncoder.encode(kv[i + 1], "UTF-8"));
		}
		return post(path, "application/x-www-form-urlencoded; charset=UTF-8", new ByteArrayInputStream(s.toString().getBytes("UTF-8")));
	}

	public static void registerEventReceiver(Object receiver) {
		if (!EventBus.getDefault().isRegistered(receiver)) {
			EventBus.getDefault().register(receiver);
		}
	}

	public static void unRegisterEventReceiver(Object receiver) {
		EventBus.getDefault().unregister(receiver);
	}

	public static synchronized void enterSingleConversaion(String username) {
		current = username;
		Conversation c = conversations.get(username);
		if (c != null) {
			c.resetUnreadCount();
		}
	}

	public static synchronized void exitConversaion() {
		current = null;
	}

	public static Message createSingleTextMessage(String username, String text) {
		return new Message(username, MessageDirect.send, new TextContent(text), System.currentTimeMillis());
	}

	public static Message createSingleVoiceMessage(String username, File file, int duration) throws FileNotFoundException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		return new Message(username, MessageDirect.send, new VoiceContent(file.getPath(), duration), System.currentTimeMillis());
	}

	public static Message createSingleImageMessage(String username, File file) throws FileNotFoundException {
		if (!file.isFile()) {
			throw new FileNotFoundException(file.getPath());
		}
		return new Message(username, MessageDirect.send, new ImageContent(file.getPath(), file.getPath()), System.currentTimeMillis());
	}

	public static synchronized void sendMessage(final Message m) {
		add(m);
		final String sn = session;
		sender.execute(() -> {
			try {
				MessageContent c = m.getContent();
				String text = "", path = null, key = "", duration = "0";
				if (c instanceof TextContent) {
					text = ((TextContent) c).getText();
				} else if (c instanceof VoiceContent) {
					path = ((VoiceContent) c).getLocalPath();
					duration = String.valueOf(((VoiceContent) c).getDuration());
				} else {
					path = ((ImageContent) c).getLocalPath();
				}
				if (path != null) {
					key = "im_" + UUID.randomUUID();
					if (post("im_file?key=" + key, "application/octet-stream", new FileInputStream(path)).getInt("e") != 0) {
						throw new IOException("im_file " + key);
					}
				}
				JSONObject j = form("im_send", "session_str", sn, "to", m.getTargetID(), "type", m.getContentType().toString(),
						"text", text, "key", key, "duration", duration);
				if (j.getInt("e") != 0) {
					Log.e(TAG, "im_send " + j);
				}
			} catch (Exception x) {
				Log.e(TAG, "im_send", x);
			}
		});
	}

	public static synchronized Conversation getSingleConversation(String username) {
		return conversations.get(username);
	}

	public static synchronized List<Conversation> getConversationList() {
		return new ArrayList<>(conversations.values());
	}

	public static synchronized boolean deleteSingleConversation(String username) {
		return conversations.remove(username) != null;
	}

	public static synchronized UserInfo getMyInfo() {
		return me;
	}

	/**
	 * The stub only swaps the local UserInfo and calls cb at once with 0 or 1, whereas the
	 * JMessage SDK sends the change to its server and answers cb after that request.
	 */
	public static synchronized void updateMyInfo(UserInfo.Field field, UserInfo info, BasicCallback cb) {
		boolean ok = me != null && me.getUserName().equals(info.getUserName());
		if (ok) {
			me = info;
		}
		cb.gotResult(ok ? 0 : 1, ok ? "ok" : "not signed in");
	}
}
