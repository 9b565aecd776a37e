/*
 * Checks two screens with the shared test setup. The picture viewer must load an image stored on
 * the server under a key and close when tapped. The change-password form must reject a short
 * password, then a mismatched pair, and finally save a valid one.
 */
package com.brarirex.ninetys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;

/** Jobs: picture, change password. */
public class SimpleScreensTest extends AppTest {

	@Test
	public void pictureLoadsFromServerAndTapCloses() throws Exception {
		// A 40×40 PNG is stored under key "ava1", which the screen receives as its "image" extra.
		server.files.put("ava1", Files.readAllBytes(png(40, 40).toPath()));
		ActivityPicture a = start(ActivityPicture.class, new Intent().putExtra("image", "ava1"));
		ViewGroup root = (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
		ImageView iv = (ImageView) root.getChildAt(0);
		// Waits until the root's second child is hidden, which the test takes as the sign that
		// loading is done.
		waitFor(() -> root.getChildAt(1).getVisibility() == View.GONE);
		// A 40 px intrinsic width shows that the server's bytes were decoded and displayed.
		assertEquals(40, iv.getDrawable().getIntrinsicWidth());
		swipe(iv, iv.getWidth() / 2f, iv.getHeight() / 2f, iv.getHeight() / 2f);
		// One second of looper time lets the close run before isFinishing is checked.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertTrue(a.isFinishing());
	}

	@Test
	public void changePasswordChecksAndSaves() throws Exception {
		String id = signIn("13800000001", "小明");
		start(ActivitySetting.class, new Intent()).findViewById(R.id.tvSCpw).performClick();
		expectToast(R.string.already_newest); // the settings screen's version check, in before the toasts below
		Activity a = start(ActivitySettingChangePw.class, nextStarted());
		EditText one = a.findViewById(R.id.input_password), two = a.findViewById(R.id.input_passwordtwo);
		// Rounds are matched by index: "ab1" is too short, "newpw123" and "newpw124" differ, and
		// the third pair is valid.
		String[][] inputs = { { "ab1", "ab1" }, { "newpw123", "newpw124" }, { "newpw123", "newpw123" } };
		int[] toasts = { R.string.al_psd_style_error, R.string.two_password_different, R.string.modify_success };
		for (int i = 0; i < toasts.length; i++) {
			one.setText(inputs[i][0]);
			two.setText(inputs[i][1]);
			a.findViewById(R.id.btn_ok).performClick();
			expectToast(toasts[i]);
		}
		// Only the third round changes the server's stored password.
		assertEquals("newpw123", server.users.get(id).password);
		assertTrue(a.isFinishing());
	}
}
