/*
 * Shows the user's contacts split into recognised and unrecognised groups, loaded from the
 * get_contacts endpoint as soon as the screen is created. The update button uploads the device's
 * contacts through add_contacts, and a success there queues a fresh get_contacts load. Each
 * successful load rebuilds the adapter rows and intentIdList together, so the same index gives a
 * row and its cts_id. Tapping a row opens ActivityPersonOther for that cts_id unless it is "-1".
 * Both responses branch on the integer "e": 0 is handled here, and 1, 2 and any other value go to
 * Tool helpers.
 */
package com.brarirex.ninetys.ever;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.ActivityPersonOther;
import com.brarirex.ninetys.AdapterPhoneList;
import com.brarirex.ninetys.FragmentRecommend;
import com.brarirex.ninetys.R;
import com.brarirex.ninetys.global.InterfaceInputParams;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.NStringRequest;
import com.brarirex.ninetys.global.Session;
import com.brarirex.ninetys.global.Tool;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRecomend extends Activity implements View.OnClickListener {
	/**
	 * Row data for the list; rows are only replaced in onGetE0, in step with intentIdList.
	 */
	private AdapterPhoneList apl;
	private ProgressBar pbUpdate;
	/**
	 * Holds one cts_id per adapter row at the same index; the click handler indexes it by list
	 * position, so it must never be shorter than the adapter.
	 */
	List<String> intentIdList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recomend);
		MainApplication.getInstance().addAtt(this);
		ImageView ivRBack = (ImageView)findViewById(R.id.ivRBack);
		ivRBack.setOnClickListener(this);
		ImageView ivUpdate = (ImageView)findViewById(R.id.ivUpdate);
		ivUpdate.setOnClickListener(this);
		pbUpdate = (ProgressBar)findViewById(R.id.pbUpdate);

		apl = new AdapterPhoneList(this, new FragmentRecommend());
		intentIdList = new ArrayList<String>();
		ListView listView = (ListView)findViewById(R.id.lvRContacts);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// A cts_id of "-1" marks a row that opens nothing; any other value is passed on as
				// the "user_id" extra.
				if(!intentIdList.get(position).equals("-1")) {
					Intent intent = new Intent();
					intent.putExtra("user_id", intentIdList.get(position));
					intent.setClass(ActivityRecomend.this,
							ActivityPersonOther.class);
					startActivity(intent);
				}
			}
		});
		listView.setAdapter(apl);
		// The list is loaded at once; onGetE0 is the only place that hides pbUpdate again.
		MainApplication.getInstance().addToRequestQueue(recGetRequest());
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		// Ends the "recommend" analytics page that onResume starts, so each visible stretch is
		// counted once.
		MobclickAgent.onPageEnd("recommend");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("recommend");
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a result with request code 0 and result code 1 makes the adapter run tryChange;
		// other results are ignored.
		if((requestCode == 0) & (resultCode == 1)) {
			apl.tryChange();
		}
	}

	/**
	 * Builds a new POST request on every call, so the same load can be queued from onCreate and
	 * again from onAddE0.
	 */
	private NStringRequest recGetRequest() {
		return new NStringRequest(Request.Method.POST,
				InterfaceInputParams.getInterfaceUrl("get_contacts"),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Tool.logd("get_contacts", response);
						JSONObject responseObject;
						try {
							responseObject = new JSONObject(response);
							// A missing or non-integer "e" throws JSONException, which is only
							// printed, so the list and progress bar stay unchanged.
							int e = responseObject.getInt("e");

							switch(e) {
							case 0:
								onGetE0(responseObject);
								break;
							case 1:
								Tool.onE1("get_contacts", ActivityRecomend.this);
								break;
							case 2:
								Tool.onE2("get_contacts", ActivityRecomend.this);
								break;
							default:
								Tool.onEO("get_contacts", ActivityRecomend.this);
								break;
							}
						} catch(JSONException e1) {
							e1.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						Tool.loge("get_contacts", "VolleyError");
					}
				}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// The request body is whatever getXITParams returns; no screen state is added.
				return InterfaceInputParams.getXITParams();
			}
		};

	}

	/**
	 * Uploads the device's contacts; on e == 0 it triggers a reload rather than reading contacts
	 * from this response.
	 */
	private NStringRequest recAddRequest() {
		return new NStringRequest(Request.Method.POST,
				InterfaceInputParams.getInterfaceUrl("add_contacts"),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Tool.logd("add_contacts", response);
						JSONObject responseObject;
						try {
							responseObject = new JSONObject(response);
							int e = responseObject.getInt("e");

							switch(e) {
							case 0:
								onAddE0();
								break;
							case 1:
								Tool.onE1("add_contacts", ActivityRecomend.this);
								break;
							case 2:
								Tool.onE2("add_contacts", ActivityRecomend.this);
								break;
							default:
								Tool.onEO("add_contacts", ActivityRecomend.this);
								break;
							}
						} catch(JSONException e1) {
							e1.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						Tool.loge("add_contacts", "VolleyError");
					}
				}){
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley asks for parameters when it builds the body, so the contacts are read at
				// send time, not when the request object is created.
				return InterfaceInputParams.addContactsParams(
						Tool.getContact(ActivityRecomend.this).toString());
			}
		};

	}

	/**
	 * Both "rec" and "not_rec" are fetched before reset, so a response missing either array throws
	 * first and leaves the old rows in place. Recognised contacts come first with pRIs "1", then
	 * the rest with "0"; for 2 rec and 3 not_rec items, positions 0-1 are recognised and 2-4 are
	 * not.
	 */
	private void onGetE0(JSONObject responseObject) {
		try {
			JSONObject data = responseObject.getJSONObject("data");
			JSONArray rec = data.getJSONArray("rec");
			JSONArray not_rec = data.getJSONArray("not_rec");

			apl.reset();
			// keep the id list aligned with the adapter rows
			intentIdList.clear();

			for(int i = 0; i < rec.length(); i++) {
				Map<String, String> recData = new HashMap<String, String>();
				JSONObject rec_item = rec.getJSONObject(i);
				recData.put("pRId", rec_item.getString("id"));
				recData.put("pRIs", "1");
				recData.put("tvRName",rec_item.getString("name"));
				recData.put("tvRNum", rec_item.getString("phone"));
				recData.put("ivRAva", rec_item.getString("ava"));
				apl.addData(recData);

				intentIdList.add(rec_item.getString("cts_id"));

				// Records each contact's recognition state in Session under its cts_id, "1" for
				// this group.
				Session.addRecognition(rec_item.getString("cts_id"), "1");
			}

			for(int i = 0; i < not_rec.length(); i++) {
				Map<String, String> recData = new HashMap<String, String>();
				JSONObject rec_item = not_rec.getJSONObject(i);
				recData.put("pRId", rec_item.getString("id"));
				recData.put("pRIs", "0");
				recData.put("tvRName",rec_item.getString("name"));
				recData.put("tvRNum", rec_item.getString("phone"));
				recData.put("ivRAva", rec_item.getString("ava"));
				apl.addData(recData);

				intentIdList.add(rec_item.getString("cts_id"));

				Session.addRecognition(rec_item.getString("cts_id"), "0");
			}

			// Notified once after both loops, so the list redraws a single time per load.
			apl.notifyDataSetChanged();

			pbUpdate.setVisibility(View.GONE);
		} catch(JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * After a successful upload, reloads the list so it shows the server's new grouping.
	 */
	private void onAddE0() {
		MainApplication.getInstance().addToRequestQueue(recGetRequest());
	}

	@Override
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.ivRBack:
			finish();
			break;
		case R.id.ivUpdate:
			// When offline, nothing is queued and the progress bar is left as it is.
			if(!Tool.isNetworkAvailable(this)) {
				Toast.makeText(this, getString(R.string.network_not), Toast.LENGTH_SHORT).show();
			} else {
				// The bar shown here is hidden only after the follow-up get_contacts load
				// succeeds; an error in either request leaves it visible.
				pbUpdate.setVisibility(View.VISIBLE);
				MainApplication.getInstance().addToRequestQueue(recAddRequest());
				Toast.makeText(this, R.string.need_some_time_please_wait, Toast.LENGTH_SHORT).show();
			}
			break;
		}
	}
}
