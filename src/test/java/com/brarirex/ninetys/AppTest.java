package com.brarirex.ninetys;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;

import cn.jpush.im.android.api.JMessageClient;

import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.Session;

import java.net.BindException;
import java.util.concurrent.Callable;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import server.StubServer;

/** Starts the server stand-in on the settings' port for each test, and drives the main looper. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
	protected StubServer server;
	protected MainApplication app;

	/** A server stand-in already running on the port (README) is used as it is. */
	@Before
	public void startServer() throws Exception {
		app = MainApplication.getInstance();
		try {
			server = StubServer.start(Uri.parse(app.getSetting("server_url")).getPort());
		} catch (BindException e) {
			server = null;
		}
	}

	@After
	public void stopServer() {
		JMessageClient.logout();
		if (server != null) {
			server.stop();
		}
	}

	/** Runs the main looper until the condition holds, for at most ten seconds. */
	protected void waitFor(Callable<Boolean> condition) throws Exception {
		for (int i = 0; i < 500; i++) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.call()) {
				return;
			}
			Thread.sleep(20);
		}
		fail("timed out");
	}

	/** A user with a complete profile, signed in as the login screen leaves it. */
	protected String signIn(String phone, String nickname) {
		String id = server.addUser(phone, "abc123", nickname, "1", "20", "北京", "北京");
		String session = server.login(id);
		app.getSharedPreferences("com.brarirex.ninetys", Context.MODE_PRIVATE).edit().putBoolean("isFirst", false)
				.putString("snX", session).putString("snStep", "0").putString("snPhone", phone).commit();
		Session.setSnX(session);
		return id;
	}

	protected <T extends Activity> T start(Class<T> cls, Intent intent) {
		return Robolectric.buildActivity(cls, intent.setClass(app, cls)).setup().get();
	}

	protected Intent nextStarted() {
		return shadowOf(app).getNextStartedActivity();
	}

	protected String toast() {
		return ShadowToast.getTextOfLatestToast();
	}
}
