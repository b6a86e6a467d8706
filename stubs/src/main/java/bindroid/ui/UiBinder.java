/*
 * Stand-in for bindroid.ui.UiBinder of the repackaged bindroid data-binding library (not served).
 * Binds a view property (e.g. "Text" -> setText) to a bean property of a model (get<Name>, and
 * set<Name> for TWO_WAY from an EditText) by reflection. The getter is evaluated while tracking
 * the Trackables it reads; when one of them changes the view is updated on the main thread.
 */
package bindroid.ui;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;

import bindroid.BindingMode;
import bindroid.converters.ToStringConverter;
import bindroid.trackable.Trackable;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;

public final class UiBinder {

	private UiBinder() {
	}

	public static void bind(Activity activity, int viewId, String viewProperty, Object source, String sourceProperty,
							BindingMode mode, ToStringConverter converter) {
		bind(activity.findViewById(viewId), viewProperty, source, sourceProperty, mode, converter);
	}

	public static void bind(View root, int viewId, String viewProperty, Object source, String sourceProperty,
							BindingMode mode, ToStringConverter converter) {
		bind(root.findViewById(viewId), viewProperty, source, sourceProperty, mode, converter);
	}

	private static void bind(View view, String viewProperty, Object source, String sourceProperty,
							 BindingMode mode, ToStringConverter converter) {
		final Binding binding = new Binding(view, viewProperty, source, sourceProperty, converter);
		binding.atualizar();
		if (mode == BindingMode.TWO_WAY && view instanceof EditText && source != null) {
			((EditText) view).addTextChangedListener(new TextWatcher() {
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {
				}

				public void onTextChanged(CharSequence s, int start, int before, int count) {
				}

				public void afterTextChanged(Editable s) {
					if (!binding.mAtualizando)
						invocar(binding.mSource, "set" + binding.mSourceProperty, s.toString());
				}
			});
		}
	}

	private static final class Binding implements Runnable {
		final View mView;
		final String mViewProperty;
		final Object mSource;
		final String mSourceProperty;
		final ToStringConverter mConverter;
		Set<Trackable> mLidos = Collections.emptySet();
		boolean mAtualizando;

		Binding(View view, String viewProperty, Object source, String sourceProperty, ToStringConverter converter) {
			mView = view;
			mViewProperty = viewProperty;
			mSource = source;
			mSourceProperty = sourceProperty;
			mConverter = converter;
		}

		@Override
		public void run() {
			if (Looper.myLooper() != Looper.getMainLooper())
				new Handler(Looper.getMainLooper()).post(this);
			else
				atualizar();
		}

		void atualizar() {
			for (Trackable lido : mLidos)
				lido.unobserve(this);
			final Object[] valor = new Object[1];
			mLidos = Trackable.collect(new Runnable() {
				public void run() {
					valor[0] = mSource == null ? null : invocar(mSource, "get" + mSourceProperty);
				}
			});
			for (Trackable lido : mLidos)
				lido.observe(this);
			mAtualizando = true;
			try {
				invocar(mView, "set" + mViewProperty, mConverter.convert(valor[0]));
			} finally {
				mAtualizando = false;
			}
		}
	}

	private static Object invocar(Object alvo, String nome, Object... args) {
		for (Method metodo : alvo.getClass().getMethods()) {
			if (metodo.getName().equals(nome) && metodo.getParameterTypes().length == args.length
					&& (args.length == 0 || metodo.getParameterTypes()[0].isInstance(args[0]))) {
				try {
					return metodo.invoke(alvo, args);
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}
		throw new IllegalArgumentException(alvo.getClass().getName() + " has no " + nome);
	}
}
