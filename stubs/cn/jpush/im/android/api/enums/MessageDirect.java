// Stand-in for the JMessage SDK 1.x message direction.
package cn.jpush.im.android.api.enums;

public enum MessageDirect {
	send, receive
}
