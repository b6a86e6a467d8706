/*
 * Fetches this device's data from the server and, when the progress reaches its maximum, asks for
 * the REP. The screen then closes with RESULT_OK if the application's REP reloads with a nonzero
 * id, and otherwise shows that no REP was found. The retry button reruns the same fetch, and each
 * run builds a new updater.
 */
package br.com.renlavio.ponto.View;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.Admin.RegistroUpdater;
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.R;

/**
 * Binds this device's REP: pulls the data from the server and, with several REPs, lets the user
 * choose one. Ends once a REP is stored.
 */
public class ActivityRepCadastro extends BaseActivityPonto {

    private TextView mTexto;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mTexto = findViewById(R.id.Aviso_tvTexto);
        Button vTentar = findViewById(R.id.Aviso_btnOk);
        vTentar.setText(R.string.tentar_novamente);
        vTentar.setOnClickListener(v -> buscarRep());
        buscarRep();
    }

    private void buscarRep() {
        mTexto.setText(R.string.buscando_rep);
        final RegistroUpdater vUpdater = new RegistroUpdater(this, false);
        vUpdater.resetSyncTimer();
        vUpdater.setOnProgressUpdate((pos, max, msg) -> {
            mTexto.setText(msg);
            // The listener runs on every progress step, but only the final one (pos reaching max,
            // e.g. 5 of 5) asks for the REP.
            if (pos >= max) {
                vUpdater.getRep(pRep -> {
                    // Judges by reloading the application's REP rather than the callback argument;
                    // an id of 0 means none is stored yet.
                    if (FuturaMobilePontoApplication.getRepnRefresh().getId() != 0) {
                        setResult(RESULT_OK);
                        finish();
                    } else {
                        mTexto.setText(R.string.rep_nao_encontrado);
                    }
                });
            }
        });
        vUpdater.getAllData();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_aviso_ponto;
    }
}
