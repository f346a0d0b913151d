/*
 * Tests the host list that a tapped server opens: its request to status.cgi, the rows built from
 * hosts.html, reloading on a timer only while it is visible, and the toasts for a refused
 * certificate, an error answer and a closed server. The static helpers here are also used by
 * HostServiceActivityTest. They read rows as they are laid out and identify drawables by their
 * resource id.
 */
package com.welredex.nagios;

import static com.welredex.nagios.FakeNagios.await;
import static com.welredex.nagios.ServersActivityTest.find;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.ads.AdView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HostStatusActivityTest {

	/** Stores a server for the fake Nagios and taps it on the server list, as a person would. */
	static ActivityController<HostStatusActivity> openHostList(FakeNagios nagios, String interval) {
		// store() adds account nagiosadmin and user agent "agent", which the request assertions
		// expect.
		ServersActivityTest.store("Test", nagios.domain(), "secret", interval);
		ServersActivity servers = Robolectric.setupActivity(ServersActivity.class);
		ListView list = find(servers.getWindow().getDecorView(), ListView.class, null);
		// The new server is the only row here, so it sits at position 0.
		list.performItemClick(null, 0, 0);
		Intent next = shadowOf(servers).getNextStartedActivity();
		// setup() runs the activity up to resumed, which sends the first request.
		return Robolectric.buildActivity(HostStatusActivity.class, next).setup();
	}

	static ListView list(android.app.Activity activity) {
		return find(activity.getWindow().getDecorView(), ListView.class, null);
	}

	/** The row as the list lays it out on the screen. */
	static ViewGroup row(ListView list, int position) {
		// Lets the list lay itself out so that getChildAt returns rows. getChildAt indexes visible
		// children, so it equals the adapter position only while every row fits on screen.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
		return (ViewGroup) list.getChildAt(position);
	}

	static String text(ViewGroup row, int child) {
		return ((TextView) row.getChildAt(child)).getText().toString();
	}

	static int color(View view) {
		// This throws ClassCastException unless the background is a plain colour.
		return ((ColorDrawable) view.getBackground()).getColor();
	}

	static int image(View view) {
		return shadowOf(((ImageView) view).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void hostsAreListedWithStatusColourAndIcons() throws Exception {
		try (FakeNagios nagios = new FakeNagios()) {
			HostStatusActivity activity = openHostList(nagios, "30").get();
			ListView list = list(activity);
			await(() -> list.getAdapter().getCount() == 2);

			FakeNagios.Request request = nagios.last();
			assertTrue(request.uri, request.uri.endsWith("/nagios/cgi-bin/status.cgi?hostgroup=all&style=hostdetail&limit=0"));
			// Expects Basic authentication of "nagiosadmin:secret", Base64-encoded without line
			// breaks.
			assertEquals("Basic " + Base64.encodeToString("nagiosadmin:secret".getBytes(), Base64.NO_WRAP), request.authorization);
			assertEquals("agent", request.userAgent);
			assertEquals(nagios.domain(), activity.getTitle());

			ViewGroup web = row(list, 0);
			assertEquals("1", text(web, 0));
			assertEquals(R.drawable.computer_b_s, image(web.getChildAt(1)));
			assertEquals("web01", text(web, 2));
			assertEquals("UP", text(web, 3));
			assertEquals(Utils.getStatusColor("UP"), color(web.getChildAt(3)));
			assertEquals(R.drawable.speaker, image(web.getChildAt(4)));

			ViewGroup db = row(list, 1);
			assertEquals("2", text(db, 0));
			assertEquals(R.drawable.computer_r_s, image(db.getChildAt(1)));
			assertEquals("db01", text(db, 2));
			assertEquals(Utils.getStatusColor("DOWN"), color(db.getChildAt(3)));
			assertEquals(R.drawable.speaker_mute_r, image(db.getChildAt(4)));

			assertTrue(((ViewGroup) activity.findViewById(R.id.footer)).getChildAt(0) instanceof AdView);

			// Reload gives request 2.
			ServersActivityTest.click(activity.getWindow().getDecorView(), "Reload");
			await(() -> nagios.requests.size() == 2);
		}
	}

	@Test
	public void reloadsEveryIntervalWhileShownOnly() throws Exception {
		try (FakeNagios nagios = new FakeNagios()) {
			// An interval of "1" makes the list reload repeatedly, so at least two requests arrive
			// soon.
			ActivityController<HostStatusActivity> controller = openHostList(nagios, "1");
			await(() -> nagios.requests.size() >= 2);
			// Paused and resumed again, as under a dialog-style activity, before it is hidden.
			controller.pause().resume().pause().stop();
			int seen = nagios.requests.size();
			// About 1.5 seconds of looper time with the activity stopped; the request count must
			// not change.
			for (int i = 0; i < 150; i++) {
				shadowOf(Looper.getMainLooper()).idle();
				Thread.sleep(10);
			}
			assertEquals(seen, nagios.requests.size());
		}
	}

	@Test
	public void serverWhoseCertificateIsNotTrustedIsRefused() throws Exception {
		try (FakeNagios nagios = FakeNagios.selfSigned()) {
			HostStatusActivity activity = openHostList(nagios, "30").get();
			await(() -> ShadowToast.shownToastCount() > 0);
			// The app refuses the handshake, so the server thread fails while reading the request
			// line, and nothing is recorded.
			assertTrue(nagios.requests.isEmpty());
			assertEquals(0, list(activity).getAdapter().getCount());
		}
	}

	@Test
	public void errorAnswersAndUnreachableServerToast() throws Exception {
		try (FakeNagios nagios = new FakeNagios()) {
			// Set before opening, so even the first answer is the 500 page.
			nagios.status = 500;
			HostStatusActivity activity = openHostList(nagios, "30").get();
			// The toast shows both the reason phrase and the body of the error page.
			await(() -> ShadowToast.showedToast("Internal Server Error"));
			assertTrue(ShadowToast.showedToast("Nagios is down"));
			assertEquals(0, list(activity).getAdapter().getCount());

			// With the server closed the connection is refused, and the app toasts "connection
			// timeout". Closing it again at the end of the try block does nothing.
			nagios.close();
			ShadowToast.reset();
			ServersActivityTest.click(activity.getWindow().getDecorView(), "Reload");
			await(() -> ShadowToast.showedToast("connection timeout"));
			assertEquals(0, list(activity).getAdapter().getCount());
		}
	}
}
