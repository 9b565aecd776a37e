/*
 * Shows another user's profile. onCreate first fills the screen from values cached in Session.
 * Each onStart then posts a person_inf request, and its reply (onE0) overwrites those fields,
 * redraws them through updateUI and refills the comment list. The reg value and the cached
 * recommender decide whether the edit, recommend and ask-for-recommendation controls appear.
 * Tapping the voice icon plays the user's latest clip, downloading it first through DownTask when
 * no local copy exists. A picked avatar is shrunk, uploaded on MyThread and then sent as a mod_inf
 * request whose success shows the new image.
 */
package com.brarirex.ninetys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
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

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityPersonOther extends Activity implements View.OnClickListener {
	private ImageView ivMyIcon, ivMySex, ivPMyIcon22;//头像,性别,语音
	private TextView tvMyName, tvMyInf, tvMyLove, tvPORecom;//昵称，年龄/地址，爱心数,推荐人
	private LinearLayout llLabel;//标签布局
	/**
	 * Frame animation taken from the voice icon's background; it starts with playback and is
	 * rewound to frame 0 when playback completes.
	 */
	private AnimationDrawable ad;
	/**
	 * Profile fields start as empty strings so updateUI can compare and format them before any
	 * cached or server value arrives; onCreate always assigns recommend and reg, and an empty
	 * voiceAddr means the user has no clip.
	 */
	private String user_id, user_name = "", icon = "", age = "", prov = "", city = "", addr = "", recommend,
			sex = "", reg, ava, voiceAddr = "";
	/**
	 * Nicknames of the loaded comments in list order, so a tapped row can prefill the @-name of a
	 * reply.
	 */
	private ArrayList<String> lvName;
	private AdapterPersonOtherList adapter;
	private SelfImageLoader imageLoader;
	/**
	 * label holds the tag texts, recommendId the '&'-split recommender ids matched by index to the
	 * names in recommend, and infs the server profile values handed to the modify screen.
	 */
	private String label[], recommendId[], infs[];
	/**
	 * Shrunk avatar image, written in onActivityResult and read by MyThread.
	 */
	private byte[] bytes;
	/**
	 * One player reused for every playback and released in onDestroy.
	 */
	private MediaPlayer mPlayer;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_person_other);
		MainApplication.getInstance().addAtt(this);
		ImageView ivBack = (ImageView) findViewById(R.id.ivPOBack);
		ivBack.setOnClickListener(this);
		ImageView ivPORecom = (ImageView) findViewById(R.id.ivPORecom);
		ivPORecom.setOnClickListener(this);
		ivMyIcon = (ImageView) findViewById(R.id.ivPOMyIcon);
		ivMyIcon.setOnClickListener(this);
		ivPMyIcon22 = (ImageView) findViewById(R.id.ivPMyIcon22);
		ivPMyIcon22.setOnClickListener(this);
		ad = (AnimationDrawable) ivPMyIcon22.getBackground();
		ivMySex = (ImageView) findViewById(R.id.ivPOMySex);
		ImageView ivMyInfMod = (ImageView) findViewById(R.id.ivPOMyInfMod);
		ivMyInfMod.setOnClickListener(this);
		tvMyName = (TextView) findViewById(R.id.tvPOCom);
		tvMyInf = (TextView) findViewById(R.id.tvPOComName);
		tvMyLove = (TextView) findViewById(R.id.tvPOComLove);
		TextView tvSend = (TextView) findViewById(R.id.tvPOSend);
		tvSend.setOnClickListener(this);
		TextView tvLvMsg = (TextView) findViewById(R.id.tvPOMessage);
		tvLvMsg.setOnClickListener(this);
		ListView lvMessage = (ListView) findViewById(R.id.lvPOMessage);
		View rlHeader = View.inflate(this, R.layout.header_activity_person_other, null);
		LinearLayout llPOMyLabMod = (LinearLayout) rlHeader.findViewById(R.id.llPOMyLabMod);
		llPOMyLabMod.setOnClickListener(this);
		tvPORecom = (TextView) rlHeader.findViewById(R.id.tvPORecom);
		llLabel = (LinearLayout) rlHeader.findViewById(R.id.llLabel);
		LinearLayout llPOAskRecom = (LinearLayout) rlHeader.findViewById(R.id.llPOAskRecom);
		llPOAskRecom.setOnClickListener(this);
		// The header takes list position 0, so every comment row sits one position after its index
		// in lvName and in the adapter.
		lvMessage.addHeaderView(rlHeader);
		adapter = new AdapterPersonOtherList(this);
		lvMessage.setAdapter(adapter);
		lvName = new ArrayList<String>();
		lvMessage.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Position 0 is the header, so it opens nothing. Row position 3 maps to lvName
				// index 2, and an index outside lvName sends an empty @-name.
				if(position>0){
					Intent intent = new Intent();
					intent.setClass(ActivityPersonOther.this, ActivityLeaveMessage.class);
					boolean hasName = (position-1) > -1;
					hasName = hasName & ((position-1) < lvName.size());
					if(hasName){
						intent.putExtra("atName", lvName.get(position-1));
					}else{
						intent.putExtra("atName", "");
					}
					intent.putExtra("user_id",user_id);
					startActivity(intent);
				}
			}
		});
		//获取信息
		user_id = getIntent().getStringExtra("user_id");
		// Cached recommender names and ids are '&'-joined lists. With no cached name the 'me'
		// string is shown with no ids, and an id string that cannot be read also leaves the id
		// array empty.
		if(Session.getRecName(user_id)!=null){
			recommend = Session.getRecName(user_id);
			try {
				recommendId = Session.getRecId(user_id).split("&");
			} catch (Exception e) {
				recommendId = new String[0];
			}
		}else{
			recommend = getString(R.string.me);
			recommendId = new String[0];
		}
		if(Session.getRecognition(user_id)!=null){
			reg = Session.getRecognition(user_id);
		}else{
			reg = "";
		}
		if(Session.getUserAva(user_id)!=null){
			icon = Session.getUserAva(user_id);
		}
		if(Session.getUserSex(user_id)!=null){
			sex = Session.getUserSex(user_id);
		}
		if(Session.getUserName(user_id)!=null){
			user_name = Session.getUserName(user_id);
		}
		if(Session.getUserAge(user_id)!=null){
			age = Session.getUserAge(user_id);
		}
		if(Session.getUserProv(user_id)!=null){
			prov = Session.getUserProv(user_id);
		}
		if(Session.getUserCity(user_id)!=null){
			city = Session.getUserCity(user_id);
		}
		if(Session.getUserAddr(user_id)!=null){
			addr = Session.getUserAddr(user_id);
		}
		if(Session.getLatestVoice(user_id)!=null){
			voiceAddr = Session.getLatestVoice(user_id);
		}
		if(Session.getUserLabel(user_id)!=null){
			try {
				// The cached label collection becomes an array; any failure leaves no tags rather
				// than stopping the screen.
				label = Session.getUserLabel(user_id).toArray(new String[Session.getUserLabel(user_id).size()]);
			} catch (Exception e) {
				label = new String[0];
			}
		}else{
			label = new String[0];
		}
		// Only reg "1" shows the info-edit, tag-edit and recommend controls.
		if(!reg.equals("1")){
			ivMyInfMod.setVisibility(View.GONE);
			llPOMyLabMod.setVisibility(View.GONE);
			ivPORecom.setVisibility(View.GONE);
		}
		// The ask-for-recommendation row stays only when reg is "11" and a real recommender, not
		// the 'me' fallback, is cached.
		if(!(reg.equals("11"))|recommend.equals(getString(R.string.me))){
			llPOAskRecom.setVisibility(View.GONE);
		}
		imageLoader = MainApplication.getInstance().getSelfImageLoader();
		mPlayer = new MediaPlayer();
		// After a clip ends, the player returns to idle and the animation to its first frame, so
		// the next tap can set a new data source.
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if(mPlayer.isPlaying()){
					mPlayer.stop();
				}
				mPlayer.reset();
				ad.stop();
				ad.selectDrawable(0);
			}
		});
		// This first draw uses only cached values; server values replace them once the request
		// sent in onStart answers.
		updateUI();
	}
	/**
	 * Builds a fresh POST for person_inf on each call. Only e == 0 updates the screen; codes 1, 2
	 * and any other value go to their Tool handlers. Unparseable JSON and network errors are only
	 * logged, so the cached view stays.
	 */
	private NStringRequest otherInfRequest(){
		return new NStringRequest(Method.POST, InterfaceInputParams.getInterfaceUrl("person_inf"),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Tool.logd("person_inf", response);
						JSONObject obj;
						try {
							obj = new JSONObject(response);
							int e = obj.getInt("e");
							switch (e) {
							case 0:
								onE0(obj);
								break;
							case 1:
								Tool.onE1("person_inf",ActivityPersonOther.this);
								break;
							case 2:
								Tool.onE2("person_inf",ActivityPersonOther.this);
								break;
							default:
								Tool.onEO("person_inf",ActivityPersonOther.this);
								break;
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
				}){
			// Parameters are built when Volley sends the request, from the user_id read in
			// onCreate.
			protected Map<String, String> getParams() throws AuthFailureError {
				return InterfaceInputParams.person_inf(user_id);
			};
		};
	}
	/**
	 * Redraws avatar, sex icon, name, age and location line, recommender text and tag rows from
	 * the fields. It can run repeatedly because the tag container is emptied before rows are
	 * added.
	 */
	private void updateUI(){
		//加载头像
		if(!icon.equals("")){
			imageLoader.DisplayImage(MainApplication.getInstance().getDownloadUrl(icon), ivMyIcon, false, 1);
		}else{
			ivMyIcon.setImageResource(R.drawable.ic_default1);
		}
		//设置性别
		ivMySex.setVisibility(View.VISIBLE);
		// Sex "1" shows the boy icon, "0" the girl icon, and any other value hides the icon.
		if(sex.equals("1")){
			ivMySex.setImageResource(R.drawable.icon_boy);
		}else if (sex.equals("0")) {
			ivMySex.setImageResource(R.drawable.icon_girl);
		}else{
			ivMySex.setVisibility(View.GONE);
		}
		tvMyName.setText(user_name);
		// Province and city are joined with no separator: age "25", province "A", city "B",
		// address "C" give "25/AB/C".
		tvMyInf.setText(String.format("%s/%s%s/%s", age,prov,city,addr));
		tvPORecom.setText(String.format("由%s推荐", recommend));
		llLabel.removeAllViews();
		//每个标签添加前若总字符大于显示区域（算的不很完美）则换行
		int cot = -1, len = 0, lenLimit = Tool.getDisWidth(this) / 24;
		// Every row shares lllp (10 px below each row) and every tag shares tvlp (5 px to its
		// right).
		LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		LinearLayout.LayoutParams tvlp = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		lllp.setMargins(0, 0, 0, 10);
		tvlp.setMargins(0, 0, 5, 0);
		// A row exists before the loop so the first tag always has one to join.
		LinearLayout llt = new LinearLayout(this);
		llt.setLayoutParams(lllp);
		llt.setOrientation(LinearLayout.HORIZONTAL);
		llLabel.addView(llt);
		
		for (String labelText : label) {
			//去除空标签；
			if(labelText.equals("")){
			}else{
				//每个标签的padding为20，margin为5
				cot ++;
				len += labelText.length();
				if(len + (cot * 2) > lenLimit){
					llt = new LinearLayout(this);
					llt.setLayoutParams(lllp);
					llt.setOrientation(LinearLayout.HORIZONTAL);
					llLabel.addView(llt);
					cot = 0;
					len = labelText.length();
				}
				TextView tv = new TextView(this);
				tv.setLayoutParams(tvlp);
				tv.setPadding(10, 0 , 10, 0);
				tv.setBackgroundResource(R.drawable.biaoqian);
				tv.setSingleLine(true);
				tv.setTextColor(getResources().getColor(R.color.main));
				tv.setTextSize(12);
				tv.setText(labelText);
				llt.addView(tv);	
			}
		}
	}
	/**
	 * Copies the data object into the fields, redraws, then rebuilds the comment list. A missing
	 * key throws JSONException, which is only logged: fields assigned before that key keep their
	 * new values and the rest of the method is skipped.
	 */
	public void onE0(Object obj) {
		try {
			JSONObject data = ((JSONObject) obj).getJSONObject("data");
			//信息获取
			icon = data.getString("avatar_url");
			sex = data.getString("sex");
			user_name = data.getString("nickname");
			age = data.getString("age");
			prov = data.getString("province");
			city = data.getString("city");
			addr = data.getString("address");
			voiceAddr = data.getString("voice");
			// Always ten tag slots, label1 to label10; empty ones are filtered out by updateUI.
			label = new String[]{data.getString("label1"), data.getString("label2"), data.getString("label3"),
									data.getString("label4"), data.getString("label5"), data.getString("label6"),
									data.getString("label7"), data.getString("label8"), data.getString("label9"),
									data.getString("label10")};
			updateUI();
			// The love count comes only from the server, shown between the bracket strings.
			tvMyLove.setText(String.format("%s%s%s", getString(R.string.left_kuohao), data.getString("love"), 
					getString(R.string.right_kuohao)));
			// 17 values in a fixed order: nickname, sex, age, love, province, city, address, then
			// the ten labels, for the modify screen.
			infs = new String[]{data.getString("nickname"),data.getString("sex"),data.getString("age"),data.getString("love"),
					data.getString("province"),data.getString("city"),data.getString("address"),
					data.getString("label1"),data.getString("label2"),data.getString("label3"),data.getString("label4"),
					data.getString("label5"),data.getString("label6"),data.getString("label7"),data.getString("label8"),
					data.getString("label9"),data.getString("label10")};
			//评论获取
			JSONArray comments = data.getJSONArray("comments");
			// lvName and the adapter are cleared and filled together so their indexes stay aligned
			// with the list rows.
			lvName.clear();
			adapter.reset();
			for(int i=0;i<comments.length();i++){
				Map<String, String> comData = new HashMap<String, String>();
				JSONObject comment = comments.getJSONObject(i);
				comData.put("tvPComName", comment.getString("nickname"));
				comData.put("tvPComTime", comment.getString("time"));
				comData.put("tvPCom", comment.getString("content"));
				comData.put("tvPId", comment.getString("id"));
				lvName.add(comment.getString("nickname"));
				adapter.addData(comData);
			}
			adapter.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Sends the key in ava to mod_inf as the new avatar; MyThread queues it only after the upload
	 * succeeds, and ava is read when the request is sent.
	 */
	private NStringRequest avaRequest() {
		return new NStringRequest(Method.POST, InterfaceInputParams
				.getInterfaceUrl("mod_inf"), new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Tool.logd("mod_inf_ava", response);
				JSONObject obj;
				try {
					obj = new JSONObject(response);
					int e = obj.getInt("e");
					switch (e) {
					case 0:
						onAE0();
						break;
					case 1:
						Tool.onE1("mod_inf_ava",ActivityPersonOther.this);
						break;
					case 2:
						Tool.onE2("mod_inf_ava",ActivityPersonOther.this);
						break;
					default:
						Tool.onEO("mod_inf_ava",ActivityPersonOther.this);
						break;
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
			protected Map<String, String> getParams() throws AuthFailureError {
				return InterfaceInputParams.mod_inf_ava(user_id,ava, "ava");
			};
		};
	}
	/**
	 * Shows the image under the uploaded key at once, without waiting for a new person_inf reply.
	 */
	public void onAE0(){
		imageLoader.DisplayImage(MainApplication.getInstance().getDownloadUrl(ava), ivMyIcon, false, 1);
		Toast.makeText(this, R.string.modify_success, Toast.LENGTH_SHORT).show();
	}
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivPOBack:
			this.finish();
			break;
		case R.id.ivPMyIcon22:
			// An empty voiceAddr means the user has no clip.
			if(voiceAddr.equals("")){
				Toast.makeText(this, R.string.ta_have_no_voice, Toast.LENGTH_SHORT).show();
			}else{
				// Without a local copy, DownTask downloads the clip and plays it on success;
				// otherwise it plays here.
				if(!Tool.isRecExist(voiceAddr)){
					new DownTask().execute();
				}else{
					ad.start();
						try {
							// setDataSource needs the player in the idle state. reset restores it
							// from any state, also while playing or after a failed prepare.
							mPlayer.reset();
							mPlayer.setDataSource(Tool.getRecPath(voiceAddr));
							mPlayer.prepare();
							mPlayer.start();
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(this, R.string.voice_not_exist_or_delet, Toast.LENGTH_SHORT).show();
						}
				}
			}
			break;
		case R.id.llPOMyLabMod:
			Intent intent11 = new Intent();
			intent11.setClass(this, ActivityLabelSelect.class);
			// The tag editor gets the tags currently held, including empty slots from the server
			// reply.
			intent11.putExtra("label", label);
			intent11.putExtra("user_id", user_id);
			startActivity(intent11);
			break;
		case R.id.ivPOMyInfMod:
			Intent intent = new Intent();
			intent.setClass(this, ActivityPersonModify.class);
			intent.putExtra("infs", infs);
			intent.putExtra("user_id", user_id);
			intent.putExtra("where", "personOther");
			startActivity(intent);
			break;
		// Avatar taps need a network. reg "1" gets a menu to view or change the avatar; anyone
		// else goes straight to the large picture.
		case R.id.ivPOMyIcon:
			if(!Tool.isNetworkAvailable(this)){
				Toast.makeText(this, getString(R.string.network_not), Toast.LENGTH_SHORT).show();
			}else{
				if(reg.equals("1")){
						DialogPlus.newDialog(this)
						.setAdapter(new ArrayAdapter<String>(
								this,android.R.layout.simple_list_item_1,
							new String[]{getString(R.string.watch_big_avatar),getString(R.string.change_avatar)}))
						.setOnItemClickListener(new OnItemClickListener() {
							@Override
							public void onItemClick(DialogPlus dialog, Object item, View view, int position) {
								dialog.dismiss();
								switch (position) {
								case 0:
									// With no avatar there is nothing to enlarge, so a toast is
									// shown instead.
									if(!icon.equals("")){
										Intent intent = new Intent();
										intent.setClass(ActivityPersonOther.this, ActivityPicture.class);
										intent.putExtra("image", icon);
										startActivity(intent);
									}else{
										Toast.makeText(ActivityPersonOther.this, R.string.have_no_icon,
												Toast.LENGTH_SHORT).show();
									}
									break;
								default:
									Intent intent1 = new Intent(Intent.ACTION_PICK,
											android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
									intent1.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,"image/*");
									// Request code 1 is the one onActivityResult handles for a
									// picked image.
									startActivityForResult(intent1, 1);
									break;
								}
							}
						}).create().show();
				}else{
					// Assigns the intent variable declared in the ivPOMyInfMod case; all switch
					// cases share one scope, so that declaration is visible here though its case
					// did not run.
					intent = new Intent();
					intent.setClass(this, ActivityPicture.class);
					intent.putExtra("image", icon);
					startActivity(intent);
				}
			}
			break;
		case R.id.tvPOSend:
			Intent intent1 = new Intent();
			intent1.setClass(this, ActivityChat.class);
			intent1.putExtra("msg", Tool.idToMsg(user_id));
			startActivity(intent1);
			// Opening a chat finishes this screen, so going back from the chat does not return
			// here.
			this.finish();
			break;
		case R.id.tvPOMessage:
			Intent intent2 = new Intent();
			intent2.setClass(this, ActivityLeaveMessage.class);
			intent2.putExtra("atName", "");
			intent2.putExtra("user_id",user_id);
			startActivity(intent2);
			break;
		case R.id.llPOAskRecom:
			// A single recommender opens the chat directly. Otherwise the user picks from the
			// names split on "&", and index i selects recommendId[i], so both lists must keep the
			// same order.
			if(recommendId.length==1){
				Intent intent5 = new Intent();
				intent5.setClass(this, ActivityChat.class);
				intent5.putExtra("msg", Tool.idToMsg(recommendId[0]));
				startActivity(intent5);
				this.finish();
			}else{
				AlertDialog.Builder recDia = new AlertDialog.Builder(this);
				recDia.setTitle(R.string.chose_recommend).setItems(recommend.split("&"), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int i) {
						Intent intent4 = new Intent();
						intent4.setClass(ActivityPersonOther.this, ActivityChat.class);
						intent4.putExtra("msg", Tool.idToMsg(recommendId[i]));
						startActivity(intent4);
						ActivityPersonOther.this.finish();
					}
				}).show();
			}
			break;
		default:
			break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful result for request code 1, the image pick, is handled.
		if(resultCode==RESULT_OK){
			if(requestCode==1){
				String icon_path = "";
				// A file URI gives the path directly. A content URI is resolved through the DATA
				// column. A content URI with no such column, row or path, or any other scheme,
				// leaves icon_path empty, so nothing is uploaded.
				if (data.getScheme().equals("file")) {
					icon_path = data.getData().getPath(); // 获取图片路径
				}else if(data.getScheme().equals("content")){
					icon_path = Tool.getImagePath(this, data.getData());
				}else{
					Toast.makeText(this, R.string.image_not_recognition, Toast.LENGTH_SHORT).show();
				}
				if(!icon_path.equals("")){
					try {
						// Any exception while shrinking the picked image is reported as the image
						// being too big, and no upload starts.
						bytes = Tool.getSmallByte(icon_path, 512, 512, 300);
						// The upload runs off the main thread; the toast only says it has started.
						new MyThread().start();
						Toast.makeText(this, R.string.upload_image, Toast.LENGTH_SHORT).show();
					} catch (Exception e) {
						e.printStackTrace();
						Toast.makeText(this, R.string.image_too_big, Toast.LENGTH_SHORT).show();
					}
				}
			}
		}
	}
	@Override
	protected void onPause() {
		super.onPause();
		System.gc();
		MobclickAgent.onPause(this);
		// The page name matches the one opened in onResume, so analytics pairs each visit's start
		// and end.
		MobclickAgent.onPageEnd("personOther");
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("personOther");
	}
	@Override
	protected void onStart() {
		super.onStart();
		//提出个人信息请求
		MainApplication.getInstance().addToRequestQueue(otherInfRequest(), "activityPersonOther");
	}
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// The player is released once here, after the last point where a tap or download could use
		// it.
		mPlayer.release();
	}
	/**
	 * Downloads the voice file to the local recording path. It returns 0 on success and -1 on any
	 * exception, after deleting a partly written file so that the next tap downloads it again.
	 */
	class DownTask extends AsyncTask<Void, Void, Integer>{
		@Override
		protected void onPreExecute() {
			//下载前执行的方法；
			Toast.makeText(ActivityPersonOther.this, R.string.downloading_voice, Toast.LENGTH_SHORT).show();
		}
		@Override
		protected Integer doInBackground(Void...params) {
			try {
				// The clip is written to the same path that playback reads.
				File file = new File(Tool.getRecPath(voiceAddr));
				URL url = new URL(MainApplication.getInstance().getDownloadHDUrl(voiceAddr));
				URLConnection conn = url.openConnection();
				InputStream is = conn.getInputStream();
				OutputStream os = new FileOutputStream(file);
				byte[] bt = new byte[1024];
				// Copies the stream in 1 KB chunks until read returns -1 at end of stream.
				while (true) {
						int len = is.read(bt);
						if(len==-1){
							break;
						}
						os.write(bt, 0, len);
				}
				os.close();
				is.close();
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				new File(Tool.getRecPath(voiceAddr)).delete();
				return -1;
			}
		}
		protected void onPostExecute(Integer result) {
			//执行后的方法;并且接受从doinbackgroud传回的参数
			if(result==-1){
				Toast.makeText(ActivityPersonOther.this, R.string.download_failed, Toast.LENGTH_SHORT).show();
			}else if (result==0) {
				//若下载成功，立即播放
				ad.start();
				try {
					mPlayer.reset();
					mPlayer.setDataSource(Tool.getRecPath(voiceAddr));
					mPlayer.prepare();
					mPlayer.start();
				} catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(ActivityPersonOther.this, R.string.voice_not_exist_or_delet, Toast.LENGTH_SHORT).show();
				}
			}
		}
	}
	/**
	 * Uploads bytes under a new key, then queues avaRequest only when the upload reports OK. A
	 * non-OK result does nothing further, and an exception shows a failure toast.
	 */
	class MyThread extends Thread{
		@Override
		public void run() {
			super.run();
			try {
				// The key is user_id followed by the current milliseconds: user "42" at 1234 ms
				// gives "421234". It is kept in ava for avaRequest and onAE0.
				ava = user_id + String.valueOf(System.currentTimeMillis());
				com.qiniu.http.Response res = MainApplication.getInstance().getUploadManager().
						put(bytes, ava, MainApplication.getInstance().getUpToken(ava));
				if(res.isOK()){
					MainApplication.getInstance().addToRequestQueue(avaRequest());
				}
			} catch (Exception e) {
				Tool.loge("QiniuException", "uploadError");
				//Toast只能在主线程显示
				runOnUiThread(new Runnable() {
					@Override
					public void run() {
						Toast.makeText(ActivityPersonOther.this, R.string.upload_fail_try_later, Toast.LENGTH_SHORT).show();
					}
				});
			}
		}
	}
}
