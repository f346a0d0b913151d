// Stand-in for Android-Binding's EventAggregator, which no registry here serves: named events
// between an activity and its view models, one aggregator per activity.
package gueei.binding.labs;

import android.content.Context;
import android.os.Bundle;

import gueei.binding.app.BindingActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class EventAggregator {
	private final Map<String, List<EventSubscriber>> subscribers = new HashMap<String, List<EventSubscriber>>();

	/**
	 * Non-BindingActivity contexts throw here; Android-Binding serves any context.
	 */
	public static EventAggregator getInstance(Context context) {
		return ((BindingActivity) context).getEventAggregator();
	}

	public void subscribe(String eventName, EventSubscriber subscriber) {
		if (!subscribers.containsKey(eventName)) {
			subscribers.put(eventName, new ArrayList<EventSubscriber>());
		}
		subscribers.get(eventName).add(subscriber);
	}

	public void publish(String eventName, Object publisher, Bundle data) {
		if (subscribers.containsKey(eventName)) {
			for (EventSubscriber subscriber : new ArrayList<EventSubscriber>(subscribers.get(eventName))) {
				subscriber.onEventTriggered(eventName, publisher, data);
			}
		}
	}
}
