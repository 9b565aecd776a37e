/*
 * Holds process-wide objects behind the static instance set in onCreate: the list of open
 * activities, a Volley queue, an image loader and an upload manager made on first use, and
 * settings read by resource name. getInstance returns null until onCreate has run. Both the upload
 * hosts and the download URLs are derived from the server_url setting.
 */
package com.brarirex.ninetys.global;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;

import cn.jpush.im.android.api.JMessageClient;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.brarirex.ninetys.lib.SelfImageLoader;
import com.qiniu.storage.Configuration;
import com.qiniu.storage.Region;
import com.qiniu.storage.UploadManager;
import com.qiniu.util.Auth;

import java.util.ArrayList;
import java.util.List;

/**
 * The application: keeps the open activities, the request queue, the image loader and the
 * addresses and keys of the settings (res/values/settings.xml).
 */
public class MainApplication extends Application {
	private static MainApplication instance;
	/**
	 * Activities add themselves in onCreate; finishAtts finishes every one and empties the list.
	 */
	private List<Activity> atts = new ArrayList<Activity>();
	private RequestQueue requestQueue;
	private SelfImageLoader selfImageLoader;
	private UploadManager uploadManager;

	public static MainApplication getInstance() {
		return instance;
	}

	@Override
	public void onCreate() {
		super.onCreate();
		instance = this;
		// The IM client is initialised here, before any activity calls login.
		JMessageClient.init(this);
	}

	public void addAtt(Activity activity) {
		atts.add(activity);
	}

	public void finishAtts() {
		for (Activity activity : atts) {
			activity.finish();
		}
		atts.clear();
	}

	private RequestQueue getRequestQueue() {
		// Made on first use and reused for every request after that.
		if (requestQueue == null) {
			requestQueue = Volley.newRequestQueue(this);
		}
		return requestQueue;
	}

	public <T> void addToRequestQueue(Request<T> req) {
		getRequestQueue().add(req);
	}

	public <T> void addToRequestQueue(Request<T> req, String tag) {
		req.setTag(tag);
		getRequestQueue().add(req);
	}

	public SelfImageLoader getSelfImageLoader() {
		if (selfImageLoader == null) {
			selfImageLoader = new SelfImageLoader();
		}
		return selfImageLoader;
	}

	/** A string of res/values/settings.xml. */
	public String getSetting(String name) {
		// An unknown name resolves to id 0, and getString(0) then throws
		// Resources.NotFoundException.
		return getString(getResources().getIdentifier(name, "string", getPackageName()));
	}

	public String getDownloadUrl(String key) {
		// Uri.encode escapes the key, so a key containing "/" or spaces stays a single path
		// segment after dl/.
		return getSetting("server_url") + "dl/" + Uri.encode(key);
	}

	public String getDownloadHDUrl(String key) {
		return getDownloadUrl(key);
	}

	public UploadManager getUploadManager() {
		if (uploadManager == null) {
			Uri server = Uri.parse(getSetting("server_url"));
			// Both upload hosts are server_url's host and port. When the URL gives no explicit
			// port, getPort returns -1 and the string ends in ":-1".
			String host = server.getHost() + ":" + server.getPort();
			Configuration cfg = new Configuration(new Region.Builder().region("z0").srcUpHost(host).accUpHost(host).build());
			// Uploads to that host use plain HTTP.
			cfg.useHttpsDomains = false;
			uploadManager = new UploadManager(cfg);
		}
		return uploadManager;
	}

	public String getUpToken(String key) {
		// Signs a token for one key in the bucket named in settings, using the access and secret
		// keys also read from settings.
		return Auth.create(getSetting("upload_ak"), getSetting("upload_sk")).uploadToken(getSetting("upload_bucket"), key);
	}
}
