package com.brarirex.ninetys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/** Jobs: the home filter (ActivitySelect) and the label choice (ActivityLabelSelect). */
public class FilterAndLabelsTest extends AppTest {

	/** Drags a picker up by rows rows and lets go. */
	private static void pick(Activity a, int id, int rows) {
		View pv = a.findViewById(id);
		swipe(pv, 10, 400, 400 - rows * 40 * pv.getResources().getDisplayMetrics().density);
	}

	@Test
	public void filterDefaultPickAndSave() {
		SharedPreferences sp = prefs();
		sp.edit().putString("spSelAge", "30").putBoolean("spSelGirl", false).commit();
		Activity a = start(ActivitySelect.class, new Intent());
		assertEquals("30", text(a, R.id.tvAge));
		a.findViewById(R.id.ivDefault).performClick();
		assertEquals("不限", text(a, R.id.tvAge));
		a.findViewById(R.id.llAge).performClick();
		pick(a, R.id.pvAge, 2);
		swipe(a.findViewById(R.id.dialogplus_outmost_container), 10, 10, 10); // outside: closes it
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		a.findViewById(R.id.llRegion).performClick();
		pick(a, R.id.pvPro, 3);
		pick(a, R.id.pvCit, 1);
		assertEquals("19 广东广州", text(a, R.id.tvAge) + " " + text(a, R.id.tvRegion));
		a.findViewById(R.id.ivBoy).performClick();
		a.findViewById(R.id.ivOwnFriends).performClick();
		a.findViewById(R.id.ivSave).performClick();
		assertEquals(1, shadowOf(a).getResultCode());
		assertTrue(a.isFinishing());
		assertEquals("19 广东 广州 false true true", sp.getString("spSelAge", "") + " " + sp.getString("spSelPro", "") + " "
				+ sp.getString("spSelCit", "") + " " + sp.getBoolean("spSelBoy", true) + " " + sp.getBoolean("spSelGirl", false)
				+ " " + sp.getBoolean("spSelOwn", false));
	}

	@Test
	public void labelsPreselectedAtMostTenSaved() throws Exception {
		String id = signIn("13800000001", "小明");
		String[] labels = server.users.get(id).labels;
		labels[0] = "开朗";
		labels[1] = "旅行";
		Activity a = start(ActivityLabelSelect.class, new Intent().putExtra("label", labels.clone()).putExtra("user_id", ""));
		List<TextView> tvs = new ArrayList<>();
		for (int g : new int[] { R.id.llA, R.id.llB, R.id.llC }) {
			ViewGroup group = a.findViewById(g);
			for (int r = 0; r < group.getChildCount(); r++) {
				ViewGroup row = (ViewGroup) group.getChildAt(r);
				for (int i = 0; i < row.getChildCount(); i++) {
					tvs.add((TextView) row.getChildAt(i));
				}
			}
		}
		assertEquals(19, tvs.size());
		List<String> on = new ArrayList<>();
		for (TextView tv : tvs) {
			if ("1".equals(tv.getTag())) {
				on.add(tv.getText().toString());
			}
		}
		assertEquals(Arrays.asList("开朗", "旅行"), on);
		for (int i : new int[] { 1, 2, 3, 4, 5, 7, 8, 9, 10 }) {
			tvs.get(i).performClick(); // the last one would be the 11th
		}
		assertEquals("最多只能选择10个", toast());
		tvs.get(0).performClick();
		a.findViewById(R.id.ivLSSave).performClick();
		waitFor(a::isFinishing);
		assertEquals(Arrays.asList("旅行", "温柔", "幽默", "安静", "靠谱", "细心", "摄影", "读书", "音乐", ""),
				Arrays.asList(server.users.get(id).labels));
	}
}
