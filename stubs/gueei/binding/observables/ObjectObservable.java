// Stand-in for Android-Binding's ObjectObservable, which no registry here serves.
package gueei.binding.observables;

import gueei.binding.Observable;

public class ObjectObservable extends Observable<Object> {
	public ObjectObservable() {
		super(null);
	}
}
