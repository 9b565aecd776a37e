/*
 * Keeps one shared manager that collects contact phone numbers, merges friend lists cached through
 * SPHelper and answers new-friend checks. Phones come from the cached array when it is non-empty,
 * otherwise from contactManager, and every result reaches a Handler.Callback instead of a return
 * value. checkNewFriends re-fetches phones only when the stored last-request time falls on another
 * calendar day; syncContacts always fetches them.
 */
package cn.smssdk.friend;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import cn.smssdk.friend.b_2;
import cn.smssdk.friend.c;
import cn.smssdk.friend.d;
import cn.smssdk.friend.f;
import cn.smssdk.friend.g;
import cn.smssdk.utils.SMSLog;
import cn.smssdk.utils.SPHelper;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class FriendManager {
	/**
	 * Created on the first getInstance call; later calls return the same object and ignore their
	 * Context argument.
	 */
	private static FriendManager instance;
	private g friendHelper;

	cn.smssdk.contact.d contactManager;
	cn.smssdk.net.e smsNet;
	SPHelper spHelper;

	private FriendManager(Context context) {
		smsNet = cn.smssdk.net.e.a(context);
		spHelper = SPHelper.getInstance(context);

		friendHelper = new g(context, this);
		contactManager = cn.smssdk.contact.d.a(context);
	}

	public static FriendManager getInstance(Context context) {
		if (instance == null) {
			instance = new FriendManager(context);
		}

		return instance;
	}

	/**
	 * Compares year, month and day of month in the default time zone, so 23:50 on one day and
	 * 00:10 on the next count as a new day although only 20 minutes apart.
	 */
	private boolean isNewDay() {
		// 每天只请求一次新增好友
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(System.currentTimeMillis());
		int nowYear = cal.get(Calendar.YEAR);
		int nowMonth = cal.get(Calendar.MONTH);
		int nowDay = cal.get(Calendar.DAY_OF_MONTH);

		// The same Calendar is reused; the current date fields were already read above.
		cal.setTimeInMillis(spHelper.getLastRequestNewFriendsTime());
		int lastYear = cal.get(Calendar.YEAR);
		int lastMonth = cal.get(Calendar.MONTH);
		int lastDay = cal.get(Calendar.DAY_OF_MONTH);

		return !(nowYear == lastYear && nowMonth == lastMonth && nowDay == lastDay);
	}

	/**
	 * When the cache holds phones they go in msg.obj straight to callback on the calling thread;
	 * otherwise the request goes to contactManager with d and f objects sharing this msg and
	 * callback. A failed cache read is logged and treated like an empty cache.
	 */
	private void fetchContactPhones(final Handler.Callback callback) {
		final Message msg = new Message();

		String[] phones = null;
		try {
			phones = spHelper.getBufferedContactPhones();
		} catch (Throwable throwable) {
			SMSLog.getInstance().w(throwable);
		}

		if (phones != null && phones.length > 0) {
			msg.obj = phones;
			callback.handleMessage(msg);
		} else {
			// 缓存中没有号码时从通讯录读取
			contactManager.a(new d(this, msg, callback), new f(this, callback, msg));
		}
	}

	/**
	 * Keeps friends from newFriends whose phone is absent from the buffered friends, then adds
	 * every buffered new friend, replacing a kept entry with the same phone. Example: newFriends A
	 * and B, buffered friends B, buffered new friends C gives A and C.
	 */
	protected ArrayList<HashMap<String, Object>> mergeFriends(
			ArrayList<HashMap<String, Object>> newFriends) {
		// 获得原有的全部好友
		ArrayList<HashMap<String, Object>> bufferedFriends;
		try {
			bufferedFriends = spHelper.getBufferedFriends();
		} catch (Throwable throwable) {
			SMSLog.getInstance().w(throwable);
			bufferedFriends = new ArrayList<HashMap<String, Object>>();
		}

		HashMap<Object, HashMap<String, Object>> itemMap = new HashMap<Object, HashMap<String, Object>>();

		// 先把不在原有好友中的联系人归入集合
		for (HashMap<String, Object> friend : newFriends) {
			Object phone = friend.get("phone");
			if (phone == null) {
				continue;
			}

			// isRegistered stays true only when no buffered friend has an equal phone.
			boolean isRegistered = true;
			for (HashMap<String, Object> buffered : bufferedFriends) {
				if (phone.equals(buffered.get("phone"))) {
					isRegistered = false;
					break;
				}
			}

			if (isRegistered) {
				itemMap.put(phone, friend);
			}
		}

		// 把新增好友加入集合
		ArrayList<HashMap<String, Object>> newFriendsList;
		try {
			newFriendsList = spHelper.getBufferedNewFriends();
		} catch (Throwable throwable) {
			SMSLog.getInstance().w(throwable);
			newFriendsList = new ArrayList<HashMap<String, Object>>();
		}

		for (HashMap<String, Object> newFriend : newFriendsList) {
			Object phone = newFriend.get("phone");
			if (phone != null) {
				itemMap.put(phone, newFriend);
			}
		}

		ArrayList<HashMap<String, Object>> recentFriends = new ArrayList<HashMap<String, Object>>();
		// Output order follows HashMap iteration, not input order; entries without a phone never
		// reach the map.
		Iterator<Map.Entry<Object, HashMap<String, Object>>> iter = itemMap
				.entrySet().iterator();
		while (iter.hasNext()) {
			Map.Entry<Object, HashMap<String, Object>> entry = iter
					.next();
			recentFriends.add(entry.getValue());
		}

		return recentFriends;
	}

	/**
	 * 获得新增好友列表
	 */
	public void fetchNewFriends(int page, Handler.Callback h) {
		// Page number and callback pass unchanged to friendHelper.
		friendHelper.a(page, h);
	}

	/**
	 * 检查是否有新增好友
	 */
	public void checkNewFriends(final Handler.Callback h) {
		// 首先判断当前是否是新的一天，如果跨天了，就重新获取通讯录号码
		if (isNewDay()) {
			// On a new day the phones go to a b_2 object built from this manager and the caller's
			// callback.
			fetchContactPhones(new b_2(this, h));
		} else {
			// Otherwise answers synchronously with what 1 and the count of buffered new friends,
			// or 0 if that read fails.
			Message msg = new Message();
			msg.what = 1;
			try {
				msg.obj = spHelper.getBufferedNewFriends().size();
			} catch (Throwable throwable) {
				SMSLog.getInstance().w(throwable);
				msg.obj = 0;
			}
			h.handleMessage(msg);
		}
	}

	/**
	 * 上传用户信息
	 */
	public void submitUserInfo(final String country, final String phone,
							   final String nickName, final String avatar, final String uid) throws Throwable {
		// Any Throwable from smsNet reaches the caller unchanged.
		smsNet.a(country, phone, nickName, avatar, uid);
	}

	/**
	 * 同步通信录
	 */
	public void syncContacts(Handler.Callback callback) {
		fetchContactPhones(new c(this, callback));
	}

}
