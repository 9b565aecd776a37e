/*
 * Lists the user's phone contacts in two groups, those the server recognises and those it does
 * not, and lets the user upload the contacts again. onCreate queues get_contacts, and onGetE0
 * rebuilds the adapter rows from data.rec and then data.not_rec. It records each cts_id in
 * intentIdList at the same index as its row, so a tap can open that person. The update button
 * sends the device contacts with add_contacts, and on success a new get_contacts request reloads
 * the list.
 */
package com.brarirex.ninetys;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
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
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ActivityRecomend extends Activity implements View.OnClickListener {
	private AdapterPhoneList apl;
	/**
	 * Kept in step with the adapter rows, so a list position indexes both. The list has no header,
	 * so positions need no offset.
	 */
	List<String> intentIdList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_recomend);
		ImageView ivRBack = (ImageView) findViewById(R.id.ivRBack);
		ivRBack.setOnClickListener(this);
		ImageView ivUpdate = (ImageView) findViewById(R.id.ivUpdate);
		ivUpdate.setOnClickListener(this);
		apl = new AdapterPhoneList(this, new FragmentRecommend());
		intentIdList = new ArrayList<String>();
		ListView listView = (ListView) this.findViewById(R.id.lvRContacts);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int position,
					long id) {
				// A cts_id of "-1" marks a contact with no profile to open, so the tap does
				// nothing.
				if (!intentIdList.get(position).equals("-1")) {
					Intent intent = new Intent();
					intent.putExtra("user_id", intentIdList.get(position));
					intent.setClass(ActivityRecomend.this, ActivityPersonOther.class);
					startActivity(intent);
				}
			}
		});
		listView.setAdapter(apl);
		MainApplication.getInstance().addToRequestQueue(recGetRequest());
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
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
		// Only resultCode 1 together with requestCode 0 calls tryChange. The single & evaluates
		// both sides but gives the same result as && here.
		if (resultCode==1 & requestCode==0) {
			apl.tryChange();
		}
	}
	
	private NStringRequest recGetRequest() {
		return new NStringRequest(Request.Method.POST,
				InterfaceInputParams.getInterfaceUrl("get_contacts"),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String result) {
						Tool.logd("get_contacts", result);
						try {
							JSONObject jo = new JSONObject(result);
							int e = jo.getInt("e");
							switch (e) {
							case 0:
								onGetE0(jo);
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
						Tool.loge("get_contacts", "VolleyError");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return InterfaceInputParams.getXITParams();
			}
		};
	}
	
	/**
	 * getParams reads the device contacts only when Volley builds the request body on its network
	 * thread, not at the moment the button is tapped.
	 */
	private NStringRequest recAddRequest() {
		return new NStringRequest(Request.Method.POST,
				InterfaceInputParams.getInterfaceUrl("add_contacts"),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Tool.logd("add_contacts", response);
						try {
							JSONObject jo = new JSONObject(response);
							int e = jo.getInt("e");
							switch (e) {
							case 0:
								onAddE0();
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
						Tool.loge("add_contacts", "VolleyError");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				return InterfaceInputParams
						.addContactsParams(Tool.getContact(ActivityRecomend.this)
								.toString());
			}
		};
	}
	
	/**
	 * Recognised rows are flagged pRIs "1" and the others "0", and Session.addRecognition records
	 * the same flag for each cts_id. Because reset and clear run first, each reload replaces both
	 * lists together. If a field is missing partway, the JSONException skips notifyDataSetChanged,
	 * so the rows added so far are not announced to the list.
	 */
	private void onGetE0(JSONObject jo) {
		try {
			JSONObject data = jo.getJSONObject("data");
			JSONArray rec = data.getJSONArray("rec");
			JSONArray not_rec = data.getJSONArray("not_rec");
			apl.reset();
			intentIdList.clear();
			for (int i = 0; i < rec.length(); i++) {
				Map<String, String> recData = new HashMap<String, String>();
				JSONObject rec_item = rec.getJSONObject(i);
				recData.put("pRId", rec_item.getString("id"));
				recData.put("pRIs", "1");
				recData.put("tvRName", rec_item.getString("name"));
				recData.put("tvRNum", rec_item.getString("phone"));
				recData.put("ivRAva", rec_item.getString("ava"));
				apl.addData(recData);
				intentIdList.add(rec_item.getString("cts_id"));
				Session.addRecognition(rec_item.getString("cts_id"), "1");
			}
			for (int i = 0; i < not_rec.length(); i++) {
				Map<String, String> recData = new HashMap<String, String>();
				JSONObject rec_item = not_rec.getJSONObject(i);
				recData.put("pRId", rec_item.getString("id"));
				recData.put("pRIs", "0");
				recData.put("tvRName", rec_item.getString("name"));
				recData.put("tvRNum", rec_item.getString("phone"));
				recData.put("ivRAva", rec_item.getString("ava"));
				apl.addData(recData);
				intentIdList.add(rec_item.getString("cts_id"));
				Session.addRecognition(rec_item.getString("cts_id"), "0");
			}
			apl.notifyDataSetChanged();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * After contacts are added, the list is fetched again so it reflects the server's new split
	 * between recognised and unrecognised.
	 */
	private void onAddE0() {
		MainApplication.getInstance().addToRequestQueue(recGetRequest());
	}

	public void onNE0() {
		Toast.makeText(this, "error", Toast.LENGTH_SHORT).show();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ivRBack:
			finish();
			break;
		case R.id.ivUpdate:
			if (!Tool.isNetworkAvailable(this)) {
				Toast.makeText(ActivityRecomend.this,
						getString(R.string.network_not), Toast.LENGTH_SHORT)
						.show();
				return;
			}
			MainApplication.getInstance().addToRequestQueue(recAddRequest());
			// The toast appears as soon as the request is queued, before any reply arrives.
			Toast.makeText(this, R.string.need_some_time_please_wait, Toast.LENGTH_SHORT).show();
			break;
		}
	}
}
