/*
 * Shows the chat list: a fixed activities row, then a customer service row, then the user's
 * JMessage conversations, rebuilt by onRefr on start, on pull-to-refresh and on each incoming
 * message. Each row is a string map with the keys isRead, text, time, msg, name and ava, and jsa
 * collects one id per row in the same order. When any row has no cached name, chatRequest posts
 * jsa, and onE0 writes the returned nicknames and avatars back into the rows by index. The names
 * for ids 3 and 4 are saved to SharedPreferences in onDestroy and loaded into Session in
 * onCreateView, so later sessions can skip the request for those rows.
 */
package com.brarirex.ninetys;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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

import cn.jpush.im.android.api.JMessageClient;
import cn.jpush.im.android.api.event.MessageEvent;
import cn.jpush.im.android.api.event.NotificationClickEvent;
import cn.jpush.im.android.api.model.Conversation;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.global.InterfaceInputParams;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.NStringRequest;
import com.brarirex.ninetys.global.Session;
import com.brarirex.ninetys.global.Tool;
import com.brarirex.ninetys.lib.PullAndPullView;
import com.brarirex.ninetys.lib.SelfImageLoader;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds no paging state; the list always shows every conversation JMessageClient returns, so
 * onLoad only reports that there is nothing more.
 */
public class FragmentFriends extends Fragment implements PullAndPullView.OnRefreshListener, PullAndPullView.OnLoadListener {
    private Context ct;
    private SharedPreferences spMain;
    private SharedPreferences.Editor editor;
    /**
     * Set only at the end of onCreateView, so connect does nothing until the list view and adapter
     * exist.
     */
    private boolean isRef=false;
    /**
     * Conversation count seen by the last onRefr; connect compares against it to skip refreshes
     * when nothing was added or removed.
     */
    private int csListSize=0;
    /**
     * Names and avatars for ids 4 and 3 taken from the last chat_inf reply; an empty string means
     * none arrived and onDestroy leaves the stored value untouched.
     */
    private String name4="";
    private String ava4="";
    private String name3="";
    private String ava3="";
    private int pos;
    private List<Map<String, String>> mlist;
    PullAndPullView ppv;
    ListView lv;
    /**
     * Ids sent to chat_inf, kept parallel to mlist so the reply arrays can be matched to rows by
     * position.
     */
    private JSONArray jsa;
    AdapterFriendsList afl;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registration lets JMessageClient deliver MessageEvent and NotificationClickEvent to the
        // handler methods below; onDestroy undoes it.
        JMessageClient.registerEventReceiver(this);
        mlist = new ArrayList<Map<String, String>>();
        ct = getActivity();
        spMain = ct.getSharedPreferences("com.brarirex.ninetys",Context.MODE_PRIVATE);
        editor= spMain.edit();
        // Seeds Session from values saved by an earlier onDestroy, so onRefr finds names for rows
        // 3 and 4 and may not need a network request.
        if (!spMain.getString("name3","").equals("")) {
            Session.addUserName("3", spMain.getString("name3",""));
        }
        if (!spMain.getString("ava3","").equals("")) {
            Session.addUserAva("3", spMain.getString("ava3",""));
        }
        if (!spMain.getString("name4","").equals("")) {
            Session.addUserName("4", spMain.getString("name4",""));
        }
        if (!spMain.getString("ava4","").equals("")) {
            Session.addUserAva("4", spMain.getString("ava4",""));
        }

