/*
 * Tests the recommend tab of ActivityMain: the contact list the server returns for the signed-in
 * user, the upload of the phone's contacts, and the per-row toggle that adds or removes a
 * recommendation, whose count tvRecNum shows. openTab sets main and lv for the helpers, toggle
 * taps a row's icon, and icon reads the drawable resource that icon was built from. A contact
 * without an account goes through ActivityPersonModify first and is recommended only after that
 * screen returns result code 1.
 */
package com.brarirex.ninetys;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.widget.ImageView;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.shadows.ShadowContentResolver;

/** Jobs: the recommend tab (list, contacts upload, toggle, a contact helped to a profile first). */
public class RecommendTest extends AppTest {
	private ActivityMain main;
	private ListView lv;

	private void openTab() {
		main = start(ActivityMain.class, new Intent());
		main.findViewById(R.id.llRecommend).performClick();
		lv = (ListView) main.findViewById(R.id.lvRContacts);
	}

	private String recNum() {
		return text(main, R.id.tvRecNum);
	}

	/**
	 * Tapping the icon sends the change; the row and the count only update when the server
	 * answers, so callers poll.
	 */
	private ImageView toggle(int i) {
		ImageView iv = (ImageView) row(lv, i).findViewById(R.id.ivRRec);
		iv.performClick();
		return iv;
	}

	private static int icon(ImageView iv) {
		return shadowOf(iv.getDrawable()).getCreatedFromResId();
	}

	@Test
	public void listUploadAndToggle() throws Exception {
		String me = signIn("13800000001", "小明");
		String hong = server.addUser("13800000002", "abc123", "小红", "0", "21", "北京", "北京");
		server.addContact(me, "老王", "13800000003");
		server.addContact(me, "小红", "13800000002");
		server.recommend(me, hong);
		// Registers a provider for the contacts authority that answers every query with one row of
		// name and dashed phone, building its columns from the projection the app asks for.
		ShadowContentResolver.registerProviderInternal(ContactsContract.AUTHORITY, new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri u, String[] p, String s, String[] a, String o) {
				MatrixCursor c = new MatrixCursor(p);
				c.addRow(new Object[] { "小李", "138-0000-0005" });
				return c;
			}
			public String getType(Uri u) { return null; }
			public Uri insert(Uri u, ContentValues v) { return null; }
			public int delete(Uri u, String s, String[] a) { return 0; }
			public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
		});
		openTab();
		waitFor(() -> lv.getAdapter().getCount() == 2);
		assertEquals("小红", text(row(lv, 0), R.id.tvRName));
		// hong is already recommended, so the count reads 1 and hong's row comes first.
		assertEquals("1", recNum());

		main.findViewById(R.id.ivUpdate).performClick();
		// The upload adds the phone contact as a third row.
		waitFor(() -> lv.getAdapter().getCount() == 3);
		// The dashed number 138-0000-0005 is stored on the server as 13800000005, so the app sends
		// digits only.
		assertTrue(server.users.get(me).contacts.stream().anyMatch(c -> c.get("phone").equals("13800000005") && c.get("name").equals("小李")));

		ImageView iv = toggle(0);
		waitFor(() -> recNum().equals("0"));
		assertTrue(server.users.get(me).recs.isEmpty());
		// After toggling off, the icon shows the recommend drawable again and the server holds no
		// recommendations.
		assertEquals(R.drawable.recommend, icon(iv));
	}

	@Test
	public void contactWithoutProfileIsHelpedThenRecommended() throws Exception {
		String me = signIn("13800000001", "小明");
		server.addContact(me, "老王", "13800000003");
		openTab();
		waitFor(() -> lv.getAdapter().getCount() == 1);
		ImageView iv = toggle(0);
		Intent modify = started(ActivityPersonModify.class);
		// The "where" extra carries the value spelled as in the app, and user_id is the new
		// account made for the contact.
		assertEquals("recomend", modify.getStringExtra("where"));
		String wang = modify.getStringExtra("user_id");

		ActivityPersonModify pm = start(ActivityPersonModify.class, modify);
		type(pm, R.id.etPMName, "老王");
		type(pm, R.id.etPMAddr, "北大");
		pm.findViewById(R.id.ivPMSave).performClick();
		waitFor(pm::isFinishing);
		// Saving finishes the screen with result code 1, the code ActivityMain needs before it
		// recommends the contact.
		assertEquals(1, shadowOf(pm).getResultCode());
		assertEquals("老王", server.users.get(wang).nickname);

		// The result is handed to main by hand, as if the modify screen it started had just
		// returned.
		shadowOf(main).receiveResult(modify, 1, null);
		waitFor(() -> recNum().equals("1"));
		assertTrue(server.users.get(me).recs.contains(wang));
		assertEquals(R.drawable.cancel_recommend, icon(iv));
	}

	@Test
	public void twoTogglesBeforeAnswersChangeTheirOwnRows() throws Exception {
		String me = signIn("13800000001", "小明");
		String hong = server.addUser("13800000002", "abc123", "小红", "0", "21", "北京", "北京");
		String wang = server.addUser("13800000003", "abc123", "老王", "1", "30", "北京", "北京");
		server.addContact(me, "小红", "13800000002");
		server.addContact(me, "老王", "13800000003");
		server.recommend(me, hong);
		openTab();
		waitFor(() -> lv.getAdapter().getCount() == 2);
		// Both toggles are sent before either answer: hong is turned off and wang on, and each
		// answer must change its own row.
		toggle(0);
		toggle(1);
		AdapterPhoneList apl = (AdapterPhoneList) lv.getAdapter();
		waitFor(() -> apl.getItem(0).get("pRIs").equals("0") && apl.getItem(1).get("pRIs").equals("1"));
		assertEquals("1", recNum());
		// The server ends with wang as its only recommendation.
		assertEquals("[" + wang + "]", server.users.get(me).recs.toString());
		assertEquals(R.drawable.cancel_recommend, icon((ImageView) row(lv, 1).findViewById(R.id.ivRRec)));
	}
}
