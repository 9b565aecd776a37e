package com.brarirex.ninetys;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.brarirex.ninetys.global.Session;

import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Before;
import org.robolectric.util.ReflectionHelpers;

/** Base of the messages and chat tests: Session's JVM-wide cache cleared, a second user's relay. */
public abstract class ImTest extends AppTest {
	protected String me;

	@Before
	public void clean() {
		ReflectionHelpers.<Map<?, ?>>getStaticField(Session.class, "cache").clear();
		me = signIn("13800000001", "小明");
	}

	protected String user(String phone, String nickname) {
		return server.addUser(phone, "abc123", nickname, "0", "20", "北京", "北京");
	}

	/** User from sends text to the signed-in user through the server's IM relay, as its own IM client would. */
	protected void relay(String from, String text) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(app.getSetting("server_url") + "im_send").openConnection();
		c.setDoOutput(true);
		c.getOutputStream().write(("type=text&session_str=" + server.login(from) + "&to=jmsg" + me + "&text="
				+ URLEncoder.encode(text, "UTF-8")).getBytes("UTF-8"));
		assertEquals(0, new JSONObject(new String(c.getInputStream().readAllBytes(), "UTF-8")).getInt("e"));
	}

	/** ActivityMain as the login screen opens it, on the messages tab. */
	protected FragmentFriends messages() throws Exception {
		ActivityMain main = start(ActivityMain.class, new Intent());
		main.change(1);
		FragmentFriends f = friends(main);
		waitFor(() -> f.getView() != null);
		return f;
	}

	/** The messages tab's fragment, from ActivityMain's pager. */
	protected static FragmentFriends friends(ActivityMain main) {
		return (FragmentFriends) ((FragmentPagerAdapter) ((ViewPager) main.findViewById(R.id.vp)).getAdapter()).getItem(1);
	}
}
