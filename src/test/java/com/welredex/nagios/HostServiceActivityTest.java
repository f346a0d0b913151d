/*
 * Tests the services screen of one host. Each test reaches it through the real host list: stored
 * server, tap, then tap on db01. Against FakeNagios that makes the host list request 1 and the
 * services request 2, so the first request a test provokes is number 3. The post helper waits for
 * a cmd.cgi POST and its toast, then checks it and decodes its form. Some of the view helpers come
 * from the other activity tests.
 */
package com.welredex.nagios;

import static com.welredex.nagios.FakeNagios.await;
import static com.welredex.nagios.HostStatusActivityTest.color;
import static com.welredex.nagios.HostStatusActivityTest.image;
import static com.welredex.nagios.HostStatusActivityTest.list;
import static com.welredex.nagios.HostStatusActivityTest.row;
import static com.welredex.nagios.HostStatusActivityTest.text;
import static com.welredex.nagios.ServersActivityTest.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.welredex.nagios.application.NagiosApplication;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HostServiceActivityTest {
	/**
	 * Kept in a field so a test can bring the host list back after leaving the services screen.
	 */
	private ActivityController<HostStatusActivity> hosts;

	/** Opens the host list of the fake Nagios and taps its second host, db01. */
	private HostServiceActivity openServices(FakeNagios nagios) throws Exception {
		hosts = HostStatusActivityTest.openHostList(nagios, "30");
		ListView hostList = list(hosts.get());
		await(() -> hostList.getAdapter().getCount() == 2);
		// Position 1 is db01, the second row of hosts.html.
		hostList.performItemClick(null, 1, 1);
		Intent next = shadowOf(hosts.get()).getNextStartedActivity();
		// The host list is paused and stopped as when it is covered. The interval test shows it
		// then stops reloading, which keeps the request counts that follow exact.
		hosts.pause().stop();
		HostServiceActivity activity = Robolectric.buildActivity(HostServiceActivity.class, next).setup().get();
		// Request 2 is status.cgi?host=db01, which gets services.html with its two services.
		await(() -> list(activity).getAdapter().getCount() == 2);
		return activity;
	}

	private static Map<String, String> form(String body) throws Exception {
		Map<String, String> fields = new HashMap<String, String>();
		for (String pair : body.split("&")) {
			// The limit of 2 keeps any '=' inside the value. For example
			// "service=HTTP&btnSubmit=Commit" gives service=HTTP and btnSubmit=Commit. A pair
			// without '=' throws.
			String[] field = pair.split("=", 2);
			fields.put(field[0], URLDecoder.decode(field[1], "UTF-8"));
		}
		return fields;
	}

	/** Waits for the count-th request, a POST to cmd.cgi whose answer is toasted, and gives its form. */
	private static Map<String, String> post(FakeNagios nagios, int count) throws Exception {
		// Both the count and the toast are awaited, since the toast appears only once the answer
		// has been handled. String.valueOf turns a missing toast into "null" rather than throwing.
		await(() -> nagios.requests.size() == count
				&& String.valueOf(ShadowToast.getTextOfLatestToast()).contains("success!!"));
		FakeNagios.Request request = nagios.last();
		assertEquals("POST", request.method);
		assertTrue(request.uri, request.uri.endsWith("/nagios/cgi-bin/cmd.cgi"));
		assertTrue(ShadowToast.getTextOfLatestToast().contains(FakeNagios.ANSWER));
		// Clearing the toasts makes the next call wait for a new toast instead of matching this
		// one.
		ShadowToast.reset();
		return form(request.body);
	}

	@Test
	public void servicesOfTheTappedHostAreListed() throws Exception {
		try (FakeNagios nagios = new FakeNagios()) {
			HostServiceActivity activity = openServices(nagios);
			FakeNagios.Request request = nagios.last();
			assertTrue(request.uri, request.uri.endsWith("/nagios/cgi-bin/status.cgi?host=db01"));
			assertTrue(request.authorization.startsWith("Basic "));
			assertEquals("db01", activity.getTitle());

			ListView list = list(activity);
			ViewGroup http = row(list, 0);
			// Child 0 of a row holds the texts (name, status, information), and child 1 is the
			// notification icon.
			ViewGroup texts = (ViewGroup) http.getChildAt(0);
			assertEquals("HTTP", text(texts, 0));
			assertEquals("CRITICAL", text(texts, 1));
			assertEquals(Utils.getStatusColor("CRITICAL"), color(texts.getChildAt(1)));
			assertEquals("Connection refused", text(texts, 2));
			assertEquals(R.drawable.speaker_mute_r, image(http.getChildAt(1)));
			ViewGroup ping = row(list, 1);
			assertEquals("PING", text((ViewGroup) ping.getChildAt(0), 0));
			assertEquals(R.drawable.speaker, image(ping.getChildAt(1)));
			// The banner in the footer is the one that the base's onDestroy destroys.
			assertSame(((ViewGroup) activity.findViewById(R.id.footer)).getChildAt(0), ((BaseBindingActivity) activity).adView);

			click(activity.getWindow().getDecorView(), "Reload");
			// Reload must send a third request, after the host list and the services.
			await(() -> nagios.requests.size() == 3);
		}
	}

	@Test
	public void backReturnsToTheHostListWhichReloads() throws Exception {
		try (FakeNagios nagios = new FakeNagios()) {
			HostServiceActivity activity = openServices(nagios);
			click(activity.getWindow().getDecorView(), "Back");
			assertTrue(activity.isFinishing());
			// Restarting the host list reloads it, so request 3 is the hostgroup=all query again.
			hosts.restart().resume();
			await(() -> nagios.requests.size() == 3);
			assertTrue(nagios.last().uri.contains("hostgroup=all"));
		}
	}

	@Test
	public void serviceNotificationsSwitchFromItsPopup() throws Exception {
		try (FakeNagios nagios = new FakeNagios()) {
			HostServiceActivity activity = openServices(nagios);
			ListView list = list(activity);
			// Row 0 is HTTP, which opens its popup.
			list.performItemClick(null, 0, 0);
			AlertDialog popup = ServersActivityTest.dialog();
			TextView status = popup.findViewById(R.id.status);
			assertEquals("HTTP", ((TextView) popup.findViewById(R.id.service)).getText().toString());
			assertEquals("CRITICAL", status.getText().toString());
			assertEquals(Utils.getStatusColor("CRITICAL"), color(status));
			assertEquals("Connection refused", ((TextView) popup.findViewById(R.id.info)).getText().toString());

			// The popup closes at once, before the POST's answer arrives.
			click(popup.getWindow().getDecorView(), "On");
			assertFalse(popup.isShowing());
			Map<String, String> on = post(nagios, 3);
			// On and Off send different cmd_typ values for the same service form; the values
			// checked here come from the app as it stands.
			assertEquals("22", on.get("cmd_typ"));
			assertEquals("2", on.get("cmd_mod"));
			assertEquals("db01", on.get("host"));
			assertEquals("HTTP", on.get("service"));
			assertEquals("Commit", on.get("btnSubmit"));

			// The popup for the second row, PING, where Off is tapped; that POST is request 4.
			list.performItemClick(null, 1, 1);
			click(ServersActivityTest.dialog().getWindow().getDecorView(), "Off");
			Map<String, String> off = post(nagios, 4);
			assertEquals("23", off.get("cmd_typ"));
			assertEquals("PING", off.get("service"));
		}
	}

	@Test
	public void hostNotificationsSwitchFromTheServicesScreen() throws Exception {
		try (FakeNagios nagios = new FakeNagios()) {
			HostServiceActivity activity = openServices(nagios);
			View screen = activity.getWindow().getDecorView();
			// The On and Off buttons of the screen itself, not of a popup, act on the host. Its
			// form carries ahas but no service.
			click(screen, "On");
			Map<String, String> on = post(nagios, 3);
			assertEquals("28", on.get("cmd_typ"));
			assertEquals("2", on.get("cmd_mod"));
			assertEquals("db01", on.get("host"));
			assertEquals("on", on.get("ahas"));
			assertEquals("Commit", on.get("btnSubmit"));

			click(screen, "Off");
			assertEquals("29", post(nagios, 4).get("cmd_typ"));
		}
	}

	@Test
	public void withNoHostsLoadedItSendsBackToTheServerList() {
		// Empties the shared host list of the application, as if no host list had been loaded yet.
		NagiosApplication.hosts.clear();
		HostServiceActivity activity = Robolectric.setupActivity(HostServiceActivity.class);
		assertEquals("Please Reload", ShadowToast.getTextOfLatestToast());
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(ServersActivity.class.getName(), next.getComponent().getClassName());
	}
}
