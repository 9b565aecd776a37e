// Stand-in for the JMessage SDK 1.x message content base class.
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public abstract class MessageContent {
	private final ContentType type;

	MessageContent(ContentType type) {
		this.type = type;
	}

	public ContentType getContentType() {
		return type;
	}
}
