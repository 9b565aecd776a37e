// Stand-in for the JMessage SDK 1.x image content; the relay keeps one size, so the original is the downloaded thumbnail file.
package cn.jpush.im.android.api.content;

import java.io.File;

import cn.jpush.im.android.api.callback.DownloadCompletionCallback;
import cn.jpush.im.android.api.enums.ContentType;
import cn.jpush.im.android.api.model.Message;

public class ImageContent extends MessageContent {
	private String localPath;
	private final String thumbPath;

	public ImageContent(String localPath, String thumbPath) {
		super(ContentType.image);
		this.localPath = localPath;
		this.thumbPath = thumbPath;
	}

	public String getLocalPath() {
		return localPath;
	}

	public String getLocalThumbnailPath() {
		return thumbPath;
	}

	public void downloadOriginImage(Message message, DownloadCompletionCallback cb) {
		File f = new File(thumbPath);
		if (f.isFile()) {
			localPath = thumbPath;
			cb.onComplete(0, "ok", f);
		} else {
			cb.onComplete(-1, "not downloaded", null);
		}
	}
}
