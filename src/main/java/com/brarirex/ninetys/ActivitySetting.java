/*
 * Runs the settings screen. Three switches (bRec, bSou, bVib) load from preferences, toggle in
 * memory and are written back in onDestroy. An update check is posted on creation and on demand.
 * It sends the installed version code and name and handles the reply in onE0, which stores the
 * splash value and may offer a newer version. Other entries open the password and web pages, log
 * out by clearing snX, or delete cached files in ClearCacheTask.
 */
package com.brarirex.ninetys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.global.InterfaceInputParams;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.NStringRequest;
import com.brarirex.ninetys.global.Session;
import com.brarirex.ninetys.global.Tool;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivitySetting extends Activity implements View.OnClickListener {
	private AlertDialog alertDialog;
	private ImageView ivSRec,ivSSou,ivSVib;
	private SharedPreferences sharedPreferences;
	private SharedPreferences.Editor editor;
	/**
	 * code and www come from the latest update reply and are kept in fields so the dialog buttons
	 * can use them.
	 */
	private int code;
	private String www;
	/**
	 * change is set by any switch toggle and only decides whether onDestroy shows the saved toast.
	 */
	private boolean bRec,bSou,bVib,change = false;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting);
		MainApplication.getInstance().addAtt(this);
		
		sharedPreferences = getSharedPreferences("com.brarirex.ninetys",MODE_PRIVATE);
		editor = sharedPreferences.edit();
		// If the package lookup fails, lCode and lName keep their field defaults of 0 and "".
		try {
			lCode = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
			lName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}

		bRec = sharedPreferences.getBoolean("bRec", false);
		bSou = sharedPreferences.getBoolean("bSou", false);
		bVib = sharedPreferences.getBoolean("bVib", false);
		
		final ImageView ivSBack = (ImageView)findViewById(R.id.ivSBack);
		ivSRec = (ImageView)findViewById(R.id.ivSRec);
		ivSSou = (ImageView)findViewById(R.id.ivSSou);
		ivSVib = (ImageView)findViewById(R.id.ivSVib);
		final ImageView ivSLogout = (ImageView)findViewById(R.id.ivSLogout);
		final TextView tvSCle = (TextView)findViewById(R.id.tvSCle);
		final TextView tvSChe = (TextView)findViewById(R.id.tvSChe);
		final TextView tvSAbo = (TextView)findViewById(R.id.tvSAbo);
		final TextView tvSHel = (TextView)findViewById(R.id.tvSHel);
		final TextView tvSCpw = (TextView)findViewById(R.id.tvSCpw);

		setKG(ivSRec, bRec);
		setKG(ivSSou, bSou);
		setKG(ivSVib, bVib);
		
		ivSBack.setOnClickListener(this);
		ivSRec.setOnClickListener(this);
		ivSSou.setOnClickListener(this);
		ivSVib.setOnClickListener(this);
		ivSLogout.setOnClickListener(this);
		tvSCle.setOnClickListener(this);
		tvSChe.setOnClickListener(this);
		tvSAbo.setOnClickListener(this);
		tvSHel.setOnClickListener(this);
		tvSCpw.setOnClickListener(this);
		
		// Every creation of the screen queues an update check.
		MainApplication.getInstance().addToRequestQueue(updateRequest());
	}
	
	private void setKG(ImageView v,boolean b){
		if(b){
			v.setImageResource(R.drawable.btn_kaiguan_s);
		}else{
			v.setImageResource(R.drawable.btn_kaiguan_n);
		}
	}

	@Override
	public void onClick(View view) {
		Intent intent;
		switch (view.getId()) {
		case R.id.ivSBack:
			finish();
			break;
		case R.id.ivSRec:
			// The icon is drawn with the new value and then the flag is flipped, so both end up
			// the same.
			setKG(ivSRec, !bRec);
			bRec = !bRec;
			change = true;
			break;
		case R.id.ivSSou:
			setKG(ivSSou, !bSou);
			bSou = !bSou;
			change = true;
			break;
		case R.id.ivSVib:
			setKG(ivSVib, !bVib);
			bVib = !bVib;
			change = true;
			break;
		case R.id.tvSCpw:
			intent = new Intent();
			intent.putExtra("title", getString(R.string.setPassword));
			intent.setClass(this, ActivitySettingChangePw.class);
			startActivity(intent);
			break;
		case R.id.tvSCle:
			// The dialog must exist before execute, because onPreExecute shows it.
			alertDialog = new AlertDialog.Builder(this).setMessage(R.string.clearing).create();
			new ClearCacheTask().execute();
			break;
		case R.id.tvSChe:
			// Resetting "update" to 0 clears a suppressed version. Example: stored 57 with server
			// code 57 stays silent, but after the reset 0 differs from 57, so the version
			// comparison runs again.
			editor.putInt("update", 0);
			editor.apply();
			MainApplication.getInstance().addToRequestQueue(updateRequest());
			break;
		case R.id.tvSAbo:
			intent = new Intent();
			intent.putExtra("title", getString(R.string.about_us));
			intent.putExtra("url", "http://articles.example/about");
			intent.setClass(this, ActivityWeb.class);
			startActivity(intent);
			break;
		case R.id.tvSHel:
			intent = new Intent();
			intent.putExtra("title",getString(R.string.help));
			intent.putExtra("url", "http://articles.example/help");
			intent.setClass(this, ActivityWeb.class);
			startActivity(intent);
			break;
		// Logout clears snX in both the preferences and Session, opens login, finishes the
		// activities registered through addAtt, then this one.
		case R.id.ivSLogout:
			editor.putString("snX", "");
			editor.apply();
			Session.setSnX("");
			intent = new Intent();
			intent.setClass(this, ActivityLogin.class);
			startActivity(intent);
			MainApplication.getInstance().finishAtts();
			finish();
			break;
		default:
			break;
		}
	}
	
	/**
	 * Posts to the "update" interface and reads the int "e" from the JSON reply. 0 goes to onE0, 1
	 * and 2 go to Tool.onE1/onE2, and any other value goes to Tool.onEO. A reply that is not valid
	 * JSON, or a network error, is only logged.
	 */
	private NStringRequest updateRequest() {
		return new NStringRequest(Request.Method.POST,
				InterfaceInputParams.getInterfaceUrl("update"),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Tool.logd("update", response);
						JSONObject jo;
						int e;
						try {
							jo = new JSONObject(response);
							e = jo.getInt("e");
						} catch (JSONException ex) {
							ex.printStackTrace();
							return;
						}
						switch (e) {
						case 0:
							onE0(jo);
							break;
						case 1:
							Tool.onE1("update", ActivitySetting.this);
							break;
						case 2:
							Tool.onE2("update", ActivitySetting.this);
							break;
						default:
							Tool.onEO("update", ActivitySetting.this);
							break;
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						Tool.loge("update", "VolleyError");
					}
				}) {
			// The form fields come from InterfaceInputParams.update, with the local version code
			// sent as decimal text beside the version name.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return InterfaceInputParams.update("UPDATE_APP_KEY", String.valueOf(lCode), lName, "1");
			}
		};
	}
	
	/**
	 * Splash is saved on every successful reply. A dialog appears only when the server code
	 * differs from the stored "update" value and exceeds lCode. Example: lCode 10, stored 0.
	 * Server 12 gives the dialog; server 10 gives the already-newest toast. Server 12 with 12
	 * stored shows nothing.
	 */
	private void onE0(JSONObject jo) {
		try {
			JSONObject data = jo.getJSONObject("data");
			code = data.getInt("code");
			String name = data.getString("name");
			www = data.getString("www");
			editor.putString("splash", data.getString("splash"));
			editor.apply();
			if (code != sharedPreferences.getInt("update", 0)) {
				if (code > lCode) {
					new AlertDialog.Builder(this).setTitle(R.string.new_version)
							.setMessage(String.format("%s%s\n%s%s", getString(R.string.newest_version),name,getString(R.string.now_version),lName))
							.setNegativeButton(R.string.update,new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											startActivity(new Intent(
													Intent.ACTION_VIEW, Uri
															.parse(www)));
										}
									})
							.setNeutralButton(R.string.no_notice,new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											editor.putInt("update", code);
											editor.apply();
											Toast.makeText(
													ActivitySetting.this,
													R.string.already_no_notice,
													Toast.LENGTH_SHORT).show();
										}
									})
							.setPositiveButton(R.string.ignore,new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,int which) {
											
										}
									}).show();
				}else{
					Toast.makeText(this, R.string.already_newest, Toast.LENGTH_SHORT).show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("setting");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("setting");
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The switches are written on every destroy whether or not they changed; apply writes
		// asynchronously.
		editor.putBoolean("bRec", bRec);
		editor.putBoolean("bSou", bSou);
		editor.putBoolean("bVib", bVib);
		editor.apply();
		if(change){
			Toast.makeText(this, R.string.setting_saved, Toast.LENGTH_SHORT).show();
		}
	}
	
	/**
	 * Shows the dialog before the work, deletes files off the UI thread, then dismisses the dialog
	 * and toasts on the UI thread.
	 */
	public class ClearCacheTask extends AsyncTask<Void, Void, String> {

		@Override
		protected void onPreExecute() {
			alertDialog.show();
			super.onPreExecute();
		}

		@Override
		protected void onPostExecute(String result) {
			super.onPostExecute(result);
			alertDialog.dismiss();
			Toast.makeText(ActivitySetting.this, R.string.clear_success, Toast.LENGTH_SHORT).show();
		}

		@Override
		protected String doInBackground(Void... arg0) {
			// Only plain files directly inside the cache directory are deleted; subdirectories
			// stay, and a null listFiles result is skipped.
			File cache = new File(Tool.getCachePath());
			File[] childFile;
			if(cache.isDirectory()){
				childFile = cache.listFiles();
				if(childFile !=null && childFile.length!=0){
					for(File f:childFile){
						if(!f.isDirectory()){
							f.delete();
						}
					}
				}
			}
			return null;
		}
	}

	/**
	 * These initializers run at construction, before onCreate, so the defaults hold if the package
	 * lookup fails.
	 */
	private int lCode = 0;
	private String lName = "";

}
