// Stand-in for Android-Binding's StringObservable, which no registry here serves.
package gueei.binding.observables;

import gueei.binding.Observable;

public class StringObservable extends Observable<String> {
	public StringObservable() {
		super(null);
	}

	public StringObservable(String value) {
		super(value);
	}
}
