/*
 * Shows a list of comments and lets each one be deleted. Rows are maps added through reset and
 * addData, with keys tvPComName, tvPComTime, tvPCom and tvPId. Tapping a row's delete icon records
 * its position and id in shared fields and queues a POST to the "mod_inf" interface. The POST
 * carries user_id, the comment id and "it". When the reply's "e" is 0, the captured row is removed
 * and the list redrawn; other codes go to Tool's handlers, and network errors are only logged.
 */
package com.brarirex.ninetys;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.global.InterfaceInputParams;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.NStringRequest;
import com.brarirex.ninetys.global.Tool;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterPersonList extends BaseAdapter {

    ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();
    /**
     * Sent with every delete request. It stays "" until setUserId is called.
     */
    private String user_id = "";
    /**
     * Comment id (the tvPId value) of the last tapped row.
     */
    private String id;
    /**
     * pos and id are shared by all rows and hold the most recently tapped delete. Each request
     * keeps its own row and id when it is made, so a later tap does not change it.
     */
    private int pos;
    private Context context;
    private LayoutInflater inflater;

    public AdapterPersonList(Context ct) {
        context = ct;
        inflater = LayoutInflater.from(ct);
    }

    public void reset() {
        data.clear();
    }

    public void addData(Map<String, String> itemData) {
        data.add(itemData);
    }

    public void setUserId(String uId) {
        user_id = uId;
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

        holder.tvPComName.setText(itemData.get("tvPComName"));
        // tvPComTime must parse as a long; otherwise Long.valueOf throws NumberFormatException and
        // the row cannot be bound.
        holder.tvPComTime.setText(Tool.get10yyyyMMdd(Long.valueOf(itemData.get("tvPComTime"))));
        holder.tvPCom.setText(itemData.get("tvPCom"));

        // The position tag is refreshed on each bind, so a reused row deletes the item it shows
        // now.
        holder.ivPComDel.setTag(position);
        holder.ivPComDel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pos = Integer.valueOf(String.valueOf(v.getTag()));
                id = getItem(pos).get("tvPId");
                // comDelRequest reads pos and id at once, so both must be set before this call.
                MainApplication.getInstance().addToRequestQueue(comDelRequest(), "personList");
            }
        });

        convertView.setTag(holder);

        return convertView;

    }

    private NStringRequest comDelRequest() {
        final Map<String, String> item = getItem(pos);
        final String comId = id;
        return new NStringRequest(Method.POST,
                InterfaceInputParams.getInterfaceUrl("mod_inf"),
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String result) {
                        Tool.logd("mod_inf_it", result);
                        int e = 0;
                        try {
                            // A reply that cannot be parsed is logged and dropped, and the row
                            // stays.
                            e = new JSONObject(result).getInt("e");
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                            return;
                        }
                        // 0 removes the row; 1, 2 and any other code go to the matching Tool
                        // handler with the "mod_inf_it" label.
                        switch (e) {
                            case 0:
                                onE0(item);
                                break;
                            case 1:
                                Tool.onE1("mod_inf_it", context);
                                break;
                            case 2:
                                Tool.onE2("mod_inf_it", context);
                                break;
                            default:
                                Tool.onEO("mod_inf_it", context);
                        }

                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Network errors leave the row in place and show nothing to the user.
                error.printStackTrace();
                Tool.loge("mod_inf_it", "VolleyError");
            }
        }) {

            @Override
            protected Map<String, String> getParams() throws AuthFailureError {
                return InterfaceInputParams.mod_inf_it(user_id, comId, "it");
            }
        };
    }

    public void onE0(Map<String, String> item) {
        // Removes the deleted row itself, wherever it is now.
        data.remove(item);
        // The rebind rewrites the position tags of the remaining rows, so a later tap maps to the
        // right item.
        notifyDataSetChanged();
        Toast.makeText(context, "已删除", Toast.LENGTH_SHORT).show();
    }

    /**
     * Child views of one comment row, kept as the row view's tag.
     */
    public static class ViewHolder {
        public ImageView ivPComDel;
        public TextView tvPComName;
        public TextView tvPComTime;
        public TextView tvPCom;
    }

}
