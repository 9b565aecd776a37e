/*
 * Shows two full-screen guide pictures in a ViewPager, then moves on to ActivityLogin. The
 * "isFirst" flag is cleared as soon as the guide opens, before any page is seen. Leaving the guide
 * depends on scroll callbacks piling up while the pager reports the second page.
 */
package com.brarirex.ninetys;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.brarirex.ninetys.global.MainApplication;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.List;

public class ActivityGuide extends Activity {
	private List<View> views;
	private int count;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().addAtt(this);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		SharedPreferences sharedPreferences=getSharedPreferences("com.brarirex.ninetys",Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor=sharedPreferences.edit();
		editor.putBoolean("isFirst", false);
		// commit writes synchronously, so the flag is stored even if the user leaves the guide at
		// once.
		editor.commit();
		
		LinearLayout.LayoutParams llp=new LinearLayout.LayoutParams
		(LinearLayout.LayoutParams.FILL_PARENT, LinearLayout.LayoutParams.FILL_PARENT);

		LinearLayout llt=new LinearLayout(this);
		llt.setLayoutParams(llp);
		
		ViewPager vp=new ViewPager(this);
		vp.setLayoutParams(llp);
		vp.setOnPageChangeListener(
			new ViewPager.OnPageChangeListener(){
				@Override
				public void onPageScrolled(int position, float arg1, int arg2) {
					// count counts consecutive scroll callbacks reporting page 1, the last page;
					// any callback for page 0 resets it, and the sixth in a row opens login.
					if (position==1) {
						count++;
					}else{
						count=0;
					}
					// isFinishing stops later callbacks from starting ActivityLogin a second time
					// after finish.
					if (count>5 && !isFinishing()) {
						Intent in = new Intent(Intent.CATEGORY_LAUNCHER);
						in.setClass( ActivityGuide.this,ActivityLogin.class);
						startActivity(in);
						finish();
					}
				}
				@Override
				public void onPageSelected(int arg0) {
				}
				@Override
				public void onPageScrollStateChanged(int arg0) {
				}
			}
		);
		llt.addView(vp);
		setContentView(llt);
		
		ImageView iv1=new ImageView(this);
		iv1.setLayoutParams(llp);
		iv1.setImageResource(R.drawable.guide1);
		ImageView iv2=new ImageView(this);
		iv2.setLayoutParams(llp);
		iv2.setImageResource(R.drawable.guide2);

		views=new ArrayList<View>();
		views.add(iv1);
		views.add(iv2);
		
		vp.setAdapter(new AdapterPG());
	}

	public class AdapterPG extends PagerAdapter{
		public AdapterPG(){
		}
		@Override
		public int getCount() {
			return views==null ? 0 : views.size();
		}
		@Override
		public Object instantiateItem(ViewGroup container, int pos) {
			// Each page view is inserted at index 0 of the container and returned as its own key
			// object.
			container.addView(views.get(pos),0);
			return views.get(pos);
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
		MobclickAgent.onPageEnd("guide");
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("guide");
	}
}