        View v = inflater.inflate(R.layout.fragment_friends, container, false);
        lv = (ListView) v.findViewById(R.id.lvFriendsList);
        lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row 0 is always the activities row built first in onRefr; any other row carries
                // its conversation target id under "msg", which ActivityChat receives.
                if(i==0){
                    try {
                        Intent intent = new Intent();
                        intent.setClass(ct, ActivityActivities.class);
                        ct.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }else {
                    try {
                        Intent intent = new Intent();
                        intent.setClass(ct, ActivityChat.class);
                        intent.putExtra("msg", mlist.get(i).get("msg"));
                        ct.startActivity(intent);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }
        });
        lv.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Row 0 is not a conversation and cannot be deleted.
                if (i != 0) {
                    // Kept in a field so the dialog's listener can read it after this method
                    // returns. A message arriving while the dialog is open rebuilds mlist, so the
                    // listener deletes this row's target and finds its row again.
                    pos = i;
                    final String target = mlist.get(i).get("msg");
                    new AlertDialog.Builder(ct).setMessage(R.string.is_delete)
                            .setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // The button labelled ok does the delete; the row is removed
                                    // from the list only when JMessageClient reports the
                                    // conversation was deleted.
                                    if (JMessageClient.deleteSingleConversation(target)) {
                                        for (int j = 0; j < mlist.size(); j++) {
                                            if (target.equals(mlist.get(j).get("msg"))) {
                                                pos = j;
                                            }
                                        }
                                        mlist.remove(pos);
                                        afl.setdata(mlist);
                                        afl.notifyDataSetChanged();
                                        Toast.makeText(ct, R.string.delete_done, Toast.LENGTH_SHORT).show();
                                    }
                                }
                            })
                            .setPositiveButton(R.string.cancel, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    dialog.cancel();
                                }
                            }).show();
                }
                // Returning true consumes the long press so no click event and chat screen follow
                // it.
                return true;
            }
        });
        ppv = (PullAndPullView)v.findViewById(R.id.ppv);
        ppv.setOnRefreshListener(this);
        ppv.setOnLoadListener(this);
        afl = new AdapterFriendsList();
        lv.setAdapter(afl);
        isRef=true;
        return v;
    }

    /**
     * Called on the main thread for every received message, so the list order and unread counts
     * update live.
     */
    public void onEventMainThread(MessageEvent event){
        onRefr();
    }

    /**
     * Opens the chat for the message whose notification was tapped; the reorder flag brings an
     * existing chat screen to the front rather than stacking a new one.
     */
    public void onEvent(NotificationClickEvent event){
        Intent notificationIntent = new Intent(ct, ActivityChat.class);
        notificationIntent.putExtra("msg", event.getMessage().getTargetID());
        notificationIntent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        startActivity(notificationIntent);
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPageEnd("chatList");
    }

    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("chatList");
    }

    @Override
    public void onStart() {
        super.onStart();
        onRefr();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        JMessageClient.unRegisterEventReceiver(this);
        // Only values actually fetched by onE0 are written, so an empty field never overwrites a
        // name saved earlier.
        if (!name4.equals("")) {
            editor.putString("name4", name4);
        }
        if (!ava4.equals("")) {
            editor.putString("ava4", ava4);
        }
        if (!name3.equals("")) {
            editor.putString("name3", name3);
        }
        if (!ava3.equals("")) {
            editor.putString("ava3", ava3);
        }
        editor.apply();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
    }

    @Override
    public void onRefresh() {
        onRefr();
        // onRefr rebuilds the list synchronously, so the spinner can stop at once; only the name
        // lookup runs later.
        ppv.setRefreshing(false);
    }

    @Override
    public void onLoad() {
        Toast.makeText(ct,R.string.no_more,Toast.LENGTH_SHORT).show();
        ppv.setLoading(false);
    }

    /**
     * Cheap check for callers outside the fragment: refreshes only when the number of
     * conversations differs from the last refresh.
     */
    public void connect(){
        if(isRef) {
            if(JMessageClient.getConversationList()!=null) {
                if (JMessageClient.getConversationList().size() != csListSize) {
                    onRefr();
                }
            }
        }
    }

    /**
     * Clears and refills mlist and jsa in the same order, then hands mlist to the adapter. count
     * tallies rows with no cached name; any such row triggers one chat_inf request.
     */
    private void onRefr(){
        if(mlist!=null){
            // The adapter holds this same list object after setdata, so clearing it empties the
            // adapter's data until setdata and notifyDataSetChanged run below.
            mlist.clear();
            jsa = new JSONArray();
        }
        int count=0;
        // -1 means no push has been stored; otherwise the number picks the stored keys, e.g. 5
        // reads "5title", "5content" and "5time".
        int num = spMain.getInt("pushNumber", -1);
        Map<String, String> activitiesRow;
        // With no stored push, the activities row shows placeholder text and the current time.
        if(num==-1) {
            activitiesRow = new HashMap<>();
            activitiesRow.put("isRead","0");
            activitiesRow.put("text", ct.getString(R.string.here_recent_activities));
            activitiesRow.put("time",Tool.get13MultiHHmm(System.currentTimeMillis()));
            activitiesRow.put("msg","jmsg4");
            if(Session.getUserName("4")!=null) {
                activitiesRow.put("name",Session.getUserName("4"));
                activitiesRow.put("ava",Session.getUserAva("4"));
            }else{
                activitiesRow.put("name","");
                activitiesRow.put("ava","");
                count++;
            }
            jsa.put("4");
            mlist.add(activitiesRow);
        }else {
            activitiesRow = new HashMap<>();
            activitiesRow.put("isRead", "0");
            // The push title is shown unless it is empty or equal to the app name, in which case
            // the push content is shown instead.
            if (!spMain.getString(num + "title", "").equals("") &&
                    !spMain.getString(num + "title", "").equals(getString(R.string.app_name))) {
                activitiesRow.put("text", spMain.getString(num + "title", ""));
            } else {
                activitiesRow.put("text", spMain.getString(num + "content", ""));
            }
            activitiesRow.put("time", Tool.get13MultiHHmm(spMain.getLong(num + "time", System.currentTimeMillis())));
            activitiesRow.put("msg", "jmsg4");
            if (Session.getUserName("4") != null) {
                activitiesRow.put("name", Session.getUserName("4"));
                activitiesRow.put("ava", Session.getUserAva("4"));
            } else {
                activitiesRow.put("name", "");
                activitiesRow.put("ava", "");
                count++;
            }
            jsa.put("4");
            mlist.add(activitiesRow);
        }
        List<Conversation> lcvs = JMessageClient.getConversationList();
        if (lcvs != null) {
            csListSize=lcvs.size();
            // Sorts by last message time, larger first: for times 100 and 200, compare(100, 200)
            // returns 1, so the 200 conversation comes first.
            Comparator newestFirst = new Comparator() {
                public int compare(Object o1, Object o2) {
                    long time1 = ((Conversation) o1).getLastMsgDate();
                    long time2 = ((Conversation) o2).getLastMsgDate();
                    return (time1 < time2) ? 1 : ((time1 > time2) ? -1 : 0);
                }
            };
            Collections.sort(lcvs, newestFirst);
            // This local pos is separate from the field of the same name used by the delete
            // dialog.
            int pos = -1;
            for (int i = 0; i < lcvs.size(); i++) {
                if (lcvs.get(i).getTargetId().equals("jmsg3")) {
                    pos = i;
                    break;
                }
            }
            // Without a customer service conversation a placeholder row is added, so the service
            // entry always sits at index 1, directly after the activities row.
            if (pos == -1) {
                Map<String, String> serviceRow = new HashMap<>();
                serviceRow.put("isRead","0");
                serviceRow.put("text", ct.getString(R.string.i_am_customer_service));
                serviceRow.put("time",Tool.get13MultiHHmm(System.currentTimeMillis()));
                serviceRow.put("msg","jmsg3");
                if(Session.getUserName("3")!=null) {
                    serviceRow.put("name",Session.getUserName("3"));
                    serviceRow.put("ava",Session.getUserAva("3"));
                }else{
                    serviceRow.put("name","");
                    serviceRow.put("ava","");
                    count++;
                }
                jsa.put("3");
                mlist.add(serviceRow);
            } else {
                // Moves the jmsg3 conversation to the front; Collections.sort is stable, so the
                // other conversations keep their newest-first order.
                Comparator serviceFirst = new Comparator() {
                    public int compare(Object o1, Object o2) {
                        String s1 = ((Conversation) o1).getTargetId();
                        String s2 = ((Conversation) o2).getTargetId();
                        boolean isService1 = s1.equals("jmsg3");
                        boolean isService2 = s2.equals("jmsg3");
                        return (isService1 && !isService2) ? -1 : ((!isService1 && isService2) ? 1 : 0);
                    }
                };
                Collections.sort(lcvs, serviceFirst);
            }
            for (Conversation scvs : lcvs) {
                Map<String, String> map = new HashMap<>();
                // Unread count stored as a string; getView parses it back to choose the badge.
                map.put("isRead",String.valueOf(scvs.getUnReadMsgCnt()));
                if(scvs.getLatestType().toString().equals("text")) {
                    map.put("text", scvs.getLatestText());
                }else if(scvs.getLatestType().toString().equals("image")) {
                    map.put("text", ct.getString(R.string.image));
                }else if(scvs.getLatestType().toString().equals("voice")) {
                    map.put("text",ct.getString(R.string.voiceMsg));
                }else{
                    map.put("text", ct.getString(R.string.other));
                }
                map.put("time",Tool.get13MultiHHmm(scvs.getLastMsgDate()));
                map.put("msg",scvs.getTargetId());
                // The same Tool.msgToId value keys the Session name cache and is the entry sent in
                // jsa, so the reply lines up with this row.
                if(Session.getUserName(Tool.msgToId(scvs.getTargetId()))!=null) {
                    map.put("name", Session.getUserName(Tool.msgToId(scvs.getTargetId())));
                    map.put("ava", Session.getUserAva(Tool.msgToId(scvs.getTargetId())));
                }else{
                    map.put("name","");
                    map.put("ava","");
                    count++;
                }
                jsa.put(Tool.msgToId(scvs.getTargetId()));
                mlist.add(map);
            }
        } else {
            activitiesRow = new HashMap<>();
            activitiesRow.put("isRead","0");
            activitiesRow.put("text", ct.getString(R.string.i_am_customer_service));
            activitiesRow.put("time",Tool.get13MultiHHmm(System.currentTimeMillis()));
            activitiesRow.put("msg","jmsg3");
            if(Session.getUserName("3")!=null) {
                activitiesRow.put("name",Session.getUserName("3"));
                activitiesRow.put("ava",Session.getUserAva("3"));
            }else{
                activitiesRow.put("name","");
                activitiesRow.put("ava","");
            }
            // In this branch the service row is counted whether or not a cached name exists, so
            // the request is always sent.
            count++;
            jsa.put("3");
            mlist.add(activitiesRow);
        }

        afl.setdata(mlist);
        afl.notifyDataSetChanged();

        if (count>0) {
            MainApplication.getInstance().addToRequestQueue(chatRequest());
        }
    }

    /**
     * Caches the row's child views; getView stores it as the view's tag so a recycled view needs
     * no further findViewById calls.
     */
    public static class ViewHolder {
        public ImageView ivMAva,ivMState;
        public TextView tvMName,tvMTime,tvMMes,tvMRead;
    }

    public class AdapterFriendsList extends BaseAdapter {
        private List<Map<String, String>> data;

        @Override
        public int getCount() {
            return data == null ? 0 : data.size();
        }

        /**
         * Stores the caller's list itself, not a copy, so later changes to that list show after
         * notifyDataSetChanged.
         */
        public void setdata(List<Map<String, String>> data) {
            this.data = data;
        }

        @Override
        public Map<String, String> getItem(int i) {
            return data.get(i);
        }

        @Override
        public long getItemId(int i) {
            return i;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup viewGroup) {
            ViewHolder holder;
            // Row 0 is always inflated fresh and never reuses a recycled view; every other
            // position reuses convertView and its tagged holder when one is passed.
            if (convertView == null | position == 0) {
                convertView = LayoutInflater.from(ct).inflate(R.layout.item_message, null);
                holder = new ViewHolder();
                holder.ivMAva = (ImageView) convertView.findViewById(R.id.ivMAva);
                holder.tvMName = (TextView) convertView.findViewById(R.id.tvMName);
                holder.tvMTime = (TextView) convertView.findViewById(R.id.tvMTime);
                holder.ivMState = (ImageView) convertView.findViewById(R.id.ivMState);
                holder.tvMRead = (TextView) convertView.findViewById(R.id.tvMRead);
                holder.tvMMes = (TextView) convertView.findViewById(R.id.tvMMes);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            Map<String, String> itemData = getItem(position);
            // An empty avatar string shows the default drawable; otherwise the image loader
            // fetches the avatar from its download URL.
            if (!itemData.get("ava").equals("")) {
                imageLoader.DisplayImage(MainApplication.getInstance().getDownloadUrl(itemData.get("ava")), holder.ivMAva, false,1);
            } else {
                holder.ivMAva.setImageResource(R.drawable.ic_default1);
            }
            holder.tvMName.setText(itemData.get("name"));
            holder.tvMTime.setText(itemData.get("time"));
            // Badge text: 12 unread shows "9+", 3 shows "3", and 0 hides the badge.
            if (Integer.valueOf(itemData.get("isRead")) > 9) {
                holder.tvMRead.setText("9+");
                holder.tvMRead.setVisibility(View.VISIBLE);
            } else if (Integer.valueOf(itemData.get("isRead")) > 0) {
                holder.tvMRead.setText(itemData.get("isRead"));
                holder.tvMRead.setVisibility(View.VISIBLE);
            } else {
                holder.tvMRead.setVisibility(View.GONE);
            }
            holder.tvMMes.setText(itemData.get("text"));
            // The tag is set on every call, so a view inflated above carries its holder the next
            // time it is recycled.
            convertView.setTag(holder);
            return convertView;
        }

        /**
         * One shared loader from the application, fetched when the adapter is constructed.
         */
        private SelfImageLoader imageLoader = MainApplication.getInstance().getSelfImageLoader();
    }

    /**
     * Builds a POST to the chat_inf interface; the caller adds it to the application's Volley
     * queue.
     */
    private NStringRequest chatRequest() {
        return new NStringRequest(Request.Method.POST,InterfaceInputParams.getInterfaceUrl("chat_inf"),new Response.Listener<String>(){
            @Override
            public void onResponse(String result) {
                Tool.logd("chat_inf",result);
                int error;
                JSONObject json;
                try {
                    json = new JSONObject(result);
                    // Field "e" is the result code: 0 passes the reply to onE0, 1 and 2 have their
                    // own handlers, and any other value goes to the general one. A reply that is
                    // not JSON or lacks "e" is logged and dropped.
                    error = json.getInt("e");
                } catch (JSONException e1) {
                    e1.printStackTrace();
                    return;
                }
                switch(error){
                    case 0:
                        onE0(json);
                        break;
                    case 1:
                        Tool.onE1("chat_inf", ct);
                        break;
                    case 2:
                        Tool.onE2("chat_inf", ct);
                        break;
                    default:
                        Tool.onEO("chat_inf", ct);
                        break;
                }
            }
        },new Response.ErrorListener(){
            @Override
            public void onErrorResponse(VolleyError error) {
                error.printStackTrace();
                Tool.loge("chat_inf", "VolleyError");
            }
        }){
            @Override
            protected Map<String,String> getParams() throws AuthFailureError {
                // Reads the jsa field when Volley builds the body, so the ids are those of the
                // latest onRefr at that moment.
                return InterfaceInputParams.chat_inf(jsa.toString(),"list");
            }
        };
    }

    /**
     * Expects data.nickname and data.avatar_url arrays in the same order as the posted ids.
     */
    public void onE0(Object objData){
        try {
            List<Map<String, String>> nlist = new ArrayList<>();
            JSONObject jsonObject = ((JSONObject)objData).getJSONObject("data");
            JSONArray names=jsonObject.getJSONArray("nickname");
            JSONArray avas=jsonObject.getJSONArray("avatar_url");
            // Index 0 is the activities row and index 1 the service row, so those entries become
            // the values onDestroy saves for ids 4 and 3.
            name3=names.getString(1);
            name4=names.getString(0);
            ava3=avas.getString(1);
            ava4=avas.getString(0);
            // Updates the row maps in place and caches each name and avatar in Session so the next
            // onRefr needs no request. If the arrays are shorter than mlist, getString throws, the
            // loop stops, and the adapter is not notified.
            for(int i=0;i<mlist.size();i++){
                Map<String,String> map = mlist.get(i);
                map.put("name",names.getString(i));
                map.put("ava",avas.getString(i));
                Session.addUserName(Tool.msgToId(map.get("msg")), names.getString(i));
                Session.addUserAva(Tool.msgToId(map.get("msg")),avas.getString(i));
                nlist.add(map);
            }
            // The new list holds the same map objects as mlist, so the rows already shown get
            // their names and avatars.
            afl.setdata(nlist);
            afl.notifyDataSetChanged();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
