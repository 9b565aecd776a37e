// Stand-in for the JMessage SDK 1.x event of a clicked message notification.
package cn.jpush.im.android.api.event;

import cn.jpush.im.android.api.model.Message;

public class NotificationClickEvent {
	private final Message message;

	public NotificationClickEvent(Message message) {
		this.message = message;
	}

	public Message getMessage() {
		return message;
	}
}
