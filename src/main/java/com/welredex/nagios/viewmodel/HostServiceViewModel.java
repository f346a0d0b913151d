/*
 * Drives the screen for one host's services. HostService picks a host from the shared
 * NagiosApplication.hosts list by selectedIndex, fetches that host's status.cgi page with basic
 * auth, parses the service table into the Host and rebuilds listSource from it. Off and On post
 * host-level commands to cmd.cgi, and OffService and OnService post service-level commands for the
 * row held in clickedItem. Every request reports progress through the event aggregator with
 * _loading, _unloading and _dialog events, and a 200 reply is shown as a long toast with
 * successMessage appended. _host and _hostName are static, so all instances share the host of the
 * last load.
 */
package com.welredex.nagios.viewmodel;

import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.widget.ListView;

import com.welredex.nagios.R;
import com.welredex.nagios.application.NagiosApplication;
import com.welredex.nagios.model.Host;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import gueei.binding.Command;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.ObjectObservable;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.Header;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HostServiceViewModel extends BaseViewModel {
	public ListView serviceListView;
	/**
	 * Appended to the server's HTML reply before it is turned into a Spanned for a success toast.
	 */
	public String successMessage = "<h1> success!! </h1>";
	/**
	 * A decimal string index into NagiosApplication.hosts, parsed with Integer.parseInt by
	 * HostService, so it must hold a number before that command runs.
	 */
	public String selectedIndex;
	/**
	 * Written by HostService and read by the parse callback and by Off and On, which therefore act
	 * on whichever host was loaded last; _hostName stays empty until the first load.
	 */
	public static Host _host;
	public static String _hostName = "";

	public HostServiceViewModel() {
		super();
	}

	/**
	 * Bound list of service rows; loadListSource clears and refills it after each successful load.
	 */
	public ArrayListObservable<HostServiceChildViewModel> listSource = new ArrayListObservable<HostServiceChildViewModel>(
			HostServiceChildViewModel.class);

	/**
	 * The row the user last tapped; onItemClicked and serviceOnOff both read it, so a service
	 * command acts on the row that opened the popup.
	 */
	public ObjectObservable clickedItem = new ObjectObservable();

	public Command onItemClicked = new Command() {
		@Override
		public void Invoke(View view, Object... args) {
			HostServiceChildViewModel hsvm = (HostServiceChildViewModel) clickedItem
					.get();
			// Publishes the tapped row itself, so whatever handles "popup" gets the same object
			// that OffService and OnService later read back through clickedItem.
			eventAggregator.publish("popup", hsvm, null);
		}

	};

	public Command Reload = new Command() {
		public void Invoke(View view, Object... args) {
			// HostService ignores its arguments, so passing nulls is enough to reload the current
			// selectedIndex.
			HostService.Invoke(null, null);
		}
	};

	public Command Back = new Command() {
		public void Invoke(View view, Object... args) {
			// Set before finishing so that the host list's next load skips its _loading event,
			// because HostStatusViewModel checks this flag in onStart.
			app.refreshHostStatus = true;
			eventAggregator.publish("_finish", null, null);
		}
	};

	public Command HostService = new Command() {
		public void Invoke(View view, Object... args) {
			// With no hosts loaded there is nothing to index into, so the user is sent back to the
			// server list instead of a request being made.
			if (NagiosApplication.hosts.size() <= 0) {
				eventAggregator.publish("_toast", "Please Reload", null);
				eventAggregator.publish("goto_servers", null, null);
			} else {

				// For example, a selectedIndex of "2" picks the third Host in the list.
				_host = NagiosApplication.hosts
						.get(Integer.parseInt(selectedIndex));
				Log.d("host %%", "" + _host);
				_hostName = _host.name;
				eventAggregator.publish("_set_title", _hostName, null);

				// Disables the library's NoHttpResponseException workaround and uses ports 80 and
				// 443 for http and https.
				AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
				RequestParams params = new RequestParams();
				client.setBasicAuth(app.username, app.password);

				String user_pass = app.username + ":" + app.password;

				// NO_WRAP keeps Base64 from adding a line break, which would otherwise end up
				// inside the header value.
				String encodedAuth = new String(Base64.encode(
						user_pass.getBytes(), Base64.NO_WRAP));

				client.addHeader("Authorization", "Basic " + encodedAuth); // USER/PASS
				client.setUserAgent(app.useragent);

				// URLEncoder turns a host name such as "web 1" into "web+1", so names with spaces
				// or symbols stay in the query string.
				client.get(app.base_url() + "/status.cgi?host="
						+ URLEncoder.encode(_hostName),
						params, new AsyncHttpResponseHandler() {
							@Override
							public void onFinish() {
								// Runs after either success or failure, so the dialog is dismissed
								// either way.
								eventAggregator.publish("_dialog", "dismiss",
										null);
							}

							@Override
							public void onStart() {
								eventAggregator.publish("_loading", null, null);
							}

							@Override
							public void onFailure(int statusCode,
									Header[] headers, byte[] responseBody,
									Throwable error) {
								eventAggregator.publish("_unloading", null, null);
							}

							@Override
							public void onSuccess(int statusCode,
									Header[] headers, byte[] responseBody) {
								eventAggregator.publish("_unloading", null, null);

								// Any other success code leaves the Host and listSource as they
								// were.
								if (statusCode == 200) {
									parse(_host, new String(responseBody));
									loadListSource();
								}
							}

							// Builds one row per parsed service map. The column positions depend
							// on how many titles the table has: with at most 7 titles, service,
							// status and info come from columns 1, 2 and 6; with more, each shifts
							// right to 2, 3 and 7. For example, 8 titles take Service from title
							// 2.
							private void loadListSource() {
								listSource.clear();
								for (Map<String, String> _map : _host.hostServiceListMap) {
									HostServiceChildViewModel hvm = new HostServiceChildViewModel();
									if (_host.hostServiceTitles.size() <= 7) {
										hvm.Service.set(_map
												.get(_host.hostServiceTitles
														.get(1)));
										hvm.Status
												.set(_map
														.get(_host.hostServiceTitles
																.get(2)));
										hvm.Info.set(_map
												.get(_host.hostServiceTitles
														.get(6)));
									} else {
										hvm.Service.set(_map
												.get(_host.hostServiceTitles
														.get(2)));
										hvm.Status
												.set(_map
														.get(_host.hostServiceTitles
																.get(3)));
										hvm.Info.set(_map
												.get(_host.hostServiceTitles
														.get(7)));
									}

									// parse writes an ndisabled entry at the second cell of every
									// data row, so each stored map has this key.
									if (_map.get("ndisabled").equals("true"))
										hvm.ImageSource
												.set(R.drawable.speaker_mute_r);
									else
										hvm.ImageSource
												.set(R.drawable.speaker);
									// Must come after Status.set, because getStatusColor reads the
									// status text.
									hvm.BackgroudColor.set(hvm
											.getStatusColor());

									// Kept on the row so serviceOnOff sends the host the row came
									// from rather than reading the static _host.
									hvm.hostname = _host.name;

									listSource.add(hvm);
								}
							}

							/**
							 * Reads the service table of the host page; the
							 * first row holds the column titles.
							 */
							private void parse(Host host, String content) {
								Document doc = Jsoup.parse(content);
								// Takes every row of the status tables inside a body with class
								// status; the first row that passes the cell-count test is treated
								// as the title row.
								Elements els = doc
										.select("html body.status table.status tr");

								int line = 0;
								// Titles are rebuilt and old service rows cleared, so a reload
								// replaces the list instead of adding to it.
								host.hostServiceTitles = new ArrayList<String>();
								host.hostServiceListMap.clear();
								for (Element e : els) {
									// Rows with two cells or fewer are skipped and do not advance
									// line, so they can never become the title row.
									if (e.children().size() > 2) {
										int count = 0;
										Map<String, String> _map = new HashMap<String, String>();
										for (Element _e : e.children()) {

											// Non-breaking spaces are turned into plain spaces
											// first, because trim does not remove them.
											String _text = _e.text().replace(
													'\u00A0', ' ').trim();

											if (line == 0) {
												host.hostServiceTitles
														.add(_text);
											} else {
												// Only the second cell is checked for the image
												// path; finding it anywhere in that cell's HTML sets
												// ndisabled to "true".
												if (count == 1) {
													if (_e.html()
															.contains(
																	"/nagios/images/ndisabled.gif"))
														_map.put("ndisabled",
																"true");
													else
														_map.put("ndisabled",
																"false");
												}

												// Each cell is keyed by the title in the same
												// column, so titles that repeat share one key and
												// the later cell wins.
												_map.put(host.hostServiceTitles
														.get(count), _text);
											}
											count++;
										}
										// The title row leaves the map empty, so only data rows
										// are stored.
										if (_map.size() != 0)
											host.hostServiceListMap.add(_map);
										line++;
									}
								}
							}
						});
			}
		}
	};

	public Command Off = new Command() {
		public void Invoke(View view, Object... args) {
			AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
			RequestParams params = new RequestParams();
			// Off and On differ only in cmd_typ, which is 29 here and 28 in On; both target the
			// static _hostName.
			params.put("cmd_typ", "29");
			params.put("cmd_mod", "2");
			params.put("host", _hostName);
			params.put("ahas", "on");
			params.put("btnSubmit", "Commit");
			client.setBasicAuth(app.username, app.password);

			String user_pass = app.username + ":" + app.password;

			String encodedAuth = new String(Base64.encode(user_pass.getBytes(),
					Base64.NO_WRAP));

			client.addHeader("Authorization", "Basic " + encodedAuth); // USER/PASS
			client.setUserAgent(app.useragent);
			client.post(app.base_url() + "/cmd.cgi", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onFinish() {
							eventAggregator.publish("_dialog", "dismiss", null);
						}

						@Override
						public void onStart() {
							eventAggregator.publish("_loading", null, null);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							eventAggregator.publish("_unloading", null, null);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							eventAggregator.publish("_unloading", null, null);

							// The server's HTML reply is shown with successMessage appended, as a
							// single Spanned.
							if (statusCode == 200) {
								String _back = new String(responseBody);
								Spanned sp = Html.fromHtml(_back
										+ successMessage);
								eventAggregator.publish("_toast_long", sp, null);
							}
						}
					});
		}
	};

	public Command On = new Command() {
		public void Invoke(View view, Object... args) {
			AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
			RequestParams params = new RequestParams();
			// The same request as Off except that cmd_typ is 28.
			params.put("cmd_typ", "28");
			params.put("cmd_mod", "2");
			params.put("host", _hostName);
			params.put("ahas", "on");
			params.put("btnSubmit", "Commit");
			client.setBasicAuth(app.username, app.password);

			String user_pass = app.username + ":" + app.password;

			String encodedAuth = new String(Base64.encode(user_pass.getBytes(),
					Base64.NO_WRAP));

			client.addHeader("Authorization", "Basic " + encodedAuth); // USER/PASS
			client.setUserAgent(app.useragent);
			client.post(app.base_url() + "/cmd.cgi", params,
					new AsyncHttpResponseHandler() {
						@Override
						public void onFinish() {
							eventAggregator.publish("_dialog", "dismiss", null);
						}

						@Override
						public void onStart() {
							eventAggregator.publish("_loading", null, null);
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							eventAggregator.publish("_unloading", null, null);
						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							eventAggregator.publish("_unloading", null, null);

							if (statusCode == 200) {
								String _back = new String(responseBody);
								Spanned sp = Html.fromHtml(_back
										+ successMessage);
								eventAggregator.publish("_toast_long", sp, null);
							}
						}
					});
		}
	};

	public Command OffService = new Command() {
		public void Invoke(View view, Object... args) {
			// The popup is closed right after the request starts, without waiting for the reply.
			serviceOnOff("off");
			eventAggregator.publish("popup_close", null, null);
		}
	};

	public Command OnService = new Command() {
		public void Invoke(View view, Object... args) {
			serviceOnOff("on");
			eventAggregator.publish("popup_close", null, null);
		}
	};

	/**
	 * Any value other than "on" sends cmd_typ 23, and "on" sends 22. The host and service come
	 * from the tapped row, so clickedItem must hold a row before this runs.
	 */
	protected void serviceOnOff(String onoff) {
		AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
		RequestParams params = new RequestParams();
		HostServiceChildViewModel hsvm = (HostServiceChildViewModel) clickedItem
				.get();
		if ("on".equals(onoff))
			params.put("cmd_typ", "22");
		else
			params.put("cmd_typ", "23");
		params.put("cmd_mod", "2");
		params.put("host", hsvm.hostname);
		params.put("service", hsvm.Service.get());
		params.put("btnSubmit", "Commit");
		client.setBasicAuth(app.username, app.password);

		String user_pass = app.username + ":" + app.password;

		String encodedAuth = new String(Base64.encode(user_pass.getBytes(),
				Base64.NO_WRAP));

		client.addHeader("Authorization", "Basic " + encodedAuth); // USER/PASS
		client.setUserAgent(app.useragent);
		client.post(app.base_url() + "/cmd.cgi", params,
				new AsyncHttpResponseHandler() {
					@Override
					public void onFinish() {
						eventAggregator.publish("_dialog", "dismiss", null);
					}

					@Override
					public void onStart() {
						eventAggregator.publish("_loading", null, null);
					}

					@Override
					public void onFailure(int statusCode, Header[] headers,
							byte[] responseBody, Throwable error) {
						eventAggregator.publish("_unloading", null, null);
						// On failure the reply body, if there is one, is shown as HTML, and the
						// error message follows as a short toast.
						if (responseBody != null) {
							String _back = new String(responseBody);
							if (_back != null) {
								Spanned sp = Html.fromHtml(_back);
								eventAggregator.publish("_toast_long", sp, null);
							}
						}

						if (error != null) {
							eventAggregator.publish(
									"_toast", error.getMessage(), null);
						}
					}

					@Override
					public void onSuccess(int statusCode, Header[] headers,
							byte[] responseBody) {
						eventAggregator.publish("_unloading", null, null);

						if (statusCode == 200) {
							String _back = new String(responseBody);
							Spanned sp = Html.fromHtml(_back + successMessage);
							eventAggregator.publish("_toast_long", sp, null);
						}
					}
				});
	}
}
