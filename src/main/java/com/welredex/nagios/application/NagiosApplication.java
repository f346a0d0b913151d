/*
 * Process-wide holder for the current server's connection settings, host list and view model,
 * reached through the Application object. hosts is static, so it is shared by every instance.
 */
package com.welredex.nagios.application;

import android.app.Application;

import com.welredex.nagios.model.Host;
import com.welredex.nagios.viewmodel.ServersChildViewModel;

import gueei.binding.Binder;

import java.util.ArrayList;
import java.util.List;

public class NagiosApplication extends Application {
	
	public ServersChildViewModel serversChildViewModel;	
	public static List<Host> hosts= new ArrayList<Host>();
	public String base_domain = "";
	public String base_path = "";
	public String username = "";
	public String password = "";
	public boolean refreshHostStatus = false;
	public String selectedIndex;
	public String useragent = "";
	public String interval_time = "";
	public String ad_id = "ca-app-pub-XXXXXXXXXXXXXXXX/XXXXXXXXXX";

	public String base_url(){
		// Joins with a single slash, so domain "host" and path "nagios" give "host/nagios". A
		// trailing slash on base_domain is kept, which makes two slashes.
		return base_domain + "/"+ base_path;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Binder is initialised once with the application, before any activity is created.
		Binder.init(this);		
	}

}
