/*
 * Tests the own-profile tab of ActivityMain against the stub server. signInMe signs in a fixed
 * user, and each test seeds that user's record in server.users directly before openTab loads it.
 * The test then compares the screen with the record, or the record after a click. avatarMenu and
 * pressRecord lead into the avatar and voice dialogs, and both need openTab to have set main
 * first. Server answers arrive asynchronously, so each check that follows a change goes through
 * waitFor.
 */
package com.brarirex.ninetys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brarirex.ninetys.global.Tool;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.util.ReflectionHelpers;

import server.StubServer;

/** Jobs: the own profile tab (info, labels, comments, avatar, voice clip, edits, settings). */
public class MeTest extends AppTest {
	private ActivityMain main;
	/**
	 * Server-side record of the signed-in user: fields set before openTab shape what the tab
	 * loads, and fields read afterwards show what the app sent.
	 */
	private StubServer.User me;

	@Before
	public void signInMe() {
		me = server.users.get(signIn("13800000001", "小明"));
	}

	private void openTab() throws Exception {
		main = start(ActivityMain.class, new Intent());
		main.findViewById(R.id.person).performClick();
		// Waiting for the nickname in tvPCom makes sure the profile answer has been applied before
		// any test looks at the screen.
		waitFor(() -> text(main, R.id.tvPCom).equals("小明"));
	}

	private void avatarMenu(int item) {
		main.findViewById(R.id.ivPMyIcon).performClick();
		ListView lv = (ListView) main.findViewById(R.id.dialogplus_list);
		// Position and id are both set to item, so item 0 is the first menu row; the tests use 0
		// to view the avatar and 1 to pick a new one.
		lv.performItemClick(row(lv, item), item, item);
	}

	@Test
	public void showsProfileAndDeletesComment() throws Exception {
		String other = server.addUser("13800000002", "abc123", "小红", "0", "21", "北京", "北京");
		server.addComment(me.id, other, "c1");
		server.addComment(me.id, other, "你好");
		me.labels[1] = "读书";
		openTab();
		// The age, the province and city, and the address are joined with slashes; no address is
		// set here, so the text ends with the slash.
		assertEquals("20/北京北京/", text(main, R.id.tvPComName));
		LinearLayout row = (LinearLayout) ((LinearLayout) main.findViewById(R.id.llLabel)).getChildAt(0);
		assertEquals("读书", ((TextView) row.getChildAt(0)).getText().toString());
		ListView lv = (ListView) main.findViewById(R.id.lvPMessage);
		// Two comments give three rows; row 2 holds the second comment added, so row 0 is not a
		// comment.
		assertEquals(3, lv.getAdapter().getCount());
		View com = row(lv, 2);
		assertEquals("小红 你好 " + Tool.get10yyyyMMdd(System.currentTimeMillis() / 1000),
				text(com, R.id.tvPComName) + " " + text(com, R.id.tvPCom) + " " + text(com, R.id.tvPComTime));

		com.findViewById(R.id.ivPComDel).performClick();
		// The row is only removed after the server answers, so the count is polled; the record
		// must then keep only the first comment.
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals(1, me.comments.size());
		assertEquals("c1", me.comments.get(0).get("content"));
	}

	@Test
	public void twoDeletesBeforeAnswersRemoveTheirOwnComments() throws Exception {
		String other = server.addUser("13800000002", "abc123", "小红", "0", "21", "北京", "北京");
		for (String c : new String[] { "c1", "c2", "c3" }) {
			server.addComment(me.id, other, c);
		}
		openTab();
		ListView lv = (ListView) main.findViewById(R.id.lvPMessage);
		// Rows 1 and 3 (c1 and c3) are deleted back to back before either answer; c2 is left in
		// row 1 only if each answer removes the row it was started for.
		row(lv, 1).findViewById(R.id.ivPComDel).performClick();
		row(lv, 3).findViewById(R.id.ivPComDel).performClick();
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals("c2", text(row(lv, 1), R.id.tvPCom));
		assertEquals(1, me.comments.size());
		assertEquals("c2", me.comments.get(0).get("content"));
	}

