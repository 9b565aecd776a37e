/*
 * Shows a pull-to-refresh list of other users from the friends_list endpoint, filtered by the age,
 * province, city and sex choices stored in the main preferences. onCreateView wires the list and
 * the pull view, draws the page cached under firstData, then asks for a fresh first page.
 * onRefresh and onLoad go through getUpdateRequest, which stores loadMode, offset and pageSize in
 * fields and queues updateRequest. A code-0 response goes to onE0, which fills AdapterHomeList and
 * intentIdList in step, so a tapped row position maps to the user id opened in
 * ActivityPersonOther. onPause writes the latest first page back to preferences.
 */
package com.brarirex.ninetys.ever;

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
import com.brarirex.ninetys.ActivityInstruction;
import com.brarirex.ninetys.ActivityPersonOther;
import com.brarirex.ninetys.R;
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

public class FragmentHome extends Fragment implements
		PullAndPullView.OnRefreshListener,
		PullAndPullView.OnLoadListener {

	AdapterHomeList ahl;
	private Context ct;
	PullAndPullView ppv;
	ListView lv;
	/**
	 * Row ids in the order their maps are handed to ahl in onE0; the click listener indexes it by
	 * row position, and a first page replaces it.
	 */
	List<String> intentIdList;

	private SharedPreferences spMain;
	private SharedPreferences.Editor edtMain;

	/**
	 * Raw text of the latest first-page response; it stays empty until one arrives.
	 */
	private String firstData = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_home, container, false);

		ct = getActivity();

		lv = (ListView) v.findViewById(R.id.lvHomeList);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				// Tapping the current user's own row opens nothing.
				if (!intentIdList.get(pos).equals(Session.getSnId())) {
					Intent intent = new Intent();
					intent.putExtra("user_id", intentIdList.get(pos));
					intent.setClass(ct, ActivityPersonOther.class);
					ct.startActivity(intent);
				}
			}
		});

		ppv = (PullAndPullView) v.findViewById(R.id.ppv);
		ppv.setOnRefreshListener(this);
		ppv.setOnLoadListener(this);

		spMain = ct.getSharedPreferences("com.brarirex.ninetys",
				Context.MODE_PRIVATE);
		SharedPreferences spEye = ct.getSharedPreferences("com.brarirex.ninetys.eye",
				Context.MODE_PRIVATE);
		edtMain = spMain.edit();
		SharedPreferences.Editor edtEye = spEye.edit();
		
		// On the first creation of a new day, the stored date is updated and the whole eye
		// preferences file that the adapter receives is emptied, so what it holds lasts only until
		// the date changes.
		if (!spMain.getString("todayDate", "").equals(Tool.getTodayyyyyMMdd())) {
			edtMain.putString("todayDate", Tool.getTodayyyyyMMdd());
			edtMain.apply();
			edtEye.clear();
			edtEye.apply();
		}
		ahl = new AdapterHomeList(ct, spEye, edtEye);
		lv.setAdapter(ahl);

		// The cached page is drawn before the network answers; loadMode is 0 on a new instance, so
		// the list is started over, and a cache that fails to parse is only logged.
		try{
			if(!spMain.getString("firstData", "").equals("")){
				JSONObject firstJO = new JSONObject(spMain.getString("firstData", ""));
				onE0(loadMode, firstJO);
			}
		}catch(Exception e){
			Tool.logd("FragmentHome", "firstData is null");
		}

		// isFirstHome defaults to true, so the instruction screen opens on each creation until the
		// flag is stored as false.
		if (spMain.getBoolean("isFirstHome", true)) {
			Intent intent = new Intent();
			intent.setClass(ct, ActivityInstruction.class);
			ct.startActivity(intent);
		}
		
		// The spinner is turned on here because this first load is not started by a pull.
		ppv.setRefreshing(true);
		getUpdateRequest(0, 0, 20);

		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	/**
	 * The listener uses the loadMode and offset the request is built with. getParams reads offset
	 * and pageSize from the fields when Volley sends the request.
	 */
	private NStringRequest updateRequest() {
		final int mode = loadMode, off = offset;
		return new NStringRequest(Request.Method.POST,
				InterfaceInputParams.getInterfaceUrl("friends_list"),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Tool.logd("friends_list", response);
						// onE0 needs the fragment attached to its activity for getString.
						if (!isAdded())
							return;
						JSONObject jo;
						try {
							jo = new JSONObject(response);
							// e is the result code: 0 carries data, 1 means nothing more, 2 goes
							// to Tool.onE2, and any other value goes to Tool.onEO.
							int code = jo.getInt("e");
							switch (code) {
							case 0:
								onE0(mode, jo);
								// Only a first page is kept as the cache, as received, since onE0
								// merges "own" into jo; onPause writes it to prefs.
								if (mode == 0) {
									FragmentHome.this.firstData = response;
								}
								break;
							case 1:
								onE1();
								break;
							case 2:
								Tool.onE2("friends_list", ct);
								break;
							default:
								Tool.onEO("friends_list", ct);
								break;
							}

						} catch (JSONException e) {
							e.printStackTrace();
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// Example: with pages at 0 and 20 shown, a load sets offset to 40; if it
						// fails, offset returns to 20 and the next onLoad asks for 40 again. The
						// offset == off check leaves offset alone when a newer request has already
						// moved it.
						volleyError.printStackTrace();
						Tool.loge("friends_list", "VolleyError");
						ppv.setRefreshing(false);
						ppv.setLoading(false);
						// A failed load leaves the offset where it was, so the next load asks for
						// the same page.
						if (mode == 1 && offset == off)
							offset -= pageSize;
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// The spSelOwn choice goes with the request as well.
				return InterfaceInputParams.friends_list(
						spMain.getBoolean("spSelOwn", false), offset, pageSize);
			}
		};
	}

	/**
	 * Paging state shared by getUpdateRequest, updateRequest and onLoad; offset is the index of
	 * the first entry of the last page requested.
	 */
	int loadMode = 0;
	int offset = 0;
	int pageSize = 20;

	public void setRequestParams(int loadMode, int offset, int pageSize) {
		this.loadMode = loadMode;
		this.offset = offset;
		this.pageSize = pageSize;
	}

	/**
	 * Renders one friends_list response: loadMode 0 starts the list over, and any other value
	 * appends. Each entry of data.other that passes the filter is copied into a row map and into
	 * the Session caches by id; then all kept maps go to ahl at once and both indicators stop.
	 */
	public void onE0(int loadMode, Object response) {
		ArrayList<Map<String, String>> others = new ArrayList<Map<String, String>>();
		try {
			JSONObject dataJO = ((JSONObject) response).getJSONObject("data");
			JSONArray ownArray = dataJO.getJSONArray("own");
			JSONArray otherArray = dataJO.getJSONArray("other");
			if (loadMode == 0) {
				ahl.reset();
				intentIdList = new ArrayList<String>();
			}
			// put the own entries in front of the other entries
			if (loadMode == 0 && spMain.getBoolean("spSelOwn", false)) {
				// Own entries are merged in place: each other entry is shifted right by
				// ownArray.length, back to front so none is overwritten, and own fills the freed
				// slots. Example: own [a,b] and other [x,y,z] give [x,y,x,y,z] after the shift and
				// [a,b,x,y,z] after the copy.
				for (int i = otherArray.length() - 1; i >= 0; i--) {
					otherArray.put(ownArray.length() + i, otherArray.get(i));
				}
				for (int j = 0; j < ownArray.length(); j++) {
					otherArray.put(j, ownArray.get(j));
				}
			}
			for (int i = 0; i < otherArray.length(); i++) {
				JSONObject dataJOC = (JSONObject) otherArray.get(i);
				// keep only entries matching the selected age, province, city and sex
				if ((spMain.getString("spSelAge", getString(R.string.no_limit))
						.equals(getString(R.string.no_limit)) || spMain.getString(
						"spSelAge", getString(R.string.no_limit)).equals(
						dataJOC.getString("age")))
						&& (spMain
								.getString("spSelPro",
										getString(R.string.no_limit))
								.equals(getString(R.string.no_limit)) | spMain
								.getString("spSelPro",
										getString(R.string.no_limit)).equals(
										dataJOC.getString("province")))
						&& (spMain
								.getString("spSelCit",
										getString(R.string.no_limit))
								.equals(getString(R.string.no_limit)) | spMain
								.getString("spSelCit",
										getString(R.string.no_limit)).equals(
										dataJOC.getString("city")))
						&& ((dataJOC.getString("sex").equals("1") && spMain
								.getBoolean("spSelBoy", true)) || (dataJOC
								.getString("sex").equals("0") && spMain
								.getBoolean("spSelGirl", true)) || (dataJOC
								.getString("sex").equals("2")))) {

					// An entry gets here only when each stored choice is no_limit or equals its
					// field. Its sex must also be "1" with spSelBoy, "0" with spSelGirl, or "2";
					// both sex flags default to true.
					intentIdList.add(dataJOC.getString("id"));

					Map<String, String> map = new HashMap<String, String>();
					map.put("id", dataJOC.getString("id"));
					map.put("reg", dataJOC.getString("reg"));
					map.put("recommend", dataJOC.getString("recommend"));
					map.put("recommendId", dataJOC.getString("recommendId"));
					map.put("nickname", dataJOC.getString("nickname"));
					map.put("sex", dataJOC.getString("sex"));
					map.put("avatar_url", dataJOC.getString("avatar_url"));
					map.put("address", dataJOC.getString("address"));
					map.put("age", dataJOC.getString("age"));
					map.put("label1", dataJOC.getString("label1"));
					map.put("label2", dataJOC.getString("label2"));
					map.put("label3", dataJOC.getString("label3"));

					Session.addRecognition(dataJOC.getString("id"),
							dataJOC.getString("reg"));
					Session.addRecName(dataJOC.getString("id"),
							dataJOC.getString("recommend"));
					Session.addRecId(dataJOC.getString("id"),
							dataJOC.getString("recommendId"));
					Session.addUserName(dataJOC.getString("id"),
							dataJOC.getString("nickname"));
					Session.addUserSex(dataJOC.getString("id"),
							dataJOC.getString("sex"));
					Session.addUserAva(dataJOC.getString("id"),
							dataJOC.getString("avatar_url"));
					Session.addUserAge(dataJOC.getString("id"),
							dataJOC.getString("age"));
					Session.addUserProv(dataJOC.getString("id"),
							dataJOC.getString("province"));
					Session.addUserCity(dataJOC.getString("id"),
							dataJOC.getString("city"));
					Session.addUserAddr(dataJOC.getString("id"),
							dataJOC.getString("address"));
					ArrayList<String> ssLabel = new ArrayList<String>();
					ssLabel.add(dataJOC.getString("label1"));
					ssLabel.add(dataJOC.getString("label2"));
					ssLabel.add(dataJOC.getString("label3"));
					Session.addUserLabel(dataJOC.getString("id"), ssLabel);

					// If comments or its content is missing, recom stays empty and no latest
					// message is stored for this user.
					String recom = "";
					try {
						recom = dataJOC.getJSONObject("comments").getString(
								"content");
						Session.addLatestMsg(dataJOC.getString("id"), recom);
						Session.addLatestMsgName(
								dataJOC.getString("id"),
								dataJOC.getJSONObject("comments").getString(
										"nickname"));
					} catch (Exception e) {
					}
					map.put("recom", recom);
					others.add(map);
				}
			}

			// Rows are added only after every entry has been read, so a JSONException on a kept
			// entry adds none of this page's rows.
			for (Map<String, String> oth : others) {
				ahl.addData(oth);
			}

			ahl.notifyDataSetChanged();
			ppv.setRefreshing(false);
			ppv.setLoading(false);

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Called for result code 1; it only tells the user there is nothing more and stops both
	 * indicators.
	 */
	public void onE1() {
		Toast.makeText(ct, R.string.no_more, Toast.LENGTH_SHORT).show();
		ppv.setRefreshing(false);
		ppv.setLoading(false);
	}

	/**
	 * The parameters are stored only when a request is queued. Without a connection the spinners
	 * just stop, and a later load skips no page.
	 */
	public void getUpdateRequest(int loadMode, int offset, int pageSize) {
		if (Tool.isNetworkAvailable(ct)) {
			setRequestParams(loadMode, offset, pageSize);
			MainApplication.getInstance().addToRequestQueue(updateRequest(),
					"fragmentHome");
		} else {
			ppv.setRefreshing(false);
			ppv.setLoading(false);
		}
	}

	@Override
	public void onRefresh() {
		// A pull from the top asks for the first 20 entries in mode 0, which clears the list on
		// success.
		getUpdateRequest(0, 0, 20);
	}

	@Override
	public void onLoad() {
		// Example: with offset 20 and pageSize 20, this asks for entries from 40 in append mode.
		getUpdateRequest(1, offset + pageSize, 20);
	}

	@Override
	public void onPause() {
		super.onPause();
		// firstData holds the last first page this instance received; onCreateView reads it back
		// on the next creation.
		if(!firstData.equals("")){
			edtMain.putString("firstData", firstData);
			edtMain.apply();
		}
		// Ends the analytics page that onResume starts under the same name.
		MobclickAgent.onPageEnd("homeList");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("homeList");
	}
}
