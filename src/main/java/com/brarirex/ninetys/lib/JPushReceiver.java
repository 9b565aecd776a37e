/*
 * Handles push broadcasts by their action string. Registration, custom messages and opened
 * notifications are only logged. A received notification has its title, alert, extra data and HTML
 * path and resource strings saved to private preferences, along with a timestamp. The count stored
 * under "pushNumber" picks the key prefix for each record and is then advanced, so records pile up
 * instead of overwriting each other. onReceive sets the shared editor and number fields, and
 * putString relies on both being set before it runs.
 */
package com.brarirex.ninetys.lib;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;

import com.brarirex.ninetys.global.Tool;

/**
 * Keeps each received notification in the "com.brarirex.ninetys" preferences under keys prefixed
 * with a running number, such as "0title", "0content" and "0time".
 */
public class JPushReceiver extends BroadcastReceiver {
	/**
	 * A new editor is opened on each onReceive call; nothing putString writes is stored until the
	 * apply at the end of the notification branch.
	 */
	private SharedPreferences.Editor editor;
	private int num;
	@Override
    public void onReceive(Context context, Intent intent) {
		final SharedPreferences sp = context.getSharedPreferences("com.brarirex.ninetys", context.MODE_PRIVATE);
		editor = sp.edit();
        Bundle bundle = intent.getExtras();
        Tool.logd("JPushReceiver", "onReceive - " + intent.getAction());
 
        if ("cn.jpush.android.intent.REGISTRATION".equals(intent.getAction())) 
        {
        	Tool.logd("JPushReceiver", "注册成功");
        }
        else if ("cn.jpush.android.intent.NOTIFICATION_RECEIVED".equals(intent.getAction())) 
        {
        	Tool.logd("JPushReceiver", "收到了通知");
        	// The default of -1 makes the first record index 0; after records 0 and 1 the stored
        	// count is 1, so the next record uses 2.
        	num = sp.getInt("pushNumber", -1) + 1;
        	//保存到本地
        	String title = bundle.getString("cn.jpush.android.NOTIFICATION_CONTENT_TITLE");
        	putString("title", title);
        	
        	String content = bundle.getString("cn.jpush.android.ALERT");
        	putString("content", content);
        	
        	String extras = bundle.getString("cn.jpush.android.EXTRA");
        	putString("extras", extras);
        	
        	String fileHtml = bundle.getString("cn.jpush.android.HTML_PATH");
        	putString("fileHtml", fileHtml);
        	
        	String fileStr = bundle.getString("cn.jpush.android.HTML_RES");
        	putString("fileStr", fileStr);
            if (fileStr != null) {
            	fileStr.split(",");
            }
            Tool.logd("JPushReceiver", "title is " + title);
            Tool.logd("JPushReceiver", "content is " + content);
            Tool.logd("JPushReceiver", "extras is " + extras);
            Tool.logd("JPushReceiver", "fileHtml is " + fileHtml);
            Tool.logd("JPushReceiver", "fileStr is " + fileStr);
            //保存时间
            editor.putLong(num + "time", System.currentTimeMillis());
            //保存本条数字
            editor.putInt("pushNumber", num);
            // The time and the new count go into the same apply as the text fields, so a record
            // and its index are saved together.
            editor.apply();
        } 
        else if ("cn.jpush.android.intent.MESSAGE_RECEIVED".equals(intent.getAction())) 
        {
        	Tool.logd("JPushReceiver", "收到了自定义消息。消息内容是：" 
        + bundle.getString("cn.jpush.android.MESSAGE"));
        } 
        else if ("cn.jpush.android.intent.NOTIFICATION_OPENED".equals(intent.getAction())) 
        {
        	Tool.logd("JPushReceiver", "用户点击打开了通知");
        } 
        else 
        {
        	Tool.logd("JPushReceiver", "Unhandled intent - " + intent.getAction());
        }
    }
    /**
     * Stores a missing bundle value as an empty string, so each record gets all five text keys;
     * with num 3 and key "title" the entry is "3title".
     */
    private void putString(String key, String extra) {
    	if (extra == null) {
        	editor.putString(num + key, "");
        } else {
        	editor.putString(num + key, extra);
        }
    }
}
