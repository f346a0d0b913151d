/*
 * Tests the server list: the register dialog and its checks, the order of rows, the long-click
 * menu for edit and delete, the tap that loads a server's settings, and the back prompt. Servers
 * are written to and read from ServerDB directly, bypassing the UI. The static helpers are shared
 * with the other activity tests: store a server, find a view by type and text, click by text, and
 * get the latest dialog. After each click the main looper is idled so posted work, such as a
 * dialog, has run before the assertions.
 */
package com.welredex.nagios;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.welredex.nagios.application.NagiosApplication;
import com.welredex.nagios.db.ServerDB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ServersActivityTest {

	/**
	 * Returns the row id from the insert. The password is stored through Utils.enc, and the app
	 * later reads it back as plain text, as tapOnRowOpensHostStatusWithItsSettings shows.
	 */
	static long store(String name, String domain, String password, String interval) {
		ContentValues cv = new ContentValues();
		cv.put("name", name);
		cv.put("domain", domain);
		cv.put("base_url", "/nagios/cgi-bin");
		cv.put("account", "nagiosadmin");
		cv.put("password", Utils.enc(password));
		cv.put("interval_time", interval);
		cv.put("user_agent", "agent");
		return new ServerDB(RuntimeEnvironment.getApplication()).insert(cv);
	}

	static List<ContentValues> stored() {
		return new ServerDB(RuntimeEnvironment.getApplication()).getAllByOrder("name");
	}

	/**
	 * A depth-first search that returns the first match, checking a view before its children, or
	 * null. A non-null text is compared through a TextView cast, so it only works for TextView
	 * types; for example find(root, ListView.class, null) gives the first ListView.
	 */
	static <T extends View> T find(View view, Class<T> type, String text) {
		if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
			return type.cast(view);
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				T found = find(((ViewGroup) view).getChildAt(i), type, text);
				if (found != null) return found;
			}
		}
		return null;
	}

	static void click(View root, String text) {
		// Throws NullPointerException if no TextView shows exactly this text. The idle lets any
		// dialog or handler posted by the click run.
		find(root, TextView.class, text).performClick();
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String row(ListView list, int position) {
		// Builds a fresh row from the adapter instead of reading laid-out children, so it works
		// for any position before layout. It gives the text of the row's first TextView.
		View row = list.getAdapter().getView(position, null, list);
		return find(row, TextView.class, null).getText().toString();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
	}

	static String title(AlertDialog dialog) {
		return shadowOf(dialog).getTitle().toString();
	}

	static void type(AlertDialog dialog, int id, String text) {
		((EditText) dialog.findViewById(id)).setText(text);
	}

	static String field(AlertDialog dialog, int id) {
		return ((EditText) dialog.findViewById(id)).getText().toString();
	}

	private ServersActivity start() {
		return Robolectric.setupActivity(ServersActivity.class);
	}

	private ListView list(ServersActivity activity) {
		return find(activity.getWindow().getDecorView(), ListView.class, null);
	}

	private void longClick(ListView list, int position) {
		// Calls the long-click listener directly with no row view, using the position as the id.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		shadowOf(Looper.getMainLooper()).idle();
	}

	@Test
	public void firstRunOpensRegisterDialogWithDefaults() {
		// With no stored servers, starting opens the register dialog at once.
		start();
		AlertDialog dialog = dialog();
		assertTrue(dialog.isShowing());
		assertEquals("New Nagios Server", title(dialog));
		// The default name number is one more than the stored count: "New Server1" with none
		// stored here, and "New Server2" with one in newServerIsStoredAndListed.
		assertEquals("New Server1", field(dialog, R.id.name));
		assertEquals("/nagios/cgi-bin", field(dialog, R.id.base_url));
		assertEquals("nagiosadmin", field(dialog, R.id.account));
		assertEquals("30", field(dialog, R.id.interval_time));
	}

	@Test
	public void listShowsServersByNameOrDomainInNameOrder() {
		store("Beta", "http://beta", "pw", "30");
		// An empty name shows the domain instead. It still sorts by the empty name, so it comes
		// before "Beta".
		store("", "http://alpha", "pw", "30");
		ListView list = list(start());
		assertEquals(2, list.getAdapter().getCount());
		assertEquals("http://alpha", row(list, 0));
		assertEquals("Beta", row(list, 1));
	}

	@Test
	public void newServerIsStoredAndListed() {
		store("Existing", "http://existing", "pw", "30");
		ServersActivity activity = start();
		click(activity.getWindow().getDecorView(), "New");
		AlertDialog register = dialog();
		assertEquals("New Server2", field(register, R.id.name));
		assertEquals(R.drawable.button_add, HostStatusActivityTest.image(register.findViewById(R.id.save)));
		type(register, R.id.name, "Office");
		type(register, R.id.domain, "http://127.0.0.1");
		type(register, R.id.password, "secret");
		register.findViewById(R.id.save).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertFalse(register.isShowing());
		List<ContentValues> rows = stored();
		assertEquals(2, rows.size());
		// Rows are sorted by name, so "Office" follows "Existing" at index 1. The fields left
		// untouched keep their defaults, such as base_url.
		assertEquals("Office", rows.get(1).getAsString("name"));
		assertEquals(Utils.enc("secret"), rows.get(1).getAsString("password"));
		assertEquals("/nagios/cgi-bin", rows.get(1).getAsString("base_url"));
		assertEquals("Office", row(list(activity), 1));
		// After saving, the latest dialog is titled " Long Click ", with its spaces.
		assertEquals(" Long Click ", title(dialog()));
	}

	@Test
	public void domainMustStartWithHttpAndHoldNoSpace() {
		ServersActivity activity = start();
		AlertDialog register = dialog();
		// The scheme is checked first, then spaces. Each failure only toasts, leaving the dialog
		// open and nothing stored.
		type(register, R.id.domain, "ftp://host");
		register.findViewById(R.id.save).performClick();
		assertEquals(activity.getString(R.string.validate_domain_http), ShadowToast.getTextOfLatestToast());
		type(register, R.id.domain, "http://my host");
		register.findViewById(R.id.save).performClick();
		assertEquals(activity.getString(R.string.validate_domain_space), ShadowToast.getTextOfLatestToast());
		assertTrue(register.isShowing());
		assertEquals(0, stored().size());
	}

	@Test
	public void editFillsTheDialogAndUpdatesTheRow() {
		store("Office", "http://office", "secret", "30");
		ServersActivity activity = start();
		// A long click opens a menu dialog titled with the server's name.
		longClick(list(activity), 0);
		AlertDialog navi = dialog();
		assertEquals("Office", title(navi));
		click(navi.getWindow().getDecorView(), "Edit");

		AlertDialog register = dialog();
		assertFalse(navi.isShowing());
		assertEquals("Edit Nagios Server", title(register));
		assertEquals("http://office", field(register, R.id.domain));
		// The edit dialog shows the password decoded.
		assertEquals("secret", field(register, R.id.password));
		assertEquals(R.drawable.save, HostStatusActivityTest.image(register.findViewById(R.id.save)));
		type(register, R.id.name, "Home");
		register.findViewById(R.id.save).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		List<ContentValues> rows = stored();
		assertEquals(1, rows.size());
		assertEquals("Home", rows.get(0).getAsString("name"));
		assertEquals(Utils.enc("secret"), rows.get(0).getAsString("password"));
		assertEquals("Home", row(list(activity), 0));
	}

	@Test
	public void deleteAsksThenRemovesTheRow() {
		store("Office", "http://office", "pw", "30");
		ServersActivity activity = start();
		ListView list = list(activity);
		longClick(list, 0);
		AlertDialog navi = dialog();
		click(navi.getWindow().getDecorView(), "Delete");
		AlertDialog confirm = dialog();
		assertEquals("Are you sure?", shadowOf(confirm).getMessage().toString());
		// Cancel keeps the row, and the menu stays open for the second try.
		confirm.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, stored().size());

		click(navi.getWindow().getDecorView(), "Delete");
		// Confirming deletes the row, empties the list and closes the menu.
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(0, stored().size());
		assertEquals(0, list.getAdapter().getCount());
		assertFalse(navi.isShowing());
	}

	@Test
	public void tapOnRowOpensHostStatusWithItsSettings() {
		store("Beta", "http://beta", "pw", "30");
		// "Alpha" sorts before "Beta", so position 0 is this row, whose id must be saved under
		// SELECTED_ID.
		long id = store("Alpha", "http://127.0.0.1", "secret", "30");
		ServersActivity activity = start();
		ListView list = list(activity);
		list.performItemClick(null, 0, 0);

		NagiosApplication app = (NagiosApplication) activity.getApplication();
		assertEquals("" + id, new Utils().getPrefStr(activity, Constants.SELECTED_ID));
		assertEquals("http://127.0.0.1", app.base_domain);
		assertEquals("/nagios/cgi-bin", app.base_path);
		assertEquals("nagiosadmin", app.username);
		assertEquals("secret", app.password);
		assertEquals("agent", app.useragent);
		assertEquals("30", app.interval_time);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(HostStatusActivity.class.getName(), next.getComponent().getClassName());
	}

	@Test
	public void backAsksBeforeQuittingAndCancelStays() {
		store("Office", "http://office", "pw", "30");
		ServersActivity activity = start();
		// Back is sent as a full key press, down then up. Cancel in the prompt must leave the
		// activity running.
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = dialog();
		assertEquals(activity.getString(R.string.back_message), shadowOf(ask).getMessage().toString());
		ask.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(activity.isFinishing());
	}
}
