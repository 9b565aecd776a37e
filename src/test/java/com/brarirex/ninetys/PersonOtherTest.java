/*
 * Tests ActivityPersonOther and ActivityLeaveMessage against a server seeded in startMain. There
 * the signed-in user has rec as a contact, rec recommends other, and other has a comment, a label,
 * an avatar and a voice clip whose bytes are kept in server.files. Most steps reach the profile
 * from the home list of ActivityMain, and the other tests start an activity with a user_id extra.
 * Playback uses ShadowMediaPlayer, which needs media info registered for the clip's local path
 * before play is tapped.
 */
package com.brarirex.ninetys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarirex.ninetys.global.Tool;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Jobs: another user's profile (ActivityPersonOther) and leaving a message (ActivityLeaveMessage). */
public class PersonOtherTest extends AppTest {
	private String me, rec, other;
	private FragmentHome3 home;
	/**
	 * Bytes stored on the server as other's voice clip "amr1"; the profile test compares the
	 * downloaded file with them.
	 */
	private final byte[] voice = { 1, 2, 3 };

	/** rec, a contact of mine, recommends other; the home list of ActivityMain shows other. */
	@Before
	public void startMain() throws Exception {
		me = signIn("13800000001", "我");
		rec = server.addUser("13900000002", "abc123", "小红", "0", "22", "北京", "北京");
		other = server.addUser("13900000003", "abc123", "小刚", "1", "25", "广东", "广州");
		server.addContact(me, "小红", "13900000002");
		server.recommend(rec, other);
		server.addComment(other, rec, "人很好");
		server.users.get(other).address = "天河";
		server.users.get(other).labels[0] = "运动";
		server.users.get(other).ava = "ava1";
		server.users.get(other).voice = "amr1";
		server.files.put("amr1", voice);
		home = HomeTest.home(start(ActivityMain.class, new Intent()));
		// The home list shows exactly one person, other, through rec's recommendation, and the
		// profile test taps that single row.
		waitFor(() -> home.adapter.getCount() == 1);
	}

	@Test
	public void profileShowsAndLeadsOn() throws Exception {
		home.listView.getChildAt(0).performClick();
		ActivityPersonOther po = start(ActivityPersonOther.class, started(ActivityPersonOther.class));
		ListView lv = po.findViewById(R.id.lvPOMessage);
		// Two children: the first is not a comment and the second is rec's comment on other.
		waitFor(() -> lv.getChildCount() == 2);
		assertEquals("小刚", text(po, R.id.tvPOCom));
		assertEquals("25/广东广州/天河", text(po, R.id.tvPOComName));
		LinearLayout labels = po.findViewById(R.id.llLabel);
		assertEquals("运动", ((TextView) ((LinearLayout) labels.getChildAt(0)).getChildAt(0)).getText().toString());
		View com = lv.getChildAt(1);
		assertEquals("小红 人很好 " + Tool.get10yyyyMMdd(System.currentTimeMillis() / 1000),
				text(com, R.id.tvPComName) + " " + text(com, R.id.tvPCom) + " " + text(com, R.id.tvPComTime));

		// A 5000 ms clip is registered at the local path of amr1 so the shadow player can prepare
		// and play it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Tool.getRecPath("amr1")), new ShadowMediaPlayer.MediaInfo(5000, 0));
		po.findViewById(R.id.ivPMyIcon22).performClick();
		// mPlayer is a private field of the activity, read by reflection so its playing state can
		// be polled.
		MediaPlayer player = ReflectionHelpers.getField(po, "mPlayer");
		waitFor(player::isPlaying);
		// Playback comes from the local file, whose bytes must equal the ones the server holds.
		assertArrayEquals(voice, Files.readAllBytes(Paths.get(Tool.getRecPath("amr1"))));

		po.findViewById(R.id.ivPOMyIcon).performClick();
		assertEquals("ava1", started(ActivityPicture.class).getStringExtra("image"));
		// Tapping a comment row passes the commenter's nickname as atName; the message button
		// below passes only user_id, so nothing follows the id in the joined string.
		lv.performItemClick(lv.getChildAt(1), 1, 0);
		Intent at = started(ActivityLeaveMessage.class);
		assertEquals(other + "小红", at.getStringExtra("user_id") + at.getStringExtra("atName"));
		po.findViewById(R.id.tvPOMessage).performClick();
		at = started(ActivityLeaveMessage.class);
		assertEquals(other, at.getStringExtra("user_id") + at.getStringExtra("atName"));
		po.findViewById(R.id.tvPOSend).performClick();
		assertEquals(Tool.idToMsg(other), started(ActivityChat.class).getStringExtra("msg"));
		// In this setup, where other reached the user through rec's recommendation, the ask row is
		// visible and opens a chat with rec.
		View ask = po.findViewById(R.id.llPOAskRecom);
		assertEquals(View.VISIBLE, ask.getVisibility());
		ask.performClick();
		assertEquals(Tool.idToMsg(rec), started(ActivityChat.class).getStringExtra("msg"));
	}

