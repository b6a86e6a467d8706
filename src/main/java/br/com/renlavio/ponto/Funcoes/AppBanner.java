package br.com.renlavio.ponto.Funcoes;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import br.com.renlavio.ponto.R;
import br.com.renlavio.ponto.constantes.ConstantesPonto;
import futura.android.util.br.FuncoesUteis;

/**
 * The banner that tells a screen runs in the developer environment (developer token), with the
 * app's short version.
 */
public class AppBanner {

    public static void exibirBannerDev(Activity pActivity) {
        View vBanner = pActivity.findViewById(R.id.bannerLayout);
        if (vBanner == null) return;
        boolean vAmbienteDev = FuncoesUteis.getBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_AMBIENTE_DEV);
        vBanner.setVisibility(vAmbienteDev ? View.VISIBLE : View.GONE);
        if (vAmbienteDev) {
            ((TextView) pActivity.findViewById(R.id.bannerText)).setText(
                    FuncoesUteis.getStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_VERSAO_RESUMIDA_APP));
        }
    }
}
