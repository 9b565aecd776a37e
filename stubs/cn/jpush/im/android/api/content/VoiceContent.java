// Stand-in for the JMessage SDK 1.x voice content (a local file and its length in seconds).
package cn.jpush.im.android.api.content;

import cn.jpush.im.android.api.enums.ContentType;

public class VoiceContent extends MessageContent {
	private final String localPath;
	private final int duration;

	public VoiceContent(String localPath, int duration) {
		super(ContentType.voice);
		this.localPath = localPath;
		this.duration = duration;
	}

	public String getLocalPath() {
		return localPath;
	}

	public int getDuration() {
		return duration;
	}
}
