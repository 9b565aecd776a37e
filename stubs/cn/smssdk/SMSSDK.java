// Stand-in for the Mob SMSSDK: makes a 4-digit code per phone, logs it (tag "SMSSDK") and checks it.
package cn.smssdk;

import android.content.Context;
import android.util.Log;

import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Unlike the Mob SMSSDK, which texts the code and verifies it remotely, this stub ignores
 * initSDK's keys, only logs a random four-digit code and checks it in memory.
 */
public class SMSSDK {
	public static final int RESULT_ERROR = 0;
	public static final int RESULT_COMPLETE = -1;
	public static final int EVENT_GET_VERIFICATION_CODE = 2;
	public static final int EVENT_SUBMIT_VERIFICATION_CODE = 3;
	private static final List<EventHandler> handlers = new CopyOnWriteArrayList<>();
	private static final Map<String, String> codes = new ConcurrentHashMap<>();
	private static final Random random = new Random();

	public static void initSDK(Context context, String appKey, String appSecret) {
	}

	public static void registerEventHandler(EventHandler h) {
		handlers.add(h);
	}

	public static void unregisterEventHandler(EventHandler h) {
		handlers.remove(h);
	}

	public static void getVerificationCode(String country, String phone) {
		String code = String.format("%04d", random.nextInt(10000));
		codes.put(country + " " + phone, code);
		Log.i("SMSSDK", "verification code for +" + country + " " + phone + ": " + code);
		answer(EVENT_GET_VERIFICATION_CODE, RESULT_COMPLETE, Boolean.FALSE);
	}

	public static void submitVerificationCode(String country, String phone, String code) {
		boolean ok = code.equals(codes.get(country + " " + phone));
		answer(EVENT_SUBMIT_VERIFICATION_CODE, ok ? RESULT_COMPLETE : RESULT_ERROR, ok ? phone : new Throwable("wrong verification code"));
	}

	private static void answer(int event, int result, Object data) {
		new Thread(() -> {
			for (EventHandler h : handlers) {
				h.afterEvent(event, result, data);
			}
		}, "SMSSDK").start();
	}
}
