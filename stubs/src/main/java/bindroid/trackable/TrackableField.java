/*
 * Stand-in for bindroid.trackable.TrackableField of the repackaged bindroid data-binding library
 * (not served): a value whose reads are tracked and whose changes notify the bindings.
 */
package bindroid.trackable;

import java.util.Objects;

public class TrackableField<T> extends Trackable {

	private T mValor;

	public TrackableField(T valor) {
		mValor = valor;
	}

	public T get() {
		track();
		return mValor;
	}

	public void set(T valor) {
		if (!Objects.equals(mValor, valor)) {
			mValor = valor;
			updateTrackers();
		}
	}
}
