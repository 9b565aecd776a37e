/*
 * Shows one image from the intent's "imagel" list full screen on black, chosen by the "pos" extra,
 * with a centred progress bar until the image decodes. The layout is built in code instead of from
 * XML. AdapterPG pages over views, pairing each page with the imagel path at the same index,
 * loading it when attached and clearing its bitmap when removed.
 */
package com.brarirex.ninetys;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.Tool;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ActivityAlbum extends Activity {
	private List<ImageView> views;
	private ProgressBar pb;
	private ArrayList<String> imagel;
	private String where;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().addAtt(this);
		
		Intent intent=getIntent();
		// pos arrives as a string extra; a non-numeric value makes parsing throw.
		int pos=Integer.valueOf(intent.getStringExtra("pos"));
		imagel=intent.getStringArrayListExtra("imagel");
		where=intent.getStringExtra("where");
		
		// rlp fills the parent for the image; rlpr wraps content and is centred for the progress
		// bar.
		RelativeLayout.LayoutParams rlp=new RelativeLayout.LayoutParams
        (RelativeLayout.LayoutParams.FILL_PARENT,RelativeLayout.LayoutParams.FILL_PARENT);
		RelativeLayout.LayoutParams rlpr=new RelativeLayout.LayoutParams
        (RelativeLayout.LayoutParams.WRAP_CONTENT,RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlpr.addRule(RelativeLayout.CENTER_IN_PARENT);
		
		RelativeLayout rlt=new RelativeLayout(this);
		rlt.setLayoutParams(rlp);
    	setContentView(rlt);
    	
    	ImageView iv=new ImageView(this);
    	iv.setLayoutParams(rlp);
		iv.setBackgroundColor(Color.BLACK);//黑
    	
    	pb=new ProgressBar(this);
    	pb.setLayoutParams(rlpr);
    	
    	// The progress bar is added after the image so it draws on top of it.
    	rlt.addView(iv);rlt.addView(pb);
    	
    	// An index past the list end leaves only the black background and the spinning bar.
    	if(pos<imagel.size()){
    		setImage(iv, imagel.get(pos));
    	}
	}

	public class AdapterPG extends PagerAdapter{
		@Override
		public int getCount() {
			return views==null ? 0 : views.size();
		}
		@Override
		public void destroyItem(ViewGroup container, int pos, Object obj) {
			container.removeView(views.get(pos));
			removeImage(views.get(pos));
		}
		@Override
		public Object instantiateItem(ViewGroup container, int pos) {
			pb.setVisibility(View.VISIBLE);
			// A child already present at pos is returned as is, without loading its image again.
			if (container.getChildAt(pos)==null) {
				container.addView(views.get(pos));
				setImage(views.get(pos), imagel.get(pos));
				return views.get(pos);
			}else{
				return container.getChildAt(pos);
			}
		}
		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0==arg1;
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("album");
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("album");
	}
	/**
	 * Empty paths are skipped; the bar is hidden only after a successful decode, so on an
	 * exception it keeps spinning.
	 */
	private void setImage(ImageView iv,String image){
		if(!image.equals("")){
			try {
				iv.setImageBitmap(Tool.getSmallBitmap(image,360,360));
				pb.setVisibility(View.GONE);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	/**
	 * Dropping the bitmap lets it be collected once the page leaves the pager.
	 */
	private void removeImage(ImageView iv){
		try {
			iv.setImageBitmap(null);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
