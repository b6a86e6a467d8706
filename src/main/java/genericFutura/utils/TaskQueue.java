package genericFutura.utils;

import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Runs tasks one after another: each one starts when the task before it calls runNextTask(), from
 * any thread. After the last one the listener gets onSucesso; a task that throws ends the queue
 * with onErro.
 */
public class TaskQueue {

    public interface Listener {
        void onErro(Exception ex);

        void onSucesso();
    }

    public static abstract class Task {
        private TaskQueue mFila;
        private int mPosicao;
        private final AtomicBoolean mConcluida = new AtomicBoolean(false);

        public abstract void onExecute() throws Exception;

        /** Starts the next task; a second call from the same task does nothing. */
        public void runNextTask() {
            if (mConcluida.compareAndSet(false, true))
                mFila.executar(mPosicao + 1);
        }
    }

    private final Listener mListener;
    private final Task[] mTarefas;

    private TaskQueue(Listener pListener, Task[] pTarefas) {
        mListener = pListener;
        mTarefas = pTarefas;
    }

    public static void executeTaskQueue(Listener pListener, Task... pTarefas) {
        new TaskQueue(pListener, pTarefas).executar(0);
    }

    private void executar(int pPosicao) {
        if (pPosicao >= mTarefas.length) {
            mListener.onSucesso();
            return;
        }
        Task vTarefa = mTarefas[pPosicao];
        vTarefa.mFila = this;
        vTarefa.mPosicao = pPosicao;
        try {
            vTarefa.onExecute();
        } catch (Exception e) {
            mListener.onErro(e);
        }
    }
}
