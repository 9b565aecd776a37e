// Stand-in for the JMessage SDK 1.x result callback.
package cn.jpush.im.api;

public abstract class BasicCallback {
	public abstract void gotResult(int responseCode, String responseMessage);
}
