/*
 * Base for the app's server calls, adding optional error display on top of the generic replicator.
 * Screens register with addListener. When setShowError(true) was called, onFalha shows the error
 * message on each registered Activity that is not finishing. setConfig replaces the inherited
 * config before a run.
 */
package br.com.renlavio.ponto.replicador.core;

import android.app.Activity;

import futura.android.mensage.br.MensagemView;
import futura.android.replicador.br.controle.ReplicadorConfig;

import java.util.ArrayList;
import java.util.List;

/**
 * The app's server calls; with setShowError(true) a failure is also shown on the screens that follow the replication.
 */
public abstract class ReplicadorSincronoRunnable extends genericFutura.replicador.core.ReplicadorSincronoRunnable {

    public interface ReplicacaoFinalizada extends genericFutura.replicador.core.ReplicadorSincronoRunnable.ReplicacaoFinalizada {
    }

    /**
     * Held for the object's lifetime; this class offers no way to remove a listener.
     */
    private final List<ReplicadorSincronoDialogPadrao.IOnActivityStatus> mListeners = new ArrayList<>();
    /**
     * Off by default, so failures are not shown unless a caller opts in.
     */
    private boolean mShowError = false;

    public void addListener(ReplicadorSincronoDialogPadrao.IOnActivityStatus pListener) {
        mListeners.add(pListener);
    }

    public void setShowError(boolean pShowError) {
        mShowError = pShowError;
    }

    public void setConfig(ReplicadorConfig pConfig) {
        // Writes the config field inherited from the generic base class.
        mConfig = pConfig;
    }

    @Override
    protected void onFalha(String pErro) {
        // With display off, a failure produces no message here.
        if (!mShowError)
            return;
        // Only listeners that are Activities and not finishing get a dialog; other listener types
        // are skipped.
        for (ReplicadorSincronoDialogPadrao.IOnActivityStatus vListener : mListeners)
            if (vListener instanceof Activity && !((Activity) vListener).isFinishing())
                MensagemView.show((Activity) vListener, pErro, MensagemView.MensageTipo.ERRO);
    }
}
