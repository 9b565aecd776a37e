/*
 * Shows a one-to-one chat for the conversation named by the "msg" intent extra, lists its messages
 * and lets the user send text, a random topic, a picked image or a push-to-talk voice clip. Each
 * message becomes a map of strings in mmsg (keys "direct", "type", "time" and "text", "imageTn",
 * "voice" or "duration"), and every path that adds a row ends by calling onRefr, which hands mmsg
 * to AdapterChatList. History is loaded through ListTask, incoming messages arrive in
 * onEventMainThread, and sends append their own rows. Image rows also push their row index into
 * imagePos and the original's path into imagel in the same order, so the album screen can be
 * opened at the right picture. A Volley "chat_inf" request fills in the partner's nickname and
 * last active time.
 */
package com.brarirex.ninetys;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.content.ImageContent;
import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.content.VoiceContent;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.model.Conversation;
import cn.jpush.im.android.api.model.Message;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.global.InterfaceInputParams;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.NStringRequest;
import com.brarirex.ninetys.global.Session;
import com.brarirex.ninetys.global.Tool;
import com.brarirex.ninetys.lib.AllArrays;
import com.brarirex.ninetys.lib.SaveMsg;
import com.brarirex.ninetys.lib.SelfImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityChat extends Activity implements View.OnClickListener {
	private ImageView ivRecL, ivRecR, ivCSend;
	/**
	 * adL and adR animate the two recording indicators. adPlaying is the icon animation of the
	 * voice clip that was played last, and the player's completion listener stops it.
	 */
	private AnimationDrawable adL, adR, adPlaying;
	private TextView tvCName;
	private TextView tvCTime;
	private TextView tvRecNotice;
	private Context ct;
	private ListView lv;
	private LinearLayout llRec;
	private LinearLayout littleTools;
	private EditText etCInput;
	/**
	 * Target of the conversation, used as the JMessage name for sending and receiving;
	 * Tool.msgToId converts it for Session lookups, the server request and ActivityPersonOther.
	 */
	private String msg;
	private AdapterChatList acl;
	private String activeTime;
	private MediaRecorder recorder;
	private MediaPlayer mPlayer;
	private String topic;
	private AlertDialog.Builder builder;
	/**
	 * Time in milliseconds of the last row that got a visible timestamp. A new row shows its time
	 * only when it comes more than 300000 ms (five minutes) after this. Starting at 0 means the
	 * first row gets a time.
	 */
	private long mTime = 0;
	private String voice;
	private Button btRec;
	private String[] topics = AllArrays.topics;
	private boolean isRec = false;
	/**
	 * Set once the recorder has started; the release handler only stops the recorder while this is
	 * nonzero.
	 */
	private long startTime = 0;
	private long stopTime = 0;
	private int voiceTime = 0;
	/**
	 * Page start and page size for getMessagesFromNewest in setNewestMmsg.
	 */
	private int offset = 0;
	private int messageCount = 4;

	/**
	 * Row data for the list. The adapter holds this same list after onRefr calls setdata.
	 */
	private List<Map<String, String>> mmsg;
	/**
	 * Paths of the original images, one per image row, in the same order as imagePos.
	 */
	private ArrayList<String> imagel;
	/**
	 * Row index in mmsg of each image row, so imagePos.indexOf(row) gives the picture's index in
	 * imagel.
	 */
	private ArrayList<Integer> imagePos;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().addAtt(this);

		// Registering here routes MessageEvents to onEventMainThread until onDestroy unregisters.
		JMessageClient.registerEventReceiver(this);

		msg = getIntent().getStringExtra("msg");
		JMessageClient.enterSingleConversaion(msg);
		setContentView(R.layout.activity_chat);
		final LinearLayout llChat = (LinearLayout) findViewById(R.id.llChat);
		// A gap of more than 100 px between the root view's height and the chat layout's height is
		// taken as the soft keyboard showing, and the list jumps to its last row. For example, a
		// root of 1920 and a layout of 1100 give 820, which scrolls. It runs after layout, by
		// which time acl is set.
		llChat.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {

			@Override
			public void onGlobalLayout() {

				int heightDiff = llChat.getRootView().getHeight() - llChat.getHeight();

				if (heightDiff > 100) { // 大小超过100时，一般为显示虚拟键盘事件
					lv.setSelection(acl.getCount() - 1);
				}

			}
		});
		ImageView ivCBack = (ImageView) findViewById(R.id.ivCBack);
		ivCBack.setOnClickListener(this);
		tvCName = (TextView) findViewById(R.id.tvCName);
		tvCTime = (TextView) findViewById(R.id.tvCTime);
		// The cached name shows at once; onE0 replaces it when the chat_inf response arrives.
		if (Session.getUserName(Tool.msgToId(msg)) != null) {
			tvCName.setText(Session.getUserName(Tool.msgToId(msg)));
		}
		MainApplication.getInstance().addToRequestQueue(chatSRequest());

		ImageView ivCPers = (ImageView) findViewById(R.id.ivCPers);
		ivCPers.setOnClickListener(this);
		lv = (ListView) findViewById(R.id.lvCChat);
		ImageView ivCRand = (ImageView) findViewById(R.id.ivCRand);
		ivCRand.setOnClickListener(this);
		ImageView ivCPic = (ImageView) findViewById(R.id.ivCPic);
		ivCPic.setOnClickListener(this);
		ImageView ivCFace = (ImageView) findViewById(R.id.ivCFace);
		ivCFace.setOnClickListener(this);
		ImageView ivCLuyin = (ImageView) findViewById(R.id.ivCLuyin);
		ivCLuyin.setOnClickListener(this);
		ivCSend = (ImageView) findViewById(R.id.ivCSend);
		ivCSend.setOnClickListener(this);
		etCInput = (EditText) findViewById(R.id.etCInput);
		etCInput.setOnClickListener(this);
		etCInput.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The send icon looks active only while the input holds text.
				if (s.length() > 0) {
					ivCSend.setImageResource(R.drawable.btps_send);
				} else {
					ivCSend.setImageResource(R.drawable.btn_fasong_d);
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		/**
		 * 所有语音相关控件
		 */
		llRec = (LinearLayout) findViewById(R.id.llRec);
		littleTools = (LinearLayout) findViewById(R.id.littleTools);
		ivRecL = (ImageView) findViewById(R.id.ivRecL);
		adL = (AnimationDrawable) ivRecL.getBackground();
		ivRecR = (ImageView) findViewById(R.id.ivRecR);
		adR = (AnimationDrawable) ivRecR.getBackground();
		btRec = (Button) findViewById(R.id.btRec);
		// Push-to-talk: pressing starts a recording into a new file and releasing or cancelling
		// stops it. Returning true consumes the whole gesture, so the button receives the up
		// event.
		btRec.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					ivRecL.setVisibility(View.VISIBLE);
					ivRecR.setVisibility(View.VISIBLE);
					adL.start();
					adR.start();
					// File name made of "amr", the session id and the current time in
					// milliseconds, which keeps each clip in its own file.
					voice = "amr" + Session.getSnId() + System.currentTimeMillis();

					// Source, format, encoder and output file are set again on each press, because
					// reset after every recording returns the recorder to its initial state.
					recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
					recorder.setOutputFormat(MediaRecorder.OutputFormat.THREE_GPP);
					recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
					recorder.setOutputFile(Tool.getRecPath(voice));
					try {
						recorder.prepare();
						recorder.start();
						// startTime is set only after start succeeds, so a failed start does not
						// cause a stop on release unless startTime was left from before.
						startTime = System.currentTimeMillis();
						tvRecNotice.setText(R.string.recording);
					} catch (Exception e) {
						e.printStackTrace();
						// reset returns the recorder to its initial state, as after a recording.
						recorder.reset();
						Toast.makeText(ActivityChat.this, R.string.record_fail, Toast.LENGTH_SHORT).show();
					}

				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					ivRecL.setVisibility(View.GONE);
					ivRecR.setVisibility(View.GONE);
					adL.stop();
					adR.stop();
					adL.selectDrawable(0);
					adR.selectDrawable(0);
					if (startTime != 0) {
						try {
							stopTime = System.currentTimeMillis();
							recorder.stop();
							// Clips shorter than one second are not sent. For example, 800 ms
							// shows the too-short toast and the recorder is only reset.
							if (stopTime - startTime < 1000) {
								Toast.makeText(ActivityChat.this, R.string.time_too_short, Toast.LENGTH_SHORT).show();

							} else {
								// Whole seconds, truncated: 2700 ms gives 2.
								voiceTime = (int) ((stopTime - startTime) / 1000);
								startTime = 0;
								JMessageClient.sendMessage(JMessageClient.createSingleVoiceMessage(msg,
										new File(Tool.getRecPath(voice)), voiceTime));
								// Local record of the send, with "null" plus a time file name as
								// its content.
								SaveMsg.save(ActivityChat.this, Tool.msgToId(msg), "voice", "null" + Tool.getTimeFileName());
								Map<String, String> map = new HashMap<String, String>();
								map.put("direct", "send");
								map.put("type", "voice");
								map.put("voice", Tool.getRecPath(voice));
								map.put("duration", String.valueOf(voiceTime));
								if (System.currentTimeMillis() - mTime > 300000) {
									map.put("time", String.valueOf(System.currentTimeMillis()));
									mTime = System.currentTimeMillis();
								} else {
									map.put("time", "0");
								}
								mmsg.add(map);
								onRefr();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
						// Reset after every stop, sent or not, so the next press can configure the
						// recorder again.
						recorder.reset();
						tvRecNotice.setText(R.string.press_and_speak);
					}

				}
				return true;
			}
		});
		// Assigned after the touch listener is created; that is fine because touches only arrive
		// after onCreate.
		tvRecNotice = (TextView) findViewById(R.id.tvRecNotice);

		RelativeLayout rlNotice = (RelativeLayout) findViewById(R.id.rlNotice);
		TextView tvNotice = (TextView) findViewById(R.id.tvNotice);
		// When Session holds a latest message for this user, a banner shows the sender's name and
		// that message, and tapping it opens the profile the same way ivCPers does.
		if (Session.getLatestMsg(Tool.msgToId(msg)) != null) {
			tvNotice.setText(String.format("%s%s%s", Session.getLatestMsgName(Tool.msgToId(msg)),
					getString(R.string.xx_leave_message), Session.getLatestMsg(Tool.msgToId(msg))));
			rlNotice.setVisibility(View.VISIBLE);
			rlNotice.setOnClickListener(this);
		}

		ct = this;
		// The adapter starts with no data, so its count is 0 until onRefr first calls setdata.
		acl = new AdapterChatList();
		lv.setAdapter(acl);
		mmsg = new ArrayList<Map<String, String>>();
		imagel = new ArrayList<String>();
		imagePos = new ArrayList<>();

		// One recorder and one player serve the whole screen and are released in onDestroy.
		recorder = new MediaRecorder();
		mPlayer = new MediaPlayer();
		mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

			@Override
			public void onCompletion(MediaPlayer mp) {
				if (adPlaying != null) {
					adPlaying.stop();
					adPlaying.selectDrawable(0);
				}
			}
		});
		new ListTask().execute();
	}

	/**
	 * Called on the main thread for each MessageEvent. Only messages whose target id equals msg
	 * are added; others are ignored here.
	 */
	public void onEventMainThread(MessageEvent event) {
		Message recMsg = event.getMessage();
		if (recMsg.getTargetID().equals(msg)) {
			Map<String, String> map = new HashMap<String, String>();
			map.put("direct", "receive");
			// Received rows measure the five-minute gap with the message's create time, while rows
			// sent from this screen use the current clock.
			if (recMsg.getCreateTime() - mTime > 300000) {
				map.put("time", String.valueOf(recMsg.getCreateTime()));
				mTime = recMsg.getCreateTime();
			} else {
				map.put("time", "0");
			}

			// The enum's string form is stored, and getView compares it against "text", "image"
			// and "voice".
			map.put("type", recMsg.getContentType().toString());

			switch (recMsg.getContentType()) {
				case text:
					map.put("text", ((TextContent) recMsg.getContent()).getText());
					break;
				case voice:
					VoiceContent voiceContent = (VoiceContent) recMsg.getContent();
					map.put("voice", voiceContent.getLocalPath());
					map.put("duration", String.valueOf(voiceContent.getDuration()));
					break;
				case image:
					ImageContent imageContent = (ImageContent) recMsg.getContent();
					addOriginImage(imageContent, recMsg);
					// mmsg.size() is the index this row gets once it is added below. For example,
					// with 3 rows present, imagePos gets 3.
					imagePos.add(mmsg.size());
					// The list shows the thumbnail; the original goes into imagel for the album.
					map.put("imageTn", ((ImageContent) recMsg.getContent()).getLocalThumbnailPath());
					map.put("text", getString(R.string.image_please_update));
					break;
				default:
					break;
			}
			mmsg.add(map);
			onRefr();
		}
	}

	/**
	 * With no local original, the image's slot in imagel is kept at once and filled when the
	 * download callback fires, so imagel stays in step with imagePos. A failed download leaves ""
	 * in it.
	 */
	private void addOriginImage(ImageContent ic, Message message) {
		if (ic.getLocalPath() == null) {
			final int slot = imagel.size();
			imagel.add("");
			ic.downloadOriginImage(message, new DownloadCompletionCallback() {
				@Override
				public void onComplete(int responseCode, String responseMessage, File file) {
					if (responseCode == 0) {
						imagel.set(slot, file.getAbsolutePath());
					}
				}
			});
		} else {
			imagel.add(ic.getLocalPath());
		}
	}

	/**
	 * Fetches up to messageCount messages newest first starting at offset, then walks the page
	 * backwards so rows are appended oldest first and the timestamp gaps run forward in time. For
	 * example, a page [m10, m9, m8, m7] appends m7, m8, m9, m10.
	 */
	private void setNewestMmsg() {
		Conversation cvs = JMessageClient.getSingleConversation(msg);
		if (cvs != null) {
			List<Message> lmsg = cvs.getMessagesFromNewest(offset, messageCount);
			for (int j = lmsg.size() - 1; j >= 0; j--) {
				Message smsg = lmsg.get(j);
				Map<String, String> map = new HashMap<String, String>();
				map.put("direct", smsg.getDirect().toString());
				String type = smsg.getContentType().toString();
				map.put("type", type);

				if (type.equals("text")) {
					map.put("text", ((TextContent) smsg.getContent()).getText());
				} else if (type.equals("image")) {
					ImageContent ic = (ImageContent) smsg.getContent();
					addOriginImage(ic, smsg);
					imagePos.add(mmsg.size());
					map.put("imageTn", ic.getLocalThumbnailPath());
					map.put("text", getString(R.string.image_please_update));
				} else if (type.equals("voice")) {
					VoiceContent vc = (VoiceContent) smsg.getContent();
					map.put("voice", vc.getLocalPath());
					map.put("duration", String.valueOf(vc.getDuration()));
				}
				if (smsg.getCreateTime() - mTime > 300000) {
					map.put("time", String.valueOf(smsg.getCreateTime()));
					mTime = smsg.getCreateTime();
				} else {
					map.put("time", "0");
				}
				mmsg.add(map);
			}
		}

	}

	/**
	 * Appends every stored message in the order getAllMessage returns it. Because the gap check
	 * compares each message with the last timestamped row, that order decides which rows show a
	 * time.
	 */
	private void setAllMmsg() {
		Conversation cvs = JMessageClient.getSingleConversation(msg);

		if (cvs != null) {

			List<Message> lmsg = cvs.getAllMessage();
			for (Message smsg : lmsg) {
				Map<String, String> map = new HashMap<String, String>();
				map.put("direct", smsg.getDirect().toString());
				String type = smsg.getContentType().toString();
				map.put("type", type);
				if (type.equals("text")) {
					map.put("text", ((TextContent) smsg.getContent()).getText());
				} else if (type.equals("image")) {
					ImageContent ic = (ImageContent) smsg.getContent();
					addOriginImage(ic, smsg);

					imagePos.add(mmsg.size());
					map.put("imageTn", ic.getLocalThumbnailPath());
					map.put("text", getString(R.string.image_please_update));
				} else if (type.equals("voice")) {
					VoiceContent vc = (VoiceContent) smsg.getContent();
					map.put("voice", vc.getLocalPath());
					map.put("duration", String.valueOf(vc.getDuration()));
				}
				if (smsg.getCreateTime() - mTime > 300000) {
					map.put("time", String.valueOf(smsg.getCreateTime()));
					mTime = smsg.getCreateTime();
				} else {
					map.put("time", "0");
				}

				mmsg.add(map);
			}

		}
	}

	/**
	 * Loads the history in onPreExecute and redraws in onPostExecute; the background step only
	 * returns 1, which is not used.
	 */
	class ListTask extends AsyncTask<Void, Void, Integer> {

		@Override
		protected void onPreExecute() {
			// Runs on the main thread before any message event is handled, so mmsg, imagel,
			// imagePos and mTime are only ever changed on that thread and rows stay in time
			// order. The list is shown only once onPostExecute calls onRefr.
			setAllMmsg();
		}

		@Override
		protected Integer doInBackground(Void... params) {
			return 1;
		}

		@Override
		protected void onProgressUpdate(Void... values) {
			super.onProgressUpdate(values);
			onRefr();
		}

		@Override
		protected void onPostExecute(Integer result) {
			super.onPostExecute(result);
			onRefr();
		}

	}

	/**
	 * Passes the shared row list to the adapter, redraws, and moves to the last row so the newest
	 * message is visible.
	 */
	private void onRefr() {
		acl.setdata(mmsg);
		acl.notifyDataSetChanged();
		lv.setSelection(acl.getCount() - 1);
	}

	/**
	 * Builds each row by inflating a fresh layout chosen by the row's "type" and by whether
	 * "direct" is "send"; convertView is not reused.
	 */
	public class AdapterChatList extends BaseAdapter {
		private List<Map<String, String>> data;
		private SelfImageLoader imageLoader;

		public AdapterChatList() {
			imageLoader = MainApplication.getInstance().getSelfImageLoader();
		}

		public int getCount() {
			// Null data before the first setdata counts as an empty list.
			return data == null ? 0 : data.size();
		}

		public void setdata(List<Map<String, String>> data) {
			this.data = data;
		}

		public Map<String, String> getItem(int position) {
			return data.get(position);
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			Map<String, String> itemData = getItem(position);
			if (itemData.get("type").equals("text")) {
				TextView tvContent;
				if (itemData.get("direct").equals("send")) {
					convertView = LayoutInflater.from(ct).inflate(R.layout.item_me_t, null);
					tvContent = (TextView) convertView.findViewById(R.id.tvMT);
				} else {
					convertView = LayoutInflater.from(ct).inflate(R.layout.item_other_t, null);
					tvContent = (TextView) convertView.findViewById(R.id.tvOT);
				}
				tvContent.setText(itemData.get("text"));

			} else if (itemData.get("type").equals("image")) {
				ImageView ivContent;
				if (itemData.get("direct").equals("send")) {
					convertView = LayoutInflater.from(ct).inflate(R.layout.item_me_p, null);
					ivContent = (ImageView) convertView.findViewById(R.id.ivMP);
				} else {
					convertView = LayoutInflater.from(ct).inflate(R.layout.item_other_p, null);
					ivContent = (ImageView) convertView.findViewById(R.id.ivOP);
				}

				ivContent.setImageBitmap(Tool.loadBitmap(itemData.get("imageTn")));
				// The tag holds the row position, and the click turns it into an image index
				// through imagePos. For example, with imagePos [2, 5], tapping row 5 gives index
				// 1, and the album opens imagel[1]. A row not in imagePos gives -1 and does
				// nothing.
				ivContent.setTag(position);
				ivContent.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int pos = imagePos.indexOf(v.getTag());
						if (pos != -1) {
							Intent intent = new Intent();
							intent.setClass(ActivityChat.this, ActivityAlbum.class);
							// The index is passed as a string along with the whole imagel list.
							intent.putExtra("pos", String.valueOf(pos));
							intent.putExtra("imagel", imagel);
							intent.putExtra("where", "chat");
							startActivity(intent);
						}
					}
				});
			} else if (itemData.get("type").equals("voice")) {
				LinearLayout llV;
				ImageView ivV;
				TextView tvV, tvVB;

				if (itemData.get("direct").equals("send")) {
					convertView = LayoutInflater.from(ct).inflate(R.layout.item_me_v, null);
					llV = (LinearLayout) convertView.findViewById(R.id.llMV);
					ivV = (ImageView) convertView.findViewById(R.id.ivMV);
					tvV = (TextView) convertView.findViewById(R.id.tvMV);
					tvVB = (TextView) convertView.findViewById(R.id.tvMVB);

				} else {
					convertView = LayoutInflater.from(ct).inflate(R.layout.item_other_v, null);
					llV = (LinearLayout) convertView.findViewById(R.id.llOV);
					ivV = (ImageView) convertView.findViewById(R.id.ivOV);
					tvV = (TextView) convertView.findViewById(R.id.tvOV);
					tvVB = (TextView) convertView.findViewById(R.id.tvOVB);

				}
				// The duration label reads in seconds, for example "12s".
				tvV.setText(String.format("%ss", itemData.get("duration")));
				// The bubble width in pixels grows with the logarithm of the duration: 50 + 60 ×
				// log10(seconds). 1 s gives 50, 10 s gives 110 and 60 s gives about 156.
				LinearLayout.LayoutParams lllp = new LinearLayout.LayoutParams(
						(int) (50 + (Math.log10(Integer.valueOf(itemData.get("duration"))) * 60)), LinearLayout.LayoutParams.MATCH_PARENT);
				tvVB.setLayoutParams(lllp);
				// The row position and the row's voice icon are both stored on the bubble as tags,
				// so the shared click handler can find the clip and animate the icon.
				llV.setTag(position);
				llV.setTag(R.id.first_id, ivV);
				llV.setOnClickListener(new android.view.View.OnClickListener() {

					@Override
					public void onClick(View v) {
						int pos = Integer.valueOf(String.valueOf(v.getTag()));
						try {
							// The player is stopped if a clip is playing, then reset to idle,
							// because setDataSource is only allowed in that state.
							if (mPlayer.isPlaying()) {
								mPlayer.stop();
							}
							mPlayer.reset();
							mPlayer.setDataSource(data.get(pos).get("voice"));
							mPlayer.prepare();
							mPlayer.start();
						} catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(ActivityChat.this, R.string.voice_not_exist_or_delet, Toast.LENGTH_SHORT).show();
						}
						// adPlaying holds the animation of the clip playing now. The previous
						// clip's animation is stopped and rewound before the new one starts, so
						// only one icon animates at a time.
						if (adPlaying != null) {
							adPlaying.stop();
							adPlaying.selectDrawable(0);
						}
						ImageView ivVoice = (ImageView) v.getTag(R.id.first_id);
						AnimationDrawable ad = (AnimationDrawable) ivVoice.getBackground();
						// The icon animates only if playback really started. After an IOException
						// the player is not playing, so only the old animation is stopped.
						if (mPlayer.isPlaying()) {
							ad.start();
						}
						adPlaying = ad;
					}
				});

			}
			// Every row layout holds tvTime. It is filled and shown only for rows whose "time" is
			// not "0", that is, rows that passed the five-minute gap.
			TextView tvTime = (TextView) convertView.findViewById(R.id.tvTime);
			String time = itemData.get("time");
			if (!time.equals("0")) {
				tvTime.setText(Tool.get13MultiHHmm(Long.valueOf(time)));
				tvTime.setVisibility(View.VISIBLE);
			}

			return convertView;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Umeng analytics session and "chat" page tracking, paired with onResume.
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("chat");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("chat");
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops event delivery and leaves the conversation before releasing the shared recorder
		// and player.
		JMessageClient.unRegisterEventReceiver(this);
		JMessageClient.exitConversaion();
		recorder.release();
		mPlayer.release();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivCBack:
				finish();
				break;
			case R.id.rlNotice:
			case R.id.ivCPers:
				Intent intent = new Intent();
				intent.putExtra("user_id", Tool.msgToId(msg));
				intent.setClass(this, ActivityPersonOther.class);
				startActivity(intent);
				break;
			case R.id.ivCLuyin:
				// Entering voice mode shows the hold-to-talk panel, hides the small tools, turns
				// the send icon into a keyboard icon and hides the soft keyboard. A second tap
				// does nothing while isRec is set.
				if (!isRec) {
					ivCSend.setImageResource(R.drawable.btps_jianpan);
					tvRecNotice.setVisibility(View.VISIBLE);
					llRec.setVisibility(View.VISIBLE);
					littleTools.setVisibility(View.GONE);
					isRec = true;
					InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					if (imm != null)// 隐藏软键盘
					imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
				}
				break;
			case R.id.ivCRand:
				// Math.random() times the length, truncated, gives an index from 0 to length − 1.
				// For example, length 20 and 0.97 give 19.
				topic = topics[(int) (Math.random() * topics.length)];

				// The builder is kept in a field so "change one" can show a new dialog from it
				// with another topic. The negative button sends and the positive button cancels.
				builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.lxb_recommend).setMessage(topic)
						.setNegativeButton(R.string.send, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								if (!Tool.isNetworkAvailable(ActivityChat.this)) {
									Toast.makeText(ActivityChat.this, getString(R.string.network_not), Toast.LENGTH_SHORT).show();
								} else {
									// A sent topic is handled like typed text: sent, saved locally
									// and added as a "send" row.
									JMessageClient.sendMessage(JMessageClient.createSingleTextMessage(msg, topic));
									SaveMsg.save(ActivityChat.this, Tool.msgToId(msg), "text", topic);
									Map<String, String> map = new HashMap<String, String>();
									map.put("direct", "send");
									map.put("type", "text");
									map.put("text", topic);
									if (System.currentTimeMillis() - mTime > 300000) {
										map.put("time", String.valueOf(System.currentTimeMillis()));
										mTime = System.currentTimeMillis();
									} else {
										map.put("time", "0");
									}
									mmsg.add(map);
									onRefr();
								}

							}
						}).setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								dialog.dismiss();
							}
						}).setNeutralButton(R.string.change_one, new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {
								topic = topics[(int) (Math.random() * topics.length)];
								builder.setMessage(topic).show();
							}
						}).show();
				break;
			case R.id.ivCPic:
				Intent intent2 = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
				intent2.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
				startActivityForResult(intent2, 2);
				break;
			case R.id.etCInput:
				// Tapping the input leaves voice mode. The second check also restores the active
				// send icon when text is already present.
				if (isRec) {
					ivCSend.setImageResource(R.drawable.btn_fasong_d);
					tvRecNotice.setVisibility(View.GONE);
					llRec.setVisibility(View.GONE);
					littleTools.setVisibility(View.VISIBLE);
					isRec = false;
				}
				if (!etCInput.getText().toString().equals("")) {
					ivCSend.setImageResource(R.drawable.btps_send);
					tvRecNotice.setVisibility(View.GONE);
					llRec.setVisibility(View.GONE);
					littleTools.setVisibility(View.VISIBLE);
					isRec = false;
				}
				break;
			case R.id.ivCSend:
				if (!Tool.isNetworkAvailable(this)) {
					Toast.makeText(this, getString(R.string.network_not), Toast.LENGTH_SHORT).show();
				} else {
					// With text, it is sent, saved, added as a row and the input is cleared. With
					// no text, the button only switches back from voice mode, where it shows the
					// keyboard icon.
					if (!etCInput.getText().toString().equals("")) {
						JMessageClient.sendMessage(JMessageClient.createSingleTextMessage(msg, etCInput.getText().toString()));
						SaveMsg.save(this, Tool.msgToId(msg), "text", etCInput.getText().toString());
						Map<String, String> map = new HashMap<String, String>();
						map.put("direct", "send");
						map.put("type", "text");
						map.put("text", etCInput.getText().toString());
						if (System.currentTimeMillis() - mTime > 300000) {
							map.put("time", String.valueOf(System.currentTimeMillis()));
							mTime = System.currentTimeMillis();
						} else {
							map.put("time", "0");
						}
						mmsg.add(map);
						onRefr();
						// Clearing the input also fires the TextWatcher, which sets the idle icon
						// as well.
						etCInput.setText("");
						ivCSend.setImageResource(R.drawable.btn_fasong_d);
					} else {
						if (isRec) {
							ivCSend.setImageResource(R.drawable.btn_fasong_d);
							tvRecNotice.setVisibility(View.GONE);
							llRec.setVisibility(View.GONE);
							littleTools.setVisibility(View.VISIBLE);
							isRec = false;
						}
					}
				}

				break;

		}

	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (resultCode == Activity.RESULT_OK) {
			switch (requestCode) {
				// Request code 2 is the image pick started from ivCPic.
				case 2:
					String filePath = "";
					// A file URI already holds the path. A content URI is resolved through the
					// MediaStore DATA column. A row without that path, or any other scheme, leaves
					// filePath empty, so nothing is sent.
					if (data.getScheme().equals("file")) {
						filePath = data.getData().getPath();
					} else if (data.getScheme().equals("content")) {
						filePath = Tool.getImagePath(this, data.getData());
					} else {
						Toast.makeText(this, R.string.image_not_recognition, Toast.LENGTH_SHORT).show();
					}
					if (!filePath.equals("")) {
						try {
							// Tool.getSmallFilePath writes a new file in the cache directory,
							// named by the current time, from the picked image, and returns its
							// path. That copy is what gets sent, shown as the thumbnail and added
							// to imagel. Any exception here shows the image-too-big toast, and no
							// row is added.
							String nFpath = Tool.getSmallFilePath(Tool.getCacheFilePath(), Tool.getTimeFileName(), filePath, 512, 512, 300);
							JMessageClient.sendMessage(JMessageClient.createSingleImageMessage(msg, new File(nFpath)));// 发送消息
							SaveMsg.save(this, Tool.msgToId(msg), "image", "null" + Tool.getTimeFileName());
							Map<String, String> map = new HashMap<String, String>();
							map.put("direct", "send");
							map.put("type", "image");
							// imagel and imagePos grow together so that their indexes keep
							// matching.
							imagel.add(nFpath);
							imagePos.add(mmsg.size());
							map.put("imageTn", nFpath);
							map.put("text", getString(R.string.image_please_update));
							if (System.currentTimeMillis() - mTime > 300000) {
								map.put("time", String.valueOf(System.currentTimeMillis()));
								mTime = System.currentTimeMillis();
							} else {
								map.put("time", "0");
							}
							mmsg.add(map);
							onRefr();

							Toast.makeText(ActivityChat.this, R.string.send_image, Toast.LENGTH_SHORT).show();
						} catch (Exception e) {
							e.printStackTrace();
							Toast.makeText(ActivityChat.this, R.string.image_too_big, Toast.LENGTH_SHORT).show();
						}
					}
					break;

			}
		}

	}

	/** chat_inf **/
	private NStringRequest chatSRequest() {
		// POSTs to the "chat_inf" endpoint and dispatches on the integer "e" in the JSON reply: 0
		// goes to onE0, 1 and 2 to Tool's matching handlers, anything else to onEO. A body that is
		// not JSON or has no "e" is only logged and ignored.
		return new NStringRequest(Request.Method.POST, InterfaceInputParams.getInterfaceUrl("chat_inf"), new Response.Listener<String>() {
			@Override
			public void onResponse(String result) {
				int e = -1;
				Tool.logd("chat_inf", result);
				JSONObject response;
				try {
					response = new JSONObject(result);
					e = response.getInt("e");
				} catch (JSONException e1) {
					e1.printStackTrace();
					return;
				}
				switch (e) {
					case 0:
						onE0(response);
						break;
					case 1:
						Tool.onE1("chat_inf", ActivityChat.this);
						break;
					case 2:
						Tool.onE2("chat_inf", ActivityChat.this);
						break;
					default:
						Tool.onEO("chat_inf", ActivityChat.this);
						break;
				}
			}
		}, new Response.ErrorListener() {
			@Override
			public void onErrorResponse(VolleyError error) {
				error.printStackTrace();
				Tool.loge("chat_inf", "VolleyError");
			}
		}) {

			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// The form parameters carry the partner's id and the conversation kind "single".
				return InterfaceInputParams.chat_inf(Tool.msgToId(msg), "single");
			}
		};
	}

	/**
	 * Reads "nickname" and "active_time" from the reply's "data" object. active_time is in seconds
	 * and is multiplied by 1000 for Tool.get13MultiHHmm, so 1500000000 becomes 1500000000000 ms. A
	 * missing key leaves the header as it was.
	 */
	public void onE0(Object json) {
		try {
			JSONObject data = ((JSONObject) json).getJSONObject("data");
			tvCName.setText(data.getString("nickname"));
			activeTime = data.getString("active_time");
			tvCTime.setText(String.format("%s%s", getString(R.string.last_active_time), Tool.get13MultiHHmm(Long.parseLong(activeTime) * 1000)));
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
