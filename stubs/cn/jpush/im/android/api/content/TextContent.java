// Stand-in for the JMessage SDK 1.x text content.
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public class TextContent extends MessageContent {
	private final String text;

	public TextContent(String text) {
		super(ContentType.text);
		this.text = text;
	}

	public String getText() {
		return text;
	}
}
