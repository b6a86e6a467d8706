/*
 * The dialog is shown and onPreExecute runs on the calling thread before the worker starts. Each
 * call starts a new Thread, and nothing cancels it.
 */
package genericFutura.utils;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

/**
 * Runs doInBackground on a worker thread behind a progress dialog with the given message; back on
 * the main thread, onPostExecute then onSucesso, or onErro with the exception of either step.
 */
public class CustomAsyncTask {

    public interface CustomAsyncTaskListener {
        void onPreExecute();

        void doInBackground() throws Exception;

        void onSucesso();

        void onErro(Exception ex);

        void onPostExecute() throws Exception;
    }

    public static void execute(final Activity pActivity, String pMensagem, final CustomAsyncTaskListener pListener) {
        final ProgressDialog vDialog = new ProgressDialog(pActivity);
        vDialog.setMessage(pMensagem);
        vDialog.setCancelable(false);
        vDialog.show();
        pListener.onPreExecute();

        final Handler vPrincipal = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            Exception vErro = null;
            try {
                pListener.doInBackground();
            } catch (Exception e) {
                vErro = e;
            }
            final Exception vErroFinal = vErro;
            vPrincipal.post(() -> {
                // The dialog is only dismissed while the activity is not finishing. The callbacks
                // below run either way, so they must cope with a closing screen.
                if (!pActivity.isFinishing() && vDialog.isShowing())
                    vDialog.dismiss();
                try {
                    // Rethrowing the background exception sends it through the same catch as one
                    // from onPostExecute, so onErro is the only failure path and onSucesso runs
                    // only after both steps succeed.
                    if (vErroFinal != null)
                        throw vErroFinal;
                    pListener.onPostExecute();
                    pListener.onSucesso();
                } catch (Exception e) {
                    pListener.onErro(e);
                }
            });
        }).start();
    }
}
