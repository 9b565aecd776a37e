package com.brarirex.ninetys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;

import com.brarirex.ninetys.global.Tool;
import com.brarirex.ninetys.lib.AllArrays;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Job: chat (ActivityChat with extra msg, as the messages list opens it). */
public class ChatTest extends ImTest {
	private String other;
	private List<Map<String, Object>> inbox;

	@Before
	public void other() {
		other = user("13800000003", "小刚");
		inbox = server.users.get(other).inbox;
	}

	private ActivityChat chat() throws Exception {
		messages();
		return start(ActivityChat.class, new Intent().putExtra("msg", "jmsg" + other));
	}

	private void sent(int n) throws Exception {
		waitFor(() -> inbox.size() == n && server.saved.size() == n);
		assertEquals(other, server.saved.get(n - 1).get("to_id"));
		assertEquals(inbox.get(n - 1).get("type"), server.saved.get(n - 1).get("type"));
	}

	@Test
	public void historyHeaderTextTopicAndIncoming() throws Exception {
		ListView list = (ListView) messages().getView().findViewById(R.id.lvFriendsList);
		relay(other, "在吗");
		waitFor(() -> list.getAdapter().getCount() == 3);
		list.performItemClick(null, 2, 2);
		ActivityChat chat = start(ActivityChat.class, nextStarted());
		ListView lv = chat.findViewById(R.id.lvCChat);
		waitFor(() -> lv.getAdapter().getCount() == 1 && !text(chat, R.id.tvCTime).isEmpty());
		assertEquals("小刚 在吗", text(chat, R.id.tvCName) + " " + text(row(lv, 0), R.id.tvOT));
		assertEquals(chat.getString(R.string.last_active_time) + Tool.get13MultiHHmm(server.users.get(other).active / 1000 * 1000),
				text(chat, R.id.tvCTime));

		type(chat, R.id.etCInput, "你好");
		chat.findViewById(R.id.ivCSend).performClick();
		sent(1);
		assertEquals("你好", inbox.get(0).get("text"));
		assertEquals("你好", server.saved.get(0).get("content"));
		chat.findViewById(R.id.ivCRand).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		sent(2);
		assertTrue(Arrays.asList(AllArrays.topics).contains(inbox.get(1).get("text")));

		relay(other, "回我");
		waitFor(() -> lv.getAdapter().getCount() == 4);
		assertEquals("回我", text(row(lv, 3), R.id.tvOT));
	}

	@Test
	public void recordSendAndPlayVoice() throws Exception {
		ActivityChat chat = chat();
		chat.findViewById(R.id.ivCLuyin).performClick();
		View bt = chat.findViewById(R.id.btRec);
		bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		// Robolectric's MediaRecorder writes no file: the test puts the recording where it was told to write it.
		String path = shadowOf((MediaRecorder) ReflectionHelpers.getField(chat, "recorder")).getOutputPath();
		byte[] amr = "#!AMR\nvoice".getBytes();
		Files.write(Paths.get(path), amr);
		Thread.sleep(1100);
		bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		sent(1);
		assertArrayEquals(amr, server.files.get(inbox.get(0).get("key")));
		ListView lv = chat.findViewById(R.id.lvCChat);
		assertEquals(inbox.get(0).get("duration") + "s", text(row(lv, 0), R.id.tvMV));
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(1000, 0));
		row(lv, 0).findViewById(R.id.llMV).performClick();
		assertTrue(((MediaPlayer) ReflectionHelpers.getField(chat, "mPlayer")).isPlaying());
	}

	@Test
	public void sendPictureAndOpenAlbum() throws Exception {
		ActivityChat chat = chat();
		chat.findViewById(R.id.ivCPic).performClick();
		Intent pick = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(2000, 1500))));
		sent(1);
		byte[] jpg = server.files.get(inbox.get(0).get("key"));
		assertEquals(1000, BitmapFactory.decodeByteArray(jpg, 0, jpg.length).getWidth());

		ListView lv = chat.findViewById(R.id.lvCChat);
		row(lv, 0).findViewById(R.id.ivMP).performClick();
		ActivityAlbum album = start(ActivityAlbum.class, nextStarted());
		ViewGroup rl = (ViewGroup) ((ViewGroup) album.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(View.GONE, rl.getChildAt(1).getVisibility());
		assertEquals(500, ((ImageView) rl.getChildAt(0)).getDrawable().getIntrinsicWidth()); // sampled down for 360 px
	}

	@Test
	public void pictureWithoutPathIsNotSent() throws Exception {
		ActivityChat chat = chat();
		Uri uri = Uri.parse("content://gallery/images/7");
		for (String column : new String[] { "other", MediaStore.Images.Media.DATA }) {
			RoboCursor c = new RoboCursor();
			c.setColumnNames(List.of(column));
			c.setResults(new Object[][] { { null } });
			shadowOf(app.getContentResolver()).setCursor(uri, c);
			chat.findViewById(R.id.ivCPic).performClick();
			shadowOf(chat).receiveResult(shadowOf(chat).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
		}
		assertEquals(0, ((ListView) chat.findViewById(R.id.lvCChat)).getAdapter().getCount());
	}
}
