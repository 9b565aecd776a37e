/*
 * Backs a list of contact rows for FragmentRecommend, where each row is a string map drawn as an
 * avatar, a name, a number and a recommend toggle icon. Tapping a row opens ActivityPersonOther
 * for its cts_id. Tapping the icon stores that row's position, pRId and flipped pRIs in the shared
 * fields iv, pos, id and is, then queues a change_contacts POST. A response with e equal to 0 goes
 * to onE0, which either updates the icon, the fragment's count and the row map, or opens
 * ActivityPersonModify.
 */
package com.brarirex.ninetys;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.global.InterfaceInputParams;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.NStringRequest;
import com.brarirex.ninetys.global.Tool;
import com.brarirex.ninetys.lib.SelfImageLoader;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AdapterPhoneList extends BaseAdapter {

    /**
     * Caches the four child views of one inflated row; getView stores it on the row under
     * R.id.first_id and reads it back from there when reusing a view.
     */
    public static class ViewHolder {
        public ImageView ivRAva;
        public TextView tvRName;
        public TextView tvRNum;
        public ImageView ivRRec;
    }

    /**
     * Each map is read by the keys cts_id, tvRName, tvRNum, ivRAva, pRId and pRIs, where a pRIs of
     * "1" means the row is currently recommended.
     */
    private ArrayList<Map<String, String>> data = new ArrayList<Map<String, String>>();

    private LayoutInflater inflater;
    private SelfImageLoader imageLoader;
    private Context context;

    /**
     * Receives count changes and the result of the modify screen from onE0.
     */
    private FragmentRecommend fr;

    /**
     * These record the most recent recommend tap. Each request keeps its own copy when it is
     * made, sends it, and puts it back before onE0 reads them, so a later tap does not change it.
     */
    private ImageView iv;
    private int pos;

    private String id;
    private String is;




    public AdapterPhoneList(Context context,FragmentRecommend fr) {

        this.context=context;
        this.fr=fr;
        inflater = LayoutInflater.from(context);
        imageLoader = MainApplication.getInstance().getSelfImageLoader();
    }

    /**
     * Like addData, this changes the list without notifying, so the rows redraw only once
     * notifyDataSetChanged is called.
     */
    public void reset() {
        data.clear();
    }

    public void addData(Map<String,String> dat) {
        data.add(dat);
    }

    /**
     * Resends the toggle for the row whose answer came back last, using the id and is values
     * stored.
     */
    public void tryChange() {

        MainApplication.getInstance().addToRequestQueue(phoneChangeRequest());
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Map<String,String> getItem(int position) {
        return data.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;

        // Row 0 always gets a freshly inflated view with a new holder, even when a recycled view
        // is passed in.
        if ((convertView == null) | ( position == 0 ) ) {
            convertView = inflater.inflate(R.layout.item_recomend, null);

            holder = new ViewHolder();
            holder.ivRAva = (ImageView) convertView.findViewById(R.id.ivRAva);
            holder.tvRName = (TextView) convertView.findViewById(R.id.tvRName);
            holder.tvRNum = (TextView) convertView.findViewById(R.id.tvRNum);
            holder.ivRRec = (ImageView) convertView.findViewById(R.id.ivRRec);
        }else{
            holder = (ViewHolder) convertView.getTag(R.id.first_id);
        }

        Map<String,String> item = getItem(position);

        // The row's cts_id travels on the view itself, so the click listener reads the id of the
        // row the view shows when tapped.
        convertView.setTag(R.id.second_id,item.get("cts_id"));
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                try{
                    String user_id =(String)v.getTag(R.id.second_id);
                    // A cts_id of "-1" opens nothing; any other value is passed as user_id to
                    // ActivityPersonOther.
                    if(!(user_id.equals("-1"))) {
                        Intent i = new Intent();
                        i.putExtra("user_id", user_id);
                        i.setClass(context, ActivityPersonOther.class);
                        context.startActivity(i);
                    }

                }catch (Exception e){
                    e.printStackTrace();
                }

            }
        });


        holder.tvRName.setText(item.get("tvRName"));

        holder.tvRNum.setText(item.get("tvRNum"));

        // An empty ivRAva string means no avatar, so the default drawable is shown, which also
        // clears any image left on a reused view.
        if( !item.get("ivRAva").equals("") ) {

            imageLoader.DisplayImage(
                    MainApplication.getInstance().getDownloadUrl(item.get("ivRAva")),
                    holder.ivRAva,
                    false,
                    1
            );

        } else {
            holder.ivRAva.setImageResource(R.drawable.ic_default1);
        }


        // The icon shows the action a tap would perform: cancel_recommend while pRIs is "1",
        // recommend otherwise.
        if(item.get("pRIs").equals("1")) {
            holder.ivRRec.setImageResource(R.drawable.cancel_recommend);
        } else {
            holder.ivRRec.setImageResource(R.drawable.recommend);
        }

        // Tagging the icon with its position lets the shared listener find the row; the tag is
        // overwritten each time the view is reused.
        holder.ivRRec.setTag(Integer.valueOf(position));

        holder.ivRRec.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!Tool.isNetworkAvailable(context)) {
                    Toast.makeText(context,
                            context.getString(R.string.network_not),
                            Toast.LENGTH_SHORT).show();
                }
                else
                {
                    iv=(ImageView)v;
                    // The tag is turned into a string and parsed back, giving the position stored
                    // in getView.
                    pos=Integer.valueOf(String.valueOf(v.getTag()));
                    id=getItem(pos).get("pRId");
                    is=getItem(pos).get("pRIs");
                    // Stores the state being requested, not the current one: a row with pRIs "1"
                    // sends "0", and any other value sends "1".
                    if(getItem(pos).get("pRIs").equals("1")) {
                        is="0";
                    } else {
                        is="1";
                    }
                    MainApplication.getInstance().addToRequestQueue(phoneChangeRequest());
                }
            }
        });

        convertView.setTag(R.id.first_id,holder);
        return convertView;
    }


    /**
     * Copies the shared fields into finals at build time, so the request sends and later restores
     * the values of the tap it was made for, even if another tap overwrites the fields meanwhile.
     */
    private NStringRequest phoneChangeRequest(){
        final ImageView rIv = iv;
        final int rPos = pos;
        final String rId = id, rIs = is;
        return new NStringRequest(
                Request.Method.POST,
                InterfaceInputParams.getInterfaceUrl(
                        "change_contacts"),
                new Response.Listener<String>(){
                    @Override
                    public void onResponse(String response)
                    {
                        Tool.logd("change_contacts",response);
                        JSONObject job;
                        try {
                            job = new JSONObject(response);
                            int e = job.getInt("e");
                            // e of 0 is success and is handled locally; 1, 2 and any other code
                            // are passed to the matching Tool handler with the request name.
                            switch (e) {
                                case 0:
                                    // onE0 reads only the shared fields, so they are reset to this
                                    // request's copies right before the call.
                                    iv = rIv; pos = rPos; id = rId; is = rIs;
                                    onE0(job);
                                    break;
                                case 1:
                                    Tool.onE1("change_contacts",context);
                                    break;
                                case 2:
                                    Tool.onE2("change_contacts", context);
                                    break;
                                default:
                                    Tool.onEO("change_contacts", context);
                                    break;
                            }
                        } catch (JSONException e1) {
                            e1.printStackTrace();
                        }
                    }
                },
                new Response.ErrorListener(){
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        volleyError.printStackTrace();
                        Tool.loge("change_contacts", "VolleyError");

                    }
                }
        ){
            // Volley sends these as the POST body; because they come from the captured rId and
            // rIs, a retry through tryChange posts the values stored at the time tryChange built
            // it.
            @Override
            protected Map<String, String> getParams()
                    throws AuthFailureError {

                // The id and is of the tap this request was made for.
                return InterfaceInputParams.changeContacts(rId,rIs);
            }
        };

    }


    /**
     * Expects iv, pos and is to describe the request being answered; it reads them rather than the
     * response to decide which icon and count to change.
     */
    public void onE0(JSONObject job){
        JSONObject dt;
        try {
            dt = job.getJSONObject("data");
            String user_id=dt.getString("user_id");
            // A step of "0" means the toggle was applied, and any other step sends the user to
            // ActivityPersonModify for the user_id the server returned.
            if(dt.getString("step").equals("0")) {
                if(is.equals("1")){
                    iv.setImageResource(R.drawable.cancel_recommend);
                    // The fragment's count moves by one in the direction of the new state: plus
                    // one when the row became recommended, minus one when it was cancelled.
                    fr.updateRecNum(1);
                }else {
                    iv.setImageResource(R.drawable.recommend);
                    fr.updateRecNum(-1);
                }
                // Stores the new state in the row map and redraws the rows, so the icon stays
                // correct, also where the tapped view now shows another row.
                getItem(pos).put("pRIs",is);
                notifyDataSetChanged();
            }
            else{
                Intent intent = new Intent();
                intent.setClass(context, ActivityPersonModify.class);

                String[] infs={"","","","","","","","","","","","","","","","",""};
                intent.putExtra("infs",infs);
                intent.putExtra("user_id",user_id);
                intent.putExtra("where","recomend");
                // Started from the fragment with request code 0, so the result arrives in the
                // fragment's onActivityResult rather than in an activity.
                fr.startActivityForResult(intent, 0);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

}
