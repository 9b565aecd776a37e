/*
 * Shows one post and its replies in a pull-to-refresh list, and lets the user reply. onCreate
 * reads post_id from the launching intent and asks for the first page; getUpdateRequest stores
 * offset and page size in fields and queues a post_detail request. Its response goes, by the e
 * code, to onE0 (rows added to the inner adapter), onE1 (no more rows) or shared Tool handlers.
 * Pulling down asks for offset 0, and loading more asks for offset plus pageSize. The send button
 * and each row's reply icon fill shared fields that replyPostRequest reads when its body is built;
 * on success onReplyE0 sends chat messages, resets those fields and reloads the first page.
 */
package com.brarirex.ninetys.ever;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.Response.Listener;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.R;
import com.brarirex.ninetys.global.InterfaceInputParams;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.NStringRequest;
import com.brarirex.ninetys.global.Session;
import com.brarirex.ninetys.global.Tool;
import com.brarirex.ninetys.lib.PullAndPullView;
import com.brarirex.ninetys.lib.PullAndPullView.OnLoadListener;
import com.brarirex.ninetys.lib.PullAndPullView.OnRefreshListener;
import com.brarirex.ninetys.lib.SaveMsg;
import com.brarirex.ninetys.lib.SelfImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("InflateParams")
public class ActivityPost extends Activity implements OnClickListener,
		OnRefreshListener, OnLoadListener {
	/**
	 * Adapter for the list; onE0 fills it and getView renders its rows.
	 */
	AdapterPost apl;
	String post_id;

	private SharedPreferences spMain;
	private Editor edtMain;
	ListView lv;
	/**
	 * Built fresh on each first page and extended on each later page; the share button only checks
	 * that it holds at least one id.
	 */
	List<String> intentIdList;
	List<String> intentNameList;
	/**
	 * Empty until the first row is bound in getView, then the id that marks the author's rows and
	 * the default receiver of reply notices.
	 */
	String author_id = "";
	private String shareTime = "";
	private String shareTitle = "";
	private ImageView ivCSend;
	private EditText etContent;
	/**
	 * Reply target fields read by replyPostRequest and onReplyE0; onReplyE0 resets them to
	 * post_id, author_id and empty strings.
	 */
	private String pst_id = "";
	private String first_id = "";
	private String to_id = "";
	private String content = "";
	private String atName = "";
	private String firstPostDetail = "";
	PullAndPullView ppv;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_post);
		MainApplication.getInstance().addAtt(this);
		lv = (ListView) findViewById(R.id.lvPost);
		lv.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
			}
		});
		findViewById(R.id.ivBack).setOnClickListener(this);
		findViewById(R.id.ivShare).setOnClickListener(this);
		ivCSend = (ImageView) findViewById(R.id.ivCSend);
		ivCSend.setImageResource(R.drawable.btps_send);
		ivCSend.setOnClickListener(this);
		etContent = (EditText) findViewById(R.id.etCInput);
		etContent.setHint(R.string.content200);
		ppv = (PullAndPullView) findViewById(R.id.ppv);
		ppv.setOnRefreshListener(this);
		ppv.setOnLoadListener(this);

		// Preferences handle and editor are opened here but not read or written elsewhere in this
		// class.
		spMain = getSharedPreferences("com.brarirex.ninetys", MODE_PRIVATE);
		edtMain = spMain.edit();
		// The adapter is attached before the first request goes out, so onE0 always has a list to
		// fill.
		apl = new AdapterPost();
		lv.setAdapter(apl);
		Intent intent = getIntent();
		post_id = intent.getStringExtra("post_id");
		pst_id = post_id; // 没有pid用自己的pid来发
		// Shows the spinner for the first load; onE0, onE1, the error listener and the no-network
		// branch each turn it off.
		ppv.setRefreshing(true);
		// offset and pageSize hold their initial 0 and 20 here, so this asks for the first 20
		// rows.
		getUpdateRequest(offset,pageSize);
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	private NStringRequest updateRequest() {
		// The offset this request is built for; a later refresh or load changes the field.
		final int off = offset;
		// Builds a post_detail request and routes its reply by the integer e: 0 brings rows, 1
		// means nothing more, 2 and any other value go to shared Tool handlers.
		return new NStringRequest(Method.POST,
				InterfaceInputParams.getInterfaceUrl("post_detail"),
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Tool.logd("post_detail", response);
						JSONObject jo;
						int e = 0;
						try {
							jo = new JSONObject(response);
							e = jo.getInt("e");
						} catch (JSONException e1) {
							e1.printStackTrace();
							// A body that is not JSON or has no e is dropped after logging; the
							// spinners stay on.
							return;
						}
						switch (e) {
							case 0:
								// This passes the offset the request was built with, so a late page
								// is not taken for a first page.
								onE0(off, jo);
								break;
							case 1:
								onE1();
								break;
							case 2:
								Tool.onE2("post_detail", ActivityPost.this);
								break;
							default:
								Tool.onEO("post_detail", ActivityPost.this);
								break;
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						volleyError.printStackTrace();
						Tool.loge("post_detail", "VolleyError");
						ppv.setRefreshing(false);
						ppv.setLoading(false);
						// A failed load leaves the offset where it was, so the next load asks for
						// the same page.
						if (off > 0 && offset == off)
							offset -= pageSize;
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// These values are read from the fields when Volley builds the body, so setPage must
				// run before the request is queued.
				return InterfaceInputParams.post_detail(post_id, offset, pageSize);
			}
		};
	}

	/**
	 * Offset of the last page requested, not of the last page received; getUpdateRequest changes
	 * it only when the network is up.
	 */
	int offset = 0;
	int pageSize = 20;

	/**
	 * Only getUpdateRequest calls this, and only just before it queues the request that reads
	 * these fields.
	 */
	public void setPage(int offset, int pageSize) {
		this.offset = offset;
		this.pageSize = pageSize;
	}

	/**
	 * Appends each row of data as a string map to the adapter. An offset of 0 first clears the
	 * adapter and both lists, so a refresh replaces rather than repeats the rows. Any row lacking
	 * one of the read keys throws, and the rest of that page is skipped.
	 */
	public void onE0(int offset, Object response) {
		try {
			JSONArray dataJA = ((JSONObject) response).getJSONArray("data");
			if (offset == 0) { // 如果第一次加载
				apl.reset();
				intentIdList = new ArrayList<String>();
				intentNameList = new ArrayList<String>();
			}
			for (int i = 0; i < dataJA.length(); i++) {
				JSONObject data = (JSONObject) dataJA.get(i);
				// Only the first row of a first page supplies the title and time that the share
				// text uses.
				if (offset == 0 && i == 0)
				{
					shareTime = data.getString("time");
					shareTitle = data.getString("title");
				}
				intentIdList.add(data.getString("cts_id"));
				intentNameList.add(data.getString("nickname"));

				Map<String, String> mdata = new HashMap<String, String>();
				mdata.put("cts_id", data.getString("cts_id"));
				mdata.put("nickname", data.getString("nickname"));
				mdata.put("avatar_url", data.getString("avatar_url"));
				mdata.put("sex", data.getString("sex"));
				mdata.put("title", data.getString("title"));
				mdata.put("content", data.getString("content"));
				mdata.put("time", data.getString("time"));
				mdata.put("pic1", data.getString("pic1"));
				mdata.put("pic2", data.getString("pic2"));
				mdata.put("pic3", data.getString("pic3"));
				apl.addData(mdata);
			}
			apl.notifyDataSetChanged();
			ppv.setRefreshing(false);
			ppv.setLoading(false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Handles e equal to 1: the server has no rows for this offset, so it shows a toast and stops
	 * both spinners.
	 */
	public void onE1() {
		Toast.makeText(ActivityPost.this, R.string.no_more, Toast.LENGTH_SHORT)
				.show();
		ppv.setRefreshing(false);
		ppv.setLoading(false);
	}

	/**
	 * Sends one page request when the device reports a network. Without one it stops both spinners
	 * and shows a toast, and the stored offset stays as it was.
	 */
	public void getUpdateRequest(int offset, int pageSize) {
		if (Tool.isNetworkAvailable(this)) {
			// Stored only when a request goes out, so a load without network skips no page.
			setPage(offset, pageSize);
			MainApplication.getInstance().addToRequestQueue(updateRequest(), "activityPost");
		} else {
			ppv.setRefreshing(false);
			ppv.setLoading(false);
			Toast.makeText(this, R.string.network_not, Toast.LENGTH_SHORT)
					.show();
		}
	}
	
	/**
	 * Holds one row's child views, so a recycled row is bound without calling findViewById again.
	 */
	public static class ViewHolder {
		public ImageView ivIcon;
		public ImageView ivSex;
		public TextView tvName;
		public TextView tvTime;
		public TextView tvTitle;
		public TextView tvContent;
		public TextView tvFloor;
		public ImageView ivPic1;
		public ImageView ivPic2;
		public ImageView ivPic3;
		public LinearLayout llFavRep;
		public LinearLayout llPic;
		public ImageView ivFav;
		public ImageView ivRep;
		public ImageView ivMy;
	}

    /**
     * Keeps the loaded rows in arrival order, the post itself first and its replies after. Each
     * row is a map of the strings that onE0 reads.
     */
    public class AdapterPost extends BaseAdapter 
    {
		private SelfImageLoader imageLoader = MainApplication.getInstance().getSelfImageLoader();
		private List<Map<String, String>> data = new ArrayList<Map<String, String>>();

		@Override
		public int getCount() {
			return data == null ? 0 : data.size();
		}

		public void reset() {
			data.clear();
		}

		public void addData(Map<String, String> datam) {
			data.add(datam);
		}

		@Override
		public Map<String, String> getItem(int i) {
			return data.get(i);
		}

		@Override
		public long getItemId(int i) {
			// The id is just the position, since the rows carry no numeric key here.
			return i;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup viewGroup) {
			Map<String, String> datam = getItem(position);
			ViewHolder holder;
			// Row 0 always gets a fresh view. It shows the title and pictures and hides the reply
			// parts, while the other rows hide title and pictures, so a recycled reply row would
			// carry the wrong visibility into row 0.
			if (position == 0 | convertView == null) {
				// author_id is filled once, from the cts_id of the first row bound, normally the
				// post's author. It stays fixed until the activity is recreated and is the
				// fallback for first_id.
				if(author_id.equals("")){
					author_id = datam.get("cts_id");
					first_id = author_id;
				}
                convertView = LayoutInflater.from(ActivityPost.this).inflate(R.layout.item_post, null);
				holder = new ViewHolder();
				holder.ivIcon = (ImageView) convertView.findViewById(R.id.ivIcon);
				holder.ivSex = (ImageView) convertView.findViewById(R.id.ivSex);
				holder.ivPic1 = (ImageView) convertView.findViewById(R.id.ivPic1);
				holder.ivPic2 = (ImageView) convertView.findViewById(R.id.ivPic2);
				holder.ivPic3 = (ImageView) convertView.findViewById(R.id.ivPic3);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.tvTitle = (TextView) convertView.findViewById(R.id.tvTitle);
				holder.tvContent = (TextView) convertView.findViewById(R.id.tvContent);
				holder.tvFloor = (TextView) convertView.findViewById(R.id.tvFloor);
				holder.llPic = (LinearLayout) convertView.findViewById(R.id.llPic);
				holder.llFavRep = (LinearLayout) convertView.findViewById(R.id.llFavRep);
				holder.ivFav = (ImageView) convertView.findViewById(R.id.ivFav);
				holder.ivRep = (ImageView) convertView.findViewById(R.id.ivRep);
				holder.ivMy = (ImageView) convertView.findViewById(R.id.ivMy);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}
			holder.tvName.setText(datam.get("nickname"));
			// time must be a decimal number string; Long.valueOf throws on anything else,
			// including an empty value.
			holder.tvTime.setText(Tool.get10MultiHHmm(Long.valueOf(datam.get("time"))));
			holder.tvContent.setText(datam.get("content"));
            // Floor number is position plus one, so position 0 reads as 1 followed by the floor
            // text.
            holder.tvFloor.setText(String.format("%d%s",position+1,getString(R.string.floor)));
            if (!datam.get("avatar_url").equals("")) {
				imageLoader.DisplayImage(MainApplication.getInstance().getDownloadUrl(datam.get("avatar_url")),
						holder.ivIcon, false,1);
            } else
				holder.ivIcon.setImageResource(R.drawable.ic_default1);
		    // Only the string "1" picks the boy icon; every other value, empty included, shows the
		    // girl icon.
		    if (datam.get("sex").equals("1"))	
		    	holder.ivSex.setImageResource(R.drawable.icon_boy);
		    else
		    	holder.ivSex.setImageResource(R.drawable.icon_girl);
			// Hides the marker on rows whose cts_id differs from author_id, the first author's id, and
			// shows it again on a recycled row of that author.
			if(!datam.get("cts_id").equals(author_id)) holder.ivMy.setVisibility(View.GONE);
			else holder.ivMy.setVisibility(View.VISIBLE);
			// The click listener reads the position back from this tag, so a recycled view always
			// replies to the row it now shows.
			holder.ivRep.setTag(position);
			if (position == 0) {
				holder.tvTitle.setText(datam.get("title"));
				// Each picture slot is hidden when its name is empty, or else loaded from the HD
				// download URL built from that name.
				if (datam.get("pic1").equals("")) {
					holder.ivPic1.setVisibility(View.GONE);
				} else {
					imageLoader.DisplayImage(MainApplication.getInstance().getDownloadHDUrl(datam.get("pic1")),
							holder.ivPic1,false,1);
                }
		        if (datam.get("pic2").equals("")) {
		        	holder.ivPic2.setVisibility(View.GONE);
		        } else {
		        	imageLoader.DisplayImage(MainApplication.getInstance().getDownloadHDUrl(datam.get("pic2")),
		        			holder.ivPic2,false,1);
                }
		        if (datam.get("pic3").equals("")) {
		        	holder.ivPic3.setVisibility(View.GONE);
                } else {
                	imageLoader.DisplayImage(MainApplication.getInstance().getDownloadHDUrl(datam.get("pic3")),
                			holder.ivPic3,false,1);
                }
		        holder.ivFav.setVisibility(View.GONE);
		        holder.ivRep.setVisibility(View.GONE);
				holder.llFavRep.setVisibility(View.GONE);
		     } else {
		    	holder.tvTitle.setVisibility(View.GONE);
		        holder.llPic.setVisibility(View.GONE);
		        holder.llFavRep.setVisibility(View.GONE);
		        //跟帖评论
		        holder.ivRep.setVisibility(View.VISIBLE);
		        // Tapping the reply icon aims the next reply at this row: to_id becomes the row's
		        // cts_id, and atName makes sendReply prefix the text and sets the hint.
		        holder.ivRep.setOnClickListener(new OnClickListener() {
					@Override
					public void onClick(View v) {
						int pos = Integer.valueOf(String.valueOf(v.getTag()));
						atName = getItem(pos).get("nickname");
						pst_id = post_id;
						first_id = author_id;
						to_id = getItem(pos).get("cts_id");
						if(!atName.equals(""))
							etContent.setHint(String.format("[@%s] %s", atName,getString(R.string.content200)));
					}
		        });
                holder.ivFav.setVisibility(View.GONE);
		     }
		    // The holder is tagged on both paths, so a view inflated for row 0 can later be reused
		    // by another row.
		    convertView.setTag(holder);
			return convertView;
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		System.gc();
	}
	
	@Override
	public void onRefresh() {
		// Refresh always restarts from offset 0, which makes onE0 clear the list first.
		getUpdateRequest(0, pageSize);
	}

	@Override
	public void onLoad() {
		// Example: after the first page (offset 0, size 20) this asks for offset 20, then 40.
		getUpdateRequest(offset + pageSize, pageSize);
	}
	
	@Override
	protected void onPause() {
	    super.onPause();
	    // Pause and resume report the "post" page to the analytics library as a matching end and
	    // start.
	    MobclickAgent.onPause(this);
	    MobclickAgent.onPageEnd("post");
	}
	
	@Override
	protected void onResume() {
	    super.onResume();
	    MobclickAgent.onResume(this);
	    MobclickAgent.onPageStart("post");
	}
	
	/**
	 * Builds the new_post request of kind "reply". getParams reads pst_id, to_id and content when
	 * Volley builds the body, so they must be set before queueing.
	 */
	private NStringRequest replyPostRequest() {
		return new NStringRequest(Method.POST, InterfaceInputParams.getInterfaceUrl("new_post"),
				new Listener<String>() {
					@Override
					public void onResponse(String response) {
						Tool.logd("reply_post", response);
						JSONObject jo;
						int e = 0;
						try {
							jo = new JSONObject(response);
							e = jo.getInt("e");
						} catch (JSONException e1) {
							e1.printStackTrace();
							return;
						}
						switch (e) {
							case 0:
								onReplyE0();
								break;
							case 1:
								Tool.onE1("reply_post", ActivityPost.this);
								break;
							case 2:
								Tool.onE2("reply_post", ActivityPost.this);
								break;
							default:
								Tool.onEO("reply_post", ActivityPost.this);
								break;
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						volleyError.printStackTrace();
						// A failed reply is only logged; the typed text and the reply target stay,
						// so sending again repeats the same reply.
						Tool.loge("reply_post", "VolleyError");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return InterfaceInputParams.new_post("reply",
						pst_id,
						to_id,
						Session.getSnId(),
						"",
						content, "", "", "");
			}
		};
	}
	
	/**
	 * Runs after a reply is accepted. It hides the keyboard and sends a chat message with the
	 * reply text to first_id and to to_id, skipping an empty to_id and the current user's own id,
	 * then clears the input and target fields and reloads the first page.
	 */
	public void onReplyE0(){
		InputMethodManager imm = (InputMethodManager) getSystemService(
	            INPUT_METHOD_SERVICE);
	    if (imm != null) {
	        imm.hideSoftInputFromWindow(getWindow().getDecorView().getWindowToken(), 0);
	    }
	    Toast.makeText(ActivityPost.this,R.string.reply_post_success, Toast.LENGTH_SHORT).show();
	    if(!first_id.equals(Session.getSnId())){
	    	JMessageClient.sendMessage(JMessageClient.createSingleTextMessage(
	    			Tool.idToMsg(first_id), String.format("%s %s", getString(R.string.rpPost),content)));
	    	// Each message sent is also stored locally through SaveMsg under the receiver's id
	    	// with kind "post".
	    	SaveMsg.save(this, first_id, "post", String.format("%s %s", getString(R.string.rpPost), content));
	    }
		if (!to_id.equals("") & !to_id.equals(Session.getSnId())) {
			JMessageClient.sendMessage(JMessageClient.createSingleTextMessage(
					Tool.idToMsg(to_id), String.format("%s %s", getString(R.string.rpPost), content)));
			SaveMsg.save(this, to_id, "post", String.format("%s %s", getString(R.string.rpPost), content));
		}
		content = "";
	    etContent.setText("");
	    atName = "";
	    pst_id = post_id;
		first_id =author_id;
		to_id="";
	    etContent.setHint(R.string.content200);
	    // Reloading from offset 0 shows the new reply and puts the list back to a single page.
	    getUpdateRequest(0,pageSize);
	}
	
	private void sendReply() {
		if (etContent.getText().toString().length() > 200) {
			Toast.makeText(this, R.string.content_long, Toast.LENGTH_SHORT)
					.show();
		} else if (etContent.getText().toString().length() < 5) {
			Toast.makeText(this, R.string.content_short, Toast.LENGTH_SHORT)
					.show();
		} else {
			if (atName.equals(""))
				content = etContent.getText().toString();
			else
				content = String.format("[@%s] %s", atName,
						etContent.getText().toString());
			MainApplication.getInstance().addToRequestQueue(replyPostRequest(), "replyPost");
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.ivBack:
				finish();
				break;
			case R.id.ivShare:
				// Sharing needs at least one loaded row, because the share text uses the title and
				// time taken from the first row.
				if(intentIdList != null && intentIdList.size() >0){
					try {
						Intent intent = new Intent();  
						intent.setAction(Intent.ACTION_SEND);  
						intent.putExtra(Intent.EXTRA_TEXT,"【" + shareTitle + "】http://app.example/share?p=p&i="+post_id+"&t="+shareTime+"&x=SHARE_TOKEN_PLACEHOLDER");
						intent.setType("text/plain");
						startActivity(intent);
					} catch (ActivityNotFoundException anf) {
						// With no app able to handle ACTION_SEND, startActivity throws and only a
						// toast is shown.
						Toast.makeText(this, R.string.share_failed_please_check, Toast.LENGTH_SHORT).show();
					}
				}
				break;
			case R.id.ivCSend:
				sendReply();
				break;
			default:
				break;
		}
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any request code with RESULT_OK reloads the first page.
		if (resultCode == RESULT_OK)
			getUpdateRequest(0, pageSize);
	}
}
