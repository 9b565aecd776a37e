/*
 * Binds home-list rows, each a map of string fields, to item views showing avatar, sex icon, name,
 * a line made of address, age and recommender, up to three labels and an intro. Tapping an avatar
 * opens ActivityPicture for that image, or shows a toast when there is none. The eye button sends
 * a random phrase from AllArrays.eyes to that user, saves it locally and records it in the
 * SharedPreferences and editor passed in by the caller. Those preferences hold a daily "todayEye"
 * count capped at 10 and a per-user flag that keeps the button disabled once used.
 */
package com.brarirex.ninetys.ever;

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

import com.brarirex.ninetys.ActivityPicture;
import com.brarirex.ninetys.R;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.Session;
import com.brarirex.ninetys.global.Tool;
import com.brarirex.ninetys.lib.AllArrays;
import com.brarirex.ninetys.lib.SaveMsg;
import com.brarirex.ninetys.lib.SelfImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class AdapterHomeList extends BaseAdapter {
	/**
	 * Every row must hold the keys read in getView; a missing key gives null, and the equals and
	 * Integer.valueOf calls on it throw.
	 */
	ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
	private LayoutInflater inflater;
	private Context ct;
	private SelfImageLoader imageLoader;
	private String[] eyes = AllArrays.eyes;
	/**
	 * Stores "todayEye" (sends counted so far) and, keyed by user id, false once that user has
	 * been sent an eye message.
	 */
	private SharedPreferences spEye;
	private SharedPreferences.Editor edtEye;

	public AdapterHomeList(Context context, SharedPreferences sp,
			SharedPreferences.Editor editor) {
		ct = context;
		spEye = sp;
		edtEye = editor;
		inflater = LayoutInflater.from(ct);
		imageLoader = MainApplication.getInstance().getSelfImageLoader();
	}

	/**
	 * Does not notify the list; the caller must call notifyDataSetChanged after refilling.
	 */
	public void reset() {
		data.clear();
	}

	public void addData(Map<String, String> item) {
		data.add(item);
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
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder = null;

		// A new view and holder are built when nothing is recycled, and always for position 0;
		// otherwise the holder saved by setTag at the end of this method is reused.
		if(convertView == null | position == 0) {
			convertView = inflater.inflate(R.layout.item_home, null);
			holder = new ViewHolder();
			holder.ivAva = (ImageView) convertView.findViewById(R.id.ivAva);
			holder.ivEye = (ImageView) convertView.findViewById(R.id.ivEye);
			holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
			holder.ivSex = (ImageView) convertView.findViewById(R.id.ivSex);
			holder.tvAddAgeInv = (TextView) convertView.findViewById(R.id.tvAddAgeInv);
			holder.tvTag1 = (TextView) convertView.findViewById(R.id.tvTag1);
			holder.tvTag2 = (TextView) convertView.findViewById(R.id.tvTag2);
			holder.tvTag3 = (TextView) convertView.findViewById(R.id.tvTag3);
			holder.tvIntr = (TextView) convertView.findViewById(R.id.tvIntr);
		}
		else {
			holder = (ViewHolder) convertView.getTag();
		}

		Map<String, String> rowData;
		rowData = getItem(position);

		// "sex" must parse as an integer; 1 shows the boy icon and any other number the girl icon.
		if(Integer.valueOf(rowData.get("sex")) == 1) {
			holder.ivSex.setImageResource(R.drawable.icon_boy);
		}
		else {
			holder.ivSex.setImageResource(R.drawable.icon_girl);
		}

		if(!rowData.get("avatar_url").equals("")) {
			imageLoader.DisplayImage(MainApplication.getInstance()
					.getDownloadUrl(rowData.get("avatar_url")),
					holder.ivAva, false, 1);
		} else {
			holder.ivAva.setImageResource(R.drawable.ic_default1);
		}

		// The position travels in the view tag so the shared listener reads the row the view
		// currently shows, even after recycling.
		holder.ivAva.setTag(R.id.first_id, position);
		holder.ivAva.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				int pos = Integer.valueOf(String.valueOf(v.getTag(R.id.first_id)));

				if(!getItem(pos).get("avatar_url").equals("")) {
					Intent intent = new Intent();
					intent.setClass(ct, ActivityPicture.class);
					intent.putExtra("image", getItem(pos).get("avatar_url"));
					ct.startActivity(intent);
				}
				else {
					Toast.makeText(ct, R.string.have_no_icon,
							Toast.LENGTH_SHORT).show();
				}
			}
		});

		holder.ivEye.setTag(R.id.first_id, position);
		holder.ivEye.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if(!Tool.isNetworkAvailable(ct)) {
					Toast.makeText(ct, ct.getString(R.string.network_not),
							Toast.LENGTH_SHORT).show();
					return;
				}
				else {
					int pos = Integer.valueOf(String.valueOf(v.getTag(R.id.first_id)));
					String id = getItem(pos).get("id");
					// A missing count reads as 0.
					int todayEye = spEye.getInt("todayEye", 0);

					// Counts 0 to 9 may send: at 9 the message goes out and 10 is stored, so the
					// next tap shows the limit toast.
					if(todayEye < 10) {
						// the saved message must match the one sent
						String eyeMsg = eyes[(int)(Math.random()*eyes.length)];
						JMessageClient.sendMessage(JMessageClient.createSingleTextMessage(
								Tool.idToMsg(id),
								eyeMsg));
						SaveMsg.save(ct, id, "eye",
								eyeMsg);

						edtEye.putInt("todayEye", todayEye + 1);
						// Marks this user as done so the check below renders the button disabled
						// when the row is bound again.
						edtEye.putBoolean(id, false);
						// apply writes in the background; the in-memory preferences already see
						// the new values.
						edtEye.apply();
						((ImageView) v).setImageResource(R.drawable.xihuan_n);
						v.setClickable(false);
					} else {
						Toast.makeText(ct, R.string.eyeLimit,
								Toast.LENGTH_SHORT).show();
					}
				}
			}
		});

		// The eye button is disabled when this user was already sent one or when the row is the
		// current user.
		if(!spEye.getBoolean(getItem(position).get("id"), true) |
				getItem(position).get("id").equals(Session.getSnId())) {
			holder.ivEye.setImageResource(R.drawable.xihuan_n);
			holder.ivEye.setClickable(false);
		} else {
			holder.ivEye.setImageResource(R.drawable.xihuan_s);
			holder.ivEye.setClickable(true);
		}

		if(rowData.get("nickname").equals("")) {
			holder.tvName.setText(R.string.ahl_someone);
		}
		else {
			holder.tvName.setText(rowData.get("nickname"));
		}

		// Combines address, age and recommender into one slash-separated line.
		holder.tvAddAgeInv.setText(String.format("%s/%s/由%s推荐",
				rowData.get("address"), rowData.get("age"), rowData.get("recommend")));

		// Each empty label hides its view, and a non-empty one sets it visible again, since a
		// recycled view may still be hidden.
		if(rowData.get("label1").equals("")) {
			holder.tvTag1.setVisibility(View.GONE);
		}
		else {
			holder.tvTag1.setVisibility(View.VISIBLE);
			holder.tvTag1.setText(rowData.get("label1"));
		}
		if(rowData.get("label2").equals("")) {
			holder.tvTag2.setVisibility(View.GONE);
		}
		else {
			holder.tvTag2.setVisibility(View.VISIBLE);
			holder.tvTag2.setText(rowData.get("label2"));
		}
		if(rowData.get("label3").equals("")) {
			holder.tvTag3.setVisibility(View.GONE);
		}
		else {
			holder.tvTag3.setVisibility(View.VISIBLE);
			holder.tvTag3.setText(rowData.get("label3"));
		}
		holder.tvIntr.setText(rowData.get("recom"));

		// The holder is stored on every bind so the reuse branch above can read it back.
		convertView.setTag(holder);
		return convertView;
	}

	public static class ViewHolder {
		public ImageView ivAva, ivEye, ivSex;
		public TextView tvName, tvAddAgeInv, tvTag1, tvTag2, tvTag3, tvIntr;
	}
}
