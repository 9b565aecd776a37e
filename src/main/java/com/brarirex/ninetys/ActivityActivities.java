/*
 * Lists push notices stored in the "com.brarirex.ninetys" preferences, newest first, each as a
 * card with optional picture and "more" marker. Every notice is read from keys prefixed by its
 * index, such as "3title" or "3time". Tapping a notice that has an HTML file opens ActivityWeb on
 * it; pulling down reloads from preferences, and pulling up only reports that nothing more exists.
 */
package com.brarirex.ninetys;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.Tool;
import com.brarirex.ninetys.lib.PullAndPullView;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ActivityActivities extends Activity implements PullAndPullView.OnRefreshListener, PullAndPullView.OnLoadListener{
	private AdapterActivity adapter;
	private PullAndPullView ppv;
	private SharedPreferences spMain;
	/**
	 * One map per shown notice with keys title, content, extras, fileHtml, fileStr and time; read
	 * by both the adapter and the click handler.
	 */
	private List<Map<String, String>> mlist;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activities);
		MainApplication.getInstance().addAtt(this);
		
		findViewById(R.id.ivBack).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
		ListView lvActivity=(ListView)findViewById(R.id.lvActivities);
		adapter=new AdapterActivity();
		lvActivity.setAdapter(adapter);
		lvActivity.setOnItemClickListener(new AdapterView.OnItemClickListener(){
			@Override
			public void onItemClick(AdapterView<?> parent, View arg1, int pos,
					long arg3) {
				// Clicks at positions beyond the current list are ignored.
				if (pos<mlist.size()) {
					String fileHtml=mlist.get(pos).get("fileHtml");
					if (!fileHtml.equals("")) {
						Intent intent=new Intent();
						intent.putExtra("title", getString(R.string.activities));
						intent.putExtra("url", "file://"+fileHtml);
						intent.setClass(ActivityActivities.this, ActivityWeb.class);
						startActivity(intent);
					}
				}
			}
		});
		ppv=(PullAndPullView)findViewById(R.id.ppv);
		ppv.setOnRefreshListener(this);
		ppv.setOnLoadListener(this);
		
		spMain=getSharedPreferences("com.brarirex.ninetys", MODE_PRIVATE);
		mlist=new ArrayList<Map<String,String>>();
		// Runs last because it needs both adapter and spMain to exist.
		onRefr();
	}
	/**
	 * Walks indices from "pushNumber" down to 0 so higher indices appear first; a missing count
	 * (-1) leaves the list empty. Example: pushNumber 2 reads prefix 2, then 1, then 0, skipping
	 * any with zero time or empty content.
	 */
	private void onRefr(){
		if (mlist!=null) {
			mlist.clear();
		}
		int num=spMain.getInt("pushNumber", -1);
		for (int i=num;i>-1;i--) {
			if (spMain.getLong(i+"time", 0) == 0 || spMain.getString(i+"content", "").equals("")) {
				continue;
			}
			String title=spMain.getString(i+"title", "");
			String content=spMain.getString(i+"content", "");
			String extras=spMain.getString(i+"extras", "");
			String fileHtml=spMain.getString(i+"fileHtml", "");
			String fileStrS=spMain.getString(i+"fileStr", "");
			String fileStr="";
			// Only the first comma-separated name is kept: "a.jpg,b.jpg" gives "a.jpg".
			if (!fileStrS.equals("")) {
				String[] fileNames=fileStrS.split(",");
				if (fileNames.length>0) {
					fileStr=fileNames[0];
				}
			}
			String time=Tool.get13MultiHHmm(spMain.getLong(i+"time", System.currentTimeMillis()));
			Map<String, String> map=new HashMap<String, String>();
			map.put("title", title);
			map.put("content", content);
			map.put("extras", extras);
			map.put("fileHtml", fileHtml);
			map.put("fileStr", fileStr);
			map.put("time", time);
			mlist.add(map);
		}
		adapter.notifyDataSetChanged();
	}
	public class AdapterActivity extends BaseAdapter{
		@Override
		public int getCount() {
			return mlist==null ? 0 : mlist.size();
		}
		@Override
		public Map<String, String> getItem(int pos) {
			return mlist.get(pos);
		}
		@Override
		public long getItemId(int pos) {
			return pos;
		}
		@Override
		public View getView(int pos, View convertView, ViewGroup parent) {
			View view;
			ActivityHolder holder;
			// Position 0 always gets a freshly inflated row; other positions reuse the holder kept
			// in the recycled view's tag.
			if(pos==0||convertView==null){
				view=LayoutInflater.from(ActivityActivities.this).inflate(R.layout.item_activities,null); 
				holder=new ActivityHolder();
				holder.ivPic=(ImageView)view.findViewById(R.id.ivPic);
				holder.tvTitle=(TextView)view.findViewById(R.id.tvTitle);
				holder.tvContent=(TextView)view.findViewById(R.id.tvContent);
				holder.tvTime=(TextView)view.findViewById(R.id.tvTime);
				holder.tvMore=(TextView)view.findViewById(R.id.tvMore);
			}else{
				view=convertView;
				holder=(ActivityHolder)view.getTag();
			}
			Map<String, String> item=getItem(pos);
			// The picture shows only when fileStr is set, and "more" only when fileHtml is set,
			// matching the click rule.
			if (!item.get("fileStr").equals("")) {
				holder.ivPic.setVisibility(View.VISIBLE);
				holder.ivPic.setImageBitmap(
						Tool.getSmallBitmap(item.get("fileStr"), 360, 360)
				);
			}else{
				holder.ivPic.setVisibility(View.GONE);
			}
			if(!item.get("fileHtml").equals("")){
				holder.tvMore.setVisibility(View.VISIBLE);
			}else{
				holder.tvMore.setVisibility(View.GONE);
			}
			holder.tvTitle.setText(item.get("title"));
			holder.tvContent.setText(item.get("content"));
			holder.tvTime.setText(item.get("time"));
			// Set on every call so that both new and recycled rows carry their holder into later
			// reuse.
			view.setTag(holder);
			return view;
		}
	}
	/**
	 * Caches the five child views of one row so recycling skips findViewById.
	 */
	public static class ActivityHolder{
		public ImageView ivPic;
		public TextView tvTitle;
		public TextView tvContent;
		public TextView tvTime;
		public TextView tvMore;
	}
	/**
	 * No paging exists, so loading always just shows the no-more toast and stops the indicator.
	 */
	@Override
	public void onLoad() {
		Toast.makeText(this, R.string.no_more, Toast.LENGTH_SHORT).show();
		ppv.setLoading(false);
	}
	/**
	 * Reload is synchronous, so the spinner stops only after the list is rebuilt.
	 */
	@Override
	public void onRefresh() {
		onRefr();
		ppv.setRefreshing(false);
	}
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("activities");
	}
	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("activities");
	}
}
