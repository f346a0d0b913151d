/*
 * Shared base for view models, holding the event aggregator they publish UI events through, a
 * context and the application object.
 */
package com.welredex.nagios.viewmodel;

import android.content.Context;

import com.welredex.nagios.application.NagiosApplication;

import gueei.binding.labs.EventAggregator;

public class BaseViewModel {
	public EventAggregator eventAggregator;
	public Context context;

	// Application
	public NagiosApplication app;

	public void setEventAggregator(EventAggregator ea) {
		this.eventAggregator = ea;
	}
}
