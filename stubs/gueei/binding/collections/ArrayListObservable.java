// Stand-in for Android-Binding's ArrayListObservable, which no registry here serves: a list that
// tells the list views bound to it when rows are added or cleared.
package gueei.binding.collections;

import java.util.ArrayList;
import java.util.List;

/**
 * Only add and clear notify here, unlike Android-Binding.
 */
public class ArrayListObservable<T> extends ArrayList<T> {
	private final List<Runnable> observers = new ArrayList<Runnable>();

	public ArrayListObservable(Class<T> type) {
	}

	@Override
	public boolean add(T item) {
		super.add(item);
		changed();
		return true;
	}

	@Override
	public void clear() {
		super.clear();
		changed();
	}

	public void subscribe(Runnable observer) {
		observers.add(observer);
	}

	private void changed() {
		for (Runnable observer : observers) {
			observer.run();
		}
	}
}
