/*
 * Lists the user's contacts as the server knows them and lets the user refresh them from the
 * phone. On view creation it queues get_contacts; the answer's rec and not_rec arrays are
 * flattened into adapter rows, each row's flag is cached in Session, and rec's length sets the
 * counter. The update tap queues add_contacts with the phone's contacts, and a success there
 * queues get_contacts again. The adapter receives this fragment, and a result from a started
 * activity sends its pending change again.
 */
package com.brarirex.ninetys;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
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

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The recommend tab: the user's contacts, those already recommended first, with their count. The
 * update button uploads the device contacts, then reloads the list; rows open their users.
 */
public class FragmentRecommend extends Fragment implements View.OnClickListener {
	private Context ct;
	private AdapterPhoneList apl;
	private TextView tvRecNum;
	/**
	 * Count shown in tvRecNum. It is reset to rec's length on each get_contacts answer and moved
	 * by updateRecNum in between.
	 */
	private int recNum;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ct = getActivity();
		View v = inflater.inflate(R.layout.fragment_recomend, container, false);
		v.findViewById(R.id.ivUpdate).setOnClickListener(this);
		tvRecNum = (TextView) v.findViewById(R.id.tvRecNum);
		apl = new AdapterPhoneList(ct, this);
		((ListView) v.findViewById(R.id.lvRContacts)).setAdapter(apl);
		// The list is requested once each time the view is created.
		MainApplication.getInstance().addToRequestQueue(recRequest("get_contacts"));
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("recommend");
	}

	@Override
	public void onPause() {
		super.onPause();
		MobclickAgent.onPageEnd("recommend");
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The contact now has a profile: the pending toggle is sent again.
		if (requestCode == 0 && resultCode == 1) {
			apl.tryChange();
		}
	}

	public void updateRecNum(int delta) {
		// delta may be negative and the total is not clamped: with recNum 3, a delta of -1 shows
		// 2.
		recNum += delta;
		tvRecNum.setText(String.valueOf(recNum));
	}

	@Override
	public void onClick(View v) {
		// Without a network nothing is queued; only the toast is shown.
		if (!Tool.isNetworkAvailable(ct)) {
			Toast.makeText(ct, R.string.network_not, Toast.LENGTH_SHORT).show();
		} else {
			MainApplication.getInstance().addToRequestQueue(recRequest("add_contacts"));
			// This toast appears as soon as the request is queued, before any answer arrives.
			Toast.makeText(ct, R.string.need_some_time_please_wait, Toast.LENGTH_SHORT).show();
		}
	}

	/** get_contacts rebuilds the rows; add_contacts uploads the device contacts, then gets them. */
	private NStringRequest recRequest(final String name) {
		// name picks the URL (server_url + name) and, in getParams, the body: add_contacts sends
		// the contacts JSON, and any other name sends only session_str.
		return new NStringRequest(Request.Method.POST, InterfaceInputParams.getInterfaceUrl(name),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Tool.logd(name, response);
						try {
							JSONObject obj = new JSONObject(response);
							// e is the server's status. Only 0 is success; 1, 2 and any other
							// value each go to their own Tool helper.
							switch (obj.getInt("e")) {
							case 0:
								if (name.equals("add_contacts")) {
									// After a successful upload, a get_contacts request is chained
									// so the list shows what the server now holds. The
									// add_contacts answer's own data is not read.
									MainApplication.getInstance().addToRequestQueue(recRequest("get_contacts"));
								} else {
									onGetE0(obj.getJSONObject("data"));
								}
								break;
							case 1:
								Tool.onE1(name, ct);
								break;
							case 2:
								Tool.onE2(name, ct);
								break;
							default:
								Tool.onEO(name, ct);
								break;
							}
						} catch (JSONException e1) {
							// A malformed answer is only printed, with no toast.
							e1.printStackTrace();
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						Tool.loge(name, "VolleyError");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley calls getParams when it builds the body on its worker thread. The phone's
				// contacts are therefore read at send time, not when recRequest is called.
				return name.equals("add_contacts") ? InterfaceInputParams.addContactsParams(Tool.getContact(ct).toString())
						: InterfaceInputParams.getXITParams();
			}
		};
	}

	private void onGetE0(JSONObject data) throws JSONException {
		JSONArray rec = data.getJSONArray("rec");
		JSONArray not_rec = data.getJSONArray("not_rec");
		// The rows are cleared first, so each answer replaces the list instead of appending to it.
		apl.reset();
		// rec rows come first with pRIs "1"; not_rec rows follow with "0".
		addRows(rec, "1");
		addRows(not_rec, "0");
		apl.notifyDataSetChanged();
		// Reset before updateRecNum so the counter equals rec's length. For example, 5 rec rows
		// show 5 whatever the earlier total was.
		recNum = 0;
		updateRecNum(rec.length());
	}

	private void addRows(JSONArray rows, String is) throws JSONException {
		for (int i = 0; i < rows.length(); i++) {
			JSONObject row = rows.getJSONObject(i);
			Map<String, String> item = new HashMap<String, String>();
			item.put("pRId", row.getString("id"));
			item.put("pRIs", is);
			item.put("tvRName", row.getString("name"));
			item.put("tvRNum", row.getString("phone"));
			item.put("ivRAva", row.getString("ava"));
			item.put("cts_id", row.getString("cts_id"));
			apl.addData(item);
			// Session keeps one flag per cts_id; a cts_id seen again is overwritten with the
			// latest flag.
			Session.addRecognition(row.getString("cts_id"), is);
		}
	}
}
