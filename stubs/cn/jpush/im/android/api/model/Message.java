// Stand-in for the JMessage SDK 1.x single-chat message.
package cn.jpush.im.android.api.model;

import cn.jpush.im.android.api.content.MessageContent;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.enums.MessageDirect;

/**
 * Holds fixed target, direction, content and creation time; its type comes from the content.
 */
public class Message {
	private final String target;
	private final MessageDirect direct;
	private final MessageContent content;
	private final long createTime;

	public Message(String target, MessageDirect direct, MessageContent content, long createTime) {
		this.target = target;
		this.direct = direct;
		this.content = content;
		this.createTime = createTime;
	}

	public String getTargetID() {
		return target;
	}

	public MessageDirect getDirect() {
		return direct;
	}

	public MessageContent getContent() {
		return content;
	}

	public ContentType getContentType() {
		return content.getContentType();
	}

	public long getCreateTime() {
		return createTime;
	}
}
