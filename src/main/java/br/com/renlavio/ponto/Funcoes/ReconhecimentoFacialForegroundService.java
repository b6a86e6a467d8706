/*
 * A started service that only posts an ongoing low-importance notification and enters the
 * foreground, keeping the process at foreground priority. START_STICKY asks the system to recreate
 * it after killing the process. Binding is refused by returning null.
 */
package br.com.renlavio.ponto.Funcoes;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Build;
import android.os.IBinder;

import androidx.core.app.NotificationCompat;

import br.com.renlavio.ponto.R;

/** Keeps the kiosk's process (camera and face recognition) in the foreground, with its notification. */
public class ReconhecimentoFacialForegroundService extends Service {

    public static final String CANAL_ID = "ponto_reconhecimento_facial";
    private static final int NOTIFICACAO_ID = 1001;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Notification channels exist only from Android 8.0. Creating one with an existing ID
        // again does not duplicate it, so every start repeats this.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel vCanal = new NotificationChannel(CANAL_ID,
                    getString(R.string.notificacao_canal_reconhecimento), NotificationManager.IMPORTANCE_LOW);
            getSystemService(NotificationManager.class).createNotificationChannel(vCanal);
        }
        Notification vNotificacao = new NotificationCompat.Builder(this, CANAL_ID)
                .setSmallIcon(R.drawable.ic_notificacao_ponto)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.notificacao_reconhecimento_ativo))
                .setOngoing(true)
                .build();
        // startForeground has to follow soon after the service is started in the foreground, or
        // the system stops the app.
        startForeground(NOTIFICACAO_ID, vNotificacao);
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
