/*
 * Lets the user write a reply to a post and send it to the new_post endpoint as a "reply". The
 * post id, the post author (first_id), the user being answered (to_id) and an optional name to
 * mention come in through Intent extras. On OK the typed text must be 5 to 200 characters; it is
 * then prefixed with "[@name] " when a name was given and the request is queued. On e == 0 the
 * post author and the answered user each get a direct text message that is also saved locally,
 * unless the user is the current one or to_id is empty, and the screen finishes with RESULT_OK.
 */
package com.brarirex.ninetys.ever;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.R;
import com.brarirex.ninetys.global.InterfaceInputParams;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.NStringRequest;
import com.brarirex.ninetys.global.Session;
import com.brarirex.ninetys.global.Tool;
import com.brarirex.ninetys.lib.SaveMsg;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityReplyPost extends Activity
	implements View.OnClickListener {
	private EditText etContent;
	/**
	 * These empty defaults are replaced in onCreate by getStringExtra, which returns null for a
	 * missing extra, so callers must pass all four extras for the equals checks to work.
	 */
	private String pst_id = "", first_id = "", to_id = "", content = "", atName = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reply_post);
		MainApplication.getInstance().addAtt(this);

		findViewById(R.id.ivBack).setOnClickListener(this);
		findViewById(R.id.ivOK).setOnClickListener(this);

		etContent = (EditText)findViewById(R.id.etContent);

		Intent intent = getIntent();
		atName = intent.getStringExtra("atName");
		pst_id = intent.getStringExtra("pst_id");
		first_id = intent.getStringExtra("first_id");
		to_id = intent.getStringExtra("to_id");

		// The hint shows the mention prefix that onClick will add to the sent text.
		if(!atName.equals("")) {
			etContent.setHint(String.format("[@%s] %s",
					atName, getString(R.string.content200)));
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("replyPost");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("replyPost");
	}

	private NStringRequest replyPostRequest() {
		return new NStringRequest(Request.Method.POST,
				InterfaceInputParams.getInterfaceUrl("new_post"),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Tool.logd("reply_post", response);
						JSONObject jo;
						try {
							jo = new JSONObject(response);
							int e = jo.getInt("e");

							switch(e) {
							case 0:
								onE0();
								break;
							case 1:
								Tool.onE1("reply_post", ActivityReplyPost.this);
								break;
							case 2:
								Tool.onE2("reply_post", ActivityReplyPost.this);
								break;
							default:
								Tool.onEO("reply_post", ActivityReplyPost.this);
								break;
							}
						} catch(JSONException e1) {
							e1.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						Tool.loge("reply_post", "VolleyError");
					}
				}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// content is read when Volley builds the body, after onClick has set it; the
				// current user's id comes from Session.
				return InterfaceInputParams.new_post(
						"reply",
						pst_id,
						to_id,
						Session.getSnId(),
						"", content,
						"", "", "");
			}
		};
	}

	public void onE0() {
		Toast.makeText(ActivityReplyPost.this, R.string.reply_post_success,
				Toast.LENGTH_SHORT).show();
		// The post author is messaged unless they are the current user, so replying to your own
		// post sends nothing to yourself.
		if(!first_id.equals(Session.getSnId())) {
			JMessageClient.sendMessage(JMessageClient.createSingleTextMessage(
					Tool.idToMsg(first_id),
					String.format("%s %s", getString(R.string.rpPost), content)));
			// The same text that was sent is stored under the recipient's id with type "post".
			SaveMsg.save(ActivityReplyPost.this, first_id, "post",
					String.format("%s %s", getString(R.string.rpPost), content));
		}

		// Skips the second message when to_id is empty or is the current user.
		if(!((to_id.equals("")) | (to_id.equals(Session.getSnId())))) {
			JMessageClient.sendMessage(JMessageClient.createSingleTextMessage(
					Tool.idToMsg(to_id),
					String.format("%s %s", getString(R.string.rpPost), content)));
			SaveMsg.save(ActivityReplyPost.this, to_id, "post",
					String.format("%s %s", getString(R.string.rpPost), content));
		}

		// Tells the calling screen that a reply was posted.
		setResult(Activity.RESULT_OK);
		finish();
	}

	@Override
	public void onClick(View v) {
		if(v.getId() == R.id.ivBack) {
			finish();
		} else if(v.getId() == R.id.ivOK) {
			// The limits count only the typed text; the "[@name] " prefix added below is not
			// included.
			if(etContent.getText().toString().length() > 200) {
				Toast.makeText(ActivityReplyPost.this, R.string.content_long,
						Toast.LENGTH_SHORT).show(); 
			} else if(etContent.getText().toString().length() < 5) {
				Toast.makeText(ActivityReplyPost.this, R.string.content_short,
						Toast.LENGTH_SHORT).show(); 
			} else {
				if(atName.equals("")) {
					content = etContent.getText().toString();
				} else {
					content = String.format("[@%s] %s",
							atName, etContent.getText().toString());
				}

				// Queued under the tag "replyPost".
				MainApplication.getInstance().addToRequestQueue(
						replyPostRequest(), "replyPost");
			}
		}
	}
}
