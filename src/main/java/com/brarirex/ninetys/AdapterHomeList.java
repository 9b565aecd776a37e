/*
 * Binds a list of user-profile maps to item_home rows, showing avatar, sex icon, name, an
 * address/age/recommender line, up to three labels and a comment. The owning fragment fills the
 * rows through reset and addData, and getView reads each map by key. Tapping the avatar opens a
 * profile screen for some users. Tapping the eye icon sends a random greeting from eyes through
 * JMessageClient, capped at ten a day by a counter in the passed-in preferences; per-user flags in
 * the same preferences grey the icon once used.
 */
package com.brarirex.ninetys;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;

import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.Session;
import com.brarirex.ninetys.global.Tool;
import com.brarirex.ninetys.lib.SelfImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class AdapterHomeList extends BaseAdapter {
	
	/**
	 * One map per row, keyed by the names FragmentHome.onE0 writes (id, reg, sex, avatar_url,
	 * nickname, address, age, recommend, label1..3, recom).
	 */
	ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
	/**
	 * Holds the "todayEye" counter and one boolean per user id, false once that user was greeted;
	 * FragmentHome clears it when the day changes.
	 */
	private SharedPreferences spEye;
	private SharedPreferences.Editor edtEye;
	private LayoutInflater inflater;
	private Context ct;
	private SelfImageLoader imageLoader;
	/**
	 * Greeting texts; one is chosen at random per eye tap.
	 */
	private String[] eyes={
			"同是星河网络人，相逢必定要相识。联系我哟！",
			"你好，我们俩很合适呢，你觉得呢？",
			"你好，看了你的资料，觉得你挺不错的，可以聊聊吗？",
			"缘来你在这里。想知道，我是不是你心中的他？期待你的回答！",
			"刚看到你的资料，感觉很亲切，想和你做个朋友。如果你愿意，就联系我吧。",
			"你好，交个朋友吧！因为，缘分，不等待！",
			"嗨，对面的你看过来。世界那么大，要不要出去走走。如果你愿意，联系我吧！",
			"给我发封信吧，我在找你！",
			"你出现在我的搜索里，是一种美丽的缘分，希望你能把缘分延续下去。赶紧联系我吧！",
			"我是一个有诚意的人，希望能得到你诚意的回复!",
			"相见即是缘，希望能有机会深入的了解一下~",
			"茫茫人海中，希望你是我的那个Ta？",
			"我想我们可以多了解下，你觉得怎么样呢？",
	};
	
	public AdapterHomeList(Context ct,SharedPreferences spEye,SharedPreferences.Editor edtEye){
		this.ct=ct;
		this.spEye=spEye;
		this.edtEye=edtEye;
		inflater = LayoutInflater.from(this.ct);
		imageLoader=MainApplication.getInstance().getSelfImageLoader();
	}
	
	/**
	 * Does not notify the list; the caller must call notifyDataSetChanged after refilling, as onE0
	 * does.
	 */
	public void reset(){
		data.clear();
	}

	public void addData(Map<String, String> dt){
		data.add(dt);
	}

	@Override
	public int getCount() {
		return data.size();
	}

	@Override
	public Map<String, String> getItem(int position) {
		return data.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The id is just the position, so it does not follow a user across a reset.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		// Row 0 is always inflated fresh, even when a recycled view is offered; other rows reuse
		// the holder stored by setTag at the end of this method.
		if (position==0|convertView==null) {
			convertView = inflater.inflate(R.layout.item_home, null);
			holder = new ViewHolder();
			holder.ivAva=(ImageView)convertView.findViewById(R.id.ivAva);
			holder.ivEye=(ImageView)convertView.findViewById(R.id.ivEye);
			holder.tvName=(TextView)convertView.findViewById(R.id.tvName);
			holder.ivSex=(ImageView)convertView.findViewById(R.id.ivSex);
			holder.tvAddAgeInv=(TextView)convertView.findViewById(R.id.tvAddAgeInv);
			holder.tvTag1=(TextView)convertView.findViewById(R.id.tvTag1);
			holder.tvTag2=(TextView)convertView.findViewById(R.id.tvTag2);
			holder.tvTag3=(TextView)convertView.findViewById(R.id.tvTag3);
			holder.tvIntr=(TextView)convertView.findViewById(R.id.tvIntr);
		}else{
			holder=(ViewHolder)convertView.getTag();
		}
		
		Map<String, String> toView = getItem(position);
		
		// Only sex 1 gets the boy icon; every other value, including "2", shows the girl icon.
		if (Integer.valueOf(toView.get("sex"))==1) {
			holder.ivSex.setImageResource(R.drawable.icon_boy);
		}else{
			holder.ivSex.setImageResource(R.drawable.icon_girl);
		}
		
		if (!toView.get("avatar_url").equals("")) {
			imageLoader.DisplayImage(MainApplication.getInstance().getDownloadUrl(toView.get("avatar_url")), holder.ivAva, false,1);
		}else{
			holder.ivAva.setImageResource(R.drawable.ic_default1);
		}
		// The position is stored on the view because recycled rows reuse the ImageView, so the
		// listener must read the row it is bound to now.
		holder.ivAva.setTag(R.id.first_id, position);
		holder.ivAva.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int posi=Integer.valueOf(String.valueOf(v.getTag(R.id.first_id)));
				boolean isReg=getItem(posi).get("reg").equals("1");
				// Only reg "1" or "11" opens the profile; any other value makes the tap do
				// nothing.
				if((getItem(posi).get("reg").equals("11") )|(isReg)){
					Intent intent=new Intent();
					intent.putExtra("user_id", getItem(posi).get("id"));
					intent.setClass(ct, ActivityPersonOther.class);
					ct.startActivity(intent);
				}
			}
		});
		
		holder.ivEye.setTag(R.id.first_id, position);
		holder.ivEye.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Tool.isNetworkAvailable(ct)) {
					Toast.makeText(ct, ct.getString(R.string.network_not), Toast.LENGTH_SHORT).show();
				}else{
					int posi=Integer.valueOf(String.valueOf(v.getTag(R.id.first_id)));
					String id=getItem(posi).get("id");
					// Daily cap: with todayEye 9 the tap sends and stores 10; at 10 only the
					// eyeLimit toast shows.
					int todayEye=spEye.getInt("todayEye", 0);
					if (todayEye<10) {
						// Math.random() times 13 gives an index from 0 to 12.
						JMessageClient.sendMessage(JMessageClient.createSingleTextMessage(Tool.idToMsg(id), eyes[(int)(Math.random()*eyes.length)]));
						edtEye.putInt("todayEye", ++todayEye);
						// Marks this id as greeted so getView keeps its icon grey and unclickable
						// when the row is bound again.
						edtEye.putBoolean(id, false);
						edtEye.apply();
						((ImageView)v).setImageResource(R.drawable.xihuan_n);
						v.setClickable(false);
					}else{
						Toast.makeText(ct, R.string.eyeLimit, Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		
		// True only when the stored flag is false, meaning this user was already greeted today;
		// the user's own id is also disabled.
		if (spEye.getBoolean(getItem(position).get("id"), true)?false:true) {
			holder.ivEye.setImageResource(R.drawable.xihuan_n);
			holder.ivEye.setClickable(false);
		}else if(getItem(position).get("id").equals(Session.getSnId())){
			holder.ivEye.setImageResource(R.drawable.xihuan_n);
			holder.ivEye.setClickable(false);
		}else{
			holder.ivEye.setImageResource(R.drawable.xihuan_s);
			holder.ivEye.setClickable(true);
		}
		
		
		if (toView.get("nickname").equals("")) {
			holder.tvName.setText(R.string.ahl_someone);
		}else{
			holder.tvName.setText(toView.get("nickname"));
		}
		// For address "A", age "25" and recommend "B" this shows "A/25/由B推荐".
		holder.tvAddAgeInv.setText(String.format("%s/%s/由%s推荐", toView.get("address"),toView.get("age"),toView.get("recommend")));
		if (toView.get("label1").equals("")) {
			// Visibility is set on both branches because a recycled row may still carry GONE or
			// VISIBLE from another user.
			holder.tvTag1.setVisibility(View.GONE);
		}else{
			holder.tvTag1.setVisibility(View.VISIBLE);
			holder.tvTag1.setText(toView.get("label1"));
		}
		if (toView.get("label2").equals("")) {
			holder.tvTag2.setVisibility(View.GONE);
		}else{
			holder.tvTag2.setVisibility(View.VISIBLE);
			holder.tvTag2.setText(toView.get("label2"));
		}
		if (toView.get("label3").equals("")) {
			holder.tvTag3.setVisibility(View.GONE);
		}else{
			holder.tvTag3.setVisibility(View.VISIBLE);
			holder.tvTag3.setText(toView.get("label3"));
		}
		// recom is "" when the server sent no comments object.
		holder.tvIntr.setText(toView.get("recom"));
		
		// Stored last so the next recycled use of this view finds its holder.
		convertView.setTag(holder);
		return convertView;
	}

	public static class ViewHolder{
		public ImageView ivAva;
		public ImageView ivEye;
		public TextView tvName;
		public ImageView ivSex;
		public TextView tvAddAgeInv;
		public TextView tvTag1;
		public TextView tvTag2;
		public TextView tvTag3;
		public TextView tvIntr;
	}
	
}
