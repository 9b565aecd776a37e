package com.brarirex.ninetys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import com.brarirex.ninetys.lib.AllArrays;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/** Job: home (tab 0 of ActivityMain). */
public class HomeTest extends AppTest {
	private String me;

	/** Signed in, with 25 friends (boys and girls by turns) and 2 other users. */
	private ActivityController<ActivityMain> startMain() {
		me = signIn("13800000001", "我");
		for (int i = 0; i < 27; i++) {
			String id = server.addUser("1390000" + (1000 + i), "abc123", "f" + i, i % 2 == 0 ? "1" : "0", "20", "北京", "北京");
			if (i < 25) {
				server.recommend(me, id);
			}
		}
		return Robolectric.buildActivity(ActivityMain.class, new Intent()).setup();
	}

	static FragmentHome3 home(ActivityMain main) {
		return (FragmentHome3) main.getSupportFragmentManager().getFragments().get(0);
	}

	/** Drags up at the end of the list. */
	private static void load(FragmentHome3 home) {
		home.listView.scrollTo(0, Integer.MAX_VALUE);
		swipe(home.pullView, 100, 400, 100);
	}

	private static int notice(ActivityMain main) {
		ImageView iv = main.findViewById(R.id.ivNotice);
		return iv.getVisibility() == View.VISIBLE ? shadowOf(iv.getDrawable()).getCreatedFromResId() : 0;
	}

	/** While on, the server answers every list request with an error (a contact row without a phone). */
	private void failLists(boolean on) {
		synchronized (server) {
			if (on) {
				server.users.get(me).contacts.add(new HashMap<>());
			} else {
				server.users.get(me).contacts.clear();
			}
		}
	}

	private static boolean failed(String name) {
		return ShadowLog.getLogsForTag(name).stream().anyMatch(l -> l.msg.equals("VolleyError"));
	}

	@Test
	public void pagesThenAllUsersThenRecommend() throws Exception {
		ActivityMain main = startMain().get();
		FragmentHome3 home = home(main);
		started(ActivityInstruction.class);
		waitFor(() -> home.adapter.getCount() == 20);
		assertNotEquals(home.listView.getChildAt(0).getLeft(), home.listView.getChildAt(1).getLeft());
		load(home);
		waitFor(() -> home.adapter.getCount() == 25);
		load(home);
		waitFor(() -> notice(main) == R.drawable.er_du_over);
		load(home);
		waitFor(() -> home.adapter.getCount() == 27 && notice(main) == 0);
		load(home);
		waitFor(() -> notice(main) == R.drawable.all_user_over);
		main.findViewById(R.id.ivNotice).performClick();
		assertEquals(2, ((ViewPager) main.findViewById(R.id.vp)).getCurrentItem());
		home.listView.scrollTo(0, 0);
		swipe(home.pullView, 100, 100, 400);
		waitFor(() -> home.adapter.getCount() == 20);
	}

	@Test
	public void filterReloadsAndNextStartShowsCacheWithoutGuide() throws Exception {
		ActivityController<ActivityMain> c = startMain();
		FragmentHome3 home = home(c.get());
		ActivityInstruction guide = start(ActivityInstruction.class, started(ActivityInstruction.class));
		ImageView iv = guide.findViewById(R.id.ivInstr);
		for (int page : new int[] { R.drawable.instr2, R.drawable.instr3, R.drawable.instr4, R.drawable.instr5 }) {
			iv.performClick();
			assertEquals(page, shadowOf(iv.getDrawable()).getCreatedFromResId());
		}
		assertFalse(guide.isFinishing());
		iv.performClick();
		assertTrue(guide.isFinishing());
		assertFalse(prefs().getBoolean("isFirstHome", true));
		waitFor(() -> home.adapter.getCount() == 20);
		c.get().findViewById(R.id.ivSelect).performClick();
		Intent sel = started(ActivitySelect.class);
		ActivitySelect select = start(ActivitySelect.class, sel);
		select.findViewById(R.id.ivGirl).performClick();
		select.findViewById(R.id.ivSave).performClick();
		shadowOf(c.get()).receiveResult(sel, shadowOf(select).getResultCode(), null);
		waitFor(() -> home.adapter.getCount() == 10);
		c.pause().stop().destroy();

		server.users.get(me).recs.clear();
		ActivityMain again = Robolectric.buildActivity(ActivityMain.class, new Intent()).setup().get();
		waitFor(() -> notice(again) == R.drawable.er_du_over);
		assertEquals("f0", home(again).adapter.getItem(0).get("nickname"));
		assertEquals(10, home(again).adapter.getCount());
		assertNull(nextStarted());
	}

