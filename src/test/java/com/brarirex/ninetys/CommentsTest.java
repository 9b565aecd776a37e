package com.brarirex.ninetys;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.brarirex.ninetys.global.Tool;

import org.junit.Test;

/** Job: comment rows of another's profile (ActivityPersonOther); the own ones are in MeTest. */
public class CommentsTest extends AppTest {

	@Test
	public void othersCommentsShownWithoutDelete() throws Exception {
		String me = signIn("13800000001", "小明");
		String other = server.addUser("13800000002", "abc123", "小红", "0", "21", "上海", "黄浦");
		server.addComment(other, me, "你好");
		Activity a = start(ActivityPersonOther.class, new Intent().putExtra("user_id", other));
		ListView lv = a.findViewById(R.id.lvPOMessage);
		waitFor(() -> lv.getChildCount() == 2);
		View r = lv.getChildAt(1);
		assertEquals("小明 你好 " + Tool.get10yyyyMMdd(System.currentTimeMillis() / 1000),
				text(r, R.id.tvPComName) + " " + text(r, R.id.tvPCom) + " " + text(r, R.id.tvPComTime));
		assertEquals(View.GONE, r.findViewById(R.id.ivPComDel).getVisibility());
	}
}
