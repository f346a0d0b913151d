/*
 * A bindable row for one host in the host list, filled from a Host. It carries name and status
 * text, speaker and computer icons, a background color and a 1-based position label.
 */
package com.welredex.nagios.viewmodel;

import com.welredex.nagios.R;
import com.welredex.nagios.Utils;
import com.welredex.nagios.model.Host;

import gueei.binding.observables.IntegerObservable;
import gueei.binding.observables.ObjectObservable;
import gueei.binding.observables.StringObservable;

public class HostStatusChildViewModel {
	public Host host;
	public ObjectObservable ImageSource = new ObjectObservable();
	public StringObservable Hostname = new StringObservable();
	public StringObservable Status = new StringObservable();
	public IntegerObservable BackgroudColor = new IntegerObservable(0xff32cd32);
	public ObjectObservable ImageSourceCom = new ObjectObservable();
	public StringObservable Index = new StringObservable();
	
	/**
	 * Name and status are copied once here, so later changes to the Host do not reach the row.
	 */
	public HostStatusChildViewModel(Host host) {
		this.host = host;
		this.Hostname.set(host.name);
		this.Status.set(host.status);
	}

	public int getBackgroundColor() {
		return Utils.getStatusColor(Status.get().toString());
	}

	/**
	 * Picks the icon from the upper-cased status: DOWN is checked first, then WARNING, and
	 * anything else falls back to computer_b_s. For example, "Down" gives computer_r_s.
	 */
	public int getImageSourceCom() {
		String strStatus = "";
		if (Status.get().toString() != null)
			strStatus = Status.get().toString().toUpperCase();

		int id = 0;
		if (strStatus.contains("DOWN"))
			id = R.drawable.computer_r_s;
		else if (strStatus.contains("WARNING"))
			id = R.drawable.computer_y_s;
		else
			id = R.drawable.computer_b_s;

		return id;
	}
}
