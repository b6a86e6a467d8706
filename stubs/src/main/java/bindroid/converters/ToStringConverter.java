/*
 * Stand-in for bindroid.converters.ToStringConverter of the repackaged bindroid data-binding
 * library (not served): turns a bound value into the text shown, with an optional format.
 */
package bindroid.converters;

import java.text.Format;

public class ToStringConverter {

	private final Format mFormato;

	public ToStringConverter() {
		this(null);
	}

	public ToStringConverter(Format formato) {
		mFormato = formato;
	}

	public String convert(Object valor) {
		if (valor == null)
			return "";
		return mFormato != null ? mFormato.format(valor) : valor.toString();
	}
}
