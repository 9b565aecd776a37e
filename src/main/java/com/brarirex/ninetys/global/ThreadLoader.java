/*
 * Fetches a bitmap by URL on a new thread. Back on the main thread it puts the bitmap into the
 * ImageView, updates the PhotoViewAttacher so zooming fits the new image, and hides the progress
 * bar.
 */
package com.brarirex.ninetys.global;

import android.graphics.Bitmap;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.brarirex.ninetys.lib.SelfImageLoader;

import uk.co.senab.photoview.PhotoViewAttacher;

/** Loads one full-size image off the main thread into a zoomable view. */
public class ThreadLoader {

	public void setHDUrl(final ImageView iv, final PhotoViewAttacher pva, final ProgressBar pb, final String url) {
		// Bound to the main looper, so the posted view work runs on the UI thread whichever thread
		// called setHDUrl.
		final Handler handler = new Handler(Looper.getMainLooper());
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Bitmap bitmap = SelfImageLoader.loadBitmap(url);
				handler.post(new Runnable() {
					@Override
					public void run() {
						// On a null bitmap nothing changes, and the progress bar stays visible.
						if (bitmap != null) {
							iv.setImageBitmap(bitmap);
							pva.update();
							pb.setVisibility(View.GONE);
						}
					}
				});
			}
		}).start();
	}
}
