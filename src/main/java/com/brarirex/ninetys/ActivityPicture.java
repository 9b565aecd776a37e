/*
 * Shows one picture full screen, built in code: a black ImageView fills a RelativeLayout and a
 * ProgressBar sits centred above it. The "image" extra is turned into a download URL by
 * MainApplication.getDownloadHDUrl. ThreadLoader.setHDUrl gets that URL with the view, its
 * PhotoViewAttacher and the spinner. Tapping the photo closes the screen, and pause/resume report
 * the page "picture" to MobclickAgent.
 */
package com.brarirex.ninetys;

import android.app.Activity;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.ThreadLoader;
import com.umeng.analytics.MobclickAgent;

import uk.co.senab.photoview.PhotoViewAttacher;

public class ActivityPicture extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MainApplication.getInstance().addAtt(this);
		
		final String image = getIntent().getStringExtra("image");

		// rlp is shared by the root layout and the image so both fill the screen; rlpr is
		// wrap-content and centred, used only for the spinner.
		final RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
		final RelativeLayout.LayoutParams rlpr = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		rlpr.addRule(RelativeLayout.CENTER_IN_PARENT);
		final RelativeLayout rlt = new RelativeLayout(this);
		rlt.setLayoutParams(rlp);
		setContentView(rlt);
		
		final ImageView ivPicture = new ImageView(this);
		ivPicture.setLayoutParams(rlp);
		ivPicture.setBackgroundColor(Color.BLACK);
		// Consumes clicks so they do not reach views underneath
		ivPicture.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
			}
		});
		final ProgressBar pb = new ProgressBar(this);
		pb.setLayoutParams(rlpr);
		
		// The spinner is added after the image, so it draws on top of it.
		rlt.addView(ivPicture);
		rlt.addView(pb);

		// An empty "image" extra skips loading entirely, leaving the black view and the spinner on
		// screen.
		if(!image.equals("")){
			try {
				final PhotoViewAttacher pva = new PhotoViewAttacher(ivPicture);
				pva.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
					
					@Override
					public void onPhotoTap(View view, float x, float y) {
						finish();
					}
				});
				new ThreadLoader().setHDUrl(ivPicture, pva, pb, MainApplication.getInstance().getDownloadHDUrl(image));
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
		MobclickAgent.onPageEnd("picture");
		// Requests a garbage collection each time the screen pauses; the runtime treats this as a
		// hint.
		System.gc();
	}

	@Override
	protected void onResume() {
		super.onResume();
		MobclickAgent.onResume(this);
		MobclickAgent.onPageStart("picture");
	}
}
