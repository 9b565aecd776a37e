/*
 * Lets the user set a new password. Tapping OK reads both entry fields. Both must pass Tool.isPsd
 * and be equal before a POST to the "set_passwd_byId" interface is queued on the application's
 * shared request queue. The reply's JSON field "e" decides the outcome: 0 shows a success toast
 * and closes the screen, while 1, 2 and any other value go to the matching Tool handler. The click
 * handler writes password_1, and the request reads that field when it builds its form parameters.
 */
package com.brarirex.ninetys;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.global.InterfaceInputParams;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.NStringRequest;
import com.brarirex.ninetys.global.Tool;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySettingChangePw extends Activity {

	EditText input_password;
	EditText input_passwordtwo;

	/**
	 * Values last read from the two fields. password_1 is also the value posted, read from this
	 * field when the request asks for its parameters rather than copied at tap time.
	 */
	String password_1;
	String password_2;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_change_password);

		input_password = (EditText) findViewById(R.id.input_password);
		input_passwordtwo = (EditText) findViewById(R.id.input_passwordtwo);

		ImageView ivSBack = (ImageView) findViewById(R.id.ivSBack);
		ivSBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});

		Button btn_ok = (Button) findViewById(R.id.btn_ok);
		btn_ok.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				password_1 = input_password.getText().toString();
				password_2 = input_passwordtwo.getText().toString();
				// The format check comes first. If either entry fails Tool.isPsd, the format-error
				// toast is shown and the equality test is skipped, so two matching but badly
				// formed entries still get the format message.
				if (!(password_1 == null || password_2 == null
						|| !Tool.isPsd(password_1) || !Tool.isPsd(password_2))) {
					if (password_1.equals(password_2)) {
						// The request object is built here, but its body comes from getParams.
						MainApplication.getInstance().addToRequestQueue(
								changePasswordRequest());

					} else {
						Toast.makeText(ActivitySettingChangePw.this,
								R.string.two_password_different,
								Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ActivitySettingChangePw.this,
							R.string.al_psd_style_error, Toast.LENGTH_SHORT)
							.show();
				}
			}
		});

	}

	private NStringRequest changePasswordRequest() {
		return new NStringRequest(Method.POST,
				InterfaceInputParams.getInterfaceUrl("set_passwd_byId"),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						Tool.logd("set_psd", result);
						// A reply that is not JSON, or has no integer "e", is only logged. The
						// method returns, so the screen stays open and no toast appears.
						int status = 0;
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
							Tool.onE1("set_psd", ActivitySettingChangePw.this);
							break;
						case 2:
							Tool.onE2("set_psd", ActivitySettingChangePw.this);
							break;
						default:
							Tool.onEO("set_psd", ActivitySettingChangePw.this);
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						// Network failures are logged and the user is asked to try again; the
						// screen stays open.
						error.printStackTrace();
						Tool.loge("set_psd", "VolleyError");
						Toast.makeText(ActivitySettingChangePw.this, R.string.please_try_again,
								Toast.LENGTH_SHORT).show();
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return InterfaceInputParams.setPsd(password_1);
			}
		};
	}

	/**
	 * Runs for e = 0. It shows the success toast and then finishes, returning to the screen that
	 * opened this one.
	 */
	public void onE0() {
		Toast.makeText(ActivitySettingChangePw.this, R.string.modify_success,
				Toast.LENGTH_SHORT).show();
		finish();
	}

}
