/*
 * Static helpers with no shared state; paths come from the MainApplication instance. The time
 * helpers format in Locale.CHINA with the device's time zone; the get10 ones take seconds and
 * multiply by 1000. The image helpers form a chain: sized picks a power-of-two sample size,
 * getSmallBitmap decodes with it, getSmallByte lowers the JPEG quality until the result fits, and
 * getSmallFilePath writes those bytes to a file. The onE helpers turn the server's e codes into a
 * log line and a toast.
 */
package com.brarirex.ninetys.global;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.brarirex.ninetys.R;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Helpers shared by the screens: formats, checks, files, images, logs and answer codes. */
public class Tool {

	private static String format(String pattern, long ms) {
		// A fresh SimpleDateFormat on each call, so no formatter is shared between threads.
		return new SimpleDateFormat(pattern, Locale.CHINA).format(new Date(ms));
	}

	/** Today's messages show the time only; older ones the date too. */
	public static String get13MultiHHmm(long ms) {
		// Compares calendar days as yyyyMMdd text: 23:59 yesterday shows as "yyyy-MM-dd HH:mm",
		// while 00:01 today shows just "00:01".
		if (format("yyyyMMdd", ms).equals(getTodayyyyyMMdd())) {
			return format("HH:mm", ms);
		}
		return format("yyyy-MM-dd HH:mm", ms);
	}

	public static String get10MultiHHmm(long s) {
		// s is in seconds, so 1000 becomes 1000000 ms.
		return get13MultiHHmm(s * 1000);
	}

	public static String get10yyyyMMdd(long s) {
		return format("yyyy-MM-dd", s * 1000);
	}

	public static String getTodayyyyyMMdd() {
		return format("yyyyMMdd", System.currentTimeMillis());
	}

	public static String getTimeFileName() {
		// Names stay distinct unless two are made within the same millisecond.
		return format("yyyyMMddHHmmssSSS", System.currentTimeMillis());
	}

