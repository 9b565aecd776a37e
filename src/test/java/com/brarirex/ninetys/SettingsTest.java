/*
 * Tests ActivitySetting opened from the me tab: switches kept after leaving, cache clearing, the
 * version check against the stub server, the about and help pages, and logout. open signs in,
 * starts ActivityMain and builds the settings activity from the intent it fired. Each opening runs
 * a version check that shows an up-to-date toast, so open consumes that toast first. resetVersion
 * restores the server's version after every test, because setVersion is static and a changed
 * version would carry into the next test.
 */
package com.brarirex.ninetys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.brarirex.ninetys.global.Session;
import com.brarirex.ninetys.global.Tool;

import java.io.File;
import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import server.StubServer;

/** Job: the settings screen, opened from the "me" tab. */
public class SettingsTest extends AppTest {
	private ActivityMain main;

	@After
	public void resetVersion() {
		StubServer.setVersion(1, "1.0", "", "splash");
	}

	private ActivityController<ActivitySetting> open() throws Exception {
		signIn("13800000021", "小明");
		main = start(ActivityMain.class, new Intent());
		main.findViewById(R.id.ivPSetting).performClick();
		ActivityController<ActivitySetting> c = Robolectric.buildActivity(ActivitySetting.class, started(ActivitySetting.class)).setup();
		expectToast(R.string.already_newest); // each opening checks the version: its toast is in before the test's own
		return c;
	}

	@Test
	public void switchesKeptAndCacheCleared() throws Exception {
		ActivityController<ActivitySetting> c = open();
		ActivitySetting s = c.get();
		// After taps on ivSRec and ivSVib, bRec and bVib must be true and bSou false; the
		// preferences are read only after the activity is destroyed.
		s.findViewById(R.id.ivSRec).performClick();
		s.findViewById(R.id.ivSVib).performClick();
		// One file goes in the app cache dir and one under Tool.getCacheFilePath; clearing must
		// delete the first and keep the second.
		File f = new File(app.getCacheDir(), "pic.jpg"), sent = new File(Tool.getCacheFilePath(), "sent.jpg");
		assertTrue(f.createNewFile() && sent.createNewFile());
		s.findViewById(R.id.tvSCle).performClick();
		expectToast(R.string.clear_success);
		assertFalse(f.exists());
		assertTrue(sent.exists());
		c.pause().stop().destroy();
		assertTrue(prefs().getBoolean("bRec", false));
		assertFalse(prefs().getBoolean("bSou", true));
		assertTrue(prefs().getBoolean("bVib", false));
	}

	@Test
	public void updateCheck() throws Exception {
		ActivitySetting s = open().get();
		// At the same version, opening shows only the toast and no dialog.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		StubServer.setVersion(2, "2.0", app.getSetting("server_url") + "app.apk", "splash2");
		s.findViewById(R.id.tvSChe).performClick();
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(d.isShowing());
		assertTrue(shadowOf(d).getMessage().toString().contains("2.0"));
		// The check also stores the newer version's splash value in preferences.
		assertEquals("splash2", prefs().getString("splash", ""));
	}

	@Test
	public void pagesAndLogout() throws Exception {
		ActivitySetting s = open().get();
		s.findViewById(R.id.tvSAbo).performClick();
		ActivityWeb web = start(ActivityWeb.class, started(ActivityWeb.class));
		assertEquals("http://articles.example/about", shadowOf((WebView) web.findViewById(R.id.wv)).getLastLoadedUrl());
		assertEquals(app.getString(R.string.about_us), text(web, android.R.id.title));
		s.findViewById(R.id.tvSHel).performClick();
		assertNotNull(started(ActivityWeb.class).getStringExtra("url"));
		s.findViewById(R.id.tvSCpw).performClick();
		started(ActivitySettingChangePw.class);

		s.findViewById(R.id.ivSLogout).performClick();
		Intent login = started(ActivityLogin.class);
		// Logout finishes main, settings and web, opens ActivityLogin and blanks snX both in
		// preferences and in Session.
		assertTrue(main.isFinishing() && s.isFinishing() && web.isFinishing());
		assertEquals("", prefs().getString("snX", null));
		assertEquals("", Session.getSnX());
		ActivityController<ActivityLogin> c = Robolectric.buildActivity(ActivityLogin.class, login).setup();
		// Idling the looper for two seconds lets delayed work posted by the login screen run
		// before its phone field is looked up.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotNull(c.get().findViewById(R.id.etLPhone));
		c.pause().stop().destroy();
	}
}
