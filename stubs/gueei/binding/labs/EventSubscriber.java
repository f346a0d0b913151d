// Stand-in for Android-Binding's EventSubscriber, which no registry here serves.
package gueei.binding.labs;

import android.os.Bundle;

public interface EventSubscriber {
	void onEventTriggered(String eventName, Object publisher, Bundle data);
}