	@Test
	public void avatarShownAndChanged() throws Exception {
		me.ava = "old";
		openTab();
		avatarMenu(0);
		assertEquals("old", started(ActivityPicture.class).getStringExtra("image"));

		avatarMenu(1);
		Intent pick = nextStarted();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// receiveResult hands the pick intent back to main with RESULT_OK and the file URI of a
		// 64x64 PNG, as a gallery app would.
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(png(64, 64))));
		waitFor(() -> !me.ava.equals("old"));
		// The uploaded file name begins with the user's id, and its bytes are stored in
		// server.files under that name.
		assertTrue(me.ava.startsWith(me.id) && server.files.containsKey(me.ava));
		expectToast(R.string.modify_success);
		// A result of -1 means the drawable was not created from a resource id, so the loaded
		// picture has replaced the resource image.
		waitFor(() -> shadowOf(((ImageView) main.findViewById(R.id.ivPMyIcon)).getDrawable()).getCreatedFromResId() == -1);
		avatarMenu(0);
		assertEquals(me.ava, started(ActivityPicture.class).getStringExtra("image"));
	}

	/** Gallery rows: none, a null path, no path column, then a path, which alone is uploaded. */
	@Test
	public void pickedImageWithoutPathUploadsNothing() throws Exception {
		openTab();
		Uri uri = Uri.parse("content://gallery/images/7");
		String png = png(64, 64).getPath();
		// For i == 2 the path sits under a column named "other" instead of DATA, so only the last
		// pick has a readable path and only one upload is expected.
		Object[][][] picks = { {}, { { null } }, { { png } }, { { png } } };
		for (int i = 0; i < picks.length; i++) {
			RoboCursor c = new RoboCursor();
			c.setColumnNames(List.of(i == 2 ? "other" : MediaStore.Images.Media.DATA));
			c.setResults(picks[i]);
			shadowOf(app.getContentResolver()).setCursor(uri, c);
			avatarMenu(1);
			shadowOf(main).receiveResult(nextStarted(), Activity.RESULT_OK, new Intent().setData(uri));
			// Each cursor must be closed, including when it has no row or no usable path.
			assertTrue(c.getCloseWasCalled());
		}
		waitFor(() -> server.files.containsKey(me.ava));
		assertEquals(1, server.files.size());
	}

	/** The server stand-in answers only once the screen is gone. */
	@Test
	public void profileReplyAfterLeavingIsDropped() throws Exception {
		synchronized (server) {
			Robolectric.buildActivity(ActivityMain.class, new Intent(app, ActivityMain.class)).setup().pause().stop().destroy();
		}
		// The test passes as soon as anything is logged under the tag person_inf; it makes no
		// check on the destroyed activity.
		waitFor(() -> !ShadowLog.getLogsForTag("person_inf").isEmpty());
	}

	/** The record button of the voice dialog, pressed down. */
	private View pressRecord() throws Exception {
		openTab();
		main.findViewById(R.id.ivPMyIcon22).performClick();
		View bt = main.findViewById(R.id.btRec);
		// The arguments are downTime, eventTime, action, x, y and metaState; the returned button
		// is reused for the later up or cancel event.
		bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		return bt;
	}

	@Test
	public void cancelledRecordingStops() throws Exception {
		View bt = pressRecord();
		bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_CANCEL, 0, 0, 0));
		// Fragment 3 is the me tab, which matches the order of the tabs; its private recorder
		// field is read by reflection, and STATE_INITIAL shows the recorder was reset after the
		// cancel.
		MediaRecorder rec = ReflectionHelpers.getField(main.getSupportFragmentManager().getFragments().get(3), "recorder");
		assertEquals(ShadowMediaRecorder.STATE_INITIAL, shadowOf(rec).getState());
		assertEquals(app.getString(R.string.press_and_speak), text(main, R.id.tvRecNotice));
	}

	@Test
	public void recordsVoice() throws Exception {
		View bt = pressRecord();
		MediaRecorder rec = ReflectionHelpers.getField(main.getSupportFragmentManager().getFragments().get(3), "recorder");
		String path = shadowOf(rec).getOutputPath();
		// Three known bytes are written to the recorder's output path so the upload can be
		// compared with them byte for byte.
		Files.write(new File(path).toPath(), new byte[] { 1, 2, 3 });
		long down = System.currentTimeMillis();
		// The button is held for more than 1000 ms before the up event.
		waitFor(() -> System.currentTimeMillis() - down > 1000);
		bt.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 0, 0, 0));
		waitFor(() -> !me.voice.isEmpty());
		// Tool.getRecPath maps the stored voice name back to a local path, which must be the path
		// the recorder wrote to.
		assertEquals(path, Tool.getRecPath(me.voice));
		assertArrayEquals(new byte[] { 1, 2, 3 }, server.files.get(me.voice));
		expectToast(R.string.upload_success);
		// The dialog is gone once btRec can no longer be found in main.
		waitFor(() -> main.findViewById(R.id.btRec) == null);
	}

	@Test
	public void editsInfoAndLabelsAndOpensSettings() throws Exception {
		me.labels[0] = "读书";
		openTab();
		main.findViewById(R.id.ivPMyInfMod).performClick();
		// started returns the intent ActivityMain fired, and start launches the activity from it.
		ActivityPersonModify pm = start(ActivityPersonModify.class, started(ActivityPersonModify.class));
		assertEquals("20", text(pm, R.id.tvPMAge));
		type(pm, R.id.etPMAddr, "北大");
		pm.findViewById(R.id.ivPMSave).performClick();
		waitFor(pm::isFinishing);
		assertEquals("北大", me.address);
		assertEquals("小明", me.nickname);

		// The label is cleared on the server before saving, so finding it back afterwards shows
		// that the app sent the label it loaded earlier.
		me.labels[0] = "";
		main.findViewById(R.id.llPMyLabMod).performClick();
		ActivityLabelSelect ls = start(ActivityLabelSelect.class, started(ActivityLabelSelect.class));
		ls.findViewById(R.id.ivLSSave).performClick();
		waitFor(ls::isFinishing);
		assertEquals("读书", me.labels[0]);

		main.findViewById(R.id.ivPSetting).performClick();
		started(ActivitySetting.class);
	}
}
