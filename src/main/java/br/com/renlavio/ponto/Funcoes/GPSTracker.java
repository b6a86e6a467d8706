/*
 * Reads the last known location once, in the constructor, trying the GPS provider first and the
 * network provider second. The coordinates are kept for the getters, and no updates are requested,
 * so they reflect the moment of construction. The caller can use showSettingsAlert to send the
 * user to the system location settings when canGetLocation is false.
 */
package br.com.renlavio.ponto.Funcoes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import br.com.renlavio.ponto.R;

/** The device's last known position, from GPS or else the network provider. */
public class GPSTracker {

    private final Context mContext;
    private boolean mCanGetLocation = false;
    private double mLatitude = 0;
    private double mLongitude = 0;

    public GPSTracker(Context pContext) {
        mContext = pContext;
        LocationManager vLocationManager = (LocationManager) pContext.getSystemService(Context.LOCATION_SERVICE);
        for (String vProvider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            if (!vLocationManager.isProviderEnabled(vProvider)) continue;
            // This becomes true as soon as one provider is enabled, even with no stored fix or no
            // permission, and then both coordinates stay 0.
            mCanGetLocation = true;
            try {
                Location vLocation = vLocationManager.getLastKnownLocation(vProvider);
                if (vLocation != null) {
                    mLatitude = vLocation.getLatitude();
                    mLongitude = vLocation.getLongitude();
                    // The first fix wins: a GPS fix means the network provider is never read.
                    return;
                }
            } catch (SecurityException e) {
                // location permission not granted
            }
        }
    }

    public boolean canGetLocation() {
        return mCanGetLocation;
    }

    public double getLatitude() {
        return mLatitude;
    }

    public double getLongitude() {
        return mLongitude;
    }

    /** Asks to turn location on, opening the location settings. */
    public void showSettingsAlert() {
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.gps_desativado)
                .setMessage(R.string.gps_ativar_localizacao)
                .setPositiveButton(R.string.gps_configuracoes, (d, w) ->
                        mContext.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                .setNegativeButton(R.string.gps_cancelar, (d, w) -> d.cancel())
                .show();
    }
}
