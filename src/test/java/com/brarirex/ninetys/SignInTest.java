/*
 * Drives the login screen under Robolectric against the in-process server object, then checks
 * which activity each path starts, which toast it shows and what session values land in shared
 * preferences. Each test's login screen comes from login(), which builds a fresh activity and
 * advances the main looper past the splash. Every controller is kept in logins so closeLogins can
 * tear it down, both after each test and before another screen is built. SMS codes are read back
 * from the newest SMSSDK log entry. Sign-in taps go through tapLogin so that consecutive taps are
 * spaced far enough apart to be accepted.
 */
package com.brarirex.ninetys;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.brarirex.ninetys.global.Session;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/** Jobs: start (guide, splash), sign-in by SMS code and by password. */
public class SignInTest extends AppTest {
	/**
	 * Every login controller built in the current test; login() appends to it, and closeLogins
	 * empties it.
	 */
	private final List<ActivityController<ActivityLogin>> logins = new ArrayList<>();

	@After
	public void closeLogins() {
		for (ActivityController<ActivityLogin> c : logins) {
			// Runs the remaining lifecycle in order, so each screen's teardown code runs before
			// the next screen or test starts.
			c.pause().stop().destroy();
		}
		// Clearing the list stops the @After run from destroying controllers that an earlier
		// login() call already closed.
		logins.clear();
	}

	/** A later run's launcher after its splash second; earlier login screens are closed (their SMS handlers go). */
	private ActivityLogin login() {
		closeLogins();
		// Setting isFirst to false sends the launcher to the login form after the splash. commit
		// writes synchronously, so the activity built next already reads it.
		prefs().edit().putBoolean("isFirst", false).commit();
		ActivityController<ActivityLogin> c = Robolectric.buildActivity(ActivityLogin.class, new Intent(app, ActivityLogin.class)).setup();
		logins.add(c);
		// Two seconds of simulated main-looper time lets the splash's delayed switch run; the
		// guide test shows the phone field only appears after this wait.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		return c.get();
	}

	/**
	 * Wall-clock time of the last tap. It starts at 0, so the first tap does not wait.
	 */
	private long tapped;

	/** Taps sign-in at least a second (of System.currentTimeMillis) after the last tap: quicker taps are refused. */
	private void tapLogin(ActivityLogin a) throws Exception {
		// Example: last tap at 5000 ms and now 5300 ms gives a 700 ms sleep; once a second has
		// passed the difference is negative and is clamped to 0.
		Thread.sleep(Math.max(0, tapped + 1000 - System.currentTimeMillis()));
		a.findViewById(R.id.btLLogin).performClick();
		// Taken after the click, so any time the click itself spends counts toward the next gap.
		tapped = System.currentTimeMillis();
	}

	/** The code the SMS stand-in logged for phone. */
	private static String code(String phone) {
		List<ShadowLog.LogItem> log = ShadowLog.getLogsForTag("SMSSDK");
		// Only the newest entry is read, so the code belongs to the latest send. The phone check
		// below rejects an entry left over for another number.
		String msg = log.get(log.size() - 1).msg;
		assertTrue(msg.contains(phone));
		// Assumes the message ends with a four-digit code.
		return msg.substring(msg.length() - 4);
	}

	@Test
	public void guideSwipeOpensLoginAndLaterRunsShowSplashThenLogin() throws Exception {
		ActivityGuide guide = start(ActivityGuide.class, new Intent());
		// The pager must be the first child of the content view's first child; a layout change
		// there breaks these casts.
		ViewPager vp = (ViewPager) ((ViewGroup) ((ViewGroup) guide.findViewById(android.R.id.content)).getChildAt(0)).getChildAt(0);
		vp.beginFakeDrag();
		// Sixty moves of 20 px make 1200 px of leftward drag. The assertions below expect this to
		// start the login screen and finish the guide.
		for (int i = 0; i < 60; i++) {
			vp.fakeDragBy(-20);
		}
		vp.endFakeDrag();
		Intent in = started(ActivityLogin.class);
		assertTrue(guide.isFinishing());
		// The drag must start only the login screen and nothing after it.
		assertNull(nextStarted());

		// Built from the intent the guide sent, so the splash is checked as the guide actually
		// opens it.
		ActivityController<ActivityLogin> c = Robolectric.buildActivity(ActivityLogin.class, in).setup();
		logins.add(c);
		assertNotNull(c.get().findViewById(R.id.ivSplash));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
		assertNotNull(c.get().findViewById(R.id.etLPhone));
	}

