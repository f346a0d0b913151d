// Stand-in for Android-Binding's gueei.binding.Observable, which no registry here serves: a value
// that tells the views bound to it when it changes.
package gueei.binding;

import java.util.ArrayList;
import java.util.List;

public class Observable<T> {
	private T value;
	private final List<Runnable> observers = new ArrayList<Runnable>();

	public Observable(T value) {
		this.value = value;
	}

	public T get() {
		return value;
	}

	public void set(T value) {
		this.value = value;
		for (Runnable observer : observers) {
			observer.run();
		}
	}

	public void subscribe(Runnable observer) {
		observers.add(observer);
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
