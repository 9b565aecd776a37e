/*
 * Shows a pull-to-refresh list of forum posts from the post_list endpoint and opens a tapped post
 * in ActivityPost by its id. onCreateView draws the page cached under firstPost, then requests a
 * fresh first page. onRefresh, onLoad, connect and a successful return from ActivityNewPost all go
 * through getUpdateRequest, which sets offset and pageSize and queues updateRequest. A code-0
 * response goes to onE0, which fills AdapterPostList and intentIdList in the same order, so row
 * positions map to post ids. A first page is kept in firstPost, and onPause stores it.
 */
package com.brarirex.ninetys.ever;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.R;
import com.brarirex.ninetys.global.InterfaceInputParams;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.NStringRequest;
import com.brarirex.ninetys.global.Session;
import com.brarirex.ninetys.global.Tool;
import com.brarirex.ninetys.lib.PullAndPullView;
import com.brarirex.ninetys.lib.SelfImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentPost extends Fragment implements
		PullAndPullView.OnRefreshListener,
		PullAndPullView.OnLoadListener {

	AdapterPostList apl;
	private Context ct;
	PullAndPullView ppv;
	ListView lv;
	/**
	 * Post ids by row position; onE0 keeps it as long as the adapter's data, and it is null until
	 * the first page arrives.
	 */
	List<String> intentIdList;

	private SharedPreferences spMain;
	private SharedPreferences.Editor edtMain;

	private String firstPost = "";

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.fragment_post, container, false);

		ct = getActivity();

		lv = (ListView) v.findViewById(R.id.lvPost);
		lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int pos,
					long arg3) {
				Intent intent = new Intent();
				intent.putExtra("post_id", intentIdList.get(pos));
				intent.setClass(ct, ActivityPost.class);
				ct.startActivity(intent);
			}
		});

		ppv = (PullAndPullView) v.findViewById(R.id.ppv);
		ppv.setOnRefreshListener(this);
		ppv.setOnLoadListener(this);

		apl = new AdapterPostList();
		lv.setAdapter(apl);

		v.findViewById(R.id.ivNewPost).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Intent intent = new Intent();
						intent.setClass(ct, ActivityNewPost.class);
						// Request code 1 is the one onActivityResult checks before reloading the
						// list.
						startActivityForResult(intent, 1);
					}
				});

		spMain = ct.getSharedPreferences("com.brarirex.ninetys",
				Context.MODE_PRIVATE);
		edtMain = spMain.edit();

		try{
			if(!spMain.getString("firstPost", "").equals("")){
				JSONObject firstJO = new JSONObject(spMain.getString("firstPost", ""));
				// offset is 0 on a new instance, so the cached page replaces the list rather than
				// being appended.
				onE0(offset, firstJO);
			}
		}catch(Exception e){
			Tool.logd("FragmentHome", "firstPost is null");
		}

		ppv.setRefreshing(true);
		getUpdateRequest(0, 20);

		return v;
	}

	@Override
	public void onStart() {
		super.onStart();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Only a successful return from the new-post screen reloads the first page, so the new
		// post can appear.
		if ((requestCode == 1) & (resultCode == Activity.RESULT_OK)) {
			getUpdateRequest(0, 20);
		}
	}

	public static class ViewHolder {
		public ImageView ivTop, ivPic, ivHot;
		public TextView tvTitle, tvName, tvTime, tvFavNum, tvRepNum;
	}

	public class AdapterPostList extends BaseAdapter {

		/**
		 * Row maps built by onE0: setdata swaps in a new list for a first page, and onE0 appends
		 * to this list directly for later pages.
		 */
		private List<Map<String, String>> data = new ArrayList<Map<String, String>>();
		private SelfImageLoader imageLoader = MainApplication.getInstance()
				.getSelfImageLoader();

		@Override
		public int getCount() {
			// Guards against a null list passed to setdata.
			return data == null ? 0 : data.size();
		}

		public void reset() {
			data.clear();
		}

		public void setdata(List<Map<String, String>> data) {
			this.data = data;
		}

		@Override
		public Map<String, String> getItem(int position) {
			return data.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			final ViewHolder holder;
			// Row 0 is always inflated anew; other rows reuse the holder stored as the view's tag.
			if ((convertView == null) | (position == 0)) {
				convertView = LayoutInflater.from(ct).inflate(
						R.layout.item_post_list, null);
				holder = new ViewHolder();
				holder.ivTop = (ImageView) convertView.findViewById(R.id.ivTop);
				holder.ivPic = (ImageView) convertView.findViewById(R.id.ivPic);
				holder.ivHot = (ImageView) convertView.findViewById(R.id.ivHot);
				holder.tvTitle = (TextView) convertView
						.findViewById(R.id.tvTitle);
				holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
				holder.tvTime = (TextView) convertView.findViewById(R.id.tvTime);
				holder.tvFavNum = (TextView) convertView
						.findViewById(R.id.tvFavNum);
				holder.tvRepNum = (TextView) convertView
						.findViewById(R.id.tvRepNum);
			} else {
				holder = (ViewHolder) convertView.getTag();
			}

			Map<String, String> itemData = getItem(position);
			holder.tvTitle.setText(itemData.get("title"));
			holder.tvName.setText(itemData.get("nickname"));
			holder.tvRepNum.setText(itemData.get("repNum"));
			// time must be a number string, since Long.valueOf throws on anything else;
			// Tool.get10MultiHHmm formats it.
			holder.tvTime.setText(Tool.get10MultiHHmm(Long.valueOf(itemData
					.get("time"))));
			// Only "1" shows ivTop; any other value hides it.
			if (itemData.get("top").equals("1")) {
				holder.ivTop.setVisibility(View.VISIBLE);
			} else {
				holder.ivTop.setVisibility(View.GONE);
			}
			// posts with more than 10 replies are marked as hot
			if (Integer.valueOf(itemData.get("repNum")) > 10) {
				holder.ivHot.setVisibility(View.VISIBLE);
			} else {
				holder.ivHot.setVisibility(View.GONE);
			}
			// A post with at least one picture shows ivPic; picNum "0" hides it.
			if (Integer.valueOf(itemData.get("picNum")) > 0) {
				holder.ivPic.setVisibility(View.VISIBLE);
			} else {
				holder.ivPic.setVisibility(View.GONE);
			}

			// The tag is set on every call, so a freshly inflated view carries its holder when it
			// comes back as convertView.
			convertView.setTag(holder);
			return convertView;
		}

	}

	private NStringRequest updateRequest() {
		// The offset this request is built for; a later refresh or load changes the field.
		final int off = offset;
		return new NStringRequest(Request.Method.POST,
				InterfaceInputParams.getInterfaceUrl("post_list"),
				new Response.Listener<String>() {
					@Override
					public void onResponse(String response) {
						Tool.logd("post_list", response);
						JSONObject jo;
						try {
							jo = new JSONObject(response);
							// e is the result code: 0 carries data, 1 means nothing more, 2 goes
							// to Tool.onE2, and any other value goes to Tool.onEO.
							int code = jo.getInt("e");
							switch (code) {
							case 0:
								// off is the offset the request was built with; 0 means a first
								// page, which is also cached.
								onE0(off, jo);
								if (off == 0) {
									FragmentPost.this.firstPost = jo.toString();
								}
								break;
							case 1:
								onE1();
								break;
							case 2:
								Tool.onE2("post_list", ct);
								break;
							default:
								Tool.onEO("post_list", ct);
								break;
							}

						} catch (JSONException e) {
							// A malformed response stops both indicators and is reported like an
							// unknown code.
							e.printStackTrace();
							ppv.setRefreshing(false);
							ppv.setLoading(false);
							Tool.onEO("post_list", ct);
						}

					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError volleyError) {
						// Example: with pages at 0 and 20 shown, a load sets offset to 40; if it
						// fails, offset returns to 20 and the next onLoad asks for 40 again. A
						// failed first page changes nothing, and a newer request that moved offset
						// is left alone.
						volleyError.printStackTrace();
						Tool.loge("post_list", "VolleyError");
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
				// offset and pageSize are read when Volley sends the request, not when it is
				// built.
				return InterfaceInputParams.post_list(offset, pageSize);
			}
		};

	}

	/**
	 * Start index and size of the last page requested; onLoad adds them to get the next page.
	 */
	int offset = 0;
	int pageSize = 20;

	public void setPage(int offset, int pageSize) {
		this.offset = offset;
		this.pageSize = pageSize;
	}

	/**
	 * offset 0 rebuilds the list from this response, and any other value appends to it. Every
	 * entry is kept without filtering, and its title, time, top value and author name are also
	 * cached in Session by post id.
	 */
	public void onE0(int offset, Object response) {
		ArrayList<Map<String, String>> datas = new ArrayList<Map<String, String>>();
		try {
			JSONArray dataJA = ((JSONObject) response).getJSONArray("data");

			if (offset == 0) {
				apl.reset();
				intentIdList = new ArrayList<String>();
			}
			for (int i = 0; i < dataJA.length(); i++) {
				JSONObject dataJO = (JSONObject) dataJA.get(i);
				intentIdList.add(dataJO.getString("id"));
				Map<String, String> map = new HashMap<String, String>();
				map.put("id", dataJO.getString("id"));
				map.put("nickname", dataJO.getString("nickname"));
				map.put("title", dataJO.getString("title"));
				map.put("time", dataJO.getString("time"));
				map.put("top", dataJO.getString("top"));
				map.put("repNum", dataJO.getString("repNum"));
				map.put("picNum", dataJO.getString("picNum"));
				
				Session.addPostTitle(dataJO.getString("id"), dataJO.getString("title"));
				Session.addPostTime(dataJO.getString("id"), dataJO.getString("time"));
				Session.addPostTop(dataJO.getString("id"), dataJO.getString("top"));
				Session.addPostName(dataJO.getString("id"), dataJO.getString("nickname"));

				datas.add(map);
			}

			// a further page is appended, like the ids in intentIdList
			if (offset == 0) {
				apl.setdata(datas);
			} else {
				apl.data.addAll(datas);
			}
			apl.notifyDataSetChanged();
			ppv.setRefreshing(false);
			ppv.setLoading(false);

		} catch (JSONException e) {
			// Example: with 40 rows shown, a page at 40 that fails after 5 entries leaves 45 ids,
			// and clearing from 40 to 45 trims them back. On a first page the adapter was already
			// reset, so every id is dropped.
			e.printStackTrace();
			// A page that fails to parse adds no rows; its ids are dropped again so they keep
			// matching the rows, and the indicators are cleared.
			if (intentIdList != null)
				intentIdList.subList(apl.getCount(), intentIdList.size()).clear();
			apl.notifyDataSetChanged();
			ppv.setRefreshing(false);
			ppv.setLoading(false);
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

	public void connect() {
		// Reloads the first page and keeps the current page size.
		getUpdateRequest(0, pageSize);
	}

	public void getUpdateRequest(int offset, int pageSize) {
		// The fields are updated only when a request goes out; without a network only the
		// spinners stop, so a later load skips no page.
		if (Tool.isNetworkAvailable(ct)) {
			setPage(offset, pageSize);
			MainApplication.getInstance().addToRequestQueue(updateRequest(),
					"fragmentPost");
		} else {
			ppv.setRefreshing(false);
			ppv.setLoading(false);
		}
	}

	@Override
	public void onRefresh() {
		getUpdateRequest(0, 20);
	}

	@Override
	public void onLoad() {
		// Example: with offset 20 and pageSize 20, this asks for posts from 40.
		getUpdateRequest(offset + pageSize, 20);
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
	}
	@Override
	public void onPause() {
		super.onPause();
		// firstPost holds the last first page this instance received; onCreateView reads it back
		// on the next creation.
		if(!firstPost.equals("")){
			edtMain.putString("firstPost", firstPost);
			edtMain.apply();
		}
		// Ends the analytics page that onResume starts under the same name.
		MobclickAgent.onPageEnd("postList");
	}

	@Override
	public void onResume() {
		super.onResume();
		MobclickAgent.onPageStart("postList");
	}
}
