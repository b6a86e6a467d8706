package genericFutura.replicador.core;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;

import com.embarcadero.javaandroid.DSProxyPonto;

import futura.android.application.br.MobileApp;
import futura.android.replicador.br.controle.ReplicadorConfig;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A call to the replication server, run on a worker thread; its outcome reaches the listener on
 * the main thread. execute(Activity) shows a wait dialog on that screen meanwhile.
 */
public abstract class ReplicadorSincronoRunnable implements Runnable {

    public interface ReplicacaoFinalizada {
        void OnSucesso();

        void OnErro(String pErro);
    }

    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool();

    private ReplicacaoFinalizada mOnFinalizada;
    private ProgressDialog mDialog;
    protected ReplicadorConfig mConfig;

    public void setOnFinalizada(ReplicacaoFinalizada pOnFinalizada) {
        mOnFinalizada = pOnFinalizada;
    }

    /** The server call; an exception carries the message reported to OnErro. */
    protected abstract void executar(DSProxyPonto.TfOtr_ServerMethodsPonto pServidor) throws Exception;

    /** Called on the main thread before OnErro. */
    protected void onFalha(String pErro) {
    }

    public void execute() {
        EXECUTOR.execute(this);
    }

    public void execute(Activity pActivity) {
        mDialog = new ProgressDialog(pActivity);
        mDialog.setMessage("Aguarde...");
        mDialog.setCancelable(false);
        mDialog.show();
        execute();
    }

    @Override
    public void run() {
        String vErro = null;
        try {
            ReplicadorConfig vConfig = mConfig != null ? mConfig : MobileApp.getInstance().getConfig();
            executar(new DSProxyPonto.TfOtr_ServerMethodsPonto(vConfig.getConnection()));
        } catch (Exception e) {
            vErro = e.getMessage() != null ? e.getMessage() : e.toString();
        }
        final String vErroFinal = vErro;
        new Handler(Looper.getMainLooper()).post(() -> {
            if (mDialog != null && mDialog.isShowing())
                mDialog.dismiss();
            if (vErroFinal != null)
                onFalha(vErroFinal);
            if (mOnFinalizada == null)
                return;
            if (vErroFinal == null)
                mOnFinalizada.OnSucesso();
            else
                mOnFinalizada.OnErro(vErroFinal);
        });
    }
}
