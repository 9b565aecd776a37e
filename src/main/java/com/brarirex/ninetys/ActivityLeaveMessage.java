/*
 * Lets the user write a message of 4 to 70 characters, optionally prefixed with an @ mention of
 * atName, and posts it with user_id to the leave_msg interface. onClick validates the text, builds
 * content, disables OK and queues leaveMessageRequest, whose getParams reads content. On status 0,
 * onE0 sends the same text, prefixed by the lvMsg string, as a JMessage text message and saves it
 * through SaveMsg before closing.
 */
package com.brarirex.ninetys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.global.InterfaceInputParams;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.NStringRequest;
import com.brarirex.ninetys.global.Tool;
import com.brarirex.ninetys.lib.SaveMsg;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityLeaveMessage extends Activity implements View.OnClickListener {

	private String user_id = "";
	private String atName = "";//被@的那个人
	/**
	 * Set only in onClick after validation and read later by getParams and onE0, so both use the
	 * text built at send time.
	 */
	private String content;
	private EditText etLMContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_leave_message);
		MainApplication.getInstance().addAtt(this);

		{
			ImageView ivLMBack = (ImageView) findViewById(R.id.ivLMBack);
			ivLMBack.setOnClickListener(this);
		}

		{
			ImageView ivOK = (ImageView) findViewById(R.id.ivOK);
			ivOK.setOnClickListener(this);
		}

		etLMContent = (EditText) findViewById(R.id.etLMContent);

		Intent intent = getIntent();
		atName = intent.getStringExtra("atName");
		user_id = intent.getStringExtra("user_id");
		if (!atName.equals("")) {
			etLMContent.setHint(String.format("[@%s]", atName));
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("leaveMessage");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("leaveMessage");
	}

	private NStringRequest leaveMessageRequest() {

		return new NStringRequest(Method.POST, InterfaceInputParams.getInterfaceUrl("leave_msg"),

				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						//Print the response
						Tool.logd("leave_msg", result);
						// OK takes taps again once the answer is in; e=0 closes the screen.
						findViewById(R.id.ivOK).setClickable(true);
						// OK was re-enabled above before parsing, so a body that is not JSON also
						// frees the button even though nothing else happens.
						int status;
						try {
							status = new JSONObject(result).getInt("e");
						} catch (JSONException e1) {

							e1.printStackTrace();
							return;
						}

						switch (status) {
							case 0:
								onE0();
								break;
							case 1:
								Tool.onE1("leave_msg", ActivityLeaveMessage.this);
								break;
							case 2:
								Tool.onE2("leave_msg", ActivityLeaveMessage.this);
								break;
							default:
								Tool.onEO("leave_msg", ActivityLeaveMessage.this);
						}
					}
				},
				new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						//Print error
						error.printStackTrace();
						Tool.loge("leave_msg", "VolleyError");
						// On network failure the button is re-enabled so the user can try again;
						// the screen stays open.
						findViewById(R.id.ivOK).setClickable(true);
					}
				}
		){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return InterfaceInputParams.leave_msg(user_id, content);
			}
		};
	}

	public void onE0() {
		
		Toast.makeText(ActivityLeaveMessage.this, "提交成功", Toast.LENGTH_SHORT).show();

		// The recipient comes from Tool.idToMsg(user_id); the chat message and the locally saved
		// copy use the same "lvMsg content" text.
		JMessageClient.sendMessage(JMessageClient.createSingleTextMessage(Tool.idToMsg(user_id), String.format("%s %s", getString(R.string.lvMsg), content)));
		SaveMsg.save(this, user_id, "leave", String.format("%s %s", getString(R.string.lvMsg), content));
		finish();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.ivLMBack) {
			finish();
		} else if (v.getId() == R.id.ivOK) {
			//检查内容
			if (etLMContent.getText().toString().length() < 4) {
				Toast.makeText(this, "输入内容过少", Toast.LENGTH_SHORT).show();
			} else if (etLMContent.getText().toString().length() > 70) {
				Toast.makeText(this, "输入内容太多啦", Toast.LENGTH_SHORT).show();
			} else {
				//添加@标识符
				if (atName.equals("")) {
					content = etLMContent.getText().toString();
				} else {
					// Example: atName "Tom" and typed text "hello" give content "[@Tom] hello".
					content = String.format("[@%s] %s", atName, etLMContent.getText().toString());
				}
				// A valid tap queues one request; OK takes no taps until it is answered.
				v.setClickable(false);
				MainApplication.getInstance().addToRequestQueue(leaveMessageRequest(), "leaveMessage");
			}

		}
	}
}