	@Test
	public void voiceTappedAgainWhilePlayingPlaysAgain() throws Exception {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(Tool.getRecPath("amr1")), new ShadowMediaPlayer.MediaInfo(5000, 0));
		ActivityPersonOther po = start(ActivityPersonOther.class, new Intent().putExtra("user_id", other));
		waitFor(() -> "amr1".equals(ReflectionHelpers.getField(po, "voiceAddr")));
		MediaPlayer player = ReflectionHelpers.getField(po, "mPlayer");
		// EMULATE makes a call made in the wrong player state put the player into its error state,
		// as on a device, so isPlaying after the second tap shows that the replay used a valid
		// sequence of calls.
		shadowOf(player).setInvalidStateBehavior(ShadowMediaPlayer.InvalidStateBehavior.EMULATE);
		po.findViewById(R.id.ivPMyIcon22).performClick();
		waitFor(player::isPlaying);
		po.findViewById(R.id.ivPMyIcon22).performClick();
		assertTrue(player.isPlaying());
	}

	@Test
	public void unknownSessionAsksToSignInAgain() throws Exception {
		// With every session cleared, the signed-in session is unknown to the server, and the
		// profile request ends in the sign-in-again toast.
		server.sessions.clear();
		start(ActivityPersonOther.class, new Intent().putExtra("user_id", other));
		expectToast(R.string.other_place_login_please_redo);
	}

	@Test
	public void leaveMessage() throws Exception {
		ActivityLeaveMessage lm = start(ActivityLeaveMessage.class,
				new Intent().putExtra("atName", "小红").putExtra("user_id", other));
		EditText et = lm.findViewById(R.id.etLMContent);
		et.setText("太短");
		lm.findViewById(R.id.ivOK).performClick();
		// A two-character text is refused as too short, and below a 71-character text is refused
		// as too long.
		assertEquals("输入内容过少", toast());
		// new char[71] holds 71 NUL characters, and replace turns each of them into one repeated
		// character.
		et.setText(new String(new char[71]).replace('\0', '长'));
		lm.findViewById(R.id.ivOK).performClick();
		assertEquals("输入内容太多啦", toast());
		et.setText("谢谢你的评论");
		View ok = lm.findViewById(R.id.ivOK);
		ok.performClick();
		swipe(ok, 1, 1, 1); // a second tap before the answer sends nothing more
		String text = "[留言] [@小红] 谢谢你的评论";
		waitFor(() -> server.saved.size() == 1 && server.users.get(other).inbox.size() == 1);
		// After the wait, the 300 ms pause gives any duplicate send time to arrive before the
		// counts are checked.
		Thread.sleep(300);
		// Two comments means the seeded one plus exactly one new one; the comment keeps the @
		// prefix but not the leading tag that the chat text and the saved record carry.
		assertEquals(2, server.users.get(other).comments.size());
		assertEquals("[@小红] 谢谢你的评论", server.users.get(other).comments.get(1).get("content"));
		assertEquals(text, server.users.get(other).inbox.get(0).get("text"));
		Map<String, String> saved = server.saved.get(0);
		// The saved record joins to_id, type "leave" and the full chat text.
		assertEquals(other + "leave" + text, saved.get("to_id") + saved.get("type") + saved.get("content"));
		assertTrue(lm.isFinishing());
	}
}
