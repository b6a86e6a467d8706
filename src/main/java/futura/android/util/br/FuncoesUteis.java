/*
 * Static helpers with no state of their own. String resources, preferences and the theme are read
 * through the application context held by MobileApp. Dates are written and read in fixed
 * year-month-day patterns under Locale.ROOT, so the text does not depend on the device language.
 * The view helpers act on the given activity or view tree.
 */
package futura.android.util.br;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.util.Base64;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;

import futura.android.application.br.ApplicationContext;
import futura.android.application.br.MobileApp;

import java.io.ByteArrayOutputStream;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;
import java.util.UUID;

/**
 * Shared helpers: settings (the app's default shared preferences), date text as stored in the
 * database, network state and small view and text utilities.
 */
public final class FuncoesUteis {

	private static final String FORMATO_DATA_HORA = "yyyy-MM-dd HH:mm:ss";
	private static final String FORMATO_DATA = "yyyy-MM-dd";
	private static final String FORMATO_HORA = "HH:mm:ss";

	private FuncoesUteis() {
	}

	public static String getString(int resId) {
		return ApplicationContext.get().getString(resId);
	}

	public static String formatDoisPontos(int resId, String valor) {
		return getString(resId) + ": " + valor;
	}

	/**
	 * Some exceptions carry no message; toString then gives at least the class name.
	 */
	public static String getExceptionMessage(Exception e) {
		return e.getMessage() != null ? e.getMessage() : e.toString();
	}

	public static String GetUUID() {
		return UUID.randomUUID().toString();
	}

	public static Date getCurrentDate() {
		return new Date();
	}

	/**
	 * Offset of the device's time zone from UTC at this moment, in hours (e.g. -3).
	 */
	public static int getFusoHorarioMarcacao() {
		// getOffset includes daylight saving at the current instant, and integer division
		// truncates toward zero. So a zone of UTC-3:30 gives -12600000 / 3600000 = -3.
		return TimeZone.getDefault().getOffset(System.currentTimeMillis()) / 3600000;
	}

	public static DecimalFormatSymbols getDecimalFormatSymbols() {
		return DecimalFormatSymbols.getInstance(new Locale("pt", "BR"));
	}

	// Settings

	private static android.content.SharedPreferences preferencias() {
		return PreferenceManager.getDefaultSharedPreferences(ApplicationContext.get());
	}

	public static String getStringSharedpreferences(String chave) {
		// A missing key reads as an empty string.
		return preferencias().getString(chave, "");
	}

	public static void setStringSharedPreferences(String chave, String valor) {
		// apply writes to disk in the background, but later reads see the new value at once.
		preferencias().edit().putString(chave, valor).apply();
	}

	public static int getIntegerSharedPreferences(String chave) {
		return preferencias().getInt(chave, 0);
	}

	public static void setIntegerSharedPreferences(String chave, int valor) {
		preferencias().edit().putInt(chave, valor).apply();
	}

	public static boolean getBooleanSharedpreferences(String chave) {
		return preferencias().getBoolean(chave, false);
	}

	public static void setBooleanSharedPreferences(String chave, boolean valor) {
		preferencias().edit().putBoolean(chave, valor).apply();
	}

	// Date text of the database and of the server: each format is read back by its parse

	public static String fastFormatDateTime(Date data) {
		return new SimpleDateFormat(FORMATO_DATA_HORA, Locale.ROOT).format(data);
	}

	/**
	 * Also takes a date without time.
	 */
	public static Date fastParseDateTime(String texto) throws ParseException {
		try {
			// A date-only text fails this pattern and is retried with the date pattern, giving
			// midnight in the default time zone. If that also fails, its ParseException reaches
			// the caller.
			return new SimpleDateFormat(FORMATO_DATA_HORA, Locale.ROOT).parse(texto);
		} catch (ParseException e) {
			return fastParseDate(texto);
		}
	}

	public static String fastFormatDate(Date data) {
		return new SimpleDateFormat(FORMATO_DATA, Locale.ROOT).format(data);
	}

	public static Date fastParseDate(String texto) throws ParseException {
		return new SimpleDateFormat(FORMATO_DATA, Locale.ROOT).parse(texto);
	}

	public static String fastFormatTime(Date hora) {
		return new SimpleDateFormat(FORMATO_HORA, Locale.ROOT).format(hora);
	}

	public static Date fastParseTime(String texto) throws ParseException {
		// With no date part, the result falls on the epoch day in the default time zone.
		return new SimpleDateFormat(FORMATO_HORA, Locale.ROOT).parse(texto);
	}

	// Device and views

	public static boolean isConnectedToNetWork(Context context) {
		ConnectivityManager conexao = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo rede = conexao.getActiveNetworkInfo();
		// getActiveNetworkInfo is null when no network is active.
		return rede != null && rede.isConnected();
	}

	/**
	 * Starts the app again from its launcher screen and ends this process.
	 */
	public static void reiniciarApp(Context context) {
		Intent inicio = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// NEW_TASK lets any context start the activity, and CLEAR_TASK drops the existing back
		// stack, so the launcher screen starts fresh.
		inicio.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		context.startActivity(inicio);
		// Killing the process right after startActivity makes the new task start in a fresh
		// process, with static state such as the MobileApp singleton set up again.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public static void setTheme(Activity activity) {
		activity.setTheme(MobileApp.getInstance().getThemes());
	}

	public static void fecharTeclado(Activity activity, View view) {
		// Without a view, the decor view's window token stands for the whole window.
		View foco = view != null ? view : activity.getWindow().getDecorView();
		InputMethodManager teclado = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		teclado.hideSoftInputFromWindow(foco.getWindowToken(), 0);
	}

	/**
	 * Enables or disables the view and everything inside it.
	 */
	public static void SetEnableAllItens(View view, boolean enabled) {
		view.setEnabled(enabled);
		if (view instanceof ViewGroup) {
			ViewGroup grupo = (ViewGroup) view;
			// The recursion reaches every level of nested groups, not just the direct children.
			for (int i = 0; i < grupo.getChildCount(); i++)
				SetEnableAllItens(grupo.getChildAt(i), enabled);
		}
	}

	public static String getBitmapBase64(Bitmap bitmap) {
		ByteArrayOutputStream saida = new ByteArrayOutputStream();
		// JPEG at quality 90, and NO_WRAP so the Base64 text has no line breaks.
		bitmap.compress(Bitmap.CompressFormat.JPEG, 90, saida);
		return Base64.encodeToString(saida.toByteArray(), Base64.NO_WRAP);
	}
}
