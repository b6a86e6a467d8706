/*
 * Stand-in for bindroid.trackable.Trackable of the repackaged bindroid data-binding library
 * (not served by any registry). A Trackable read inside UiBinder's evaluation of a bound getter
 * (track) is watched by that binding; updateTrackers makes every watching binding evaluate again.
 */
package bindroid.trackable;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

public class Trackable {

	private static final ThreadLocal<Set<Trackable>> sLidos = new ThreadLocal<Set<Trackable>>();

	private final List<Runnable> mObservadores = new CopyOnWriteArrayList<Runnable>();

	public void track() {
		Set<Trackable> lidos = sLidos.get();
		if (lidos != null)
			lidos.add(this);
	}

	public void updateTrackers() {
		for (Runnable observador : mObservadores)
			observador.run();
	}

	/** Runs the evaluation and returns the Trackables it read. */
	public static Set<Trackable> collect(Runnable avaliacao) {
		Set<Trackable> anterior = sLidos.get();
		Set<Trackable> lidos = new LinkedHashSet<Trackable>();
		sLidos.set(lidos);
		try {
			avaliacao.run();
		} finally {
			sLidos.set(anterior);
		}
		return lidos;
	}

	public void observe(Runnable observador) {
		mObservadores.add(observador);
	}

	public void unobserve(Runnable observador) {
		mObservadores.remove(observador);
	}
}
