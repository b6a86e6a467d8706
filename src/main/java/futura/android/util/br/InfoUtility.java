package futura.android.util.br;

import android.content.Context;
import android.provider.Settings;

public class InfoUtility {

	private final Context mContext;

	public InfoUtility(Context context) {
		mContext = context;
	}

	/**
	 * The device's Android id, which serves as its serial number.
	 */
	public String getDeviceSerieNumber() {
		return Settings.Secure.getString(mContext.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
}
