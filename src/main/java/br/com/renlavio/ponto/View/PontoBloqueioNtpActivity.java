/*
 * Shows the message that the punch was blocked because the device clock disagrees with network
 * time, with a single button that closes the screen.
 */
package br.com.renlavio.ponto.View;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.R;

/**
 * Tells that the device clock differs from the network time; the punch is not made.
 */
public class PontoBloqueioNtpActivity extends BaseActivityPonto {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.Aviso_tvTexto)).setText(R.string.ponto_bloqueio_ntp);
        Button vFechar = findViewById(R.id.Aviso_btnOk);
        vFechar.setText(R.string.fechar_tela);
        // Closing is the only action; nothing is returned to the caller.
        vFechar.setOnClickListener(v -> finish());
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_aviso_ponto;
    }
}
