/*
 * Tests the conversation list of the messages tab and the IM notifications, using ImTest's relay
 * to make other users send messages to the signed-in user. The list begins with two fixed rows at
 * 0 and 1, with conversations after them, so n conversations give n + 2 rows. Opening a row and
 * deleting one by long press go through the list's listeners. The notification test reaches
 * ActivityChat through the notification's PendingIntent.
 */
package com.brarirex.ninetys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.ListView;

import cn.jpush.im.android.api.JMessageClient;

import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

/** Job: messages (FragmentFriends, tab 1 of ActivityMain). */
public class MessagesTest extends ImTest {

	@Test
	public void conversationsNewestFirstOpenAndDelete() throws Exception {
		String a = user("13800000002", "小红"), b = user("13800000003", "小刚");
		server.users.get(b).ava = "avb";
		ListView lv = (ListView) messages().getView().findViewById(R.id.lvFriendsList);
		waitFor(() -> text(row(lv, 0), R.id.tvMName).equals("官方") && text(row(lv, 1), R.id.tvMName).equals("客服"));
		relay(a, "你好");
		waitFor(() -> lv.getAdapter().getCount() == 3 && text(row(lv, 2), R.id.tvMName).equals("小红"));
		relay(b, "在吗");
		relay(b, "？");
		// b's two messages put b's row at 2, above a's, with an unread count of 2; a's row moves
		// down to 3 with a count of 1.
		waitFor(() -> lv.getAdapter().getCount() == 4 && text(row(lv, 2), R.id.tvMRead).equals("2"));
		assertEquals("小刚", text(row(lv, 2), R.id.tvMName));
		assertEquals("？", text(row(lv, 2), R.id.tvMMes));
		assertEquals("avb", ((Map<?, ?>) lv.getAdapter().getItem(2)).get("ava"));
		assertEquals("1", text(row(lv, 3), R.id.tvMRead));

		// Fixed row 0 opens ActivityActivities, while a conversation row puts the peer's IM name
		// into the extra "msg".
		lv.performItemClick(null, 0, 0);
		assertEquals(ActivityActivities.class.getName(), nextStarted().getComponent().getClassName());
		lv.performItemClick(null, 2, 2);
		assertEquals("jmsg" + b, nextStarted().getStringExtra("msg"));

		// The long press on row 3 (a's conversation) opens a confirm dialog; the relay below
		// shifts a's row to 4, yet the negative button must still delete a's conversation.
		lv.getOnItemLongClickListener().onItemLongClick(lv, null, 3, 3);
		relay(user("13800000004", "小兰"), "嗨"); // rows shift while the dialog is open
		waitFor(() -> lv.getAdapter().getCount() == 5);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 4);
		// Deleting the row also removes the IM client's conversation with a.
		assertNull(JMessageClient.getSingleConversation("jmsg" + a));
		assertEquals("小刚", text(row(lv, 3), R.id.tvMName));
	}

	@Test
	public void noticeOpensChatAndNoneWhileThatChatIsOpen() throws Exception {
		String a = user("13800000002", "小红");
		messages();
		relay(a, "你好");
		NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		waitFor(() -> shadowOf(nm).size() == 1);
		List<Notification> shown = shadowOf(nm).getAllNotifications();
		assertEquals("你好", shadowOf(shown.get(0)).getContentText());
		shown.get(0).contentIntent.send();
		Intent in = started(ActivityChat.class);
		assertEquals("jmsg" + a, in.getStringExtra("msg"));

		// Notifications are cleared first, so the zero count below only covers the message that
		// arrives while the chat is open.
		nm.cancelAll();
		ListView lv = start(ActivityChat.class, in).findViewById(R.id.lvCChat);
		relay(a, "在吗");
		// The chat shows two messages, the first from before it opened and the one just relayed.
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals(0, shadowOf(nm).getAllNotifications().size());
	}
}
