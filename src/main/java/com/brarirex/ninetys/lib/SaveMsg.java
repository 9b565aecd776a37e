/*
 * Sends a message record to the "save_msg" endpoint by queueing a Volley POST on the application's
 * shared request queue. save returns at once; the listener later reads the reply's integer "e"
 * field and passes 1, 2 and any other non-zero code to the matching Tool handlers.
 */
package com.brarirex.ninetys.lib;

import android.content.Context;

import com.android.volley.AuthFailureError;
import com.android.volley.Request.Method;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.brarirex.ninetys.global.InterfaceInputParams;
import com.brarirex.ninetys.global.MainApplication;
import com.brarirex.ninetys.global.NStringRequest;
import com.brarirex.ninetys.global.Tool;

import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class SaveMsg{
	public static void save(Context context, String to_id, String type, String content) {
		MainApplication.getInstance().addToRequestQueue(
				saveMsgRequest(context, to_id, type, content));
	}

	private static NStringRequest saveMsgRequest(final Context ctx, final String to_id, final String type, final String content) {
		return new NStringRequest(Method.POST,
				InterfaceInputParams
						.getInterfaceUrl("save_msg"),
				new Response.Listener<String>() {

					@Override
					public void onResponse(String response) {
						Tool.logd("save_msg", response);
						JSONObject obj;
						int e = -1;
						try {
							obj = new JSONObject(response);
							e = obj.getInt("e");
						} catch (JSONException e1) {
							e1.printStackTrace();
							// A reply that is not JSON or lacks an integer "e" is only logged and
							// never reaches the switch.
							return;
						}
						switch (e) {
							case 0:
								Tool.logd("save_msg", "success");
								break;
							case 1:
								Tool.onE1("save_msg", ctx);
								break;
							case 2:
								Tool.onE2("save_msg", ctx);
								break;
							default:
								// 未知错误
								Tool.onEO("save_msg", ctx);
								break;
						}
					}
				}, new Response.ErrorListener() {
					@Override
					public void onErrorResponse(VolleyError error) {
						error.printStackTrace();
						Tool.loge("save_msg", "VolleyError");
					}
				}) {
			@Override
			protected Map<String, String> getParams() throws AuthFailureError {
				// Volley calls this when it builds the POST body, so the form fields come from the
				// arguments given to save.
				return InterfaceInputParams.save_msg(to_id, type, content);
			}
		};
	}
}