	private static BitmapFactory.Options sized(String path, int w, int h) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		// This first pass reads only the image size and decodes no pixels.
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		int sample = 1;
		// Doubles the sample while the halved image still covers w x h. A 4000x3000 image for
		// 800x600 gives 4 (1000x750), because 8 would give 500x375, below the target. An
		// unreadable file leaves the sample at 1.
		while (opts.outWidth / (sample * 2) >= w && opts.outHeight / (sample * 2) >= h) {
			sample *= 2;
		}
		// The second pass decodes the pixels at the chosen sample.
		opts.inJustDecodeBounds = false;
		opts.inSampleSize = sample;
		return opts;
	}

	public static Bitmap getSmallBitmap(String path, int w, int h) {
		return BitmapFactory.decodeFile(path, sized(path, w, h));
	}

	public static Bitmap loadBitmap(String path) {
		return BitmapFactory.decodeFile(path);
	}

	/** JPEG bytes of the image at most about maxW x maxH and maxKB; throws when it can't be. */
	public static byte[] getSmallByte(String path, int maxW, int maxH, int maxKB) throws Exception {
		Bitmap bitmap = getSmallBitmap(path, maxW, maxH);
		// decodeFile returns null for a missing file or one that is not an image.
		if (bitmap == null) {
			throw new Exception("not an image: " + path);
		}
		// Tries qualities 90, 80, … 10, nine at most, and returns the first that fits maxKB * 1024
		// bytes; with maxKB 100 the limit is 102400 bytes.
		for (int quality = 90; quality > 0; quality -= 10) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
			if (out.size() <= maxKB * 1024) {
				return out.toByteArray();
			}
		}
		throw new Exception("image too big: " + path);
	}

	public static String getSmallFilePath(String dir, String fileName, String srcPath, int w, int h, int kb) throws Exception {
		byte[] data = getSmallByte(srcPath, w, h, kb);
		File file = new File(dir, fileName + ".jpg");
		// An exception from getSmallByte is thrown before any file exists. An existing file of the
		// same name is overwritten, and close in finally runs even if write fails.
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
		return file.getAbsolutePath();
	}

	public static String getCachePath() {
		return MainApplication.getInstance().getCacheDir().getAbsolutePath();
	}

	/** A folder of its own under the cache folder: clearing the cache keeps it. */
	public static String getCacheFilePath() {
		File dir = new File(getCachePath(), "file");
		// The result of mkdirs is not checked, so the path is returned either way.
		dir.mkdirs();
		return dir.getAbsolutePath();
	}

	public static String getRecPath(String name) {
		// Kept under the app's files folder rather than its cache, so the system does not clear
		// recordings with the cache.
		File dir = new File(MainApplication.getInstance().getFilesDir(), "rec");
		dir.mkdirs();
		return new File(dir, name).getAbsolutePath();
	}

	public static boolean isRecExist(String name) {
		return new File(getRecPath(name)).exists();
	}

	/** The file path of a picked image's content URI; "" when its MediaStore row has none. */
	public static String getImagePath(Context context, Uri uri) {
		String path = "";
		Cursor cursor = context.getContentResolver().query(uri, new String[] { MediaStore.Images.Media.DATA }, null, null, null);
		if (cursor != null) {
			int index = cursor.getColumnIndex(MediaStore.Images.Media.DATA);
			// index is -1 when the provider lacks the column, and moveToFirst is false when there
			// is no row; either way "" is returned.
			if (index != -1 && cursor.moveToFirst() && !cursor.isNull(index)) {
				path = cursor.getString(index);
			}
			cursor.close();
		}
		return path;
	}

	public static String msgToId(String username) {
		// Inverse of idToMsg: "jmsg42" gives "42", and a name without the prefix comes back
		// unchanged.
		return username.startsWith("jmsg") ? username.substring(4) : username;
	}

	public static String idToMsg(String id) {
		return "jmsg" + id;
	}

	public static boolean isNetworkAvailable(Context context) {
		NetworkInfo info = ((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).getActiveNetworkInfo();
		// No active network gives null, which counts as unavailable.
		return info != null && info.isConnected();
	}

	public static int getDisWidth(Context context) {
		return context.getResources().getDisplayMetrics().widthPixels;
	}

	public static boolean isPsd(String s) {
		// matches needs the whole string: "abc123" passes, while "abc12" and "abc_123" fail.
		return s.matches("[A-Za-z0-9]{6,16}");
	}

	public static boolean isCode(String s) {
		// Exactly four digits, no more.
		return s.matches("[0-9]{4}");
	}

	public static boolean isPhone(String s) {
		// A 1 followed by ten digits, 11 digits in all.
		return s.matches("1[0-9]{10}");
	}

	public static List<String> str2List(String[] array) {
		// Arrays.asList is fixed-size; copying it into an ArrayList gives a list that can grow.
		return new ArrayList<String>(Arrays.asList(array));
	}

	/** The phone's contacts as [{"name":…,"phone":…}]. */
	public static JSONArray getContact(Context context) {
		JSONArray contacts = new JSONArray();
		Cursor cursor = context.getContentResolver().query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
				new String[] { ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME, ContactsContract.CommonDataKinds.Phone.NUMBER }, null, null, null);
		if (cursor == null) {
			return contacts;
		}
		try {
			while (cursor.moveToNext()) {
				// Every non-digit is stripped from the number, so "(01) 23-4" becomes "01234".
				contacts.put(new JSONObject().put("name", cursor.getString(0)).put("phone", cursor.getString(1).replaceAll("[^0-9]", "")));
			}
		} catch (JSONException e) {
			e.printStackTrace();
		} finally {
			cursor.close();
		}
		return contacts;
	}

	public static void logd(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void loge(String tag, String msg) {
		Log.e(tag, msg);
	}

	/** e 1: the server had no data for the request. */
	public static void onE1(String label, Context context) {
		loge(label, "e 1");
		Toast.makeText(context, R.string.return_data_null, Toast.LENGTH_SHORT).show();
	}

	/** e 2: the session is no longer valid (signed in elsewhere). */
	public static void onE2(String label, Context context) {
		loge(label, "e 2");
		Toast.makeText(context, R.string.other_place_login_please_redo, Toast.LENGTH_SHORT).show();
	}

	/**
	 * For e values other than 0, 1 and 2.
	 */
	public static void onEO(String label, Context context) {
		loge(label, "e other");
		Toast.makeText(context, R.string.return_data_error, Toast.LENGTH_SHORT).show();
	}
}
