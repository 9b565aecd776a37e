/*
 * Runs a splash-then-login screen: on a first launch it hands off to the guide screen; otherwise
 * it shows a stored splash image for one second and then lets SPHandler either resume a stored
 * session or build the login form. Login works by password, through a Volley POST to "log_psd", or
 * by SMS code, where SMSSDK verifies the code asynchronously and its event handler posts to
 * MyHandler, which then sends the "log_reg" request. Both server replies go through onE0, which
 * saves the session string, step and phone in shared preferences and routes by step. The views,
 * timer, handler and SMS event handler only exist once SPHandler has built the form, so every
 * click path depends on that having run first.
 */
package com.brarirex.ninetys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.android.api.JPushInterface;
import cn.smssdk.EventHandler;
import cn.smssdk.SMSSDK;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.global.InterfaceInputParams;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.NStringRequest;
import com.brarirex.ninetys.global.Session;
import com.brarirex.ninetys.global.Tool;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for the send-code, login and mode-toggle views that SPHandler wires
 * up.
 */
public class ActivityLogin extends Activity implements OnClickListener {

	private SharedPreferences sharedPreferences;
	/**
	 * Only created on the non-first-launch path; onE0 writes the session through it.
	 */
	private Editor editor;
	
	private Handler spHandler;
	private Handler handler;
	/**
	 * Both start from stored preferences and are overwritten by the step and session string from a
	 * successful server reply.
	 */
	private String snX;
	private String snStep;

