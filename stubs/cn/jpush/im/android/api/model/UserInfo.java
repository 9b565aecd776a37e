// Stand-in for the JMessage SDK 1.x user info of the signed-in user.
package cn.jpush.im.android.api.model;

public class UserInfo {
	public enum Field {
		nickname
	}

	private final String userName;
	private String nickname;

	public UserInfo(String userName) {
		this.userName = userName;
	}

	public String getUserName() {
		return userName;
	}

	public void setNickname(String nickname) {
		this.nickname = nickname;
	}
}
