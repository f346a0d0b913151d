// Stand-in for Android-Binding's BindingActivity, which no registry here serves: an activity whose
// content view and options menu come from layouts bound to a view model by Binder.
package gueei.binding.app;

import android.app.Activity;
import android.view.Menu;
import android.view.View;

import gueei.binding.Binder;
import gueei.binding.labs.EventAggregator;

public class BindingActivity extends Activity {
	private final EventAggregator eventAggregator = new EventAggregator();
	private int optionsMenuId;

	public View setAndBindRootView(int layoutId, Object model) {
		View root = Binder.inflateView(this, layoutId, null, model);
		setContentView(root);
		return root;
	}

	/**
	 * This stub ignores model; Android-Binding binds menu items to it.
	 */
	public void setAndBindOptionsMenu(int menuId, Object model) {
		optionsMenuId = menuId;
		invalidateOptionsMenu();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		if (optionsMenuId != 0) {
			getMenuInflater().inflate(optionsMenuId, menu);
		}
		return true;
	}

	public EventAggregator getEventAggregator() {
		return eventAggregator;
	}
}
