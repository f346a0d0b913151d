/*
 * Holds one host read from the status pages: its name and status, its host row keyed by column
 * title, and its service rows with their titles, plus the ndisabled flag and its list position.
 */
package com.welredex.nagios.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Host {

	public String name;
	public String status;
	public Map<String, String> hostStatusMap = new HashMap<String, String>();
	public List<String> hostStatusTitles;

	public List<String> hostServiceTitles;
	public List<Map<String, String>> hostServiceListMap = new ArrayList<Map<String, String>>();
	public boolean ndisabled = false;
	public int index;

	public Host(String name) {
		this.name = name;
	}

	public Host(String name, String status) {
		this.name = name;
		this.status = status;
	}
}
