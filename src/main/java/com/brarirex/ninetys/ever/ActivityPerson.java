/*
 * Shows the signed-in user's own profile screen. Each onStart posts a person_inf request, and onE0
 * fills the avatar, sex icon, name, info line, wrapped label chips and comment list from the
 * reply, and also pushes the nickname to the JMessage account. Tapping the avatar offers a large
 * view or a gallery pick; the picked image is shrunk, uploaded to the Qiniu upload manager on
 * MyThread, and then registered with a mod_inf request. The recording icon opens a dialog whose
 * press-and-hold button records AMR audio with one shared MediaRecorder; takes of at least one
 * second are uploaded on VoiceThread and then registered with new_voice.
 */
package com.brarirex.ninetys.ever;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaRecorder;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.MotionEvent;
import android.view.View;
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
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.ActivityLabelSelect;
import com.brarirex.ninetys.ActivityPersonModify;
import com.brarirex.ninetys.ActivityPicture;
import com.brarirex.ninetys.ActivitySetting;
import com.brarirex.ninetys.AdapterPersonList;
import com.brarirex.ninetys.R;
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

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPerson extends Activity implements View.OnClickListener{

	/**
	 * ivPMyIcon22 is the icon that opens the voice-recording dialog in onClick.
	 */
	private ImageView ivMyIcon,ivMySex,ivPMyIcon22;
	private TextView tvMyName,tvMyInf,tvMyLove;
	private LinearLayout llLabel;

	/**
	 * Avatar key from the last profile reply; an empty string means no avatar, and both onE0 and
	 * the "view large" option test for that.
	 */
	private String icon = "";

	private AdapterPersonList adapter;

	private SelfImageLoader imageLoader;

	/**
	 * label holds the ten label slots and infs the seventeen profile fields from the last reply;
	 * both stay null until onE0 has run and are passed whole as intent extras.
	 */
	private String[] label,infs;

	/**
	 * Key of the most recent avatar upload, written on MyThread and read later by avaRequest's
	 * params and by onAE0.
	 */
	private String ava;
	
	/**
	 * Shrunk image data handed from onActivityResult to MyThread.
	 */
	private byte[] bytes;
	
	/**
	 * One MediaRecorder reused for every take; it must be reset after each take or failed start
	 * before it can be configured again, and it is released in onDestroy.
	 */
	private MediaRecorder recorder;
	/**
	 * ACTION_UP only stops and uploads when this is non-zero, which it becomes only after a
	 * successful start.
	 */
	private long startTime = 0;       //录音开始时间
	private long stopTime = 0;        //录音停止时间
	/**
	 * The recording dialog, replaced on every tap of the recording icon; onVE0 dismisses whichever
	 * one is current.
	 */
	private DialogPlus dp;
	/**
	 * Whole seconds of the last accepted take, truncated: 2500 ms gives 2.
	 */
	private int voiceTime = 0;
	
	/**
	 * File name and upload key of the current take, rebuilt on every press.
	 */
	private String voiceAddr;
	
	private AnimationDrawable ad;
	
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
		ivPMyIcon22 = (ImageView)findViewById(R.id.ivPMyIcon22);
		ivPMyIcon22.setOnClickListener(this);
		ad = (AnimationDrawable)ivPMyIcon22.getBackground();
		ivMySex = (ImageView) findViewById(R.id.ivPMySex);
		ImageView ivMyInfMod = (ImageView) findViewById(R.id.ivPMyInfMod);
		ivMyInfMod.setOnClickListener(this);
		tvMyName = (TextView) findViewById(R.id.tvPCom);
		tvMyInf = (TextView) findViewById(R.id.tvPComName);
		tvMyLove = (TextView) findViewById(R.id.tvPComLove);

		ListView lvMessage = (ListView) findViewById(R.id.lvPMessage);
		View rlHeader = View.inflate(this, R.layout.header_activity_person,
				null);
		LinearLayout llPMyLabMod = (LinearLayout) rlHeader.findViewById(R.id.llPMyLabMod);
		llPMyLabMod.setOnClickListener(this);
		llLabel = (LinearLayout) rlHeader.findViewById(R.id.llLabel);
		// The header is added before setAdapter, which older ListView versions require.
		lvMessage.addHeaderView(rlHeader);

		adapter = new AdapterPersonList(this);
		lvMessage.setAdapter(adapter);

		imageLoader = MainApplication.getInstance().getSelfImageLoader();

		// Created once here and configured anew on every press of the record button.
		recorder = new MediaRecorder();    //实例化录音对象
	}

	/**
	 * Builds the profile POST; the reply's "e" picks the handler: 0 goes to onE0, 1 and 2 to
	 * Tool.onE1 and Tool.onE2, and any other value to Tool.onEO. A reply that is not JSON or lacks
	 * "e" is only logged.
	 */
	private NStringRequest myInfRequest() {
		return new NStringRequest(Method.POST,
				InterfaceInputParams.getInterfaceUrl("person_inf"),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Tool.logd("person_inf", response);
						JSONObject json;
						int e;
						try {
							json = new JSONObject(response);
							e = json.getInt("e");
						} catch (JSONException ex) {
							ex.printStackTrace();
							return;
						}
						switch (e) {
						case 0:
							onE0(json);
							break;
						case 1:
							Tool.onE1("person_inf",ActivityPerson.this);
							break;
						case 2:
							Tool.onE2("person_inf",ActivityPerson.this);
							break;
						default:
							Tool.onEO("person_inf",ActivityPerson.this);
							break;
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						Tool.loge("person_inf", "VolleyError");
					}
				}) {  	
			protected Map<String, String> getParams()  
					throws AuthFailureError {  
				return InterfaceInputParams.person_inf("");  
			};  			
		};		
		
	}

	/**
	 * Any missing key throws a JSONException that is caught at the end, so the views set before
	 * the failing key keep their new values and the rest keep their old ones.
	 */
	public void onE0(Object o){
		try {
			JSONObject data = ((JSONObject)o).getJSONObject("data");
			icon = data.getString("avatar_url");
			if(!icon.equals("")) {
				imageLoader.DisplayImage(MainApplication.getInstance().getDownloadUrl(icon),
						ivMyIcon, false, 1);				
			}else {
				ivMyIcon.setImageResource(R.drawable.ic_default1);
			}
			// A sex of "1" shows the boy icon; any other number shows the girl icon.
			if(Integer.valueOf(data.getString("sex")) == 1) {
				ivMySex.setImageResource(R.drawable.icon_boy);
			}else {				
				ivMySex.setImageResource(R.drawable.icon_girl);
			}
			tvMyName.setText(data.getString("nickname"));
			// With age "20", province "A", city "B" and address "C", the line reads "20/AB/C".
			tvMyInf.setText(String.format("%s/%s%s/%s", data.getString("age"),data.getString("province"),data.getString("city"),data.getString("address")));
			tvMyLove.setText(String.format("%s%s%s", getString(R.string.left_kuohao),data.getString("love"),getString(R.string.right_kuohao)));
			label = new String[]{data.getString("label1"),data.getString("label2"),data.getString("label3")
					,data.getString("label4"),data.getString("label5"),data.getString("label6"),data.getString("label7")
					,data.getString("label8"),data.getString("label9"),data.getString("label10")};
			// Clearing first keeps repeated onStart reloads from stacking duplicate chips.
			llLabel.removeAllViews();			
			// cot is the number of chips already on the current row, len is their total character
			// count, and lenLimit is the budget, with 2 added per extra chip for spacing. If
			// Tool.getDisWidth returns 720, the limit is 30: three 10-character labels give 10,
			// then 1*2+20=22, then 2*2+30=34>30, so the third label starts a new row with cot 0
			// and len 10.
			int cot = -1,len = 0,lenLimit = Tool.getDisWidth(this)/24;
			LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,LinearLayout.LayoutParams.WRAP_CONTENT);
			lllp.setMargins(0, 0, 0, 10);
			tvlp.setMargins(0, 0, 5, 0);
			// The first row is added before the loop, so an empty row remains even when every
			// label is empty.
			LinearLayout llt = new LinearLayout(this);
			llt.setLayoutParams(lllp);
			llt.setOrientation(LinearLayout.HORIZONTAL);
			llLabel.addView(llt);			
			for (String aLabel : label) {
				// Empty slots are skipped and count toward neither cot nor len.
				if(aLabel.equals("")) {
					continue;
				}
				cot += 1;
				len += aLabel.length();
				if(cot * 2 + len > lenLimit) {
					llt = new LinearLayout(this);
					llt.setLayoutParams(lllp);
					llt.setOrientation(LinearLayout.HORIZONTAL);
					llLabel.addView(llt);
					cot = 0;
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
			
			// Seventeen entries in this fixed order: nickname, sex, age, love, province, city,
			// address, then label1 to label10.
			infs = new String[]{data.getString("nickname"),data.getString("sex"),
					data.getString("age"),
					data.getString("love"),data.getString("province"),
					data.getString("city"),data.getString("address")
					,data.getString("label1"),data.getString("label2"),data.getString("label3")
					,data.getString("label4"),data.getString("label5"),data.getString("label6")
					,data.getString("label7"),data.getString("label8"),data.getString("label9")
					,data.getString("label10")};

			// 刷新List
			JSONArray comments = data.getJSONArray("comments");
			// The old rows are dropped, the new ones are appended, and the list is notified once
			// at the end.
			adapter.reset();
			for (int i = 0; i < comments.length(); i++) {
				Map<String, String> comData = new HashMap<String, String>();
				JSONObject comment = comments.getJSONObject(i);
				comData.put("tvPComName", comment.getString("nickname"));
				comData.put("tvPComTime", comment.getString("time"));
				comData.put("tvPCom", comment.getString("content"));
				comData.put("tvPId", comment.getString("id"));
				adapter.addData(comData);
			}
			adapter.notifyDataSetChanged();
			
			// Skipped when getMyInfo returns null; the callback ignores the result of the update.
			UserInfo userInfo = JMessageClient.getMyInfo();
			if(userInfo != null) {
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

	/**
	 * Registers an uploaded avatar key through mod_inf; it is queued only by MyThread after a
	 * successful upload, and e=0 leads to onAE0.
	 */
	private NStringRequest avaRequest() {
		return new NStringRequest(Method.POST,
				InterfaceInputParams.getInterfaceUrl("mod_inf"),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Tool.logd("mod_inf_ava", response);
						int e;
						try {
							e = new JSONObject(response).getInt("e");
						} catch (JSONException ex) {
							ex.printStackTrace();
							return;
						}
						switch (e) {
						case 0:
							onAE0();
							break;
						case 1:
							Tool.onE1("mod_inf_ava",ActivityPerson.this);
							break;
						case 2:
							Tool.onE2("mod_inf_ava",ActivityPerson.this);
							break;
						default:
							Tool.onEO("mod_inf_ava",ActivityPerson.this);
							break;
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						Tool.loge("mod_inf_ava", "VolleyError");
					}
				}) {  	
			protected Map<String, String> getParams()  
					throws AuthFailureError {  
				// ava is read when Volley asks for the params, not when the request is built.
				return InterfaceInputParams.mod_inf_ava(Session.getSnId(), ava, "ava");  
			};  			
		};		
		
	}

	/**
	 * icon is not updated here, so "view large" keeps showing the previous key until the profile
	 * reloads on the next onStart.
	 */
	public void onAE0() {
		imageLoader.DisplayImage(MainApplication.getInstance().getDownloadUrl(ava),
				ivMyIcon, false, 1);				
		Toast.makeText(this, R.string.modify_success, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The key arrives as a parameter, so the request registers exactly the file VoiceThread
	 * uploaded even if a later press has changed the voiceAddr field.
	 */
	private NStringRequest voiceRequest(final String voiceAddr) {
		return new NStringRequest(Method.POST,
				InterfaceInputParams.getInterfaceUrl("new_voice"),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Tool.logd("new_voice", response);
						int e;
						try {
							e = new JSONObject(response).getInt("e");
						} catch (JSONException ex) {
							ex.printStackTrace();
							return;
						}
						switch (e) {
						case 0:
							onVE0();
							break;
						case 1:
							Tool.onE1("new_voice",ActivityPerson.this);
							break;
						case 2:
							Tool.onE2("new_voice",ActivityPerson.this);
							break;
						default:
							Tool.onEO("new_voice",ActivityPerson.this);
							break;
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						Tool.loge("new_voice", "VolleyError");
					}
				}) {  	
			protected Map<String, String> getParams()  
					throws AuthFailureError {  
				return InterfaceInputParams.new_voice(voiceAddr);  
			};  			
		};		
		
	}

	/**
	 * dp is the most recently created recording dialog.
	 */
	public void onVE0() {
		Toast.makeText(this, R.string.upload_success, Toast.LENGTH_SHORT).show();
		if(dp.isShowing()) {
			dp.dismiss();
		}
	}
	
	@Override
	public void onClick(View v) {
		// Every action that leads to network use first checks Tool.isNetworkAvailable and shows a
		// toast instead when it fails.
		switch (v.getId()) {
		case R.id.ivPBack:
			finish();
			break;
		case R.id.ivPSetting:
			Intent intent = new Intent();
			intent.setClass(this, ActivitySetting.class);
			startActivity(intent);
			break;
		case R.id.ivPMyInfMod:
			if(!Tool.isNetworkAvailable(this)) {
				Toast.makeText(this,getString(R.string.network_not), Toast.LENGTH_SHORT).show();
				break;
			}	
			Intent intent2 = new Intent();
			intent2.setClass(this, ActivityPersonModify.class);
		    // infs is still null if the profile reply has not been handled yet.
		    intent2.putExtra("infs", infs);
		    intent2.putExtra("user_id", "");
		    intent2.putExtra("where", "person");
			startActivity(intent2);			
			break;
		case R.id.ivPMyIcon:
			if(!Tool.isNetworkAvailable(this)) {
				Toast.makeText(this,getString(R.string.network_not), Toast.LENGTH_SHORT).show();
				break;
			}		    
		    DialogPlus.newDialog(this)
            .setAdapter(new ArrayAdapter<String>(this,
                    android.R.layout.simple_list_item_1,
                    new String[]{getString(R.string.watch_big_avatar), getString(R.string.change_avatar)}))
            .setOnItemClickListener(new OnItemClickListener() {
                @Override
                public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
    		   	   	dialog.dismiss();
    		   	   	// Position 0 is "view large"; position 1 is "change avatar".
    		   	   	if(position == 0) {
    		   	    if(!icon.equals("")) {
       			     	Intent intent1 = new Intent();
    		   		 	intent1.setClass(ActivityPerson.this, ActivityPicture.class);
    		   		 	intent1.putExtra("image", icon);
       			     	startActivity(intent1);    		   	    	    		   	    	
    		   	      } else {
    		   	    	Toast.makeText(ActivityPerson.this, R.string.have_no_icon, Toast.LENGTH_SHORT).show();
    		   	      }    		   	    	
       			   }else {
       	   	    Intent intent2 = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);  
       	   	    intent2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");  
       	        // Request code 1 is the only code onActivityResult handles.
       	        startActivityForResult(intent2, 1);    		   	      		   				   				
       			   }
                }
            })
            .create()
            .show();
			break;
		case R.id.ivPMyIcon22:
			if(!Tool.isNetworkAvailable(this)) {
				Toast.makeText(this,getString(R.string.network_not), Toast.LENGTH_SHORT).show();
				break;
			}
			// The dialog layout is read by child index: child 0 is hidden, child 1 is the notice
			// text, and child 2 is a row of left animation, record button and right animation.
			// Reordering the layout breaks these casts.
			DialogPlusBuilder dpBuilder = DialogPlus.newDialog(this);
			dp = dpBuilder
					.setContentHolder(new ViewHolder(R.layout.include_send_message))
					.create();
			LinearLayout ll = (LinearLayout) dp.getHolderView();
			ll.getChildAt(0).setVisibility(View.GONE);
			final TextView tvRecNotice = (TextView) ll.getChildAt(1);
			tvRecNotice.setVisibility(View.VISIBLE);
			ll.getChildAt(2).setVisibility(View.VISIBLE);
			ImageView ivRecL = (ImageView)((LinearLayout)ll.getChildAt(2)).getChildAt(0);
			final AnimationDrawable adL = (AnimationDrawable)ivRecL.getBackground();
			ImageView ivRecR = (ImageView)((LinearLayout)ll.getChildAt(2)).getChildAt(2);
			final AnimationDrawable adR = (AnimationDrawable)ivRecR.getBackground();
			Button btRec = (Button)((LinearLayout)ll.getChildAt(2)).getChildAt(1);
			btRec.setOnTouchListener(new View.OnTouchListener() {
				
				@Override
				public boolean onTouch(View view, MotionEvent motionEvent) {
					// The listener returns true for every event, so the button keeps receiving
					// events through the matching UP or CANCEL.
					if(motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
						adL.start();
						adR.start();
						// "amr", the session id and the current milliseconds, so each press gets a
						// new file name and upload key.
						voiceAddr = "amr" + Session.getSnId() + System.currentTimeMillis();
						try {  	
				            // MediaRecorder needs this order: source, then format, encoder, output
				            // file, prepare and start.
				            recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
				            recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP); 
				            recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
				            recorder.setOutputFile(Tool.getRecPath(voiceAddr));
				            recorder.prepare();
				            recorder.start();   //开始录音
				            startTime = System.currentTimeMillis();  
				            tvRecNotice.setText(R.string.recording);
				        } catch(IOException e) {
				            e.printStackTrace();
				            // ACTION_UP skips reset() after a failed start, so the recorder is reset
				            // here for the next press to configure it again.
				            recorder.reset();
							Toast.makeText(ActivityPerson.this, R.string.record_fail, Toast.LENGTH_SHORT).show();
				 
				        }						
					}else if(motionEvent.getAction() == MotionEvent.ACTION_UP || motionEvent.getAction() == MotionEvent.ACTION_CANCEL) {
						adL.stop();
						adR.stop();
						// Stopping leaves the current frame, so each animation is set back to its
						// first frame.
						adL.selectDrawable(0);
						adR.selectDrawable(0);
						if (startTime != 0){
							try {
			                   stopTime = System.currentTimeMillis();
			                   recorder.stop();    //停止录音
			                   // A take under one second, for example 800 ms, is stopped and only
			                   // toasted; nothing is uploaded.
			                   if((stopTime - startTime) < 1000) {
									Toast.makeText(ActivityPerson.this, R.string.time_too_short, Toast.LENGTH_SHORT).show();
			                   }else {
			                	   voiceTime = (int)((stopTime - startTime) / 1000);
			                	   startTime = 0;
			                	   tvRecNotice.setText(R.string.uploading);
			                	   // VoiceThread copies voiceAddr when it is constructed here on
			                	   // the UI thread.
			                	   new VoiceThread().start();
			                   }
				           } 
				           catch (Exception e) {  
				              e.printStackTrace();
				           }
				           recorder.reset();  //录音重置以供复用
				           tvRecNotice.setText(R.string.press_and_speak);
						}						
					}									
					return true;
				}
			});
			
			dp.show();
			break;
		case R.id.llPMyLabMod:
			if(!Tool.isNetworkAvailable(this)) {
				Toast.makeText(this,getString(R.string.network_not), Toast.LENGTH_SHORT).show();
				break;
			}	
			Intent intent1 = new Intent();
			intent1.setClass(this, ActivityLabelSelect.class);
			// label is null until the profile has loaded.
			intent1.putExtra("label", label);
			intent1.putExtra("user_id", "");
		    startActivity(intent1);
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful gallery pick with request code 1 is processed.
		if(resultCode==RESULT_OK){
			if(requestCode==1){
				String src = "";
				if (data.getScheme().equals("file")) {
					src = data.getData().getPath();
                }
				else if (data.getScheme().equals("content")) {
					src = Tool.getImagePath(this, data.getData());
                }
				else {
					Toast.makeText(this, R.string.image_not_recognition, Toast.LENGTH_SHORT).show();
                }
				// src stays empty for an unknown scheme, a null cursor, or one without the DATA
				// column or a row, and is null for a null DATA value; nothing is uploaded then.
				if(src != null && !src.equals("")) {
					try {
						// Any exception from Tool.getSmallByte is reported to the user as an image
						// that is too big.
						bytes = Tool.getSmallByte(src,512,512,300);
						new MyThread().start();
						// The toast appears as soon as the thread starts, not when the upload
						// finishes.
						Toast.makeText(this, R.string.upload_image, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this, R.string.image_too_big, Toast.LENGTH_SHORT).show();
					}
				}			   				  				
			}
		}		
	}
	
	/**
	 * Makes a new key from the session id and the current milliseconds, uploads bytes under it
	 * with a token for that key, and queues avaRequest only when the response is OK. A response
	 * that is not OK produces no message.
	 */
	class MyThread extends Thread{
		   @Override
			public void run() {
			super.run();
		   try {
				ava = Session.getSnId() + String.valueOf(System.currentTimeMillis());
				com.qiniu.http.Response res = MainApplication.getInstance().getUploadManager()
						.put(bytes, ava, MainApplication.getInstance().getUpToken(ava));
				if(res.isOK()) {
					MainApplication.getInstance().addToRequestQueue(avaRequest());
				} 				
			} catch (Exception e) {
				Tool.loge("QiniuException", "uploadError");
				// Toasts need the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ActivityPerson.this, R.string.upload_fail_try_later, Toast.LENGTH_SHORT).show();
					}
				});
			}			   
		   }
	}
	
	class VoiceThread extends Thread{
		/**
		 * The key is copied when the thread is created, so a new press during the upload cannot
		 * change which file and key this thread uses.
		 */
		private final String voiceAddr = ActivityPerson.this.voiceAddr;
		   @Override
		   public void run() {
		   super.run();
		   try {
				com.qiniu.http.Response res = MainApplication.getInstance().getUploadManager()
						.put(Tool.getRecPath(voiceAddr), voiceAddr, MainApplication.getInstance().getUpToken(voiceAddr));
				if(res.isOK()) {
					MainApplication.getInstance().addToRequestQueue(voiceRequest(voiceAddr));
				} 				
			} catch (Exception e) {
				Tool.loge("QiniuException", "uploadError");
				// Toasts need the UI thread
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ActivityPerson.this, R.string.upload_fail_try_later, Toast.LENGTH_SHORT).show();
					}
				});
			}			   
		   }
	}
	
	/**
	 * onPause ends the "person" analytics page that onResume starts, keeping the two calls paired.
	 */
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

	/**
	 * Queued on every start, so the screen reloads each time it becomes visible again, for example
	 * after returning from the profile editor; the request is tagged "activityPerson".
	 */
	@Override
	protected void onStart() {
		super.onStart();
		MainApplication.getInstance().addToRequestQueue(myInfRequest(),
				"activityPerson");
	}				
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// After release the recorder cannot be used again, so this must stay the last use of it.
		recorder.release();
	}

}
