package com.brarirex.ninetys;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.brarirex.ninetys.global.Tool;

import org.junit.Test;

/** Job: comment rows of the own profile (FragmentMe, AdapterPersonList) and of another's (ActivityPersonOther). */
public class CommentsTest extends AppTest {

	private static String row(View row) {
		return ((TextView) row.findViewById(R.id.tvPComName)).getText() + " " + ((TextView) row.findViewById(R.id.tvPCom)).getText()
				+ " " + ((TextView) row.findViewById(R.id.tvPComTime)).getText();
	}

	@Test
	public void ownCommentsShownAndDeleted() throws Exception {
		String me = signIn("13800000001", "小明");
		String other = server.addUser("13800000002", "abc123", "小红", "0", "21", "上海", "黄浦");
		server.addComment(me, other, "c1");
		server.addComment(me, other, "c2");
		String day = Tool.get10yyyyMMdd(System.currentTimeMillis() / 1000);
		ActivityMain a = start(ActivityMain.class, new Intent());
		a.change(3);
		ListView lv = a.findViewById(R.id.lvPMessage);
		waitFor(() -> lv.getChildCount() == 3);
		assertEquals("小红 c2 " + day, row(lv.getChildAt(2)));
		lv.getChildAt(2).findViewById(R.id.ivPComDel).performClick();
		waitFor(() -> lv.getChildCount() == 2);
		assertEquals("小红 c1 " + day, row(lv.getChildAt(1)));
		assertEquals(1, server.users.get(me).comments.size());
		assertEquals("c1", server.users.get(me).comments.get(0).get("content"));
	}

	@Test
	public void othersCommentsShownWithoutDelete() throws Exception {
		String me = signIn("13800000001", "小明");
		String other = server.addUser("13800000002", "abc123", "小红", "0", "21", "上海", "黄浦");
		server.addComment(other, me, "你好");
		Activity a = start(ActivityPersonOther.class, new Intent().putExtra("user_id", other));
		ListView lv = a.findViewById(R.id.lvPOMessage);
		waitFor(() -> lv.getChildCount() == 2);
		assertEquals("小明 你好 " + Tool.get10yyyyMMdd(System.currentTimeMillis() / 1000), row(lv.getChildAt(1)));
		assertEquals(View.GONE, lv.getChildAt(1).findViewById(R.id.ivPComDel).getVisibility());
	}
}
