/*
 * A bindable row for one service of a host, with its name, status, info text, icon and background
 * color, plus the host name that service commands need.
 */
package com.welredex.nagios.viewmodel;

import com.welredex.nagios.Utils;

import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.ObjectObservable;
import gueei.binding.observables.StringObservable;

public class HostServiceChildViewModel {
	public StringObservable Service = new StringObservable("");
	public StringObservable Status = new StringObservable("");
	public StringObservable Info = new StringObservable("");
	public IntegerObservable BackgroudColor = new IntegerObservable(0xff32cd32);
	public ObjectObservable ImageSource = new ObjectObservable();
	public String hostname = "";

	/**
	 * Reads the current Status text, so call it only after Status has been set.
	 */
	public int getStatusColor() {
		return Utils.getStatusColor(Status.get()
				.toString());
	}
}
