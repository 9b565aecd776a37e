package com.brarirex.ninetys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;

import javax.imageio.ImageIO;

import org.junit.Test;

/** Jobs: instructions, picture, album, web page, change password. */
public class SimpleScreensTest extends AppTest {

	/** A real PNG of size x size pixels. */
	static byte[] png(int size) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(new BufferedImage(size, size, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	/** A finger down at (x, y0), moved to y1 and lifted there. */
	static void swipe(View v, float x, float y0, float y1) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y1, 0));
	}

	@Test
	public void instructionsShowEachPageThenClose() {
		ActivityInstruction a = start(ActivityInstruction.class, new Intent());
		ImageView iv = a.findViewById(R.id.ivInstr);
		for (int page : new int[] { R.drawable.instr2, R.drawable.instr3, R.drawable.instr4, R.drawable.instr5 }) {
			iv.performClick();
			assertEquals(page, shadowOf(iv.getDrawable()).getCreatedFromResId());
		}
		assertFalse(a.isFinishing());
		iv.performClick();
		assertTrue(a.isFinishing());
		assertFalse(app.getSharedPreferences("com.brarirex.ninetys", Context.MODE_PRIVATE).getBoolean("isFirstHome", true));
	}

	@Test
	public void pictureLoadsFromServerAndTapCloses() throws Exception {
		server.files.put("ava1", png(40));
		ActivityPicture a = start(ActivityPicture.class, new Intent().putExtra("image", "ava1"));
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		ImageView iv = (ImageView) root.getChildAt(0);
		waitFor(() -> root.getChildAt(1).getVisibility() == View.GONE);
		assertEquals(40, iv.getDrawable().getIntrinsicWidth());
		swipe(iv, iv.getWidth() / 2f, iv.getHeight() / 2f, iv.getHeight() / 2f);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(a.isFinishing());
	}

	@Test
	public void albumShowsThePictureAtPos() throws Exception {
		ArrayList<String> imagel = new ArrayList<>();
		for (int size : new int[] { 20, 30 }) {
			File f = new File(app.getCacheDir(), size + ".png");
			Files.write(f.toPath(), png(size));
			imagel.add(f.getPath());
		}
		Activity a = start(ActivityAlbum.class, new Intent().putExtra("pos", "1").putExtra("imagel", imagel).putExtra("where", "chat"));
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		assertEquals(30, ((ImageView) root.getChildAt(0)).getDrawable().getIntrinsicWidth());
		assertEquals(View.GONE, root.getChildAt(1).getVisibility());
	}

	@Test
	public void settingsAboutOpensItsPage() {
		start(ActivitySetting.class, new Intent()).findViewById(R.id.tvSAbo).performClick();
		Activity web = start(ActivityWeb.class, nextStarted());
		assertEquals("http://articles.example/about", shadowOf((android.webkit.WebView) web.findViewById(R.id.wv)).getLastLoadedUrl());
		assertEquals(app.getString(R.string.about_us), web.getTitle().toString());
	}

	@Test
	public void changePasswordChecksAndSaves() throws Exception {
		String id = signIn("13800000001", "小明");
		start(ActivitySetting.class, new Intent()).findViewById(R.id.tvSCpw).performClick();
		Activity a = start(ActivitySettingChangePw.class, nextStarted());
		EditText one = a.findViewById(R.id.input_password), two = a.findViewById(R.id.input_passwordtwo);
		String[][] inputs = { { "ab1", "ab1" }, { "newpw123", "newpw124" }, { "newpw123", "newpw123" } };
		int[] toasts = { R.string.al_psd_style_error, R.string.two_password_different, R.string.modify_success };
		for (int i = 0; i < toasts.length; i++) {
			one.setText(inputs[i][0]);
			two.setText(inputs[i][1]);
			a.findViewById(R.id.btn_ok).performClick();
			String want = app.getString(toasts[i]);
			waitFor(() -> want.equals(toast()));
		}
		assertEquals("newpw123", server.users.get(id).password);
		assertTrue(a.isFinishing());
	}
}
