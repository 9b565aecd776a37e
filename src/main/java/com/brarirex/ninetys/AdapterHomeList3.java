/*
 * Supplies the rows of a home list of users; the caller fills it through reset and addData with
 * one string map per user. getView binds avatar, name, recommender count, up to three labels, a
 * comment line, age/address and like count. It also wires three taps: the row opens another user's
 * profile, the avatar opens the full picture, and the eye icon sends a random eye message through
 * JMessageClient. The eye click and the binding code share the caller's SharedPreferences: a
 * "todayEye" counter capped below 10, and a boolean per user id that, once false, keeps that
 * user's eye shown as sent and unclickable.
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
import com.brarirex.ninetys.lib.AllArrays;
import com.brarirex.ninetys.lib.SaveMsg;
import com.brarirex.ninetys.lib.SelfImageLoader;

import java.util.ArrayList;
import java.util.Map;

public class AdapterHomeList3 extends BaseAdapter {

    /**
     * Rows in display order. Keys compared with "" in getView (id, avatar_url, nickname,
     * recommend, label1 to label3, comCon) must be present, or getView throws.
     */
    ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();

    private Context ct;
    private SharedPreferences spEye;
    private SharedPreferences.Editor edtEye;
    private LayoutInflater inflater;
    private SelfImageLoader imageLoader;
    /**
     * Pool of eye messages; one is picked at random for each send.
     */
    private String[] eyes = AllArrays.eyes;

    /**
     * sp and editor hold the "todayEye" counter and one boolean per user id. The caller supplies both.
     */
    public AdapterHomeList3(Context context, SharedPreferences sp, SharedPreferences.Editor editor) {
        ct = context;
        spEye = sp;
        edtEye = editor;
        inflater = LayoutInflater.from(ct);
        imageLoader = MainApplication.getInstance().getSelfImageLoader();
    }

    public void reset() {
        data.clear();
    }

    public void addData(Map<String, String> itemDataAdd) {
        data.add(itemDataAdd);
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
        ViewHolder holder;
        // Inflate a fresh row when there is no view to reuse, and always for the first row
        if (convertView == null | position == 0) {
            convertView = inflater.inflate(R.layout.item_home3, null);

            holder = new ViewHolder();
            holder.ivAva = (ImageView) convertView.findViewById(R.id.ivAva);
            holder.ivEye = (ImageView) convertView.findViewById(R.id.ivEye);
            holder.tvName = (TextView) convertView.findViewById(R.id.tvName);
            holder.tvRecommend = (TextView) convertView.findViewById(R.id.tvRecommend);
            holder.tvTag1 = (TextView) convertView.findViewById(R.id.tvTag1);
            holder.tvTag2 = (TextView) convertView.findViewById(R.id.tvTag2);
            holder.tvTag3 = (TextView) convertView.findViewById(R.id.tvTag3);
            holder.tvComments = (TextView) convertView.findViewById(R.id.tvComments);
            holder.tvDistance = (TextView) convertView.findViewById(R.id.tvDistance);
            holder.tvAgeRegion = (TextView) convertView.findViewById(R.id.tvAgeRegion);
            holder.tvLike = (TextView) convertView.findViewById(R.id.tvLike);

        } else {
            // Reused rows carry their holder under R.id.first_id, which is stored at the end of
            // getView.
            holder = (ViewHolder) convertView.getTag(R.id.first_id);
        }


        // Bind the data efficiently with the holder

        final Map<String, String> itemData = getItem(position);

        // The user id rides on the row view, so the click reads the id of whatever data the view
        // shows now, not of the row it was first built for.
        convertView.setTag(R.id.second_id, itemData.get("id"));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                try {
                    String id = (String) view.getTag(R.id.second_id);
                    // Tapping your own row does nothing. Any exception in the handler is only
                    // logged.
                    if (!id.equals(Session.getSnId())) {
                        Intent intent = new Intent();
                        intent.putExtra("user_id", id);
                        intent.setClass(ct, ActivityPersonOther.class);
                        ct.startActivity(intent);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        if (!itemData.get("avatar_url").equals("")) {
            imageLoader.DisplayImage(MainApplication.getInstance().getDownloadUrl(itemData.get("avatar_url")), holder.ivAva, false, 1);
        } else {
            holder.ivAva.setImageResource(R.drawable.ic_default1);
        }

        // The position is stored on the view rather than captured, because reused views get a new
        // position on each bind. The click reads it back through String.valueOf and
        // Integer.valueOf.
        holder.ivAva.setTag(R.id.first_id, position);
        holder.ivAva.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                int pos = Integer.valueOf(String.valueOf(view.getTag(R.id.first_id)));
                if (!getItem(pos).get("avatar_url").equals("")) {
                    Intent intent = new Intent();
                    intent.setClass(ct, ActivityPicture.class);
                    intent.putExtra("image", getItem(pos).get("avatar_url"));
                    ct.startActivity(intent);
                } else {
                    Toast.makeText(ct, R.string.have_no_icon, Toast.LENGTH_SHORT).show();
                }
            }
        });

        holder.ivEye.setTag(R.id.first_id, position);
        // The eye also carries this row's like counter, so the click can bump the number without
        // looking up the holder.
        holder.ivEye.setTag(R.id.second_id, holder.tvLike);
        holder.ivEye.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!Tool.isNetworkAvailable(ct)) {
                    Toast.makeText(ct, ct.getString(R.string.network_not), Toast.LENGTH_SHORT).show();
                    return;
                }
                int pos = Integer.valueOf(String.valueOf(view.getTag(R.id.first_id)));
                String id = getItem(pos).get("id");
                int todayEye = spEye.getInt("todayEye", 0);
                // Sends are allowed while the stored count is below 10. With todayEye at 9 the
                // send goes through and stores 10; every later tap only shows the limit toast.
                if (todayEye < 10) {
                    //发送眼睛并记录今天次数
                    String eye = eyes[(int) (Math.random() * eyes.length)];
                    JMessageClient.sendMessage(JMessageClient.createSingleTextMessage(Tool.idToMsg(id), eye));
                    SaveMsg.save(ct, id, "eye", eye);
                    edtEye.putInt("todayEye", ++todayEye);
                    // False for this id marks the user as already sent. The binding below reads it
                    // with a default of true, so ids never stored stay clickable.
                    edtEye.putBoolean(id, false);
                    edtEye.apply();
                    ((ImageView) view).setImageResource(R.drawable.like_s);
                    view.setClickable(false);
                    try {
                        TextView tvLike = (TextView) view.getTag(R.id.second_id);
                        // Only the visible count is incremented; text that is not a number is
                        // logged and left unchanged. The map's "like" value is untouched, so a
                        // later rebind shows the stored value again.
                        tvLike.setText(String.valueOf(Integer.valueOf(tvLike.getText().toString()) + 1));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else {
                    Toast.makeText(ct, R.string.eyeLimit, Toast.LENGTH_SHORT).show();
                }
            }
        });


        // The eye state is set on every bind because the view may come from a row in a different
        // state.
        if (getItem(position).get("id").equals(Session.getSnId())) {
            holder.ivEye.setImageResource(R.drawable.like_s);
            holder.ivEye.setClickable(false);
        } else {
            if (!spEye.getBoolean(getItem(position).get("id"), true)) {
                holder.ivEye.setImageResource(R.drawable.like_s);
                holder.ivEye.setClickable(false);
            } else {
                holder.ivEye.setImageResource(R.drawable.like_n);
                holder.ivEye.setClickable(true);
            }
        }


        if (itemData.get("nickname").equals("")) {
            holder.tvName.setText(R.string.ahl_someone);
        } else {
            holder.tvName.setText(itemData.get("nickname"));
        }

        // Recommenders are joined by "&", and the count shown is the number of pieces: "a&b&c"
        // gives 3.
        String[] recName = itemData.get("recommend").split("&");
        int recNum = recName.length;
        holder.tvRecommend.setText(String.format("%s个好友推荐", recNum));

        if (itemData.get("label1").equals("")) {
            holder.tvTag1.setVisibility(View.GONE);
        } else {
            holder.tvTag1.setVisibility(View.VISIBLE);
            holder.tvTag1.setText(itemData.get("label1"));
        }
        if (itemData.get("label2").equals("")) {
            holder.tvTag2.setVisibility(View.GONE);
        } else {
            holder.tvTag2.setVisibility(View.VISIBLE);
            holder.tvTag2.setText(itemData.get("label2"));
        }
        if (itemData.get("label3").equals("")) {
            holder.tvTag3.setVisibility(View.GONE);
        } else {
            holder.tvTag3.setVisibility(View.VISIBLE);
            holder.tvTag3.setText(itemData.get("label3"));
        }
        // The comment shows as "content (name)" and is hidden when comCon is empty.
        if (!itemData.get("comCon").equals("")) {
            holder.tvComments.setText(String.format("%s (%s)", itemData.get("comCon"), itemData.get("comName")));
            holder.tvComments.setVisibility(View.VISIBLE);
        } else {
            holder.tvComments.setVisibility(View.GONE);
        }


        holder.tvAgeRegion.setText(String.format("%s/%s", itemData.get("age"), itemData.get("address")));

        // Distance is cleared on every bind.
        holder.tvDistance.setText("");
        holder.tvLike.setText(itemData.get("like"));

        // The holder is stored last, under the same key that reused views read.
        convertView.setTag(R.id.first_id, holder);

        return convertView;
    }

    /**
     * Child views of one row, cached so a rebind skips findViewById.
     */
    public static class ViewHolder {
        public ImageView ivAva;
        public ImageView ivEye;
        public TextView tvName;
        public TextView tvAgeRegion;
        public TextView tvDistance;
        public TextView tvLike;

        public TextView tvRecommend;
        public TextView tvTag1;
        public TextView tvTag2;
        public TextView tvTag3;
        public TextView tvComments;
    }
}
