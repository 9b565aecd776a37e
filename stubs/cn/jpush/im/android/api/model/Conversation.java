// Stand-in for the JMessage SDK 1.x single conversation: its messages oldest first and an unread count.
package cn.jpush.im.android.api.model;

import java.util.ArrayList;
import java.util.List;

import cn.jpush.im.android.api.content.TextContent;
import cn.jpush.im.android.api.enums.ContentType;

/**
 * Holds one target's messages in memory, oldest first, plus an unread counter raised by unread
 * adds and zeroed by reset; reads lock the object.
 */
public class Conversation {
	private final String targetId;
	private final List<Message> messages = new ArrayList<>();
	private int unread;

	public Conversation(String targetId) {
		this.targetId = targetId;
	}

	public synchronized void addMessage(Message m, boolean read) {
		messages.add(m);
		if (!read) {
			unread++;
		}
	}

	public synchronized void resetUnreadCount() {
		unread = 0;
	}

	public String getTargetId() {
		return targetId;
	}

	public synchronized int getUnReadMsgCnt() {
		return unread;
	}

	public synchronized List<Message> getAllMessage() {
		return new ArrayList<>(messages);
	}

	public synchronized List<Message> getMessagesFromNewest(int offset, int limit) {
		List<Message> r = new ArrayList<>();
		for (int i = messages.size() - 1 - offset; i >= 0 && r.size() < limit; i--) {
			r.add(messages.get(i));
		}
		return r;
	}

	private Message latest() {
		return messages.get(messages.size() - 1);
	}

	public synchronized long getLastMsgDate() {
		return latest().getCreateTime();
	}

	public synchronized ContentType getLatestType() {
		return latest().getContentType();
	}

	public synchronized String getLatestText() {
		return latest().getContent() instanceof TextContent ? ((TextContent) latest().getContent()).getText() : "";
	}
}
