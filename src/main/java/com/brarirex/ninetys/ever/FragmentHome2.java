/*
 * Shows recommended users one card at a time from a paged list fetched over Volley, and lets the
 * viewer swipe or tap arrows to move through it, play a user's voice clip and send a one-tap
 * greeting message. Server pages arrive in the request listeners and are flattened by onE0 into
 * dataList and the Session caches. updateCard then walks from pos to the next entry that passes
 * the filters stored in spMain and draws it. Fetching runs in two phases tracked by loadState: the
 * friends list first, then, once the viewer accepts the end-of-list prompt, the not-friends list
 * appended after it. loadRST keeps requests from overlapping, and the first friends page is cached
 * in preferences on pause and redrawn on the next view creation before the network answers.
 */
package com.brarirex.ninetys.ever;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.jpush.im.android.api.JMessageClient;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.ActivityInstruction;
import com.brarirex.ninetys.ActivityPersonOther;
import com.brarirex.ninetys.ActivitySelect;
import com.brarirex.ninetys.R;
import com.brarirex.ninetys.global.InterfaceInputParams;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.NStringRequest;
import com.brarirex.ninetys.global.Session;
import com.brarirex.ninetys.global.Tool;
import com.brarirex.ninetys.lib.AllArrays;
import com.brarirex.ninetys.lib.SaveMsg;
import com.umeng.analytics.MobclickAgent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles clicks and raw touches itself: onClick covers the arrows, prompt buttons, voice,
 * greeting and filter icons, while onTouch turns vertical drags on the card into next/previous
 * moves.
 */
public class FragmentHome2 extends Fragment implements View.OnClickListener, View.OnTouchListener{

    private ImageView ivUp,ivDown,ivSex,ivAva,ivVoice,ivHello;
    private LinearLayout llYesOrNo,llCard;
    private TextView tvRegionAddressAge,tvComments,tvTag1,tvTag2,tvTag3,tvRecommend;
    /**
     * Flattened entries of the pages loaded so far, in display order. It is rebuilt when a page at
     * offset 0 arrives and appended to otherwise. Each map holds string fields keyed id, sex, age,
     * province, city, voice, comments and similar, which updateCard, onClick and DownTask read.
     */
    private ArrayList<Map<String, String>> dataList;
    private MediaPlayer mPlayer;
    /**
     * Candidate greeting texts; ivHello sends one picked at random.
     */
    private String[] eyes = AllArrays.eyes;
    /**
     * spMain holds filters, the cached first page, the date and the first-run flag; spEye holds
     * today's greeting count under todayEye plus a false entry for each user already greeted
     * today.
     */
    private SharedPreferences spMain,spEye;
    private SharedPreferences.Editor edtMain,edtEye;
    private Random random;
    private Context ct;
    /**
     * JSON text of the latest offset-0 friends page; onPause writes it to spMain so the next
     * onCreateView can draw it at once.
     */
    private String firstData = "";
    private int loadRST = 0;//0-无错，1-网络错误，2-正在加载
    /**
     * Y position of the last ACTION_DOWN on the card, compared with the ACTION_UP position in
     * onTouch to tell a swipe from a tap.
     */
    private float downY = 0;
    /**
     * isPlay is true while a clip plays and drives the voice button toggle; isFriend stays true
     * until the viewer accepts the not-friends list; isRef marks that a first page has been
     * requested or drawn, which lets mainUpdateCard redraw.
     */
    private boolean isPlay = false,isFriend = true,isRef = false;
    /**
     * offset is the start index of the latest request and pageSize its length, so the next page
     * starts at offset+pageSize; notFriendsBase is the offset at which the not-friends phase
     * began; pos indexes the shown entry in dataList.
     */
    private int loadState = 0, offset = 0, pageSize = 50,notFriendsBase = 0,pos = 0;//0-正在向服务器请求可用名单，1-服务器无更多名单，2-正在向服务器请求不可用名单，3-服务器无更多不可用名单
    /**
     * Five card backgrounds; randomBG draws its index with nextInt(5), so the array length and
     * that bound must change together.
     */
    private int[] cardBG = {R.drawable.record_bg_1,R.drawable.record_bg_2,R.drawable.record_bg_3,R.drawable.record_bg_4,R.drawable.record_bg_5};
    /**
     * Forward moves play animTopUp then animSlideBottom, and backward moves play animSlideSide
     * then animTopDown, chained by the listeners set in onCreateView; animPulse runs on the avatar
     * while a clip plays.
     */
    private Animation animPulse,animSlideBottom,animSlideSide,animTopDown,animTopUp;
	