	@Test
	public void eyeOncePerUserTenADayAndRowOpensProfile() throws Exception {
		ActivityMain main = startMain().get();
		FragmentHome3 home = home(main);
		waitFor(() -> home.adapter.getCount() == 20);
		for (int i = 0; i < 3; i++) {
			home.listView.getChildAt(i).findViewById(R.id.ivEye).performClick();
		}
		waitFor(() -> server.saved.size() == 3);
		for (int i = 0; i < 3; i++) {
			String id = home.adapter.getItem(i).get("id");
			waitFor(() -> server.users.get(id).inbox.size() == 1);
			Map<String, String> saved = server.saved.stream().filter(r -> id.equals(r.get("to_id"))).findFirst().get();
			assertEquals(Arrays.asList(me, "eye"), Arrays.asList(saved.get("from"), saved.get("type")));
			assertEquals(saved.get("content"), server.users.get(id).inbox.get(0).get("text"));
			assertTrue(Arrays.asList(AllArrays.eyes).contains(saved.get("content")));
		}
		home.adapter.notifyDataSetChanged();
		assertFalse(home.listView.getChildAt(0).findViewById(R.id.ivEye).isClickable());

		app.getSharedPreferences("com.brarirex.ninetys.eye", Context.MODE_PRIVATE).edit().putInt("todayEye", 10).commit();
		home.listView.getChildAt(3).findViewById(R.id.ivEye).performClick();
		assertEquals(app.getString(R.string.eyeLimit), toast());

		home.listView.getChildAt(3).performClick();
		assertEquals(home.adapter.getItem(3).get("id"), started(ActivityPersonOther.class).getStringExtra("user_id"));
		assertEquals(3, server.saved.size());
	}

	@Test
	public void refreshDuringLoadIsDroppedAndFailedListsAreAskedAgain() throws Exception {
		ActivityMain main = startMain().get();
		FragmentHome3 home = home(main);
		waitFor(() -> home.adapter.getCount() == 20);
		load(home);
		home.listView.scrollTo(0, 0);
		swipe(home.pullView, 100, 100, 400);
		waitFor(() -> home.adapter.getCount() == 25);
		assertEquals("f0", home.adapter.getItem(0).get("nickname"));

		failLists(true);
		swipe(home.pullView, 100, 100, 400);
		waitFor(() -> failed("friends_list"));
		failLists(false);
		waitFor(() -> home.adapter.getCount() == 20 && home.pullView.getChildAt(1).getVisibility() == View.GONE);
		load(home);
		waitFor(() -> home.adapter.getCount() == 25);
		load(home);
		waitFor(() -> notice(main) == R.drawable.er_du_over);
		failLists(true);
		main.findViewById(R.id.ivNotice).performClick();
		waitFor(() -> failed("not_friends_list"));
		failLists(false);
		waitFor(() -> home.adapter.getCount() == 27);
	}

	/** The server stand-in answers only once the screen is gone. */
	@Test
	public void listReplyAfterLeavingIsDropped() throws Exception {
		synchronized (server) {
			startMain().pause().stop().destroy();
		}
		waitFor(() -> !ShadowLog.getLogsForTag("friends_list").isEmpty());
	}
}
