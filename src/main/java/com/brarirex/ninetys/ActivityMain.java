/*
 * Hosts the four tab fragments in a ViewPager above an icon bar, signing the IM client in on
 * create and out on destroy. Taps on the bar call change, which moves the pager; the pager's
 * page-change listener then calls select, so taps and swipes take the same path to swap icons.
 * Each time tab 1 becomes selected, select also calls connect on the messages fragment.
 */
package com.brarirex.ninetys;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.ImageView;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.api.BasicCallback;

import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.Session;
import com.brarirex.ninetys.global.Tool;
import com.umeng.analytics.MobclickAgent;

/**
 * The main screen after sign-in: four tabs (home, messages, recommend, me) in a pager with a tab
 * bar. It signs the IM client in as the signed-in user.
 */
public class ActivityMain extends FragmentActivity implements View.OnClickListener {
	private ViewPager vp;
	private FragmentFriends fragmentFriends = new FragmentFriends();
	/**
	 * Index order here is the tab order used by change, select, the icon arrays and onClick.
	 * fragmentFriends must stay at index 1 because select calls connect on that field for tab 1.
	 */
	private final Fragment[] tabs = { new FragmentHome3(), fragmentFriends, new FragmentRecommend(), new FragmentMe() };
	private ImageView[] icons;
	/**
	 * Parallel to tabs: iconsN[i] is the normal icon of tab i, and iconsS[i] below is its selected
	 * icon.
	 */
	private final int[] iconsN = { R.drawable.ta_n, R.drawable.xiaoxi_n, R.drawable.tuijian_n, R.drawable.wode_n };
	private final int[] iconsS = { R.drawable.ta_s, R.drawable.xiaoxi_s, R.drawable.tuijian_s, R.drawable.wode_s };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The tab fragments are the ones made here: saved ones are not restored.
		super.onCreate(null);
		setContentView(R.layout.activity_main2);
		MainApplication.getInstance().addAtt(this);
		// The IM user name is the session's user id with the prefix added by idToMsg, and the
		// whole session string is the password argument. The result is only logged, so a failed
		// login is not retried here.
		JMessageClient.login(Tool.idToMsg(Session.getSnId()), Session.getSnX(), new BasicCallback() {
			@Override
			public void gotResult(int responseCode, String responseMessage) {
				Tool.logd("im_login", responseCode + " " + responseMessage);
			}
		});

		icons = new ImageView[] { (ImageView) findViewById(R.id.home), (ImageView) findViewById(R.id.friends),
				(ImageView) findViewById(R.id.ivRecommend), (ImageView) findViewById(R.id.person) };
		findViewById(R.id.llHome).setOnClickListener(this);
		findViewById(R.id.llFriends).setOnClickListener(this);
		findViewById(R.id.llRecommend).setOnClickListener(this);
		findViewById(R.id.person).setOnClickListener(this);

		vp = (ViewPager) findViewById(R.id.vp);
		// With 4 tabs the limit is 3, so every page stays alive while swiping and the fixed
		// fragment instances in tabs keep their views.
		vp.setOffscreenPageLimit(tabs.length - 1);
		vp.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				return tabs[position];
			}

			@Override
			public int getCount() {
				return tabs.length;
			}
		});
		vp.setOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				select(position);
			}
		});
		// The listener does not report the first page shown, so tab 0's icons are set by hand.
		select(0);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Pairs with the login made in onCreate.
		JMessageClient.logout();
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
	}

	/** Shows tab 0 home, 1 messages, 2 recommend or 3 me. */
	public void change(int tab) {
		// select then runs through the pager's page-change listener.
		vp.setCurrentItem(tab);
	}

	private void select(int tab) {
		for (int i = 0; i < icons.length; i++) {
			icons[i].setImageResource(i == tab ? iconsS[i] : iconsN[i]);
		}
		if (tab == 1) {
			fragmentFriends.connect();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.llHome:
			change(0);
			break;
		case R.id.llFriends:
			change(1);
			break;
		case R.id.llRecommend:
			change(2);
			break;
		case R.id.person:
			change(3);
			break;
		}
	}
}
