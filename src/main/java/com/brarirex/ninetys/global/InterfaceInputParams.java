/*
 * Builds the form maps that the requests send, with one static builder per server interface, plus
 * the URL of an interface. Every builder goes through params, which turns name/value pairs into a
 * HashMap and then adds the session string, so the maps differ only in their named fields.
 */
package com.brarirex.ninetys.global;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Interface URLs and the form parameters of every server interface. Each map also carries
 * session_str, the current session string ("" when signed out).
 */
public class InterfaceInputParams {

	public static String getInterfaceUrl(String name) {
		// The name is appended directly, so server_url has to end with whatever separator the
		// server expects.
		return MainApplication.getInstance().getSetting("server_url") + name;
	}

	// Pairs of name, value.
	private static Map<String, String> params(String... nv) {
		Map<String, String> map = new HashMap<String, String>();
		// Steps two at a time: ("phone", p, "password", s) gives two entries. An odd count throws
		// ArrayIndexOutOfBoundsException on the last name, and a repeated name keeps its later
		// value.
		for (int i = 0; i < nv.length; i += 2) {
			map.put(nv[i], nv[i + 1]);
		}
		// Added last, so it replaces any session_str passed in nv.
		map.put("session_str", Session.getSnX());
		return map;
	}

	public static Map<String, String> getLRParams(String phone) {
		return params("phone", phone);
	}

	public static Map<String, String> getLPParams(String phone, String psd) {
		return params("phone", phone, "password", psd);
	}

	public static Map<String, String> setPsd(String psd) {
		return params("password", psd);
	}

	public static Map<String, String> person_inf(String user_id) {
		return params("user_id", user_id);
	}

	public static Map<String, String> mod_inf_ava(String user_id, String avaKey, String type) {
		return params("user_id", user_id, "ava", avaKey, "type", type);
	}

	public static Map<String, String> mod_inf_salra(String user_id, String name, String sex, String age,
			String love, String pro, String cit, String addr, String type) {
		return params("user_id", user_id, "nickname", name, "sex", sex, "age", age, "love", love,
				"province", pro, "city", cit, "address", addr, "type", type);
	}

	// Labels go as label1..label10; slots past the list are "".
	public static Map<String, String> mod_inf_lll(String user_id, List<String> labels, String type) {
		// Always ten label entries. With three labels, label1..label3 carry them and
		// label4..label10 are empty; an eleventh label or beyond is never sent.
		Map<String, String> map = params("user_id", user_id, "type", type);
		for (int i = 0; i < 10; i++) {
			map.put("label" + (i + 1), i < labels.size() ? labels.get(i) : "");
		}
		return map;
	}

	public static Map<String, String> mod_inf_it(String user_id, String commentId, String type) {
		return params("user_id", user_id, "comment_id", commentId, "type", type);
	}

	public static Map<String, String> leave_msg(String user_id, String content) {
		return params("user_id", user_id, "content", content);
	}

	// user_id is one id for "single", the text of a JSON array of ids for "list".
	public static Map<String, String> chat_inf(String idOrJsonIds, String type) {
		return params("user_id", idOrJsonIds, "type", type);
	}

	public static Map<String, String> getXITParams() {
		// Only session_str: this interface needs nothing but the session.
		return params();
	}

	public static Map<String, String> addContactsParams(String contacts) {
		return params("contacts", contacts);
	}

	public static Map<String, String> changeContacts(String id, String is) {
		return params("id", id, "is", is);
	}

	public static Map<String, String> update(String appKey, String versionCode, String versionName, String flag) {
		return params("app_key", appKey, "version_code", versionCode, "version_name", versionName, "flag", flag);
	}

	public static Map<String, String> friends_list(boolean ownFirst, int offset, int pageSize) {
		// ownFirst goes as "1" or "0", and the numbers go as decimal text: offset 20 with page
		// size 10 sends "20" and "10".
		return params("own", ownFirst ? "1" : "0", "offset", String.valueOf(offset), "page_size", String.valueOf(pageSize));
	}

	public static Map<String, String> not_friends_list(int offset, int pageSize) {
		return params("offset", String.valueOf(offset), "page_size", String.valueOf(pageSize));
	}

	public static Map<String, String> new_voice(String voiceKey) {
		return params("voice", voiceKey);
	}

	public static Map<String, String> save_msg(String to_id, String type, String content) {
		return params("to_id", to_id, "type", type, "content", content);
	}

	public static Map<String, String> post_list(int offset, int pageSize) {
		return params("offset", String.valueOf(offset), "page_size", String.valueOf(pageSize));
	}

	public static Map<String, String> post_detail(String post_id, int offset, int pageSize) {
		return params("post_id", post_id, "offset", String.valueOf(offset), "page_size", String.valueOf(pageSize));
	}

	public static Map<String, String> new_post(String type, String pst_id, String to_id, String snId, String title,
			String content, String pic1, String pic2, String pic3) {
		// snId goes under the name user_id.
		return params("type", type, "pst_id", pst_id, "to_id", to_id, "user_id", snId, "title", title,
				"content", content, "pic1", pic1, "pic2", pic2, "pic3", pic3);
	}
}
