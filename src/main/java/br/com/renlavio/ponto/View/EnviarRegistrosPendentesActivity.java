/*
 * Uploads the punches not yet sent, using a fresh ControleReplicacaoEnvioRegistro that first
 * gathers the pending records and then runs. The result is set before the upload starts and
 * changed only on success. Because of that, the caller sees punching as locked unless the send
 * finished.
 */
package br.com.renlavio.ponto.View;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.R;
import br.com.renlavio.ponto.replicador.core.ControleReplicacaoEnvioRegistro;
import br.com.renlavio.ponto.replicador.core.ReplicadorSincronoRunnable;

/**
 * Sends the punches not yet uploaded. The result tells whether punching stays locked
 * ("trava_ponto_registros_pendentes"): only while they could not be sent.
 */
public class EnviarRegistrosPendentesActivity extends BaseActivityPonto {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView vTexto = findViewById(R.id.Aviso_tvTexto);
        vTexto.setText(R.string.enviando_registros_pendentes);
        Button vFechar = findViewById(R.id.Aviso_btnOk);
        vFechar.setText(R.string.fechar_tela);
        vFechar.setOnClickListener(v -> finish());
        // Sets the locked result first, so leaving before a success reports punching as locked.
        concluir(true);

        ControleReplicacaoEnvioRegistro vEnvio = new ControleReplicacaoEnvioRegistro();
        // Gathers the pending records before execute, since the upload sends only what was
        // collected here.
        vEnvio.BuscaRegistros();
        vEnvio.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
            @Override
            public void OnSucesso() {
                vTexto.setText(R.string.registros_pendentes_enviados);
                // Only success clears the lock; OnErro just shows the message and keeps the locked
                // result.
                concluir(false);
            }

            @Override
            public void OnErro(String pErro) {
                vTexto.setText(pErro);
            }
        });
        vEnvio.execute(this);
    }

    /**
     * Always RESULT_OK; the boolean extra carries the outcome.
     */
    private void concluir(boolean pTravar) {
        setResult(RESULT_OK, new Intent().putExtra("trava_ponto_registros_pendentes", pTravar));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_aviso_ponto;
    }
}
