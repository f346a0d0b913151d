// Stand-in for Android-Binding's IntegerObservable, which no registry here serves.
package gueei.binding.observables;

import gueei.binding.Observable;

public class IntegerObservable extends Observable<Integer> {
	public IntegerObservable(int value) {
		super(value);
	}
}
