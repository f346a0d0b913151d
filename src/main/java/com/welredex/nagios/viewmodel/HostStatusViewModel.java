/*
 * Loads the list of all hosts. Hosts fetches status.cgi for every host group in host-detail style
 * with no row limit, parses the host table into new Host objects in the static
 * NagiosApplication.hosts, and then rebuilds listSource from them. Tapping a row publishes
 * loadStatus with the host's index. app.refreshHostStatus, which HostServiceViewModel's Back sets,
 * suppresses the loading event for one load.
 */
package com.welredex.nagios.viewmodel;

import android.text.Html;
import android.text.Spanned;
import android.util.Base64;
import android.view.View;

import com.welredex.nagios.R;
import com.welredex.nagios.application.NagiosApplication;
import com.welredex.nagios.model.Host;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import gueei.binding.Command;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.ObjectObservable;

import java.net.ConnectException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.Header;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.select.Elements;

public class HostStatusViewModel extends BaseViewModel {

	public HostStatusViewModel() {
		super();
	}

	public ArrayListObservable<HostStatusChildViewModel> listSource = new ArrayListObservable<HostStatusChildViewModel>(
			HostStatusChildViewModel.class);

	public ObjectObservable clickedItem = new ObjectObservable();

	public Command onItemClicked = new Command() {
		public void Invoke(View view, Object... args) {
			HostStatusChildViewModel hvm = (HostStatusChildViewModel) clickedItem
					.get();

			// parse adds a Host for every data row and sets index to line - 1, so index equals the
			// host's position in NagiosApplication.hosts.
			eventAggregator.publish("loadStatus", hvm.host.index + "", null);
		}
	};

	public Command Reload = new Command() {
		public void Invoke(View view, Object... args) {
			// Reload just re-runs Hosts with the same arguments.
			Hosts.Invoke(view, args);
		}
	};

	public Command Hosts = new Command() {
		public void Invoke(View view, Object... args) {
			AsyncHttpClient client = new AsyncHttpClient(false, 80, 443);
			RequestParams params = new RequestParams();
			client.setBasicAuth(app.username, app.password);

			String user_pass = app.username + ":" + app.password;

			String encodedAuth = new String(Base64.encode(user_pass.getBytes(),
					Base64.NO_WRAP));

			client.addHeader("Authorization", "Basic " + encodedAuth); // USER/PASS
			client.setUserAgent(app.useragent);
			client.get(app.base_url()
					+ "/status.cgi?hostgroup=all&style=hostdetail&limit=0",
					params, new AsyncHttpResponseHandler() {
						@Override
						public void onFinish() {
							eventAggregator.publish("_dialog", "dismiss", null);
						}

						@Override
						public void onStart() {
							// The loading event is skipped once when the flag is set, and then the
							// flag is cleared so that later loads show it again.
							if (!app.refreshHostStatus) {
								eventAggregator.publish("_loading", null, null);
							}
							app.refreshHostStatus = false;
						}

						@Override
						public void onFailure(int statusCode, Header[] headers,
								byte[] responseBody, Throwable error) {
							eventAggregator.publish("_unloading", null, null);
							// On failure the reply body is shown as HTML and the error message as
							// a short toast, and a ConnectException adds a further "connection
							// timeout" toast.
							if (responseBody != null) {
								String _message = new String(responseBody);
								if (_message != null) {
									Spanned sp = Html.fromHtml(_message);
									eventAggregator.publish("_toast_long", sp, null);
								}
							}

							if (error != null) {
								eventAggregator.publish("_toast",
										error.getMessage(), null);
							}

							if (error instanceof ConnectException) {
								eventAggregator.publish("_toast",
										"connection timeout", null);
							}

						}

						@Override
						public void onSuccess(int statusCode, Header[] headers,
								byte[] responseBody) {
							String _message = new String(responseBody);

							eventAggregator.publish("_unloading", null, null);

							if (statusCode == 200) {
								// The list is replaced only on a 200 reply, so a failed or non-200
								// load keeps the previous hosts.
								NagiosApplication.hosts = new ArrayList<Host>();
								parse(_message);
								loadListSource();
							}
						}

						private void loadListSource() {
							listSource.clear();
							int index = 0;
							for (Host _host : NagiosApplication.hosts) {
								HostStatusChildViewModel hvm = new HostStatusChildViewModel(
										_host);
								if (_host.ndisabled)
									hvm.ImageSource
											.set(R.drawable.speaker_mute_r);
								else
									hvm.ImageSource.set(R.drawable.speaker);
								hvm.BackgroudColor.set(hvm.getBackgroundColor());
								hvm.ImageSourceCom.set(hvm.getImageSourceCom());
								// Pre-increment makes the label 1-based ("1" for the first row),
								// while host.index is 0-based.
								hvm.Index.set(++index + "");
								listSource.add(hvm);
							}
						}

						/**
						 * Reads the host table of the status page; the first
						 * row holds the column titles.
						 */
						private void parse(String content) {
							Document doc = null;
							if (content == null) {
								eventAggregator.publish("_toast_long",
										"Can not get Contents", null);
								return;
							} else {
								doc = Jsoup.parse(content);
							}

							// Unlike the service page, this selector requires a div and a tbody
							// between the body and the rows.
							Elements els = doc
									.select("html body.status div table.status tbody tr");

							int line = 0;
							List<String> titles = new ArrayList<String>();
							for (Element e : els) {
								if (e.children().size() > 2) {
									int count = 0;
									boolean ndisabled = false;
									Map<String, String> _map = new HashMap<String, String>();
									for (Element _e : e.children()) {
										String _text = _e.text().replace(
												'\u00A0', ' ').trim();
										if (line == 0) {
											titles.add(_text);
										} else {

											// Here the first cell is checked for the image path,
											// whereas the service table checks the second.
											if (count == 0) {
												if (_e.html()
														.contains(
																"/nagios/images/ndisabled.gif")) {
													ndisabled = true;
												}
											}

											// A cell beyond the number of titles is not stored; it
											// triggers an "error" toast, and the row is still
											// kept.
											try {
												String _title = titles
														.get(count);
												_map.put(_title, _text);
											} catch (IndexOutOfBoundsException ex) {
												ex.printStackTrace();
												eventAggregator.publish("_toast_long",
														"error", null);
											}

										}
										count++;
									}

									Host _host = null;
									if (_map.size() != 0) {
										// The name always comes from column 0. The status comes
										// from column 2 when there are 6 or more titles, and
										// otherwise from column 1; for example, 7 titles take the
										// status from title 2.
										if (titles.size() >= 6)
											_host = new Host(
													_map.get(titles.get(0)),
													_map.get(titles.get(2)));
										else
											_host = new Host(
													_map.get(titles.get(0)),
													_map.get(titles.get(1)));

										// Every Host from one load shares this same titles list.
										_host.hostStatusTitles = titles;
										_host.hostStatusMap = _map;
										_host.index = line - 1;
										_host.ndisabled = ndisabled;

										NagiosApplication.hosts.add(_host);
									}
									line++;
								}
							}
						}
					});
		}
	};
}
