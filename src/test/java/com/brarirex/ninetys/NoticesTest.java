package com.brarirex.ninetys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import com.brarirex.ninetys.lib.SaveMsg;

import java.util.Map;

import org.junit.Test;

/** Jobs: push notices kept by JPushReceiver and listed by ActivityActivities; SaveMsg. */
public class NoticesTest extends AppTest {

	private void push(String title, String content, String html) {
		app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
				.putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", title).putExtra("cn.jpush.android.ALERT", content)
				.putExtra("cn.jpush.android.HTML_PATH", html));
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void receiverStoresNotice() {
		push("活动", "周末聚会", "/data/page.html");
		SharedPreferences sp = app.getSharedPreferences("com.brarirex.ninetys", Context.MODE_PRIVATE);
		assertEquals(0, sp.getInt("pushNumber", -1));
		assertEquals("活动", sp.getString("0title", null));
		assertEquals("周末聚会", sp.getString("0content", null));
		assertEquals("/data/page.html", sp.getString("0fileHtml", null));
		assertTrue(sp.getLong("0time", 0) > 0);
	}

	@Test
	public void noticesNewestFirstRefreshAndOpenPage() {
		push("一", "first", null);
		push("二", "second", "/data/page.html");
		ActivityActivities a = start(ActivityActivities.class, new Intent());
		ListView lv = a.findViewById(R.id.lvActivities);
		push("三", "third", null);
		assertEquals(2, lv.getAdapter().getCount());
		SimpleScreensTest.swipe(a.findViewById(R.id.ppv), 10, 10, 400);
		assertEquals(3, lv.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			assertEquals("三二一".substring(i, i + 1), ((Map<?, ?>) lv.getAdapter().getItem(i)).get("title"));
		}
		lv.performItemClick(null, 1, 1);
		WebView wv = start(ActivityWeb.class, nextStarted()).findViewById(R.id.wv);
		assertEquals("file:///data/page.html", shadowOf(wv).getLastLoadedUrl());
	}

	@Test
	public void saveMsgReachesServer() throws Exception {
		String me = signIn("13800000001", "小明");
		String to = server.addUser("13800000002", "abc123", "小红", "0", "21", "上海", "黄浦");
		SaveMsg.save(app, to, "text", "你好");
		waitFor(() -> server.saved.size() == 1);
		Map<String, String> r = server.saved.get(0);
		assertEquals(me + " " + to + " text 你好", r.get("from") + " " + r.get("to_id") + " " + r.get("type") + " " + r.get("content"));
	}
}
