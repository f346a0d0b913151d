/*
 * Builds an observable list of server entries from ServerDB, sorted by name, and turns item clicks
 * into published events. The Servers command rebuilds the list. The two click commands read the
 * entry held in clickedItem or longClickedItem and publish it through eventAggregator, each under
 * its own event name.
 */
package com.welredex.nagios.viewmodel;

import android.content.ContentValues;
import android.view.View;

import com.welredex.nagios.db.ServerDB;

import gueei.binding.Command;
import gueei.binding.collections.ArrayListObservable;
import gueei.binding.observables.ObjectObservable;

import java.util.List;

public class ServersViewModel extends BaseViewModel {

    public ArrayListObservable<ServersChildViewModel> listSource = new ArrayListObservable<ServersChildViewModel> (
            ServersChildViewModel.class);

    public ObjectObservable clickedItem  = new ObjectObservable();
    public ObjectObservable longClickedItem   = new ObjectObservable();

    public Command onItemClicked = new Command() {
        @Override
        public void Invoke(View view, Object... args) {

            ServersChildViewModel msg = (ServersChildViewModel) clickedItem.get();
            eventAggregator.publish("onClickedItem", msg, null);
        }

    };

    public Command onItemLongClicked = new Command() {
        @Override
        public void Invoke(View view, Object... args) {

            ServersChildViewModel msg = (ServersChildViewModel) longClickedItem.get();
            eventAggregator.publish("popupServerNavi", msg, null);
        }

    };


    public Command Servers = new Command() {
        @Override
        public void Invoke(View view, Object... args) {

            // Clearing first means each run replaces the list instead of appending duplicate
            // entries.
            listSource.clear();
            ServerDB db = new ServerDB(context);
            List<ContentValues> list = db.getAllByOrder("name");

            for(ContentValues server:list) {

                ServersChildViewModel vm = new ServersChildViewModel();

                vm.server = server;

                // A server whose name is empty is titled by its domain. A null name does not equal
                // the empty string, so it takes the else branch and sets a null title.
                if ("".equals(server.getAsString("name"))) {
                    vm.title.set(server.getAsString("domain"));

                } else {
                    vm.title.set(server.getAsString("name"));
                }

                listSource.add(vm);
            }
        }

    };

}
