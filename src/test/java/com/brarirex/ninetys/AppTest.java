package com.brarirex.ninetys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import cn.jpush.im.android.api.JMessageClient;

import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.Session;

import java.awt.image.BufferedImage;
import java.io.File;
import java.net.BindException;
import java.util.concurrent.Callable;

import javax.imageio.ImageIO;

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
		prefs().edit().putBoolean("isFirst", false).putString("snX", session).putString("snStep", "0").putString("snPhone", phone).commit();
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

	/** The next activity started, waited for, past the home tab's first-visit instructions unless those are asked for. */
	protected Intent started(Class<?> cls) throws Exception {
		Intent[] in = new Intent[1];
		String skip = cls == ActivityInstruction.class ? "" : ActivityInstruction.class.getName();
		waitFor(() -> (in[0] = nextStarted()) != null && !in[0].getComponent().getClassName().equals(skip));
		assertEquals(cls.getName(), in[0].getComponent().getClassName());
		return in[0];
	}

	protected SharedPreferences prefs() {
		return app.getSharedPreferences("com.brarirex.ninetys", Context.MODE_PRIVATE);
	}

	protected void expectToast(int res) throws Exception {
		String s = app.getString(res);
		waitFor(() -> s.equals(toast()));
	}

	/** A finger down at (x, y0), moved to y1 and lifted there. */
	protected static void swipe(View v, float x, float y0, float y1) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y0, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, x, y1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, x, y1, 0));
	}

	protected static View row(ListView lv, int i) {
		return lv.getAdapter().getView(i, null, lv);
	}

	protected static void type(Activity a, int id, String text) {
		((TextView) a.findViewById(id)).setText(text);
	}

	protected static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	protected static String text(Activity a, int id) {
		return text(a.getWindow().getDecorView(), id);
	}

	/** A real PNG of w x h pixels in the cache folder. */
	protected File png(int w, int h) throws Exception {
		File f = new File(app.getCacheDir(), w + "x" + h + ".png");
		ImageIO.write(new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB), "png", f);
		return f;
	}
}
