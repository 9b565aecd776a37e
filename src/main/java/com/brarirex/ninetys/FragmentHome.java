/*
 * Home tab that POSTs to "friends_list" for pages of recommended users, filters them by
 * preferences saved in spMain (age, province, city, sex), fills AdapterHomeList and caches each
 * user's details in Session. onStart and pull-to-refresh ask for the first page (loadType 0,
 * offset 0). Pull-to-load asks for the next 20 with loadType 1. getUpdateRequest must set
 * loadType, offset and pageSize before building the request, because the request captures them.
 * The raw first-page reply is saved on pause and replayed in onCreateView so the list shows
 * content before the network answers. The eye preferences are wiped when the stored date is not
 * today.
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
import android.widget.AdapterView;
import android.widget.ListView;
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
import com.brarirex.ninetys.lib.PullAndPullView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentHome extends Fragment implements PullAndPullView.OnRefreshListener,PullAndPullView.OnLoadListener{

	/**
	 * Set only through setContext, and onCreateView uses it at once, so setContext must be called
	 * before the view is created.
	 */
	private Context ct;
	ListView lv;
	AdapterHomeList ahl;
	/**
	 * User ids in the same order as the adapter rows, so an item-click position indexes both; onE0
	 * adds only rows that pass the filters to keep them aligned.
	 */
	List<String> intentIdList=new ArrayList<String>();
	private String firstData="";
	private SharedPreferences spMain;
	private SharedPreferences.Editor edtMain;
	
	PullAndPullView ppv;

	int loadType=0;//加载模式,0为初次加载或更新,1为加载更多
	int offset=0;//数据偏移量
	int pageSize=20;//数据返回条数
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v=inflater.inflate(R.layout.fragment_home, container,false);
		lv=(ListView) v.findViewById(R.id.lvHomeList);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,long id) {
				// Tapping one's own entry opens no chat.
				if (!intentIdList.get(position).equals(Session.getSnId())) {
					Intent intent=new Intent();
					intent.setClass(ct, ActivityChat.class);
					intent.putExtra("msg", Tool.idToMsg(intentIdList.get(position)));
					ct.startActivity(intent);
				}
			}
		});
		ppv=(PullAndPullView)v.findViewById(R.id.ppv);
		ppv.setOnRefreshListener(this);
		ppv.setOnLoadListener(this);
		spMain=ct.getSharedPreferences("com.brarirex.ninetys", Context.MODE_PRIVATE);
		SharedPreferences spEye=ct.getSharedPreferences("com.brarirex.ninetys.eye", Context.MODE_PRIVATE);
		
		//如果不是当日，重置已猜信息
		edtMain=spMain.edit();
		SharedPreferences.Editor edtEye=spEye.edit();
		// On the first view creation of a new day, the date is stored and every eye flag and the
		// todayEye counter are cleared, restoring the adapter's limit of ten greetings.
		if (!spMain.getString("todayDate", "").equals(Tool.getTodayyyyyMMdd())) {
			edtMain.putString("todayDate", Tool.getTodayyyyyMMdd());
			edtMain.apply();
			edtEye.clear();
			edtEye.apply();
		}
		
		// The adapter writes through the same eye preferences and editor that were just cleared.
		ahl=new AdapterHomeList(ct, spEye, edtEye);
		lv.setAdapter(ahl);
		
	
		try {
			if (!spMain.getString("firstData", "").equals("")) {
				JSONObject firstJO = new JSONObject(spMain.getString("firstData", ""));
				// Replayed with the current loadType, which is 0 unless a load-more was requested
				// earlier in this fragment's life. Parse errors are only logged.
				onE0(loadType, firstJO);
			}
		} catch (Exception e) {
			Tool.logd("FragmentHome", "firstData is null");
		}
		
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// state is deliberately not saved
	}

	
	@Override
	public void onStart() {
		super.onStart();
		ppv.setRefreshing(true);
		// Every start reloads the first page, replacing whatever the cache replay showed.
		getUpdateRequest(0,0,20);
	}
	
	
	private NStringRequest updateRequest(){
		// Copies taken now, so later changes to the fields do not alter this request or its
		// handlers.
		final int type=loadType, off=offset;
		return new NStringRequest(Request.Method.POST, InterfaceInputParams.getInterfaceUrl("friends_list"), new Response.Listener<String>() {

			@Override
			public void onResponse(String response) {
				
				Tool.logd("friends_list", response);
				// onE0 needs the fragment attached to its activity for getString.
				if (!isAdded()) {
					return;
				}
				JSONObject jo;
				try {
					jo = new JSONObject(response);
				} catch (JSONException e) {
					e.printStackTrace();
					onNE0();
					return;
				}
				int code;
				try {
					code = jo.getInt("e");
				} catch (JSONException e) {
					e.printStackTrace();
					onNE0();
					return;
				}
				// "e" 0 carries data, 1 means no more, and anything else is an error. Unparseable
				// JSON or a missing "e" is an error too, and returns above without touching the list.
				switch (code) {
				case 0:
					onE0(type, jo);
					if (type==0) {
						// Only a first-page reply is cached, as it came; onPause persists it.
						firstData=response;
					}
					break;
				case 1:
					onE1();
					break;

				default:
					onNE0();
					break;
				}
			}
		},new Response.ErrorListener() {

			@Override
			public void onErrorResponse(VolleyError error) {
				// A failed page is asked for again by the next load.
				if (type==1) {
					// With off 40 and pageSize 20, offset goes back to 20, and the next onLoad
					// asks for 40 again.
					offset=off-pageSize;
				}
				ppv.setRefreshing(false);
				ppv.setLoading(false);
				error.printStackTrace();
				Tool.loge("friends_list", "VolleyError");
			}
		}){
			// The request keeps the loadType and offset it was made with, so setRequestParams
			// must run before it is made, as getUpdateRequest does; pageSize is read when it is sent.
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				//在这里更改参数
				return InterfaceInputParams.friends_list(spMain.getBoolean("spSelOwn", false), off, pageSize);
			}
		};
	}
	
	/**
	 * Only stores the values; getUpdateRequest calls this before updateRequest builds the request.
	 */
	public void setRequestParams(int newLoadType,int newOffset,int newPageSize){
		loadType=newLoadType;
		offset=newOffset;
		pageSize=newPageSize;
	}
	
	public void onE0(int loadType,Object response){
		ArrayList<Map<String, String>> theData=new ArrayList<Map<String, String>>();
		try {
			// The reply must hold data.own and data.other arrays, or a JSONException skips
			// everything below.
			JSONObject data=((JSONObject)response).getJSONObject("data");
			JSONArray dataOwn = data.getJSONArray("own");
			JSONArray dataOther = data.getJSONArray("other");
			// A first-page load replaces the adapter rows and the id list; a load-more appends to
			// them.
			if (loadType==0) {
				ahl.reset();
				intentIdList=new ArrayList<String>();
			}
			if (loadType==0&&spMain.getBoolean("spSelOwn", false)) {
				// Moves the "own" entries in front of "other" when spSelOwn is set. With own [a,b]
				// and other [x,y,z], the backward loop writes z to 4, y to 3 and x to 2, giving
				// [x,y,x,y,z]; the next loop writes a and b into 0 and 1, giving [a,b,x,y,z].
				for (int i = dataOther.length()-1; i >= 0; i--) {
					dataOther.put(dataOwn.length()+i, dataOther.get(i));
				}
				for (int i = 0; i < dataOwn.length(); i++) {
					dataOther.put(i, dataOwn.get(i));
				}
			}
			for (int i=0;i<dataOther.length();i++) {
				
				JSONObject dt=(JSONObject) dataOther.get(i);
				boolean isFilterAge=false;
				boolean isFilterProv=false;
				boolean isFilterCity=false;
				// Each filter passes when its preference is the no_limit text or matches the user.
				// Province is tested only if age passed, and city only if province passed.
				if (spMain.getString("spSelAge", getString(R.string.no_limit)).equals(getString(R.string.no_limit))||spMain.getString("spSelAge", getString(R.string.no_limit)).equals(dt.getString("age"))) {
					isFilterAge=true;
				}
				if (isFilterAge && (spMain.getString("spSelPro", getString(R.string.no_limit)).equals(getString(R.string.no_limit))|spMain.getString("spSelPro", getString(R.string.no_limit)).equals(dt.getString("province")))) {
					isFilterProv=true;
				}
				if (isFilterProv && (spMain.getString("spSelCit", getString(R.string.no_limit)).equals(getString(R.string.no_limit))|spMain.getString("spSelCit", getString(R.string.no_limit)).equals(dt.getString("city")))) {
					isFilterCity=true;
				}
				
				// Sex "1" needs spSelBoy and "0" needs spSelGirl, both true by default; "2" always
				// passes, and any other value drops the user.
				if (isFilterAge && isFilterProv && isFilterCity && (dt.getString("sex").equals("1") & spMain.getBoolean("spSelBoy",true) | dt.getString("sex").equals("0") & spMain.getBoolean("spSelGirl",true) |dt.getString("sex").equals("2"))) {

				intentIdList.add(dt.getString("id"));
				//把数据加到Map里
				Map<String, String> mp=new HashMap<String, String>();
				mp.put("id", dt.getString("id"));
				mp.put("reg", dt.getString("reg"));
				mp.put("recommend", dt.getString("recommend"));
				mp.put("recommendId", dt.getString("recommendId"));
				mp.put("nickname", dt.getString("nickname"));
				mp.put("sex", dt.getString("sex"));
				mp.put("avatar_url", dt.getString("avatar_url"));
				mp.put("address", dt.getString("address"));
				mp.put("age", dt.getString("age"));
				mp.put("label1", dt.getString("label1"));
				mp.put("label2", dt.getString("label2"));
				mp.put("label3", dt.getString("label3"));
				
				// Session gets the same details, plus province and city, keyed by user id for
				// other screens.
				Session.addRecognition(dt.getString("id"), dt.getString("reg"));
				Session.addRecName(dt.getString("id"), dt.getString("recommend"));
				Session.addRecId(dt.getString("id"), dt.getString("recommendId"));
				Session.addUserName(dt.getString("id"), dt.getString("nickname"));
				Session.addUserSex(dt.getString("id"), dt.getString("sex"));
				Session.addUserAva(dt.getString("id"), dt.getString("avatar_url"));
				Session.addUserAge(dt.getString("id"), dt.getString("age"));
				Session.addUserProv(dt.getString("id"), dt.getString("province"));
				Session.addUserCity(dt.getString("id"), dt.getString("city"));
				Session.addUserAddr(dt.getString("id"), dt.getString("address"));
				ArrayList<String> ssLabel = new ArrayList<String>();
				ssLabel.add(dt.getString("label1"));
				ssLabel.add(dt.getString("label2"));
				ssLabel.add(dt.getString("label3"));
				Session.addUserLabel(dt.getString("id"), ssLabel);
				
				String recom="";
				// A missing comments object leaves recom empty and leaves the Session latest
				// message untouched.
				try {
					recom = dt.getJSONObject("comments").getString("content");
					Session.addLatestMsg(dt.getString("id"), recom);
					Session.addLatestMsgName(dt.getString("id"), dt.getJSONObject("comments").getString("nickname"));
				} catch (Exception e) {
				}
				
				mp.put("recom", recom);
				theData.add(mp);
				}
			}
			// Rows are handed to the adapter only after the whole array has parsed.
			for (Map<String, String> dt : theData) {
				ahl.addData(dt);
			}
			ahl.notifyDataSetChanged();
			ppv.setRefreshing(false);
			ppv.setLoading(false);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Code 1 means no more data; it stops both indicators and leaves the list as it is.
	 */
	public void onE1(){
		Toast.makeText(ct, R.string.no_more, Toast.LENGTH_SHORT).show();
		ppv.setRefreshing(false);
		ppv.setLoading(false);
	}

	/**
	 * Any other code, or a reply that is not JSON or has no "e", stops the indicators and shows a
	 * toast.
	 */
	public void onNE0(){
		Toast.makeText(ct, "error", Toast.LENGTH_SHORT).show();
		ppv.setRefreshing(false);
		ppv.setLoading(false);
	}
	
	public void getUpdateRequest(int newLoadType,int newOffset,int newPageSize){
		// When offline, stops the indicators and sends nothing, keeping the last load type and
		// offset.
		if (!Tool.isNetworkAvailable(ct)) {
			ppv.setRefreshing(false);
			ppv.setLoading(false);
		}else{
			setRequestParams(newLoadType, newOffset, newPageSize);
			MainApplication.getInstance().addToRequestQueue(updateRequest(),"fragmentHome");
		}
	}
	
	public void setContext(Context ct){
		this.ct=ct;
	}

	@Override
	public void onRefresh() {
		
		getUpdateRequest(0,0,20);
	}

	@Override
	public void onLoad() {
		
		// The next page starts one page past the last request: offset 0 becomes 20, then 40.
		getUpdateRequest(1, offset+pageSize,20);
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saved only once a first page has arrived in this fragment's life, so an empty cache
		// never overwrites a stored one.
		if (!firstData.equals("")) {
			edtMain.putString("firstData",firstData);
			edtMain.apply();
		}
		// Ends the Umeng page session that onResume starts under the same name.
		MobclickAgent.onPageEnd("homeList");
	}
	
	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("homeList");
	}
}