	@Test
	public void codeSignInNewUserFillsProfileKnownUserGoesToMain() throws Exception {
		ActivityLogin a = login();
		type(a, R.id.etLPhone, "13800000002");
		a.findViewById(R.id.btLSend).performClick();
		TextView send = a.findViewById(R.id.btLSend);
		// Waits until the button label leaves its idle text before reading the log for the code.
		waitFor(() -> !send.getText().toString().equals(app.getString(R.string.send_code)));
		String code = code("13800000002");

		// Builds a code that is always wrong but still four digits: for example "9999" becomes
		// 10000 % 10000 = 0, written as "0000".
		type(a, R.id.etLCode, String.format("%04d", (Integer.parseInt(code) + 1) % 10000));
		tapLogin(a);
		expectToast(R.string.al_code_error_or_overdue);

		type(a, R.id.etLCode, code);
		tapLogin(a);
		// A phone with no account opens the profile editor with where=login, an empty user id and
		// 17 empty fields.
		Intent modify = started(ActivityPersonModify.class);
		assertEquals("login", modify.getStringExtra("where"));
		assertEquals("", modify.getStringExtra("user_id"));
		assertArrayEquals(Collections.nCopies(17, "").toArray(), modify.getStringArrayExtra("infs"));
		String snX = prefs().getString("snX", "");
		// The session string starts with the user id before the first underscore; for example
		// "42_x" gives "42", which server.sessions must map back to.
		String id = snX.substring(0, snX.indexOf('_'));
		assertEquals(server.sessions.get(snX), id);
		// snStep is "1" for this new user and "0" for the known user below.
		assertEquals("1", prefs().getString("snStep", ""));
		assertEquals("13800000002", prefs().getString("snPhone", ""));

		ActivityPersonModify pm = start(ActivityPersonModify.class, modify);
		type(pm, R.id.etPMName, "小红");
		type(pm, R.id.etPMAddr, "一中");
		pm.findViewById(R.id.ivPMSave).performClick();
		started(ActivityMain.class);
		// Saving the profile writes the nickname and address to the server's record for that id.
		assertEquals("小红", server.users.get(id).nickname);
		assertEquals("一中", server.users.get(id).address);

		String known = server.addUser("13800000003", "", "小刚", "1", "20", "北京", "北京");
		ActivityLogin b = login();
		type(b, R.id.etLPhone, "13800000003");
		b.findViewById(R.id.btLSend).performClick();
		type(b, R.id.etLCode, code("13800000003"));
		tapLogin(b);
		started(ActivityMain.class);
		assertEquals(known, server.sessions.get(prefs().getString("snX", "")));
		assertEquals("0", prefs().getString("snStep", ""));
		assertEquals("13800000003", prefs().getString("snPhone", ""));
	}

	@Test
	public void passwordSignInStepsAndErrors() throws Exception {
		String id = server.addUser("13800000004", "abc123", "小丽", "0", "20", "北京", "北京");
		server.addUser("13800000005", "", "小刚", "1", "20", "北京", "北京");
		ActivityLogin a = login();
		View codeRow = a.findViewById(R.id.llLCode);
		a.findViewById(R.id.tvLLoginType).performClick();
		type(a, R.id.etLPhone, "13800000004");
		// The '!' fails the style check, and the toast says so before the password is checked.
		type(a, R.id.etLPassword, "abc!23");
		tapLogin(a);
		expectToast(R.string.al_psd_style_error);
		// This password is well formed but does not match "abc123".
		type(a, R.id.etLPassword, "abc124");
		tapLogin(a);
		expectToast(R.string.al_psd_error_please_check);

		type(a, R.id.etLPhone, "13800000005");
		tapLogin(a);
		// An account without a password is sent to code sign-in, and the code row becomes visible
		// again; the tap below switches back to password mode.
		expectToast(R.string.al_no_psd_please_code_login);
		assertEquals(View.VISIBLE, codeRow.getVisibility());
		a.findViewById(R.id.tvLLoginType).performClick();
		type(a, R.id.etLPhone, "13800000009");
		tapLogin(a);
		// An unknown phone is also sent to code sign-in, so the mode is switched again before the
		// correct password is tried.
		expectToast(R.string.al_first_use_please_code_login);
		assertEquals(View.VISIBLE, codeRow.getVisibility());

		a.findViewById(R.id.tvLLoginType).performClick();
		type(a, R.id.etLPhone, "13800000004");
		type(a, R.id.etLPassword, "abc123");
		tapLogin(a);
		started(ActivityMain.class);
		assertEquals(id, server.sessions.get(prefs().getString("snX", "")));
		// The in-memory session and the stored one must hold the same string.
		assertEquals(prefs().getString("snX", ""), Session.getSnX());
		assertEquals("0", prefs().getString("snStep", ""));
	}

	@Test
	public void failedCodeRequestAsksToTryAgainAndSendsNoMore() throws Exception {
		ActivityLogin a = login();
		type(a, R.id.etLPhone, "13800000002");
		a.findViewById(R.id.btLSend).performClick();
		// This toast appears right after the click, before any SDK result arrives.
		expectToast(R.string.al_already_send);
		// Feeds an error result straight into the screen's own SMS event handler, held in its
		// field eh.
		ReflectionHelpers.<EventHandler>getField(a, "eh").afterEvent(SMSSDK.EVENT_GET_VERIFICATION_CODE, SMSSDK.RESULT_ERROR, new Throwable("rejected"));
		expectToast(R.string.please_try_again);
		assertEquals(app.getString(R.string.send_code), text(a, R.id.btLSend));
		// Only the single request is logged, so nothing was resent after the failure.
		assertEquals(1, ShadowLog.getLogsForTag("SMSSDK").size());
	}
}
