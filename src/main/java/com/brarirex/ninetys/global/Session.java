/*
 * Static state for the whole process: the session string that the requests send and the IM login
 * uses, and the per-id facts filled in from server lists. Every string fact lives in one map under
 * the key kind + "/" + id, so one id can carry a name, an avatar, a recognition flag and so on
 * without clashing. Labels have their own map because their values are lists. Nothing is
 * persisted, so all of it is lost with the process.
 */
package com.brarirex.ninetys.global;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The signed-in session string and an in-memory cache of what the lists told about users (and
 * posts), keyed by id. Getters answer null for an unknown id.
 */
public class Session {

	/**
	 * volatile, so a value set on the main thread is seen by Volley threads building params. It
	 * starts as "", so getSnId answers "" before sign-in.
	 */
	private static volatile String snX = "";
	private static final Map<String, String> cache = new HashMap<String, String>();
	private static final Map<String, List<String>> labels = new HashMap<String, List<String>>();

	/** sessionStr is "userId_token" as the server gives it. */
	public static void setSnX(String sessionStr) {
		snX = sessionStr;
	}

	public static String getSnX() {
		return snX;
	}

	/** The part of the session string before the first "_", "" when there is none. */
	public static String getSnId() {
		int i = snX.indexOf('_');
		// "42_abc" gives "42". Only the first "_" counts, so "42_a_b" also gives "42".
		return i < 0 ? "" : snX.substring(0, i);
	}

	private static void put(String kind, String id, String value) {
		// ("name", "7") is stored under "name/7"; storing the same kind and id again replaces the
		// value.
		cache.put(kind + "/" + id, value);
	}

	private static String get(String kind, String id) {
		// Returns null both for a key never stored and for one stored with null.
		return cache.get(kind + "/" + id);
	}

	public static void addUserName(String id, String v) { put("name", id, v); }
	public static String getUserName(String id) { return get("name", id); }
	public static void addUserAva(String id, String v) { put("ava", id, v); }
	public static String getUserAva(String id) { return get("ava", id); }
	public static void addUserSex(String id, String v) { put("sex", id, v); }
	public static String getUserSex(String id) { return get("sex", id); }
	public static void addUserAge(String id, String v) { put("age", id, v); }
	public static String getUserAge(String id) { return get("age", id); }
	public static void addUserProv(String id, String v) { put("prov", id, v); }
	public static String getUserProv(String id) { return get("prov", id); }
	public static void addUserCity(String id, String v) { put("city", id, v); }
	public static String getUserCity(String id) { return get("city", id); }
	public static void addUserAddr(String id, String v) { put("addr", id, v); }
	public static String getUserAddr(String id) { return get("addr", id); }
	public static void addRecName(String id, String v) { put("recName", id, v); }
	public static String getRecName(String id) { return get("recName", id); }
	public static void addRecId(String id, String v) { put("recId", id, v); }
	public static String getRecId(String id) { return get("recId", id); }
	/**
	 * Holds the "1"/"0" recommended flag that FragmentRecommend stores per cts_id.
	 */
	public static void addRecognition(String id, String v) { put("reg", id, v); }
	public static String getRecognition(String id) { return get("reg", id); }
	public static void addLatestMsg(String id, String v) { put("msg", id, v); }
	public static String getLatestMsg(String id) { return get("msg", id); }
	public static void addLatestMsgName(String id, String v) { put("msgName", id, v); }
	public static String getLatestMsgName(String id) { return get("msgName", id); }
	public static void addLatestVoice(String id, String v) { put("voice", id, v); }
	public static String getLatestVoice(String id) { return get("voice", id); }
	public static void addPostTitle(String id, String v) { put("postTitle", id, v); }
	public static void addPostTime(String id, String v) { put("postTime", id, v); }
	public static void addPostTop(String id, String v) { put("postTop", id, v); }
	public static void addPostName(String id, String v) { put("postName", id, v); }

	public static void addUserLabel(String id, List<String> v) {
		// The caller's list object itself is stored, so later changes to it show through
		// getUserLabel.
		labels.put(id, v);
	}

	public static List<String> getUserLabel(String id) {
		return labels.get(id);
	}
}
