/*
 * Gives static access to the application context held by the MobileApp singleton.
 */
package futura.android.application.br;

import android.content.Context;

public final class ApplicationContext {

	private ApplicationContext() {
	}

	public static Context get() {
		return MobileApp.getInstance().getAppContext();
	}
}
