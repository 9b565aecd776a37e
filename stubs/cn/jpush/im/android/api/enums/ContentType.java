// Stand-in for the JMessage SDK 1.x content types.
package cn.jpush.im.android.api.enums;

public enum ContentType {
	text, image, voice
}