	/**
	 * Wires views and listeners, opens both preference files, draws the cached first page if there
	 * is one, then starts the network fetch of the first friends page. The view fields must be
	 * assigned before onE0 runs, because onE0 calls updateCard, which writes to them.
	 */
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_home2_1, container, false);
        ivUp = (ImageView) v.findViewById(R.id.ivUp);
        ivUp.setOnClickListener(this);
        ivDown = (ImageView) v.findViewById(R.id.ivDown);
        ivDown.setOnClickListener(this);
        v.findViewById(R.id.btNotNo).setOnClickListener(this);
        v.findViewById(R.id.btNotYes).setOnClickListener(this);
        v.findViewById(R.id.ivSelect).setOnClickListener(this);
        llYesOrNo = (LinearLayout) v.findViewById(R.id.llYesOrNo);
        llCard = (LinearLayout) v.findViewById(R.id.llCard);
        llCard.setOnTouchListener(this);
        llCard.setOnClickListener(this);
        ivHello = (ImageView) v.findViewById(R.id.ivHello);
        ivHello.setOnClickListener(this);
        ivSex = (ImageView) v.findViewById(R.id.ivSex);
        ivAva = (ImageView) v.findViewById(R.id.ivAva);
        ivVoice = (ImageView) v.findViewById(R.id.ivVoice);
        ivVoice.setOnClickListener(this);
        ivVoice.setImageResource(R.drawable.play);
        tvRegionAddressAge = (TextView) v.findViewById(R.id.tvRegionAddressAge);
        tvComments = (TextView) v.findViewById(R.id.tvComments);
        tvTag1 = (TextView) v.findViewById(R.id.tvTag1);
        tvTag2 = (TextView) v.findViewById(R.id.tvTag2);
        tvTag3 = (TextView) v.findViewById(R.id.tvTag3);
        tvRecommend = (TextView) v.findViewById(R.id.tvRecommend);
        random = new Random();
        ct = getActivity();
        spMain = ct.getSharedPreferences("com.brarirex.ninetys", ct.MODE_PRIVATE);
        spEye = ct.getSharedPreferences("com.brarirex.ninetys.eye", ct.MODE_PRIVATE);
        edtMain = spMain.edit();
        edtEye = spEye.edit();
        //日期不同，重置眼睛计数器
        if(!spMain.getString("todayDate", "").equals(Tool.getTodayyyyyMMdd())){
        	edtMain.putString("todayDate", Tool.getTodayyyyyMMdd());
        	edtMain.apply();
        	// Clearing spEye drops both the todayEye count and the per-user greeted marks, so
        	// greeting buttons become active again on a new day.
        	edtEye.clear();
        	edtEye.apply();
        }
        //加载之前准备好的加载过的第一页推荐页面
        try {
			// A parse error in the cached text only reaches the catch below and is logged; the
			// card then waits for the network page.
			if(!spMain.getString("firstData", "").equals("")){
				JSONObject firstJO = new JSONObject(spMain.getString("firstData", ""));
				isRef = true;
		        onE0(offset, firstJO);
			}
		} catch (Exception e2) {
			Tool.logd("FragmentHome2", "firstData is null");
		}
        //加载操作说明
        if(spMain.getBoolean("isFirstHome", true)){
			Intent intent = new Intent();
			intent.setClass(ct, ActivityInstruction.class);
			ct.startActivity(intent);
        }
        mPlayer = new MediaPlayer();
        // When a clip ends on its own, playerStop resets the player so the next tap can set a new
        // data source.
        mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			
			@Override
			public void onCompletion(MediaPlayer mediaPlayer) {
				playerStop();
			}
		});
        
        //动画API
        animPulse = AnimationUtils.loadAnimation(ct, R.anim.friends_card_r);
        animSlideBottom = AnimationUtils.loadAnimation(ct, R.anim.friends_card_s_b);
        animTopDown = AnimationUtils.loadAnimation(ct, R.anim.friends_card_t_d);
        animSlideSide = AnimationUtils.loadAnimation(ct, R.anim.friends_card_s_s);
        // Chains the backward transition: once the card slides aside it drops back in from the
        // top.
        animSlideSide.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					llCard.startAnimation(animTopDown);
				}
			});
        animTopUp = AnimationUtils.loadAnimation(ct, R.anim.friends_card_t_u);
        // Chains the forward transition: once the card leaves upward, the next one slides in from
        // the bottom.
        animTopUp.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {
					
				}
				
				@Override
				public void onAnimationRepeat(Animation animation) {
					
				}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					llCard.startAnimation(animSlideBottom);
				}
			});
        
        //加载列表
        isRef = true;
        // When this page arrives, onE0 rebuilds dataList at offset 0 and redraws, replacing
        // whatever the cache showed.
        getUpdateRequest(offset, pageSize);
		return v;
	}

    @Override
    public void onStart() {
        super.onStart();
    }
	
    /**
     * Builds the friends_list POST. The response code e decides the outcome: 0 hands the page to
     * onE0 at the current offset, and 1 sets loadState to 1 so no further friends pages are
     * requested. Codes 2 and above go to Tool.onE2 or Tool.onEO. Only the offset-0 page is kept in
     * firstData.
     */
    private NStringRequest updateRequest(){
        return new NStringRequest(Request.Method.POST,InterfaceInputParams.getInterfaceUrl("friends_list") ,new Response.Listener<String>() {

            @Override
            public void onResponse(String result) {
                // Any parsed answer, even an error code, clears the busy state so getUpdateRequest
                // may send again.
                loadRST = 0;
            	Tool.logd("friends_list", result);
                JSONObject response;
                try {
                    response = new JSONObject(result);
                    switch (response.getInt("e")) {
                        case 0:
                        	onE0(offset, response);
                        	if(offset == 0){
                        		firstData = response.toString();
                        	}
                            break;
                        case 1:
                            loadState = 1;
                            //无更多好友
                            break;
						case 2:
							Tool.onE2("friends_list", ct);
							break;
						default:
							Tool.onEO("friends_list", ct);
							break;
						}
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        } ,new Response.ErrorListener() {  
            @Override  
            public void onErrorResponse(VolleyError error) {
            	// Marks a network failure; connect and the prefetch in updateCard then retry the
            	// same offset instead of advancing.
            	loadRST = 1;
            	error.printStackTrace();
            	Tool.loge("friends_list", "VolleyError");
            }  
        }) {  
  
            @Override  
            protected Map<String, String> getParams() throws AuthFailureError {  
                // Volley reads this when it sends the request, so the body carries the offset that
                // getUpdateRequest stored just before queuing, together with the spSelOwn flag.
                return InterfaceInputParams.friends_list(spMain.getBoolean("spSelOwn", false), offset, pageSize);
            }  
        };
    }
    /**
     * Same flow as updateRequest for the not_friends_list endpoint, except that code 1 sets
     * loadState to 3 and no page is cached.
     */
    private NStringRequest updateNotFriendsRequest(){
        return new NStringRequest(Request.Method.POST,InterfaceInputParams.getInterfaceUrl("not_friends_list") ,new Response.Listener<String>() {

            @Override
            public void onResponse(String result) {
            	loadRST = 0;
                Tool.logd("not_friends_list", result);
                JSONObject response;
                try {
                    response = new JSONObject(result);
                    switch (response.getInt("e")) {
                        case 0:
                        	onE0(offset, response);
                            break;
                        case 1:
                            loadState = 3;
                            //无更多好友
                            break;
						case 2:
							Tool.onE2("not_friends_list", ct);
							break;
						default:
							Tool.onEO("not_friends_list", ct);
							break;
						}
                } catch (JSONException e1) {
                    e1.printStackTrace();
                }
            }
        } ,new Response.ErrorListener() {  
            @Override  
            public void onErrorResponse(VolleyError error) {
            	loadRST = 1;
            	error.printStackTrace();
            	Tool.loge("not_friends_list", "VolleyError");
            }  
        }) {  
  
            @Override  
            protected Map<String, String> getParams() throws AuthFailureError {  
                // Server offsets restart at zero for this list: with notFriendsBase 100 and
                // pageSize 50, local offset 100 sends 0 and 150 sends 50.
                return InterfaceInputParams.not_friends_list(offset-notFriendsBase, pageSize);
            }  
        };
    }
	
    /**
     * 处理加载的列表
     * @param pageOffset
     * @param response
     */
    public void onE0(int pageOffset,Object response){
        try {
        	// Expects data.own and data.other arrays. A missing key or field throws JSONException,
        	// caught below, which stops parsing at that point.
        	JSONObject data = ((JSONObject)response).getJSONObject("data");
        	JSONArray own = data.getJSONArray("own");
        	JSONArray other = data.getJSONArray("other");
        	if(pageOffset == 0){
        		dataList = new ArrayList<Map<String,String>>();
        	}
        	// Shifts other up by own.length, walking from the end so no entry is overwritten
        	// before it is copied, then writes own into the freed front slots. With own [o] and
        	// other [a,b,c] the steps give [a,b,c,c], [a,b,b,c], [a,a,b,c], then [o,a,b,c].
        	if(pageOffset == 0 && spMain.getBoolean("spSelOwn", false)){
        		//自己放在最前面
        		for(int i = other.length()-1; i >= 0; i--){
        			other.put(own.length()+i,other.get(i));
        		}
        		for(int i = 0; i < own.length(); i++){
        			other.put(i,own.get(i));
        		}
        	}
            for(int i=0;i<other.length();i++){
            	JSONObject dataJO = (JSONObject) other.get(i);
                Map<String, String> map = new HashMap<String, String>();
                map.put("id", dataJO.getString("id"));
                map.put("recommend", dataJO.getString("recommend"));
                map.put("sex", dataJO.getString("sex"));
                map.put("ava", dataJO.getString("avatar_url"));
                map.put("address", dataJO.getString("address"));
                map.put("province", dataJO.getString("province"));
                map.put("city", dataJO.getString("city"));
                map.put("age", dataJO.getString("age"));
                map.put("label1", dataJO.getString("label1"));
                map.put("label2", dataJO.getString("label2"));
                map.put("label3", dataJO.getString("label3"));

                map.put("voice", dataJO.getString("voice"));
                
                // Each entry also fills the Session caches, keyed by user id, with recognition,
                // recommender and profile fields.
                Session.addRecognition(dataJO.getString("id"), dataJO.getString("reg"));
                Session.addRecName(dataJO.getString("id"), dataJO.getString("recommend"));
                Session.addRecId(dataJO.getString("id"), dataJO.getString("recommendId"));
                
                Session.addUserName(dataJO.getString("id"), dataJO.getString("nickname"));
                Session.addUserSex(dataJO.getString("id"), dataJO.getString("sex"));
                Session.addUserAva(dataJO.getString("id"), dataJO.getString("avatar_url"));
                Session.addUserAge(dataJO.getString("id"), dataJO.getString("age"));
                Session.addUserProv(dataJO.getString("id"), dataJO.getString("province"));
                Session.addUserCity(dataJO.getString("id"), dataJO.getString("city"));
                Session.addUserAddr(dataJO.getString("id"), dataJO.getString("address"));
                Session.addLatestVoice(dataJO.getString("id"), dataJO.getString("voice"));
                
                ArrayList<String> ssLabel = new ArrayList<String>();
                ssLabel.add(dataJO.getString("label1"));
                ssLabel.add(dataJO.getString("label2"));
                ssLabel.add(dataJO.getString("label3"));
                
                Session.addUserLabel(dataJO.getString("id"), ssLabel);
                
                String recom = "";
                // comments is optional: when it or its fields are absent, the exception is
                // swallowed and the card shows an empty comment.
                try {
                	recom = dataJO.getJSONObject("comments").getString("content");
                	Session.addLatestMsg(dataJO.getString("id"), recom);
                	Session.addLatestMsgName(dataJO.getString("id"), dataJO.getJSONObject("comments").getString("nickname"));
				} catch (Exception e) {
				}
                map.put("comments", recom);
                dataList.add(map);
            }
            if(pageOffset == 0 & isFriend){
            	updateCard(true);
            }
            // pos still points at the last friend entry, so pos++ lands on the first appended
            // entry before the filter walk starts.
            if(pageOffset == notFriendsBase & !isFriend){
            	//如果在获得不可用名单基础时
            	pos ++;
            	updateCard(true);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
    }
    
    /**
     * Restarts browsing from the first entry, so a newly chosen filter is applied from the top.
     */
    public void select(){
    	pos = 0;
    	updateCard(true);
    }
    /**
     * Public hook for more friends data. It asks for the next page when the last request succeeded
     * and for the same page after a network error. It sends nothing while a request is in flight
     * or after the friends phase has ended.
     */
    public void connect(){
        if(loadState == 0){
            if(loadRST == 0){
                getUpdateRequest(offset+pageSize, pageSize);
            }else if(loadRST == 1){
            	getUpdateRequest(offset, pageSize);
            }
        }
    }
    
    /**
     * reset returns the player to its idle state, which setDataSource needs before the next clip;
     * it runs whether or not a clip was playing.
     */
    private void playerStop(){
        if(mPlayer.isPlaying()){
            mPlayer.stop();
        }
        mPlayer.reset();
        ivAva.clearAnimation();
        isPlay = false;
        ivVoice.setImageResource(R.drawable.play);
    }
    
    //随机背景
    private void randomBG(){
    	llCard.setBackgroundResource(cardBG[random.nextInt(5)]);
    }
	
	//手动换一张用户名牌
	private void change(boolean next){
		// Moves one step and animates only when a neighbouring entry exists; at the ends it shows
		// the prompt or a toast and leaves pos as it is. In every case the clip stops, and
		// updateCard then walks on from pos in the same direction, skipping filtered-out entries.
		if(next){	
			if(pos == dataList.size()-1){
				if(isFriend){
					if(loadRST == 0){
						ivUp.setVisibility(View.GONE);
						ivDown.setVisibility(View.GONE);
						llCard.setVisibility(View.GONE);
						// End of the friends list with no error: hide the card and arrows and show
						// the yes/no prompt; btNotYes then switches to the not-friends list.
						llYesOrNo.setVisibility(View.VISIBLE);
					}else{
						Toast.makeText(ct, R.string.loading, Toast.LENGTH_SHORT).show();
					}
				}else{
					if(loadRST == 0){
						if(loadState == 3){
							Toast.makeText(ct, R.string.none, Toast.LENGTH_SHORT).show();
						}
					}else{
						Toast.makeText(ct, R.string.loading, Toast.LENGTH_SHORT).show();
					}
				}
			}else{
				randomBG();
				llCard.startAnimation(animTopUp);
				pos ++;
			}
		}else{
			if(pos == 0){
				Toast.makeText(ct, R.string.none, Toast.LENGTH_SHORT).show();
			}else{
				randomBG();
				llCard.startAnimation(animSlideSide);
				pos --;
			}
		}
		
		playerStop();

		updateCard(next);
	}
	
	/**
	 * Queues one request and picks the endpoint by loadState: 0 sends friends_list, 2 sends
	 * not_friends_list, and 1 or 3 send nothing. Nothing is sent without a network or while
	 * loadRST is 2. offset and pageSize are stored first because getParams and onResponse read
	 * them.
	 */
	private void getUpdateRequest(int newOffset,int newPageSize){
		if(Tool.isNetworkAvailable(ct)){
			if(loadRST != 2){
				if(loadState == 0){
					offset = newOffset;
					pageSize = newPageSize;
					// Set to busy before queuing so that further calls are blocked until the
					// response or error listener clears it.
					loadRST = 2;
					MainApplication.getInstance().addToRequestQueue(updateRequest(),"fragmentHome2");
				}else if(loadState == 2){
					offset = newOffset;
					pageSize = newPageSize;
					loadRST = 2;
					MainApplication.getInstance().addToRequestQueue(updateNotFriendsRequest(),"fragmentHome2");
				}
			}
		}
	}
    /**
     * Redraws only when a load has begun and tvRegionAddressAge is still empty, meaning updateCard
     * has not drawn any entry yet.
     */
    public void mainUpdateCard(){
    	if(isRef && tvRegionAddressAge.getText().toString().equals("")){
    		updateCard(true);
    	}
    }
    /**
     * Runs the same filter walk as updateCard without drawing anything and returns readyGo. The
     * index is a parameter, so the field pos and the shown card stay unchanged, and the page
     * prefetch at the end tests that local index.
     */
    private boolean updateCardFirst(int pos,boolean next){
    	boolean readyGo = false;
		while((pos > -1 && pos < dataList.size()-1) && !readyGo){
			if(!dataList.get(pos).get("id").equals(Session.getSnId()) && (spMain.getString("spSelAge", getString(R.string.no_limit)).equals(getString(R.string.no_limit)) || spMain.getString("spSelAge", getString(R.string.no_limit)).equals(dataList.get(pos).get("age")))){
				if(spMain.getString("spSelPro", getString(R.string.no_limit)).equals(getString(R.string.no_limit)) | spMain.getString("spSelPro", getString(R.string.no_limit)).equals(dataList.get(pos).get("province"))){
					if(spMain.getString("spSelCit", getString(R.string.no_limit)).equals(getString(R.string.no_limit)) | spMain.getString("spSelCit", getString(R.string.no_limit)).equals(dataList.get(pos).get("city"))){
						if(dataList.get(pos).get("sex").equals("1") && spMain.getBoolean("spSelBoy", true) || dataList.get(pos).get("sex").equals("0") && spMain.getBoolean("spSelGirl", true) || dataList.get(pos).get("sex").equals("2")){
							
							readyGo = true;
						}
					}
				}
			}
			if(!readyGo){
				if(next){	
					if(pos == dataList.size()-1){
						if(isFriend){
							if(loadRST == 0){
								ivUp.setVisibility(View.GONE);
								ivDown.setVisibility(View.GONE);
								llCard.setVisibility(View.GONE);
								llYesOrNo.setVisibility(View.VISIBLE);
							}else{
								Toast.makeText(ct, R.string.loading, Toast.LENGTH_SHORT).show();
							}
							readyGo = true;
						}else{
							if(loadRST == 0){
								if(loadState == 3){
									Toast.makeText(ct, R.string.none, Toast.LENGTH_SHORT).show();
								}
							}else{
								Toast.makeText(ct, R.string.loading, Toast.LENGTH_SHORT).show();
							}
							readyGo = true;
						}
					}else{
						pos ++;
					}
				}else{
					if(pos == 0){
						Toast.makeText(ct, R.string.none, Toast.LENGTH_SHORT).show();
						readyGo = true;
					}else{
						pos --;
					}
				}
			}
		}
		if((pos == dataList.size()-11 | pos == dataList.size()-1) && (loadState == 0 | loadState ==2)){
            if(loadRST == 0){
                getUpdateRequest(offset+pageSize, pageSize);
            }else if(loadRST == 1){
            	getUpdateRequest(offset, pageSize);
            }
        }
		return readyGo;
    }
    /**
     * Starting at pos, tests entries against the spMain filters and draws the first match,
     * stepping forward when next is true and backward otherwise. An entry is skipped when its id
     * equals Session.getSnId(), or when age, province or city differ from a filter set to
     * something other than no_limit. It is also skipped when its sex is 1 or 0 and that sex's flag
     * is off; sex 2 always passes.
     */
    private void updateCard(boolean next){
    	boolean readyGo = false;
		do{
			if(pos < 0 | pos > dataList.size() - 1){
				// 位置越界时停止查找
				readyGo = true;
			}else if(dataList.get(pos).get("id").equals(Session.getSnId())){
			}else if(spMain.getString("spSelAge", getString(R.string.no_limit)).equals(getString(R.string.no_limit)) || spMain.getString("spSelAge", getString(R.string.no_limit)).equals(dataList.get(pos).get("age"))){
				if(spMain.getString("spSelPro", getString(R.string.no_limit)).equals(getString(R.string.no_limit)) | spMain.getString("spSelPro", getString(R.string.no_limit)).equals(dataList.get(pos).get("province"))){
					if(spMain.getString("spSelCit", getString(R.string.no_limit)).equals(getString(R.string.no_limit)) | spMain.getString("spSelCit", getString(R.string.no_limit)).equals(dataList.get(pos).get("city"))){
						if(dataList.get(pos).get("sex").equals("1") && spMain.getBoolean("spSelBoy", true) || dataList.get(pos).get("sex").equals("0") && spMain.getBoolean("spSelGirl", true) || dataList.get(pos).get("sex").equals("2")){

							if(dataList.get(pos).get("sex").equals("1")){
								ivSex.setImageResource(R.drawable.icon_boy);
							}else{
								ivSex.setImageResource(R.drawable.icon_girl);
							}
							if(!dataList.get(pos).get("ava").equals("")){
								MainApplication.getInstance().getSelfImageLoader().DisplayImage(MainApplication.getInstance().getDownloadUrl(dataList.get(pos).get("ava")), ivAva, false, 1);
							}else{
								ivAva.setImageResource(R.drawable.ic_default1);
							}
							tvRegionAddressAge.setText(String.format("%s / %s%s / %s", dataList.get(pos).get("address"),dataList.get(pos).get("province"),dataList.get(pos).get("city"),dataList.get(pos).get("age")));
							tvComments.setText(String.format("%s%s",ct.getString(R.string.friends_msg),dataList.get(pos).get("comments")));
							if(dataList.get(pos).get("label1").equals("")){
								tvTag1.setVisibility(View.GONE);
							}else{
								tvTag1.setVisibility(View.VISIBLE);
								tvTag1.setText(dataList.get(pos).get("label1"));
							}
							if(dataList.get(pos).get("label2").equals("")){
								tvTag2.setVisibility(View.GONE);
							}else{
								tvTag2.setVisibility(View.VISIBLE);
								tvTag2.setText(dataList.get(pos).get("label2"));
							}
							if(dataList.get(pos).get("label3").equals("")){
								tvTag3.setVisibility(View.GONE);
							}else{
								tvTag3.setVisibility(View.VISIBLE);
								tvTag3.setText(dataList.get(pos).get("label3"));
							}
							tvRecommend.setText(String.format("由%s推荐", dataList.get(pos).get("recommend")));
							// spEye stores false for users greeted today, so an absent key reads
							// as true and means not yet greeted.
							boolean isSalute = !spEye.getBoolean(dataList.get(pos).get("id"), true);
							if(dataList.get(pos).get("id").equals(Session.getSnId()) | isSalute){
								
								ivHello.setImageResource(R.drawable.hi_s);
								ivHello.setClickable(false);
							}else{
								ivHello.setImageResource(R.drawable.hi_n);
								ivHello.setClickable(true);
							}
							
							readyGo = true;
						}
					}
				}
			}
			
			// No match at this index: step on, or at either end stop with the same prompt and
			// toasts that change uses.
			if(!readyGo){
				if(next){	
					if(pos == dataList.size()-1){
						if(isFriend){
							if(loadRST == 0){
								ivUp.setVisibility(View.GONE);
								ivDown.setVisibility(View.GONE);
								llCard.setVisibility(View.GONE);
								llYesOrNo.setVisibility(View.VISIBLE);
							}else{
								Toast.makeText(ct, R.string.loading, Toast.LENGTH_SHORT).show();
							}
							readyGo = true;
						}else{
							if(loadRST == 0){
								if(loadState == 3){
									Toast.makeText(ct, R.string.none, Toast.LENGTH_SHORT).show();
								}
							}else{
								Toast.makeText(ct, R.string.loading, Toast.LENGTH_SHORT).show();
							}
							readyGo = true;
						}
					}else{
						pos ++;
					}
				}else{
					if(pos == 0){
						Toast.makeText(ct, R.string.none, Toast.LENGTH_SHORT).show();
						readyGo = true;
					}else{
						pos --;
					}
				}
			}
		}while(!readyGo);
		
		// Prefetches when pos is 11th from the end or the last entry, as long as the current phase
		// still has pages; with 50 entries that is pos 39 or 49. It advances after a success,
		// repeats the same offset after a network error, and skips while a request is loading.
		if((pos == dataList.size()-11 | pos == dataList.size()-1) && (loadState == 0 | loadState ==2)){
            if(loadRST == 0){
                getUpdateRequest(offset+pageSize, pageSize);
            }else if(loadRST == 1){
            	getUpdateRequest(offset, pageSize);
            }
        }
		
    }

    @Override
    public void onPause() {
        super.onPause();
        // An empty firstData leaves the older cache in place.
        if(!firstData.equals("")){
        	edtMain.putString("firstData", firstData);
            edtMain.apply();
        }
        MobclickAgent.onPageEnd("homeList2");
    }
    @Override
    public void onResume() {
        super.onResume();
        MobclickAgent.onPageStart("homeList2");
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        mPlayer.release();
    }
    /**
     * Empty override: nothing is added to outState.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
    }
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	super.onActivityResult(requestCode, resultCode, data);
    	// Request code 0 is the filter screen opened from ivSelect; a result code of 1 reruns the
    	// card walk through select.
    	if(requestCode == 0 & resultCode == 1){
        	select();
        }
    }
	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.ivUp:
		    change(true);
		    break;
		case R.id.ivVoice:
			if(isPlay){
				playerStop();
			}else{
				// Plays from the local recording when it exists; otherwise DownTask fetches it
				// first and starts playback only if the same card is still shown.
				if(dataList.get(pos).get("voice").equals("")){
					Toast.makeText(ct, R.string.ta_have_no_voice, Toast.LENGTH_SHORT).show();
				}else{
					if(!Tool.isRecExist(dataList.get(pos).get("voice"))){
						new DownTask().execute(String.valueOf(pos));
					}else{
						ivAva.startAnimation(animPulse);						
						isPlay = true;
						ivVoice.setImageResource(R.drawable.pause);
						try {
							// Relies on playerStop having reset the player after the previous
							// clip, so a new data source can be set.
							mPlayer.setDataSource(Tool.getRecPath(dataList.get(pos).get("voice")));
							mPlayer.prepare();
							mPlayer.start();
						}catch (IOException e) {
							e.printStackTrace();
							Toast.makeText(ct, R.string.voice_not_exist_or_delet, Toast.LENGTH_SHORT).show();
						}
					}
				}
			}
		    break;
		case R.id.ivHello:
			if(!Tool.isNetworkAvailable(ct)){
				Toast.makeText(ct, ct.getString(R.string.network_not), Toast.LENGTH_SHORT).show();
			}else{
				String id = dataList.get(pos).get("id");
				int todayEye = spEye.getInt("todayEye", 0);
				// At most 10 greetings a day: with todayEye at 9 a greeting is sent and 10 is
				// stored, after which taps only show the limit toast until onCreateView sees a new
				// date and clears spEye.
				if(todayEye < 10){
					// The random index falls between 0 and eyes.length-1.
					String eye = eyes[(int)((Math.random()*eyes.length))];
					JMessageClient.sendMessage(JMessageClient.createSingleTextMessage(
							Tool.idToMsg(id),
							eye));
					SaveMsg.save(ct, id, "eye", 
							eye);
					edtEye.putInt("todayEye", ++todayEye);
					// Marks this user as greeted today; updateCard reads the false value to show
					// the sent icon and disable the button.
					edtEye.putBoolean(id, false);
					edtEye.apply();
					ivHello.setImageResource(R.drawable.hi_s);
					view.setClickable(false);
				}else{
					Toast.makeText(ct, R.string.eyeLimit,Toast.LENGTH_SHORT).show();;
				}
			}
			break;
		case R.id.btNotNo:
			ivUp.setVisibility(View.VISIBLE);
			ivDown.setVisibility(View.VISIBLE);
			llCard.setVisibility(View.VISIBLE);
			llYesOrNo.setVisibility(View.GONE);
			break;
		case R.id.btNotYes:
			ivUp.setVisibility(View.VISIBLE);
			ivDown.setVisibility(View.VISIBLE);
			llCard.setVisibility(View.VISIBLE);
			llYesOrNo.setVisibility(View.GONE);
			// Switches to the not-friends phase; loadState 2 makes getUpdateRequest use the
			// not-friends endpoint.
			isFriend = false;
			loadState = 2;
			// Remember where the friends list ended. onE0 sees pageOffset equal to this base on
			// the first not-friends page, and that is what moves pos onto the new entries.
			notFriendsBase = offset;
			getUpdateRequest(offset, pageSize);
			break;
		case R.id.ivDown:
		    change(false);
		    break;
		case R.id.ivSelect:
			Intent intent = new Intent();
			intent.setClass(ct, ActivitySelect.class);
			startActivityForResult(intent,0);
			break;
		case R.id.llCard:
			// Opens the profile of the shown user, except when it is the viewer's own entry.
			if(!dataList.get(pos).get("id").equals(Session.getSnId())){
				Intent itLlCard = new Intent();
				itLlCard.putExtra("user_id", dataList.get(pos).get("id"));
				itLlCard.setClass(ct,ActivityPersonOther.class);
				ct.startActivity(itLlCard);
			}
			break;
		default:
		    break;
		}
	}
	
	@Override
	public boolean onTouch(View view, MotionEvent ev) {
		if(ev.getAction() == MotionEvent.ACTION_DOWN){ 
			downY = ev.getY(); 
		}else if(ev.getAction() == MotionEvent.ACTION_UP){ 
			if((ev.getY() - downY) < -20){
				change(true);
			}else if(ev.getY() - downY > 20){
				change(false);
			}else{
				if(!dataList.get(pos).get("id").equals(Session.getSnId())){
					Intent itLlCard = new Intent();
					itLlCard.putExtra("user_id", dataList.get(pos).get("id"));
					itLlCard.setClass(ct,ActivityPersonOther.class);
					ct.startActivity(itLlCard);
				}
			}
		}
		return true; 
	}
	
	//下载声音
    class DownTask extends AsyncTask<String, Void, Integer>{

    	@Override
		protected void onPreExecute() {
    		Toast.makeText(ct, R.string.downloading_voice, Toast.LENGTH_SHORT).show();
		}
    	//args[0]==pos
		@Override
		protected Integer doInBackground(String... args) {
			File f = null;
			URL u = null;
			URLConnection uc = null;
			InputStream is = null;
			OutputStream os = null;
			// Returns this index on success and -1 on any failure, so onPostExecute can tell which
			// card the file belongs to.
			int cardPos = Integer.valueOf(args[0]);
			String name = dataList.get(cardPos).get("voice");
			try {
				f = new File(Tool.getRecPath(name));
				u = new URL(MainApplication.getInstance().getDownloadHDUrl(name));
				uc = u.openConnection();
				is = uc.getInputStream();
				os = new FileOutputStream(f);
				// Copies the stream in 1024-byte chunks until read returns -1 at its end.
				byte[] bt = new byte[1024];
				int len;//一次取得的字节数  
				while((len = is.read(bt)) != -1){  
				   os.write(bt,0,len);  
				}  
				os.close();  
				is.close();  
				return cardPos;
			} catch (Exception e) {
				e.printStackTrace();
			} finally {
				// Closes the streams on the failure path too; closing twice does nothing.
				try { if (os != null) os.close(); } catch (IOException e) { }
				try { if (is != null) is.close(); } catch (IOException e) { }
			}
			return -1;
		}
    	
		@Override
		protected void onPostExecute(Integer result) {
			if(result == -1){
				Toast.makeText(ct, R.string.download_failed, Toast.LENGTH_SHORT).show();
			}else if(result == pos){
				ivAva.startAnimation(animPulse);
				ivVoice.setImageResource(R.drawable.pause);
				isPlay = true;
				try {
					mPlayer.setDataSource(Tool.getRecPath(dataList.get(pos).get("voice")));
					mPlayer.prepare();
					mPlayer.start();
				}catch (IOException e) {
					e.printStackTrace();
					Toast.makeText(ct, R.string.voice_not_exist_or_delet, Toast.LENGTH_SHORT).show();
				}
			}
		}
    	
    }
}
