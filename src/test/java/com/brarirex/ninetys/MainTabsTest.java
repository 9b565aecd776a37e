/*
 * Drives the four tabs of ActivityMain both by tapping them and by calling change(int), and after
 * each switch assertTab checks that the pager page, the fragment marked visible and the tab icons
 * all agree. The same test then uses ImTest's relay to check that a message from another user adds
 * a row to the messages list. It also checks that a message sent from this client does not change
 * the list until the messages tab is selected again.
 */
package com.brarirex.ninetys;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.widget.ImageView;

import cn.jpush.im.android.api.JMessageClient;

import org.junit.Test;

/** Job: the main screen's tabs and its IM sign-in. */
public class MainTabsTest extends ImTest {
	/**
	 * The four arrays are parallel by tab index 0 to 3: ICONS[i] is the tab's icon view,
	 * SELECTED[i] and NORMAL[i] are its two drawables, and FRAGMENTS[i] is the class of the only
	 * fragment that may have a true user-visible hint.
	 */
	private static final int[] ICONS = { R.id.home, R.id.friends, R.id.ivRecommend, R.id.person };
	private static final int[] SELECTED = { R.drawable.ta_s, R.drawable.xiaoxi_s, R.drawable.tuijian_s, R.drawable.wode_s };
	private static final int[] NORMAL = { R.drawable.ta_n, R.drawable.xiaoxi_n, R.drawable.tuijian_n, R.drawable.wode_n };
	private static final Class<?>[] FRAGMENTS = { FragmentHome3.class, FragmentFriends.class, FragmentRecommend.class, FragmentMe.class };

	private void assertTab(ActivityMain main, int tab) {
		// Idling the main looper first lets pending page changes and icon updates run; without it
		// the checks would see the state from before the click.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(tab, ((ViewPager) main.findViewById(R.id.vp)).getCurrentItem());
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// Every attached fragment is checked, so a fragment of another tab that is still
			// marked visible fails the test.
			assertEquals(f.getClass() == FRAGMENTS[tab], f.getUserVisibleHint());
		}
		for (int i = 0; i < ICONS.length; i++) {
			ImageView icon = main.findViewById(ICONS[i]);
			// getCreatedFromResId names the resource the icon's drawable was loaded from, which
			// tells the selected and normal images apart.
			assertEquals(i == tab ? SELECTED[i] : NORMAL[i], shadowOf(icon.getDrawable()).getCreatedFromResId());
		}
	}

	@Test
	public void tabsShowTheirFragmentsAndImIsSignedIn() throws Exception {
		String other = user("13800000012", "小红"), third = user("13800000013", "小刚");
		ActivityMain main = start(ActivityMain.class, new Intent());
		assertTab(main, 0);
		// The clicks go to tabs 1, 2, 3 and then 0; the expected tab is (i + 1) % 4, so i = 3
		// wraps to tab 0.
		int[] tabs = { R.id.llFriends, R.id.llRecommend, R.id.person, R.id.llHome };
		for (int i = 0; i < tabs.length; i++) {
			main.findViewById(tabs[i]).performClick();
			assertTab(main, (i + 1) % 4);
		}
		main.change(2);
		assertTab(main, 2);

		relay(other, "hi");
		FragmentFriends ff = friends(main);
		// The list starts with two rows, so the relayed conversation becomes a third row at index
		// 2.
		waitFor(() -> ff.afl.getCount() == 3);
		assertEquals("jmsg" + other, ff.afl.getItem(2).get("msg"));
		assertEquals("hi", ff.afl.getItem(2).get("text"));

		JMessageClient.sendMessage(JMessageClient.createSingleTextMessage("jmsg" + third, "hello"));
		shadowOf(Looper.getMainLooper()).idle();
		// Sending does not add a row while tab 2 is shown; the count only reaches 4 after tab 1 is
		// selected again.
		assertEquals(3, ff.afl.getCount());
		main.findViewById(R.id.llFriends).performClick();
		assertTab(main, 1);
		assertEquals(4, ff.afl.getCount());
	}
}
