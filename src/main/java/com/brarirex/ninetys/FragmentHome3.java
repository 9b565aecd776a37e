/*
 * Shows a pull-to-refresh, multi-column list of users loaded page by page, first from friends_list
 * and, once that list is used up, from not_friends_list. getUpdateRequest is the single entry
 * point for loads. It records requestState and offset, which the Volley callbacks and getParams
 * read later, then queues a request or, for the exhausted states 2 and 4, calls onE1 directly.
 * onE0 filters each page by the selection settings in the main preferences, caches each kept user
 * in Session and appends it to the adapter, while onE1 drives the bottom notice image whose
 * meaning is held in noticeType. The raw reply for the first page is saved on pause and redrawn on
 * the next view creation, before a fresh request replaces it.
 */
package com.brarirex.ninetys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.global.InterfaceInputParams;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.NStringRequest;
import com.brarirex.ninetys.global.Session;
import com.brarirex.ninetys.global.Tool;
import com.brarirex.ninetys.lib.MultiColumnListView;
import com.brarirex.ninetys.lib.PLA_AbsListView;
import com.brarirex.ninetys.lib.PullAndPullView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHome3 extends Fragment implements PullAndPullView.OnRefreshListener, PullAndPullView.OnLoadListener {

	MultiColumnListView listView;
	AdapterHomeList3 adapter;
	
	private Context context;
	private Animation animDown;
	private Animation animUp;
	PullAndPullView pullView;
	private SharedPreferences spMain;
	private SharedPreferences.Editor edtMain;
	/**
	 * Raw JSON of the latest successful first-page friends reply; it stays empty until such a
	 * reply arrives and is only written to preferences in onPause.
	 */
	private String firstData = "";
	private boolean isFriendsFree = true;
	private boolean isNotFriendsFree = true;
	
	private ImageView ivNotice;
	private int noticeType = 0; /***** 1：新缘  2：全城缘 *****/

	int requestState = 0; /* 0：请求“朋友圈”（初次加载） 1：请求“朋友圈”（非初次加载） 2：请求“新缘已尽” 3：请求“全城缘” 4：请求“全城已尽” */
	/**
	 * Start index of the page last requested. onLoad advances it by pageSize, and a refresh or the
	 * switch to the citywide list sets it back to 0.
	 */
	int offset = 0;
	int pageSize = 20;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View fragmentView = inflater.inflate(R.layout.fragment_home3, container, false);

		context = getActivity();
		listView = (MultiColumnListView) fragmentView.findViewById(R.id.lvHomeList);
		animDown = AnimationUtils.loadAnimation(context, R.anim.bottom_notice_t_d);
		animUp = AnimationUtils.loadAnimation(context, R.anim.bottom_notice_t_u);
		listView.setOnScrollListener(new PLA_AbsListView.OnScrollListener() {

			private int first = 0;
			private int last = 0;
			// isFirst is set back to true on every idle state, so the next onScroll call records
			// where the new gesture started.
			private boolean isFirst = true;

			@Override
			public void onScrollStateChanged(PLA_AbsListView view, int scrollState) {
				// On idle, a first visible index lower than at the gesture's start means the list
				// moved back toward its top, which hides a showing notice; for example, starting
				// at item 12 and ending at 8 gives 8 - 12 < 0.
				if (scrollState == 0) {
					isFirst = true;
					if (last - first < 0) { // 上划ListView
						if (noticeType > 0) {
							ivNotice.setVisibility(View.GONE);
							ivNotice.startAnimation(animDown);
							noticeType = 0;
						}
					}
				}
			}

			@Override
			public void onScroll(PLA_AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				last = firstVisibleItem;
				if (isFirst) {
					first = firstVisibleItem;
					isFirst = false;
				}
			}
		});

		ivNotice = (ImageView) fragmentView.findViewById(R.id.ivNotice);
		ivNotice.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Notice type 1 means the friends list is used up, so a tap starts the citywide
				// list at offset 0. Any other type asks the host activity to switch to its page 2,
				// and if the host is not ActivityMain the cast failure is only logged.
				if (noticeType == 1) {
					getUpdateRequest(3, 0);
					ivNotice.setVisibility(View.GONE);
					ivNotice.startAnimation(animDown);
					noticeType = 0;
				} else {
					try {
						((ActivityMain) context).change(2);
					} catch (Exception e) {
						e.printStackTrace();
					}
					ivNotice.setVisibility(View.GONE);
					ivNotice.startAnimation(animDown);
					noticeType = 0;
				}
			}
		});
		
		pullView = (PullAndPullView) fragmentView.findViewById(R.id.ppv);
		pullView.setOnRefreshListener(this);
		pullView.setOnLoadListener(this);

		/***** 判断是否重置本地参数 *****/
		spMain = context.getSharedPreferences("com.brarirex.ninetys", Context.MODE_PRIVATE);
		SharedPreferences spEye = context.getSharedPreferences("com.brarirex.ninetys.eye", Context.MODE_PRIVATE);
		edtMain = spMain.edit();
		SharedPreferences.Editor edtEye = spEye.edit();
		// Runs once per day: when the stored date differs from today, the date is updated and the
		// eye preferences shared with the adapter are wiped.
		if (!spMain.getString("todayDate", "").equals(Tool.getTodayyyyyMMdd())) {
			edtMain.putString("todayDate", Tool.getTodayyyyyMMdd());
			edtMain.apply();
			edtEye.clear();
			edtEye.apply();
		}
		
		fragmentView.findViewById(R.id.ivSelect).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.setClass(context, ActivitySelect.class);
				startActivityForResult(intent, 0);
			}
		});
		
		adapter = new AdapterHomeList3(context, spEye, edtEye);
		listView.setAdapter(adapter);
		
		try {
			// A saved first page is drawn at once with requestState still 0, so the adapter is
			// reset and filled from the cache. The live request below then resets it again with
			// fresh data. Malformed saved JSON is only logged.
			if (!spMain.getString("firstData", "").equals("")) {
				JSONObject firstJO = new JSONObject(spMain.getString("firstData", ""));
				this.onE0(requestState, firstJO);
			}
		} catch (Exception e) {
			Tool.logd("FragmentHome", "firstData is null");
		}
		
		// The instruction screen opens whenever isFirstHome is unset or true; nothing here stores
		// false.
		if (spMain.getBoolean("isFirstHome", true)) {
			Intent intent = new Intent();
			intent.setClass(context, ActivityInstruction.class);
			context.startActivity(intent);
		}
		
		// Shows the refresh indicator and asks for the first friends page, with state and offset
		// both 0.
		pullView.setRefreshing(true);
		this.getUpdateRequest(0, 0);

		return fragmentView;
	}
	
	@Override
	public void onStart() {
		super.onStart();
	}
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only the ActivitySelect launch (request code 0) returning result code 1 reloads from the
        // start, so the filters read in onE0 are applied to a fresh first page.
        boolean isBack = resultCode == 1;
        boolean isUpdate = requestCode == 0;
        if (isBack & isUpdate) {
        	pullView.setRefreshing(true);
    		getUpdateRequest(0, 0);
        }
    }

	private void getUpdateRequest(int newState, int newOffset) {
		if (Tool.isNetworkAvailable(context)) {
			// A request of a kind still in flight is dropped, and keeps the state and offset that
			// its reply is handled with.
			if ((newState < 2 && !isFriendsFree) || (newState == 3 && !isNotFriendsFree)) {
				return;
			}
			// The fields are set before queuing because getParams and the response handlers read
			// these fields, not the arguments.
			this.requestState = newState;
			this.offset = newOffset;			
			// isFriendsFree and isNotFriendsFree allow at most one request of each kind in flight.
			// They are set back to true when a response or an error arrives, or when there is no
			// network. States 2 and 4 never touch the network.
			if (isFriendsFree && (requestState == 0 || requestState == 1)) {
				MainApplication.getInstance().addToRequestQueue(updateRequest(), "fragmentHome3");
				isFriendsFree = false;
			} else if (isNotFriendsFree && requestState == 3) {
				MainApplication.getInstance().addToRequestQueue(updateNotFriendsRequest(), "fragmentHome3");
				isNotFriendsFree = false;
			} else if (requestState == 2 || requestState == 4) {
				onE1(requestState); /***** 如果不需要联网 直接显示新缘 全城已尽或全城缘 *****/
			}
		} else {
			isFriendsFree = true;
			isNotFriendsFree = true;
			pullView.setRefreshing(false);
			pullView.setLoading(false);
		}
	}

	private NStringRequest updateRequest() {

		return new NStringRequest(Method.POST, InterfaceInputParams.getInterfaceUrl("friends_list"),
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					// The flag is released before parsing, so malformed JSON, which is only
					// logged, does not block later friends requests.
					isFriendsFree = true;
					Tool.logd("friends_list", response);
					try {
						JSONObject jo = new JSONObject(response);
						switch (jo.getInt("e")) {
						case 0:
							onE0(requestState, jo);
							// After the first page, state moves to 1 so that later loads append
							// instead of resetting, and this reply becomes the cached firstData.
							if (requestState == 0) {
								firstData = response;
								requestState = 1;
							}
							break;
						case 1: /* 新缘已尽 */
							// Code 1 means no more friends. State 2 makes every later load skip
							// the network and go straight to onE1.
							requestState = 2;
							onE1(requestState);
							break;
						case 2:
							Tool.onE2("friends_list", context);
							break;
						default:
							Tool.onEO("friends_list", context);
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					// On a network error the flag is released and the same request is issued again
					// with the unchanged state and offset.
					isFriendsFree = true;
					getUpdateRequest(requestState, offset);
					error.printStackTrace();
					Tool.loge("friends_list", "VolleyError");
				}
				
			}){
			
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				 // Volley calls getParams when it builds the body, so offset is read at send time
				 // rather than when the request object is created.
				 return InterfaceInputParams.friends_list(spMain.getBoolean("spSelOwn", false), offset, pageSize);
			}
		};
	}
	
	private NStringRequest updateNotFriendsRequest() {

		return new NStringRequest(Method.POST, InterfaceInputParams.getInterfaceUrl("not_friends_list"),
			new Response.Listener<String>() {

				@Override
				public void onResponse(String response) {
					// Released before parsing for the same reason as the friends flag.
					isNotFriendsFree = true;
					Tool.logd("not_friends_list", response);
					try {
						JSONObject jo = new JSONObject(response);
						switch (jo.getInt("e")) {
						case 0:
							onE0(requestState, jo);
							break;
						case 1: /* 全城已尽 */
							// Code 1 means the citywide list is used up as well. State 4 keeps
							// later loads offline and shows the final notice.
							requestState = 4;
							onE1(requestState);
							break;
						case 2:
							Tool.onE2("not_friends_list", context);
							break;
						default:
							Tool.onEO("not_friends_list", context);
							break;
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
			}, new Response.ErrorListener() {

				@Override
				public void onErrorResponse(VolleyError error) {
					isNotFriendsFree = true;
					// Like the friends request, a failure releases the flag and retries at once
					// with the current state and offset.
					getUpdateRequest(requestState, offset);
					error.printStackTrace();
					Tool.loge("not_friends_list", "VolleyError");
				}
				
			}){
			
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				 return InterfaceInputParams.not_friends_list(offset, pageSize);
			}
		};
	}
	
	/**
	 * Expects data.own and data.other arrays. If a key or field is missing, the logged
	 * JSONException ends the page early: no row of it reaches the adapter and the refresh and load
	 * indicators are not stopped, although Session entries already written remain.
	 */
	public void onE0(int state, Object json) {
		ArrayList<Map<String, String>> others = new ArrayList<Map<String, String>>();
		try {
			JSONObject jo = ((JSONObject) json).getJSONObject("data");
			JSONArray own = jo.getJSONArray("own");
			JSONArray other = jo.getJSONArray("other");
			if (state == 0) {
				adapter.reset();
			}
			// For a first page with spSelOwn set, own users are placed before other users in one
			// array. The tail is shifted from the back so nothing unread is overwritten: own
			// [w0,w1] and other [o0,o1,o2] first give [o0,o1,o0,o1,o2], then the front two become
			// w0,w1.
			if (state == 0 && spMain.getBoolean("spSelOwn", false)) { /* own在前 other在后 */
				for (int i = other.length()-1; i >= 0; i--) {
					other.put(own.length() + i, other.get(i));
				}
				for (int i = 0; i < own.length(); i++) {
					other.put(i, own.get(i));
				}
			}
			for (int i = 0; i < other.length(); i++) {
				JSONObject user = (JSONObject) other.get(i);
				
				// A user is kept only when every filter matches. Age, province and city must equal
				// the stored choice, unless that choice is the no_limit text. Sex 1 needs spSelBoy
				// and sex 0 needs spSelGirl (both default true), while sex 2 always passes.
				if ((spMain.getString("spSelAge", context.getString(R.string.no_limit))
						.equals(context.getString(R.string.no_limit)) || spMain.getString("spSelAge", context.getString(R.string.no_limit))
						.equals(user.getString("age")))
					&& (spMain.getString("spSelPro", context.getString(R.string.no_limit))
						.equals(context.getString(R.string.no_limit)) | spMain.getString("spSelPro", context.getString(R.string.no_limit))
						.equals(user.getString("province")))
					&& (spMain.getString("spSelCit", context.getString(R.string.no_limit))
						.equals(context.getString(R.string.no_limit)) | spMain.getString("spSelCit", context.getString(R.string.no_limit))
						.equals(user.getString("city")))
					&& ((user.getString("sex").equals("1") && spMain.getBoolean("spSelBoy", true))
						|| (user.getString("sex").equals("0") && spMain.getBoolean("spSelGirl", true))
						|| (user.getString("sex").equals("2")))) {
					
					Map<String, String> map = new HashMap<String, String>();
					map.put("id", user.getString("id"));
					map.put("reg", user.getString("reg"));
					map.put("recommend", user.getString("recommend"));
					map.put("recommendId", user.getString("recommendId"));
					map.put("nickname", user.getString("nickname"));
					map.put("sex", user.getString("sex"));
					map.put("avatar_url", user.getString("avatar_url"));
					map.put("address", user.getString("address"));
					map.put("age", user.getString("age"));
					map.put("like", user.getString("like"));
					map.put("label1", user.getString("label1"));
					map.put("label2", user.getString("label2"));
					map.put("label3", user.getString("label3"));
					
					/***** 将缘分和信息写到本地 *****/
					Session.addRecognition(user.getString("id"), user.getString("reg"));
					Session.addRecName(user.getString("id"), user.getString("recommend"));
					Session.addRecId(user.getString("id"), user.getString("recommendId"));
					Session.addUserName(user.getString("id"), user.getString("nickname"));
					Session.addUserSex(user.getString("id"), user.getString("sex"));
					Session.addUserAva(user.getString("id"), user.getString("avatar_url"));
					Session.addUserAge(user.getString("id"), user.getString("age"));
					Session.addUserProv(user.getString("id"), user.getString("province"));
					Session.addUserCity(user.getString("id"), user.getString("city"));
					Session.addUserAddr(user.getString("id"), user.getString("address"));
					ArrayList<String> ssLabel = new ArrayList<String>();
					ssLabel.add(user.getString("label1"));
					ssLabel.add(user.getString("label2"));
					ssLabel.add(user.getString("label3"));
					Session.addUserLabel(user.getString("id"), ssLabel);
					
					String comCon = "";
					String comName = "";
					// comments is optional: if it or its fields are absent the row gets empty
					// strings, and a content found before a missing nickname is still stored in
					// Session.
					try {
						comCon = user.getJSONObject("comments").getString("content");
						Session.addLatestMsg(user.getString("id"), comCon);
						comName = user.getJSONObject("comments").getString("nickname");
						Session.addLatestMsgName(user.getString("id"), comName);
					} catch (Exception e) {
					}
					map.put("comCon", comCon);
					map.put("comName", comName);
					
					others.add(map);
				}
			}
			// Rows are appended only after the whole page has parsed, and then one
			// notifyDataSetChanged redraws them.
			for (Map<String, String> oth : others) {
				adapter.addData(oth);
			}
			adapter.notifyDataSetChanged();
			pullView.setRefreshing(false);
			pullView.setLoading(false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * State 2 works in two steps: the first call shows the friends-used-up notice, and the next
	 * call while it is still up (noticeType 1) hides it and starts the citywide list. State 4
	 * shows the final notice. Every state ends by stopping both indicators.
	 */
	public void onE1(int state) {
		if (state == 2) {
			if (noticeType == 0) {
				ivNotice.setImageResource(R.drawable.er_du_over);
				ivNotice.setVisibility(View.VISIBLE);
				ivNotice.startAnimation(animUp);
				noticeType = 1;
			} else if (noticeType == 1) {
				getUpdateRequest(3, 0);
				ivNotice.setVisibility(View.GONE);
				ivNotice.startAnimation(animDown);
				noticeType = 0;
			}
		} else if (state == 4) {
			ivNotice.setImageResource(R.drawable.all_user_over);
			ivNotice.setVisibility(View.VISIBLE);
			ivNotice.startAnimation(animUp);
			noticeType = 2;
		}
		pullView.setRefreshing(false);
		pullView.setLoading(false);
	}

	@Override
	public void onRefresh() {
		this.getUpdateRequest(0, 0);
	}
	
	@Override
	public void onLoad() {
		// A load repeats the current state with the next page, for example offset 20 becomes 40.
		// In states 2 and 4 the offset still advances but no request is sent.
		this.getUpdateRequest(requestState, offset + pageSize);
	}

	@Override
	public void onPause() {
		super.onPause();
		// Saved only when this fragment instance has received a first page, so a failed refresh
		// keeps the earlier cache.
		if (!firstData.equals("")) {
			edtMain.putString("firstData", firstData);
			edtMain.apply();
		}
		// Ends the analytics page tracking started under the same name in onResume.
		MobclickAgent.onPageEnd("homeList");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("homeList");
	}
}