	private String phone;
	private TextView tvLLoginType;
	private EditText etLCode;
	private EditText etLPassword;
	private LinearLayout llLCode;
	private LinearLayout llLPassword;
	private EditText etLPhone;
	private Button btLSend;
	/**
	 * Selects the login mode; only setPsdType sets it to true and setCodeType to false.
	 */
	private boolean isPsd = false;
	private CountDownTimer timer;
	private EventHandler eh;
	/**
	 * Set to 1 only after the SMS event handler is registered, so onDestroy unregisters only what
	 * was registered.
	 */
	private int smsRegistered;
	private String psd;
	/**
	 * Starts at 0, so the first login click always passes the one-second throttle.
	 */
	private long loginTime;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().finishAtts();
		MainApplication.getInstance().addAtt(this);
		MobclickAgent.openActivityDurationTrack(false);
        
		
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		sharedPreferences = getSharedPreferences("com.brarirex.ninetys",Context.MODE_PRIVATE);
		// A missing "isFirst" key defaults to true, so a fresh install goes to the guide screen.
		if (!sharedPreferences.getBoolean("isFirst", true)) {
			setContentView(R.layout.activity_splash);
			
			ImageView ivSplash = (ImageView) findViewById(R.id.ivSplash);
			// The splash image name comes from the stored "splash" key, falling back to "splash",
			// and is turned into a download URL.
			MainApplication.getInstance()
					.getSelfImageLoader().DisplayImage(MainApplication.getInstance()
							.getDownloadHDUrl(sharedPreferences.getString("splash", "splash")), ivSplash, false, 1);

			editor = sharedPreferences.edit();
			snX = sharedPreferences.getString("snX", "");
			snStep = sharedPreferences.getString("snStep", "");
			phone=sharedPreferences.getString("snPhone", "");
			spHandler = new SPHandler();
			// The one-second delay keeps the splash visible before SPHandler decides where to go.
			spHandler.postDelayed(new Runnable() {
				@Override
				public void run() {
					Message msg = spHandler.obtainMessage();
					spHandler.sendMessage(msg);
				}
			}, 1000);
		}
		else {
			Intent intent = new Intent();
			intent.setClass(ActivityLogin.this, ActivityGuide.class);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btLSend:
			getCode();
			break;
		case R.id.btLLogin:
			if (Tool.isNetworkAvailable(ActivityLogin.this)) {
				
				// Rejects clicks within 1000 ms of the previous attempt; e.g. loginTime 5000 and a
				// click at 5600 gives 600 < 1000, so only a toast is shown.
				if ((System.currentTimeMillis() - loginTime) < 1000) {
					Toast.makeText(ActivityLogin.this, R.string.click_quick, Toast.LENGTH_SHORT).show();
					break;
				}
				
				phone=etLPhone.getText().toString();
				if (isPsd) {
					psd=etLPassword.getText().toString();
					if (Tool.isPsd(psd)) {
						Toast.makeText(ActivityLogin.this, R.string.al_login_ing, Toast.LENGTH_SHORT).show();
						MainApplication.getInstance().addToRequestQueue(loginPsdRequest());
					} else {
						Toast.makeText(ActivityLogin.this, R.string.al_psd_style_error, Toast.LENGTH_SHORT).show();
					}
				} else {
					String code=etLCode.getText().toString();
					if (Tool.isCode(code)) {
						// No server call here: SMSSDK checks the code asynchronously, and on
						// success the event handler posts arg1 = 2 to MyHandler, which queues
						// loginRequest.
						SMSSDK.submitVerificationCode("86", phone, code);
					}
					else {
						Toast.makeText(ActivityLogin.this, R.string.al_code_error_or_overdue, Toast.LENGTH_SHORT).show();
					}
				}
				
				// Reached even when the password or code fails validation, so an invalid attempt
				// also starts the one-second throttle.
				loginTime=System.currentTimeMillis();
				
				
			} else {
				Toast.makeText(ActivityLogin.this, R.string.network_not, Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.tvLLoginType:
			if (isPsd) {
				setCodeType();
			} else {
				setPsdType();
			}
			break;

		default:
			break;
		}
	}
	
	/**
	 * Switches the form to SMS-code login, showing the code field and send button; onE0 also calls
	 * it when the server asks for code login.
	 */
	private void setCodeType() {
		llLPassword.setVisibility(View.GONE);
		llLCode.setVisibility(View.VISIBLE);
		btLSend.setVisibility(View.VISIBLE);
		tvLLoginType.setText(R.string.password_login);
		isPsd = false;
	}
	/**
	 * Switches the form to password login, hiding the code field and the send button.
	 */
	private void setPsdType() {
		llLPassword.setVisibility(View.VISIBLE);
		llLCode.setVisibility(View.GONE);
		btLSend.setVisibility(View.GONE);
		tvLLoginType.setText(R.string.code_login);
		isPsd = true;
	}
	private void getCode() {
		if (Tool.isNetworkAvailable(ActivityLogin.this)) {
			phone=etLPhone.getText().toString();
			if (Tool.isPhone(phone)) {
				SMSSDK.getVerificationCode("86", phone);
				// Starting the timer makes onTick disable the send button for the next 60 seconds.
				timer.start();
			} else {
				Toast.makeText(ActivityLogin.this, R.string.al_phone_error, Toast.LENGTH_SHORT).show();
			}
		} else {
			Toast.makeText(ActivityLogin.this, R.string.network_not, Toast.LENGTH_SHORT).show();
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
		JPushInterface.onResume(this);
    	MobclickAgent.onResume(this);
    	MobclickAgent.onPageStart("login");
	}

	@Override
	protected void onPause() {
		super.onPause();
		JPushInterface.onPause(this);
    	MobclickAgent.onPause(this);
    	MobclickAgent.onPageEnd("login");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (smsRegistered==1) {
			SMSSDK.unregisterEventHandler(eh);
		}
	}
	
	/**
	 * Builds the POST to "log_reg" sent after SMS verification: e = 0 goes to onE0, 1 and 2 to the
	 * matching Tool handlers, and any other value to onEO; a JSON parse error or network error is
	 * only logged.
	 */
	private NStringRequest loginRequest() {
		return new NStringRequest(Method.POST,
				InterfaceInputParams.getInterfaceUrl("log_reg"),
				new Listener<String>() {

					@Override
					public void onResponse(String result) {
						Tool.logd("log_reg", result);
						JSONObject jo;
						try {
							jo = new JSONObject(result);
							int err = jo.getInt("e");
							switch (err) {
							case 0:
								onE0(jo);
								break;
							case 1:
								Tool.onE1("log_reg", ActivityLogin.this);
								break;
							case 2:
								Tool.onE2("log_reg", ActivityLogin.this);
								break;
	
							default:
								Tool.onEO("log_reg", ActivityLogin.this);
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						Tool.loge("log_reg", "VolleyError");
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Params are read when Volley sends the request, so they use the phone field's
				// value at that moment.
				return InterfaceInputParams.getLRParams(phone);
			}
		};

	}
	
	/**
	 * Same reply handling as loginRequest but for "log_psd" with phone and password, and a network
	 * error also shows a retry toast.
	 */
	private NStringRequest loginPsdRequest() {
		return new NStringRequest(Method.POST,
				InterfaceInputParams.getInterfaceUrl("log_psd"),
				new Listener<String>() {

					@Override
					public void onResponse(String result) {
						Tool.logd("log_psd", result);
						JSONObject jo;
						try {
							jo = new JSONObject(result);
							int err = jo.getInt("e");
							switch (err) {
							case 0:
								onE0(jo);
								break;
							case 1:
								Tool.onE1("log_psd", ActivityLogin.this);
								break;
							case 2:
								Tool.onE2("log_psd", ActivityLogin.this);
								break;
	
							default:
								Tool.onEO("log_psd", ActivityLogin.this);
								break;
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {

					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						Tool.loge("log_psd", "VolleyError");
						Toast.makeText(ActivityLogin.this, R.string.please_try_again, Toast.LENGTH_SHORT).show();
					}
				}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return InterfaceInputParams.getLPParams(phone,psd);
			}
		};

	}
	
	/**
	 * Routes on data.step: 0 opens the main screen, 1 and 2 open profile editing, 7 reports a
	 * wrong password, 8 and 9 switch to code login, and any other step does nothing.
	 */
	private void onE0(JSONObject jo) {
		try {
			JSONObject data=jo.getJSONObject("data");
			snStep=data.getString("step");
			switch (Integer.valueOf(snStep)) {
			case 0:
				
				snX = data.getString("session_str");
				editor.putString("snX", snX);
				editor.putString("snStep", snStep);
				editor.putString("snPhone", phone);
				// commit writes synchronously, so the session is stored before the next activity
				// starts; SPHandler skips the login form on the next launch only when the saved
				// step is "0".
				editor.commit();
				Session.setSnX(snX);
				
				Intent intent2 = new Intent();
				intent2.setClass(ActivityLogin.this, ActivityMain.class);
				startActivity(intent2);
				finish();
				break;
			case 1:
			case 2:
				
				snX = data.getString("session_str");
				editor.putString("snX", snX);
				editor.putString("snStep", snStep);
				editor.putString("snPhone", phone);
				editor.commit();
				Session.setSnX(snX);
				
				Intent intent = new Intent();
				intent.setClass(ActivityLogin.this,	ActivityPersonModify.class);
				// Blank profile fields with an empty user_id and where = "login" open the profile
				// screen for a new entry.
				String[] infs=new String[]{
						"","","","","","","","","","","","","","","","","",
						};
				intent.putExtra("infs", infs);
				intent.putExtra("user_id", "");
				intent.putExtra("where","login");
				startActivity(intent);
				finish();
				break;
			case 7:
				Toast.makeText(ActivityLogin.this, R.string.al_psd_error_please_check, Toast.LENGTH_SHORT).show();
				break;
			case 8:
				setCodeType();
				Toast.makeText(ActivityLogin.this, R.string.al_no_psd_please_code_login, Toast.LENGTH_SHORT).show();
				break;
			case 9:
				setCodeType();
				Toast.makeText(ActivityLogin.this, R.string.al_first_use_please_code_login, Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs SMS results on the thread that created it: arg1 1 means the code was sent, 2 means
	 * verification passed and starts the server login, -1 means sending failed and -2 means the
	 * code was rejected.
	 */
	class MyHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			if (msg.arg1 == 1) {
				Toast.makeText(ActivityLogin.this, R.string.al_already_send,Toast.LENGTH_SHORT).show();
			} else if (msg.arg1 == 2) {
				Toast.makeText(ActivityLogin.this, R.string.al_login_ing,Toast.LENGTH_SHORT).show();
				MainApplication.getInstance().addToRequestQueue(loginRequest());
			} else if (msg.arg1 == -1) {
				// Calling onFinish directly restores the send button at once, and cancel stops the
				// remaining ticks from disabling it again.
				timer.onFinish();
				timer.cancel();
				Toast.makeText(ActivityLogin.this, R.string.please_try_again,Toast.LENGTH_SHORT).show();
			} else if (msg.arg1 == -2) {
				Toast.makeText(ActivityLogin.this, R.string.al_code_error_or_overdue,Toast.LENGTH_SHORT).show();
			}
		}
	}

	/**
	 * Runs after the one-second splash delay and decides between the login form and going straight
	 * to the main screen.
	 */
	class SPHandler extends Handler {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			// The login form is shown when the stored session string or phone is empty, or the
			// stored step is not "0".
			if (snX.equals("") || phone.equals("") || !snStep.equals("0")) {
				// Clears the fullscreen flag that was set for the splash.
				getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
				setContentView(R.layout.activity_login);
				
				//initialize SMSSDK
				SMSSDK.initSDK(ActivityLogin.this, "YOUR_SMSSDK_APP_KEY", "YOUR_SMSSDK_APP_SECRET");
				
				etLPhone = (EditText) findViewById(R.id.etLPhone);
				// Pre-fills the phone from the stored session so a returning user does not retype
				// it.
				if (!phone.equals(""))
					etLPhone.setText(phone);
				etLCode = (EditText) findViewById(R.id.etLCode);
				etLPassword = (EditText) findViewById(R.id.etLPassword);
				llLCode=(LinearLayout) findViewById(R.id.llLCode);
				llLPassword=(LinearLayout) findViewById(R.id.llLPassword);
				tvLLoginType = (TextView) findViewById(R.id.tvLLoginType);
				tvLLoginType.setOnClickListener(ActivityLogin.this);
				btLSend = (Button) findViewById(R.id.btLSend);
				btLSend.setOnClickListener(ActivityLogin.this);
				// Counts 60000 ms in 1000 ms ticks; e.g. 59000 ms left shows "59s" followed by the
				// resend text.
				timer = new CountDownTimer(1 * 60 * 1000, 1000) {

					@Override
					public void onTick(long millisUntilFinished) {
						btLSend.setText(String.format("%ds%s",
								millisUntilFinished / 1000,getString(R.string.houChongFa)));
						btLSend.setBackgroundResource(R.drawable.chongfa);
						btLSend.setClickable(false);
					}

					@Override
					public void onFinish() {
						btLSend.setText(R.string.send_code);
						btLSend.setBackgroundResource(R.drawable.btps_send_code);
						btLSend.setClickable(true);
					}
				};
				Button btLLogin = (Button) findViewById(R.id.btLLogin);
				btLLogin.setOnClickListener(ActivityLogin.this);
				
				// Created here inside handleMessage, so it uses this thread's looper and the SMS
				// callbacks reach the UI through it.
				handler = new MyHandler();
				eh = new EventHandler() {
					@Override
					public void afterEvent(int event, int result, Object data) {

						if (event == SMSSDK.EVENT_SUBMIT_VERIFICATION_CODE) {
							if (result == SMSSDK.RESULT_COMPLETE) {
								Message msg = handler.obtainMessage();
								msg.arg1 = 2;
								handler.sendMessage(msg);

							} else {
								Message msg = handler.obtainMessage();
								msg.arg1 = -2;
								handler.sendMessage(msg);
							}
						} else if (event == SMSSDK.EVENT_GET_VERIFICATION_CODE) {
							if (result == SMSSDK.RESULT_COMPLETE) {
								// When the get-code event reports true, the result is handled like
								// a verified code and login proceeds with arg1 = 2 without the
								// user entering a code.
								boolean smart = (Boolean) data;
								if (smart) {
									Message msg = handler.obtainMessage();
									msg.arg1 = 2;
									handler.sendMessage(msg);
								} else {
									Message msg = handler.obtainMessage();
									msg.arg1 = 1;
									handler.sendMessage(msg);
								}

							} else {
								Message msg = handler.obtainMessage();
								msg.arg1 = -1;
								handler.sendMessage(msg);

							}
						}
					}
				};
				SMSSDK.registerEventHandler(eh);
				smsRegistered=1;
			} else {
				// Reuses the stored session string for the main screen without contacting the
				// server.
				Session.setSnX(snX);
				Intent intent = new Intent();
				intent.setClass(ActivityLogin.this, ActivityMain.class);
				startActivity(intent);
				finish();
			}
		}
	}
}
