/*
 * Holds one server row together with an observable title for display in a list entry.
 */
package com.welredex.nagios.viewmodel;

import android.content.ContentValues;

import gueei.binding.observables.StringObservable;

public class ServersChildViewModel {


    public StringObservable title = new StringObservable();
    public ContentValues  server;

    public ServersChildViewModel() {
    }

}
