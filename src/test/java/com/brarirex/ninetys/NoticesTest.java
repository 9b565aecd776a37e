/*
 * Sends push broadcasts in the form the push library delivers them. It checks that the receiver
 * stores them in shared preferences and that ActivityActivities lists them newest first. A notice
 * that arrives while the screen is open is only listed after a pull-to-refresh swipe, and a notice
 * with an HTML path opens that page in ActivityWeb.
 */
package com.brarirex.ninetys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;
import android.widget.ListView;

import java.util.Map;

import org.junit.Test;

/** Jobs: push notices kept by JPushReceiver and listed by ActivityActivities. */
public class NoticesTest extends AppTest {

	private void push(String title, String content, String html) {
		app.sendBroadcast(new Intent("cn.jpush.android.intent.NOTIFICATION_RECEIVED")
				.putExtra("cn.jpush.android.NOTIFICATION_CONTENT_TITLE", title).putExtra("cn.jpush.android.ALERT", content)
				.putExtra("cn.jpush.android.HTML_PATH", html));
		// Idling lets the receiver handle the broadcast before the next step.
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void noticesNewestFirstRefreshAndOpenPage() {
		push("一", "first", null);
		push("二", "second", "/data/page.html");
		ActivityActivities a = start(ActivityActivities.class, new Intent());
		ListView lv = a.findViewById(R.id.lvActivities);
		push("三", "third", null);
		assertEquals(2, lv.getAdapter().getCount());
		// pushNumber counts two notices, and key "0content" holds the first notice's text, so the
		// stored keys number notices from 0 in order of arrival.
		assertEquals("2 first", prefs().getInt("pushNumber", -1) + " " + prefs().getString("0content", null));
		assertTrue(prefs().getLong("0time", 0) > 0);
		// The swipe on ppv refreshes the list and brings in the third notice.
		swipe(a.findViewById(R.id.ppv), 10, 10, 400);
		assertEquals(3, lv.getAdapter().getCount());
		for (int i = 0; i < 3; i++) {
			assertEquals("三二一".substring(i, i + 1), ((Map<?, ?>) lv.getAdapter().getItem(i)).get("title"));
		}
		// Row 1 is the second notice, the only one with an HTML path, which is loaded as a file
		// URL.
		lv.performItemClick(null, 1, 1);
		WebView wv = start(ActivityWeb.class, nextStarted()).findViewById(R.id.wv);
		assertEquals("file:///data/page.html", shadowOf(wv).getLastLoadedUrl());
	}
}
