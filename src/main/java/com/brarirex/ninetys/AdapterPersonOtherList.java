/*
 * Shows a read-only list of comments, using the same item_person row layout and map keys as the
 * deletable list. The delete icon is hidden on every bind, and no click handling or network call
 * is made. Rows come from reset and addData in the caller's order, and positions map straight to
 * list indexes.
 */
package com.brarirex.ninetys;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brarirex.ninetys.global.Tool;

import java.util.ArrayList;
import java.util.Map;

public class AdapterPersonOtherList extends BaseAdapter {

    /**
     * Rows in display order; each map needs tvPComName, tvPComTime and tvPCom.
     */
    ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();

    private LayoutInflater inflater;

    public AdapterPersonOtherList(Context context) {
        inflater = LayoutInflater.from(context);
    }

    public void reset() {
        data.clear();
    }

    public void addData(Map<String, String> itemData) {
        data.add(itemData);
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
            convertView = inflater.inflate(R.layout.item_person, null);
            holder = new ViewHolder();
            holder.ivPComDel = (ImageView) convertView.findViewById(R.id.ivPComDel);
            holder.tvPComName = (TextView) convertView.findViewById(R.id.tvPComName);
            holder.tvPComTime = (TextView) convertView.findViewById(R.id.tvPComTime);
            holder.tvPCom = (TextView) convertView.findViewById(R.id.tvPCom);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Bind the data efficiently with the holder

        final Map<String, String> itemData = getItem(position);

        // The row layout includes a delete icon; it is hidden on every bind, reused rows included.
        holder.ivPComDel.setVisibility(View.GONE);
        holder.tvPComName.setText(itemData.get("tvPComName"));
        // tvPComTime must parse as a long, or Long.valueOf throws.
        holder.tvPComTime.setText(Tool.get10yyyyMMdd(Long.valueOf(itemData.get("tvPComTime"))));
        holder.tvPCom.setText(itemData.get("tvPCom"));

        // The holder is stored as the plain view tag, which is the tag reused views read.
        convertView.setTag(holder);

        return convertView;

    }

    /**
     * Child views of one comment row.
     */
    public static class ViewHolder {
        public ImageView ivPComDel;
        public TextView tvPComName;
        public TextView tvPComTime;
        public TextView tvPCom;
    }

}
