/*
 * A shared instance that formats a date for display as day/month/year with 24-hour time, building
 * a new formatter on each call.
 */
package futura.android.util.br;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Display formats.
 */
public class Formatadores {

	private static final Formatadores mInstance = new Formatadores();

	public static Formatadores getInstance() {
		return mInstance;
	}

	public String formataDataHora(Date data) {
		return new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault()).format(data);
	}
}
