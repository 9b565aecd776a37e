/*
 * Shows the signed-in user's profile screen and lets the user edit it or replace the avatar. Each
 * onStart queues a person_inf POST, and when its reply has e == 0, onE0 fills the avatar, sex
 * icon, name, info and love text, wraps up to ten tags into rows, stores label and infs for the
 * edit screens, and reloads the comment list. Picking an image returns through onActivityResult,
 * which shrinks it into bytes and starts MyThread. That thread uploads the bytes under a new key
 * kept in ava and, on success, queues a mod_inf request whose reply shows the new avatar. bytes
 * and ava are written on one thread and read on another.
 */
package com.brarirex.ninetys;

import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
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
import com.brarirex.ninetys.lib.SelfImageLoader;
import com.orhanobut.dialogplus.DialogPlus;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPerson extends Activity implements View.OnClickListener {
	private SelfImageLoader imageLoader;
	private ImageView ivMyIcon, ivMySex;
	private TextView tvMyName, tvMyInf, tvMyLove;
	private AdapterPersonList adapter;
	private String[] label, infs;
	private LinearLayout llLabel;
	/**
	 * Avatar key from the last successful profile reply. Empty means no avatar, so "view large
	 * avatar" shows a toast instead of opening the album.
	 */
	private String icon="";

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person);
		MainApplication.getInstance().addAtt(this);
		ImageView ivBack = (ImageView) findViewById(R.id.ivPBack);
		ivBack.setOnClickListener(this);
		ImageView ivSetting = (ImageView) findViewById(R.id.ivPSetting);
		ivSetting.setOnClickListener(this);
		ivMyIcon = (ImageView) findViewById(R.id.ivPMyIcon);
		ivMyIcon.setOnClickListener(this);
		ivMySex = (ImageView) findViewById(R.id.ivPMySex);
		ImageView ivMyInfMod = (ImageView) findViewById(R.id.ivPMyInfMod);
		ivMyInfMod.setOnClickListener(this);
		tvMyName = (TextView) findViewById(R.id.tvPCom);
		tvMyInf = (TextView) findViewById(R.id.tvPComName);
		tvMyLove = (TextView) findViewById(R.id.tvPComLove);
		ListView lvMessage = (ListView) findViewById(R.id.lvPMessage);
		View rlHeader = View.inflate(this, R.layout.header_activity_person,
				null);
		LinearLayout llPMyLabMod = (LinearLayout) rlHeader
				.findViewById(R.id.llPMyLabMod);
		llPMyLabMod.setOnClickListener(this);
		llLabel = (LinearLayout) rlHeader.findViewById(R.id.llLabel);
		// The header holding the tags is added before setAdapter, which ListView requires on older
		// Android versions. Adapter rows therefore sit one position below their list positions.
		lvMessage.addHeaderView(rlHeader);
		adapter = new AdapterPersonList(this);
		lvMessage.setAdapter(adapter);
		// Set here and used only from onE0 and onAE0, which run on network replies after onStart,
		// so it is never null by then.
		imageLoader=MainApplication.getInstance().getSelfImageLoader();
	}

	/**
	 * Builds the profile fetch. A reply with e == 0 goes to onE0, and any other code shows the
	 * generic error toast. Malformed JSON and network errors are only logged and leave the screen
	 * as it was.
	 */
	private NStringRequest myInfRequest() {
		return new NStringRequest(Request.Method.POST,
				InterfaceInputParams.getInterfaceUrl("person_inf"),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						Tool.logd("person_inf", result);
						JSONObject jo;
						try {
							jo = new JSONObject(result);
							int e = jo.getInt("e");
							switch (e) {
							case 0:
								onE0(jo);
								break;
							default:
								onNE0();
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						Tool.loge("person_inf", "VolleyError");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return InterfaceInputParams.person_inf("");
			}
		};
	}

	/**
	 * Builds the request that stores the new avatar key on the server. Volley calls getParams only
	 * when it sends the request, so it reads whatever ava holds then, which MyThread sets before
	 * queuing.
	 */
	private NStringRequest avaRequest() {
		return new NStringRequest(Request.Method.POST,
				InterfaceInputParams.getInterfaceUrl("mod_inf"),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Tool.logd("mod_inf_ava", response);
						try {
							JSONObject jo = new JSONObject(response);
							int e = jo.getInt("e");
							switch (e) {
							case 0:
								onAE0();
								break;
							default:
								onNE0();
							}
						} catch (JSONException e1) {
							e1.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						Tool.loge("mod_inf_ava", "VolleyError");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return InterfaceInputParams.mod_inf_ava(Session.getSnId(), ava,
						"ava");
			}
		};
	}
	/**
	 * Compressed image made on the UI thread in onActivityResult and read by MyThread during the
	 * upload.
	 */
	private byte[] bytes;
	private String ava;
	/**
	 * Runs on a successful mod_inf reply and displays the key in ava. icon is not changed here; it
	 * is refreshed only by the next person_inf reply in onE0.
	 */
	public void onAE0() {
		imageLoader.DisplayImage(
				MainApplication.getInstance().getDownloadUrl(ava), ivMyIcon, false, 1);
		Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
	}

	/**
	 * The screen is filled step by step, so if a key is missing partway, the JSONException is
	 * logged and the views already set keep their new values while later ones keep their old
	 * values.
	 */
	public void onE0(Object jo) {
		try {
			JSONObject job = ((JSONObject) jo).getJSONObject("data");
			icon=job.getString("avatar_url");
			if (!icon.equals("")) {
				imageLoader.DisplayImage(
						MainApplication.getInstance().getDownloadUrl(icon), ivMyIcon, false, 1);
			} else {
				ivMyIcon.setImageResource(R.drawable.ic_default1);
			}
			// A sex value of 1 shows the boy icon, and any other number shows the girl icon.
			int sex = Integer.valueOf(job.getString("sex"));
			if (sex == 1) {
				ivMySex.setImageResource(R.drawable.icon_boy);
			} else {
				ivMySex.setImageResource(R.drawable.icon_girl);
			}
			tvMyName.setText(job.getString("nickname"));
			// Province and city are joined without a separator. For example, age "23", province
			// "P", city "C" and address "A" give "23/PC/A".
			tvMyInf.setText(String.format("%s/%s%s/%s", job.getString("age"),
					job.getString("province"), job.getString("city"),
					job.getString("address")));
			tvMyLove.setText(String.format("%s%s%s", getString(R.string.left_kuohao), job.getString("love"), getString(R.string.right_kuohao)));
			// Always ten entries. Empty strings mark unused tag slots and are skipped when the
			// rows are built.
			label = new String[] { job.getString("label1"), job.getString("label2"),
					job.getString("label3"), job.getString("label4"),
					job.getString("label5"), job.getString("label6"),
					job.getString("label7"), job.getString("label8"),
					job.getString("label9"), job.getString("label10") };
			// 标签的显示
			llLabel.removeAllViews();
			// The wrap rule treats cot * 2 + len as the width of a row in characters, with cot
			// counting gaps. cot starts at -1 so the first tag adds no gap. For example, at width
			// 720, lenLimit is 30. With tags of length 4 the totals are 4, 10, 16, 22 and 28, and
			// the sixth tag would reach 34, so it starts a new row.
			int cot = -1;
			int len = 0;
			int lenLimit = Tool.getDisWidth(this) / 24;
			LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.MATCH_PARENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(
					LinearLayout.LayoutParams.WRAP_CONTENT,
					LinearLayout.LayoutParams.WRAP_CONTENT);
			lllp.setMargins(0, 0, 0, 10);
			tvlp.setMargins(0, 0, 5, 0);
			LinearLayout llt = new LinearLayout(this);
			llt.setLayoutParams(lllp);
			llt.setOrientation(LinearLayout.HORIZONTAL);
			// The first row is added before the loop so that tags have a container even if no wrap
			// happens. If the very first tag alone exceeds lenLimit, it moves to a new row and
			// this first row stays empty.
			llLabel.addView(llt);
			for (String aLabel : label) {
				if (!aLabel.equals("")) {
					cot++;
					len += aLabel.length();
					if (cot * 2 + len > lenLimit) {
						llt = new LinearLayout(this);
						llt.setLayoutParams(lllp);
						llt.setOrientation(LinearLayout.HORIZONTAL);
						llLabel.addView(llt);
						cot = 0;
						// The tag that caused the wrap becomes the first item of the new row. A
						// tag longer than lenLimit still gets placed, alone on its row.
						len = aLabel.length();
					}
					TextView tv = new TextView(this);
					tv.setLayoutParams(tvlp);
					tv.setPadding(10, 0, 10, 0);
					tv.setBackgroundResource(R.drawable.biaoqian);
					tv.setSingleLine(true);
					tv.setTextColor(getResources().getColor(R.color.main));
					tv.setTextSize(12);
					tv.setText(aLabel);
					llt.addView(tv);
				}
			}
			// Seventeen values passed by position to the edit screen, so changing this order
			// changes what that screen receives at each index.
			infs = new String[] { job.getString("nickname"),
					job.getString("sex"), job.getString("age"),
					job.getString("love"), job.getString("province"),
					job.getString("city"), job.getString("address"),
					job.getString("label1"), job.getString("label2"),
					job.getString("label3"), job.getString("label4"),
					job.getString("label5"), job.getString("label6"),
					job.getString("label7"), job.getString("label8"),
					job.getString("label9"), job.getString("label10"), };
			JSONArray arr = job.getJSONArray("comments");
			// The old comments are cleared before the new ones are added, so each reload replaces
			// the list rather than appending to it.
			adapter.reset();
			for (int i = 0; i < arr.length(); i++) {
				Map<String, String> comData = new HashMap<>();
				JSONObject jos = arr.getJSONObject(i);
				comData.put("tvPComName", jos.getString("nickname"));
				comData.put("tvPComTime", jos.getString("time"));
				comData.put("tvPCom", jos.getString("content"));
				comData.put("tvPId", jos.getString("id"));
				adapter.addData(comData);
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void onNE0() {
		Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		// Before the first successful profile reply, infs and label are still null, and the edit
		// screens opened below receive null extras.
		case R.id.ivPBack:
			finish();
			break;
		case R.id.ivPSetting:
			Intent intent2 = new Intent();
			intent2.setClass(ActivityPerson.this, ActivitySetting.class);
			startActivity(intent2);
			break;
		case R.id.ivPMyInfMod:
			if (!Tool.isNetworkAvailable(this)) {
				Toast.makeText(ActivityPerson.this,
						getString(R.string.network_not), Toast.LENGTH_SHORT)
						.show();
				return;
			} 
			Intent intent3 = new Intent();
			intent3.setClass(ActivityPerson.this, ActivityPersonModify.class);
			intent3.putExtra("infs", infs);
			intent3.putExtra("user_id", "");
			intent3.putExtra("where", "person");
			startActivity(intent3);
			break;
		case R.id.ivPMyIcon:
			if (!Tool.isNetworkAvailable(this)) {
				Toast.makeText(ActivityPerson.this,
						getString(R.string.network_not), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			DialogPlus.newDialog(this)
					.setAdapter(
							new ArrayAdapter<String>(this,
									android.R.layout.simple_list_item_1,new String[]{"查看大头像", "更换头像"}))
					.setOnItemClickListener(new OnItemClickListener() {
						@Override
						public void onItemClick(DialogPlus dialog, Object item,
								View view, int position) {
							dialog.dismiss();
							// Position 0 is "view large avatar" and position 1 is "change avatar",
							// matching the order of the string array given to the adapter.
							if (position == 0) {
								// 查看大头像
								if (!icon.equals("")) {
									ArrayList<String> imagel = new ArrayList<>();
									imagel.add(icon);
									Intent intent = new Intent();
									intent.setClass(ActivityPerson.this,
											ActivityAlbum.class);
									intent.putExtra("pos", "0");
									intent.putExtra("imagel", imagel);
									intent.putExtra("where", "person");
									startActivity(intent);
								} else {
									Toast.makeText(ActivityPerson.this,
											R.string.have_no_icon,
											Toast.LENGTH_SHORT).show();
								}
							} else {
								// 更换头像
								Intent intent = new Intent(Intent.ACTION_PICK,
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
								intent.setDataAndType(
										MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
										"image/*");
								// Request code 1 is the value onActivityResult checks before
								// handling the picked image.
								startActivityForResult(intent, 1);
							}
						}
					}).create().show();
			break;
		case R.id.llPMyLabMod:
			if (!Tool.isNetworkAvailable(this)) {
				Toast.makeText(ActivityPerson.this,
						getString(R.string.network_not), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			Intent intent1 = new Intent();
			intent1.setClass(ActivityPerson.this, ActivityLabelSelect.class);
			intent1.putExtra("label", label);
			intent1.putExtra("user_id", "");
			startActivity(intent1);
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == RESULT_OK && requestCode == 1) {
			String filePath = "";
			String scheme = data.getScheme();
			// A file URI already carries the path. A content URI is resolved through the DATA
			// column. filePath stays empty if the cursor is null, has no DATA column, row or path, or
			// the scheme is unknown, and then nothing is uploaded.
			if (scheme.equals(ContentResolver.SCHEME_FILE)) {
				filePath = data.getData().getPath();
			} else if (scheme.equals(ContentResolver.SCHEME_CONTENT)) {
				filePath = Tool.getImagePath(this, data.getData());
			} else {
				Toast.makeText(this, R.string.image_not_recognition,
						Toast.LENGTH_SHORT).show();
			}
			// filePath is still empty for an unknown scheme, so only the toast above appears and
			// nothing is uploaded.
			if (!filePath.equals("")) {
				try {
					// Any exception while shrinking the image is reported as "image too big", and
					// no upload thread is started.
					bytes = Tool.getSmallByte(filePath, 512, 512, 300);
					new MyThread().start();
					Toast.makeText(ActivityPerson.this, R.string.upload_image,
							Toast.LENGTH_SHORT).show();
				} catch (Exception e) {
					e.printStackTrace();
					Toast.makeText(ActivityPerson.this, R.string.image_too_big,
							Toast.LENGTH_SHORT).show();
				}
			}
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("person");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("person");
	}

	@Override
	protected void onStart() {
		super.onStart();
		// Runs each time the activity becomes visible again, so returning from the edit or tag
		// screens reloads the profile.
		MainApplication.getInstance().addToRequestQueue(myInfRequest(),
				"activityPerson");
	}

	/**
	 * Does the upload off the UI thread because put returns its Response directly, so it blocks
	 * until the transfer ends.
	 */
	class MyThread extends Thread {
		@Override
		public void run() {
			super.run();
			try {
				// Session id plus the current milliseconds gives each upload a new key. ava is
				// written here on the worker thread and read later by avaRequest and onAE0.
				ava = Session.getSnId()
						+ String.valueOf(System.currentTimeMillis());
				com.qiniu.http.Response res = MainApplication.getInstance()
						.getUploadManager()
						.put(bytes, ava,
								MainApplication.getInstance().getUpToken(ava));
				// If the response is not OK, nothing is queued and no toast is shown. Only an
				// exception produces the failure toast.
				if (res.isOK()) {
					MainApplication.getInstance().addToRequestQueue(avaRequest());
				}
			} catch (Exception e) {
				Tool.loge("QiniuException", "uploadError");
				// Toasts must be shown from the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ActivityPerson.this, R.string.upload_fail_try_later, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
}
