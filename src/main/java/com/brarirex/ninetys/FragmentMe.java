/*
 * Shows the signed-in user's profile: avatar, sex icon, name, location line, labels wrapped into
 * rows, and a list of received comments, reloaded from the server on every onStart through
 * myInfRequest and onE0. A changed avatar takes this path: the gallery picker, then
 * onActivityResult, which shrinks the image into bytes, then MyThread, which uploads them to the
 * Qiniu storage and sets ava, then avaRequest, which reports the new key, then onAE0, which shows
 * it. A voice clip is recorded with the single shared recorder while a dialog button is held, then
 * uploaded by VoiceThread and registered by voiceRequest, and onVE0 closes the dialog. The icon,
 * label and infs fields are filled by onE0 and read later by the click handlers, so those handlers
 * see the values from the last successful load.
 */
package com.brarirex.ninetys;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.model.UserInfo;
import cn.jpush.im.api.BasicCallback;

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
import com.orhanobut.dialogplus.DialogPlusBuilder;
import com.orhanobut.dialogplus.OnItemClickListener;
import com.orhanobut.dialogplus.ViewHolder;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentMe extends Fragment implements View.OnClickListener{
	
	/**
	 * Activity captured in onCreateView; every callback and background thread uses it for toasts,
	 * views and resources.
	 */
	private Context ct;
	
	private ImageView ivMyIcon,ivMySex;
	private TextView tvMyName,tvMyInf,tvMyLove;
	private AdapterPersonList adapter;
	/**
	 * icon is the current avatar key, and empty means no avatar, so viewing the big avatar shows a
	 * toast instead. ava is the key of the latest upload, written by MyThread and read by
	 * avaRequest's params and onAE0.
	 */
	private String icon = "",ava;
	private SelfImageLoader imageLoader;
	/**
	 * Downscaled image from onActivityResult, handed to MyThread for upload.
	 */
	private byte[] bytes;
	private LinearLayout llLabel;
	/**
	 * label holds the ten label values and infs holds seventeen profile values in a fixed order.
	 * Both stay null until onE0 first succeeds, so the edit screens get null extras if opened
	 * earlier.
	 */
	private String[] label,infs;
	
	/**
	 * One recorder serves every recording; it is reset after each attempt and released in
	 * onDestroy.
	 */
	private MediaRecorder recorder;
	private DialogPlus dp;
	/**
	 * The difference stopTime minus startTime is the clip length in milliseconds.
	 */
	private long startTime = 0,stopTime = 0;
	/**
	 * Whole seconds by integer division, e.g. 2500 ms gives 2.
	 */
	private int voiceTime = 0;
	private String voiceAddr;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The label header is added to the list before setAdapter, because older Android versions
		// reject addHeaderView once an adapter is set.
		View v = inflater.inflate(R.layout.fragment_me, container, false);
		
		ct = getActivity();
		
		ImageView ivSetting = (ImageView) v.findViewById(R.id.ivPSetting);
		ivSetting.setOnClickListener(this);
		
		ivMyIcon = (ImageView) v.findViewById(R.id.ivPMyIcon);
		ivMyIcon.setOnClickListener(this);
		
		ImageView ivMyIcon22 = (ImageView) v.findViewById(R.id.ivPMyIcon22);
		ivMyIcon22.setOnClickListener(this);
		AnimationDrawable ivMyIcon22A = (AnimationDrawable) ivMyIcon22.getBackground();
		
		ivMySex = (ImageView) v.findViewById(R.id.ivPMySex);
		
		ImageView ivMyInfMod =(ImageView) v.findViewById(R.id.ivPMyInfMod);
		ivMyInfMod.setOnClickListener(this);
		
		tvMyName = (TextView) v.findViewById(R.id.tvPCom);
		tvMyInf = (TextView) v.findViewById(R.id.tvPComName);
		tvMyLove = (TextView) v.findViewById(R.id.tvPComLove);
		
		ListView lvMessage = (ListView) v.findViewById(R.id.lvPMessage);
		
		View rlHeader = View.inflate(ct, R.layout.header_activity_person, null);
		LinearLayout llPMyLabMod = (LinearLayout) rlHeader.findViewById(R.id.llPMyLabMod);
		llPMyLabMod.setOnClickListener(this);
		llLabel = (LinearLayout) rlHeader.findViewById(R.id.llLabel);
		
		lvMessage.addHeaderView(rlHeader);
		
		adapter = new AdapterPersonList(ct);
		lvMessage.setAdapter(adapter);
		
		imageLoader = MainApplication.getInstance().getSelfImageLoader();
		recorder = new MediaRecorder();
		
		return v;
	}
	
	//“我的信息”request
	private NStringRequest myInfRequest(){
		// POSTs to person_inf. The integer "e" in the reply picks the handler: 0 goes to onE0, and
		// 1, 2 and any other code go to the shared Tool handlers under the same tag. An unparsable
		// reply or a network error is only logged.
		return new NStringRequest(Request.Method.POST, InterfaceInputParams.getInterfaceUrl("person_inf"),  
				new Response.Listener<String>(){
					public void onResponse(String result){
						Tool.logd("person_inf", result);
						try {
							JSONObject jsonObject = new JSONObject(result);
							int e = jsonObject.getInt("e");
							switch (e) {
							case 0:
								onE0(jsonObject);
								break;
							case 1:
								Tool.onE1("person_inf", ct);
								break;
							case 2:
								Tool.onE2("person_inf", ct);
								break;
							default:
								Tool.onEO("person_inf", ct);
								break;
						}
							} catch (JSONException e) {
								e.printStackTrace();
						}
					}
				},  
				new Response.ErrorListener() {  
					public void onErrorResponse(VolleyError error) {  
						error.printStackTrace();
						Tool.loge("person_inf","VolleyError");
					}  
				}) {
			@Override  
				protected Map<String, String> getParams() throws AuthFailureError {
					return InterfaceInputParams.person_inf("");	
				}	
		};
	}
	
	/**
	 * Any missing key throws JSONException and stops the method at that point, so views not yet
	 * reached keep their old values.
	 */
	public void onE0(Object obj){
		try {
			JSONObject json = (JSONObject) obj;
			JSONObject data = json.getJSONObject("data");
			icon = data.getString("avatar_url");
			// An empty avatar_url shows the default drawable instead of loading a URL.
			if(!icon.equals("")){
				imageLoader.DisplayImage(MainApplication.getInstance().getDownloadUrl(icon), ivMyIcon, false,1);
			}else{
				ivMyIcon.setImageResource(R.drawable.ic_default1);
			}
			// Sex "1" shows the boy icon; any other number shows the girl icon.
			if(Integer.valueOf(data.getString("sex")) == 1){
				ivMySex.setImageResource(R.drawable.icon_boy);
			}else{
				ivMySex.setImageResource(R.drawable.icon_girl);
			}
			tvMyName.setText(data.getString("nickname"));
			// Produces age, then province and city joined, then address, e.g. age 25 gives "25/" +
			// province + city + "/" + address.
			tvMyInf.setText(String.format("%s/%s%s/%s", data.getString("age"),data.getString("province"),data.getString("city"),data.getString("address")));
			tvMyLove.setText(String.format("%s%s%s", ct.getString(R.string.left_kuohao),data.getString("love"),ct.getString(R.string.right_kuohao)));
			
			label = new String[]{data.getString("label1"),data.getString("label2"),data.getString("label3"),data.getString("label4"),
					data.getString("label5"),data.getString("label6"),data.getString("label7"),
					data.getString("label8"),data.getString("label9"),data.getString("label10"),};
			// Old rows are cleared first, because onE0 runs again on every onStart.
			llLabel.removeAllViews();
			// lenLimit is a rough count of characters per row, e.g. 720 px gives 30. The variable
			// cot counts the labels already in the row, each costing two extra characters. With
			// three labels of ten characters the totals are 10, then 1*2+20=22, then 2*2+30=34,
			// which is over 30, so the third label starts a new row with cot 0 and len 10.
			int cot = -1,len = 0,lenLimit = (Tool.getDisWidth(ct)/24);
			LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
	                  LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(
	                  LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
			// Rows are 10 px apart and labels within a row are 5 px apart.
			lllp.setMargins(0, 0, 0, 10);
			tvlp.setMargins(0, 0, 5, 0);
			LinearLayout llt = new LinearLayout(ct);
			llt.setLayoutParams(lllp);
			llt.setOrientation(LinearLayout.HORIZONTAL);
			llLabel.addView(llt);
			for(String aLabel:label){
				// Empty label slots are skipped and count toward neither the row length nor the
				// label count.
				if(!aLabel.equals("")){
					cot++;
					len += aLabel.length();
					if((cot*2+len) > lenLimit){
						llt = new LinearLayout(ct);
						llt.setLayoutParams(lllp);
						llt.setOrientation(LinearLayout.HORIZONTAL);
						llLabel.addView(llt);
						cot = 0;
						len = aLabel.length();
					}
					TextView tv = new TextView(ct);
					tv.setLayoutParams(tvlp);
					tv.setPadding(10, 0, 10, 0);
					tv.setBackgroundResource(R.drawable.biaoqian);
					tv.setSingleLine(true);
					tv.setTextColor(ct.getResources().getColor(R.color.main));
					tv.setTextSize(12);
					tv.setText(aLabel);
					llt.addView(tv);
				}
			}
			
			// The order here (nickname, sex, age, love, province, city, address, label1 to
			// label10) is what ActivityPersonModify receives as "infs".
			infs = new String[]{data.getString("nickname"),data.getString("sex"),data.getString("age"),data.getString("love"),
					data.getString("province"),data.getString("city"),data.getString("address"),data.getString("label1"),data.getString("label2"),data.getString("label3"),
					data.getString("label4"),data.getString("label5"),data.getString("label6"),data.getString("label7"),data.getString("label8"),data.getString("label9"),data.getString("label10")};
			
			JSONArray comments = data.getJSONArray("comments");
			// The adapter is emptied before refilling, so reloading on each start does not
			// duplicate comments.
			adapter.reset();
			for(int i = 0;i < comments.length();i++){
				Map<String, String> comData = new HashMap<String, String>();
				JSONObject comment = comments.getJSONObject(i);
				comData.put("tvPComName", comment.getString("nickname"));
				comData.put("tvPComTime", comment.getString("time"));
				comData.put("tvPCom", comment.getString("content"));
				comData.put("tvPId", comment.getString("id"));
				adapter.addData(comData);
			}
			adapter.notifyDataSetChanged();
			
			// getMyInfo returns null when no chat user is logged in, and the nickname sync is then
			// skipped. The update result is ignored.
			UserInfo userInfo = JMessageClient.getMyInfo();
			if (userInfo != null) {
				userInfo.setNickname(data.getString("nickname"));
				JMessageClient.updateMyInfo(UserInfo.Field.nickname, userInfo, new BasicCallback() {
					@Override
					public void gotResult(int arg0, String arg1) {
					}
				});
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	//修改头像request
	private NStringRequest avaRequest(){
		// Same "e" dispatch as myInfRequest. The params read ava when the request is sent, so they
		// carry the key MyThread just uploaded.
		return new NStringRequest(Request.Method.POST, InterfaceInputParams.getInterfaceUrl("mod_inf"),  
				new Response.Listener<String>(){
					public void onResponse(String result){
						Tool.logd("mod_inf_ava", result);
						try {
							JSONObject jsonObject = new JSONObject(result);
							int e = jsonObject.getInt("e");
							switch (e) {
							case 0:
								onAE0();
								break;
							case 1:
								Tool.onE1("mod_inf_ava", ct);
								break;
							case 2:
								Tool.onE2("mod_inf_ava", ct);
								break;
							default:
								Tool.onEO("mod_inf_ava", ct);
								break;
						}
							} catch (JSONException e) {
								e.printStackTrace();
						}
					}
				},  
				new Response.ErrorListener() {  
					public void onErrorResponse(VolleyError error) {  
						error.printStackTrace();
						Tool.loge("mod_inf_ava","VolleyError");
					}  
				}) {
			@Override  
				protected Map<String, String> getParams() throws AuthFailureError {
					return InterfaceInputParams.mod_inf_ava(Session.getSnId(), ava, "ava");	
				}	
		};
	}
	/**
	 * Setting icon here lets "view big avatar" open the new image without a reload.
	 */
	public void onAE0(){
		icon = ava;
		imageLoader.DisplayImage(MainApplication.getInstance().getDownloadUrl(ava), ivMyIcon, false,1);
		Toast.makeText(ct, R.string.modify_success, Toast.LENGTH_SHORT).show();
	}
	
	//发送音频请求
	private NStringRequest voiceRequest(final String voiceAddr){
		return new NStringRequest(Request.Method.POST, InterfaceInputParams.getInterfaceUrl("new_voice"),  
				new Response.Listener<String>(){
					public void onResponse(String result){
						Tool.logd("new_voice", result);
						try {
							JSONObject jsonObject = new JSONObject(result);
							int e = jsonObject.getInt("e");
							switch (e) {
							case 0:
								onVE0();
								break;
							case 1:
								Tool.onE1("new_voice", ct);
								break;
							case 2:
								Tool.onE2("new_voice", ct);
								break;
							default:
								Tool.onEO("new_voice", ct);
								break;
						}
							} catch (JSONException e) {
								e.printStackTrace();
						}
					}
				},  
				new Response.ErrorListener() {  
					public void onErrorResponse(VolleyError error) {  
						error.printStackTrace();
						Tool.loge("new_voice","VolleyError");
					}  
				}) {
			@Override  
				protected Map<String, String> getParams() throws AuthFailureError {
					return InterfaceInputParams.new_voice(voiceAddr);	
				}	
		};
	}
	/**
	 * dp is the dialog from the latest voice-button click; it is dismissed only if still open.
	 */
	public void onVE0(){
		Toast.makeText(ct, R.string.upload_success, Toast.LENGTH_SHORT).show();
		if(dp.isShowing())
			dp.dismiss();
	}
	
	@Override
	public void onClick(View v) {
		// Every branch except settings first checks the network and shows a toast when it is down.
		switch (v.getId()) {
		case R.id.ivPSetting:
			Intent intent = new Intent();
			intent.setClass(ct, ActivitySetting.class);
			startActivity(intent);
			break;
		case R.id.ivPMyIcon:
			if(Tool.isNetworkAvailable(ct)){
				String[] items = new String[]{getString(R.string.watch_big_avatar),getString(R.string.change_avatar)};
				DialogPlus.newDialog(ct)
		        .setAdapter(new ArrayAdapter<String>(ct,android.R.layout.simple_list_item_1,items))
		        .setOnItemClickListener(new OnItemClickListener() {
					@Override
					public void onItemClick(DialogPlus dialog, Object item,View view, int position) {
						dialog.dismiss();
						// Item 0 views the big avatar and item 1 opens the gallery. Request code 1
						// is the one onActivityResult checks.
						if(position == 0){
							if(!icon.equals("")){
								Intent intent = new Intent();
								intent.setClass(ct, ActivityPicture.class);
								intent.putExtra("image", icon);
								startActivity(intent);
							}else{
								Toast.makeText(ct, R.string.have_no_icon, Toast.LENGTH_SHORT).show();
							}
						}else{
							Intent intent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
							intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
							startActivityForResult(intent, 1);
						}
					}
				}).create().show();
			}else{
				Toast.makeText(ct, getString(R.string.network_not), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ivPMyIcon22:
			if(Tool.isNetworkAvailable(ct)){
				DialogPlusBuilder dpBuilder = DialogPlus.newDialog(ct);
				// Reuses the include_send_message layout and relies on its child order: child 0 is
				// hidden, child 1 is the notice text, and child 2 is a row holding the left
				// animation, the record button and the right animation. Reordering that layout
				// breaks these casts.
				dp = dpBuilder
						.setContentHolder(new ViewHolder(R.layout.include_send_message))
						.create();
				LinearLayout ll = (LinearLayout) dp.getHolderView();
				ll.getChildAt(0).setVisibility(View.GONE);
				
				final TextView tvRecNotice = (TextView) ll.getChildAt(1);
				tvRecNotice.setVisibility(View.VISIBLE);
				ll.getChildAt(2).setVisibility(View.VISIBLE);
				
				ImageView ivRecL = (ImageView) ((LinearLayout)ll.getChildAt(2)).getChildAt(0);
				final AnimationDrawable adL = (AnimationDrawable) ivRecL.getBackground();
				ImageView ivRecR = (ImageView) ((LinearLayout)ll.getChildAt(2)).getChildAt(2);
				final AnimationDrawable adR = (AnimationDrawable) ivRecR.getBackground();
				Button btRec = (Button) ((LinearLayout)ll.getChildAt(2)).getChildAt(1);
				// Returning true consumes ACTION_DOWN, so the button goes on to receive the
				// matching ACTION_UP or ACTION_CANCEL.
				btRec.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View view, MotionEvent event) {
						if(event.getAction() == MotionEvent.ACTION_DOWN){
							adL.start();
							adR.start();
							// This one name is both the local recording file (via Tool.getRecPath)
							// and the upload key. VoiceThread keeps its own copy for the upload and
							// voiceRequest, so a new recording does not change it.
							voiceAddr = "amr"+Session.getSnId()+ System.currentTimeMillis();
				            try{
				            	recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				            	recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
				            	recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				            	recorder.setOutputFile(Tool.getRecPath(voiceAddr));
				            	recorder.prepare();
				            	recorder.start();
				            	// startTime is set only after start() succeeds. ACTION_UP and
				            	// ACTION_CANCEL treat a non-zero startTime as "a recording is running".
				            	startTime = System.currentTimeMillis();
				            	tvRecNotice.setText(R.string.recording);
				            }catch(Exception e){
				               e.printStackTrace();
				            	// reset() returns the recorder to its idle state so the next
				            	// ACTION_DOWN can configure it again.
				            	recorder.reset();
								Toast.makeText(ct, R.string.record_fail, Toast.LENGTH_SHORT).show();
				            }
				          }else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL){
				        	adL.stop();
 				        	adR.stop();
 				        	adL.selectDrawable(0);
 				        	adR.selectDrawable(0);
 				        	if(startTime != 0){
 				        		try{
 				        			stopTime = System.currentTimeMillis();
 				        			recorder.stop();
 				        			// A clip under one second, e.g. 800 ms, only shows a toast and
 				        			// is not uploaded. One of 2500 ms sets voiceTime to 2 and
 				        			// starts VoiceThread.
 				        			if((stopTime-startTime)<1000){
 				        				Toast.makeText(ct, R.string.time_too_short, Toast.LENGTH_SHORT).show();
 				        			}else{
 									voiceTime = (int) ((stopTime-startTime)/1000);
 									startTime = 0;
 				        				tvRecNotice.setText(R.string.uploading);
 				        				new VoiceThread().start();
 				        			}
 								} catch (Exception e) {
 									e.printStackTrace();
 								}
 				        		// Reset runs after every stop attempt, whether it succeeded or
 				        		// threw, so the next press can configure the recorder again.
 				        		recorder.reset();
 				        		tvRecNotice.setText(R.string.press_and_speak);
 				        	}
				          }
						return true;
					}
				});
				
				dp.show();
			}else{
				Toast.makeText(ct, getString(R.string.network_not), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.ivPMyInfMod:
			if(Tool.isNetworkAvailable(ct)){
				Intent intent3 = new Intent();
				intent3.setClass(ct, ActivityPersonModify.class);
				intent3.putExtra("infs", infs);
				intent3.putExtra("user_id", "");
				intent3.putExtra("where", "person");
				startActivity(intent3);
			}else{
				Toast.makeText(ct, getString(R.string.network_not), Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.llPMyLabMod:
			if(Tool.isNetworkAvailable(ct)){
				Intent intent2 = new Intent();
				intent2.setClass(ct, ActivityLabelSelect.class);
				intent2.putExtra("label", label);
				intent2.putExtra("user_id", "");
				startActivity(intent2);
			}else{
				Toast.makeText(ct, getString(R.string.network_not), Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			// Request code 1 comes from the avatar picker in onClick.
			if (requestCode == 1) {
				String filePath = "";
				// A file URI carries the path directly. A content URI is resolved through the
				// MediaStore DATA column. A content URI with no such column, row or path, or any
				// other scheme, leaves filePath empty, so nothing is uploaded.
				if (data.getScheme().equals("file")) {
					filePath = data.getData().getPath();
				} else if (data.getScheme().equals("content")) {
					filePath = Tool.getImagePath(ct, data.getData());
				} else {
					Toast.makeText(ct, R.string.image_not_recognition, Toast.LENGTH_SHORT).show();
				}

				if (!filePath.equals("")) {
					try {
						// A failure while shrinking the image is reported as an image that is too
						// big, and no upload starts.
						bytes = Tool.getSmallByte(filePath, 512, 512, 300);
						new MyThread().start();
						Toast.makeText(ct, R.string.upload_image, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(ct, R.string.image_too_big, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		System.gc();
		// Page analytics are paired, starting in onResume and ending in onPause, so each visible
		// period counts as one page view.
		MobclickAgent.onPageEnd("fragmentMe"); 
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("fragmentMe");
	}
	
	@Override
	public void onStart() {
		super.onStart();
		// Queued on every start, so returning from the settings, modify or label screens reloads
		// the profile.
		MainApplication.getInstance().addToRequestQueue(myInfRequest(),"activityPerson");
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		// The recorder cannot be used after release; it is created again only in onCreateView.
		recorder.release();
	}
	
	/**
	 * Uploads the bytes under a new key made of the session id and the current time in
	 * milliseconds, and sends avaRequest only when the upload reports OK. A non-OK result ends
	 * silently; only an exception shows the failure toast.
	 */
	class MyThread extends Thread {
		public void run() {
			super.run();
			try {
				ava = Session.getSnId()+ String.valueOf(System.currentTimeMillis());
				com.qiniu.http.Response res = MainApplication.getInstance()
						.getUploadManager()
						.put(bytes, ava,MainApplication.getInstance().getUpToken(ava));
				if (res.isOK()) {
					MainApplication.getInstance().addToRequestQueue(avaRequest());
				}
			} catch (Exception e) {
				Tool.loge("QiniuException", "uploadError");
				// toasts have to be shown from the main thread
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ct, R.string.upload_fail_try_later, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	
	class VoiceThread extends Thread {
		/**
		 * The field initializer runs when the thread object is built on the UI thread in
		 * ACTION_UP, before start().
		 */
		private final String voiceAddr = FragmentMe.this.voiceAddr;
		public void run() {
			super.run();
			try {
				// Uploads the recorded file from its local path under the same key, and registers
				// it with voiceRequest only on an OK result.
				com.qiniu.http.Response res = MainApplication.getInstance().getUploadManager()
						.put(Tool.getRecPath(voiceAddr), voiceAddr,MainApplication.getInstance().getUpToken(voiceAddr));
				if (res.isOK()) {
					MainApplication.getInstance().addToRequestQueue(voiceRequest(voiceAddr));
				}
			} catch (Exception e) {
				Tool.loge("QiniuException", "uploadError");
				// toasts have to be shown from the main thread
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ct, R.string.upload_fail_try_later, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
	
}
