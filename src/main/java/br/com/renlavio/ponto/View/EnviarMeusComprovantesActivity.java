/*
 * Reads the employee id, name and e-mail from the intent extras. With no e-mail, the screen only
 * offers to close. Otherwise a tap exports that employee's punches on the current REP for the last
 * 30 days. The export is Base64-encoded into a cache file and mailed from the REP's configured
 * address. Success shows the recipient and closes the screen, and an error shows the exception
 * message.
 */
package br.com.renlavio.ponto.View;

import android.os.Bundle;
import android.util.Base64;
import android.widget.Button;
import android.widget.TextView;

import java.io.File;
import java.io.FileWriter;
import java.util.Date;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Cadastro.Repn;
import br.com.renlavio.ponto.CadastrosDB.RepnBatidaDB;
import br.com.renlavio.ponto.Funcoes.EmailEnvio;
import br.com.renlavio.ponto.R;
import futura.android.mensage.br.MensagemView;
import futura.android.util.br.FuncoesUteis;
import genericFutura.utils.CustomAsyncTask;

/**
 * E-mails to the employee (extras funcionario_id, funcionario_razao, funcionario_email) the file of
 * his punches of the last 30 days on this REP.
 */
public class EnviarMeusComprovantesActivity extends BaseActivityPonto {

    /**
     * 30 days in milliseconds: 30 × 86,400,000 = 2,592,000,000. The L suffix keeps the product a
     * long, since it exceeds Integer.MAX_VALUE.
     */
    private static final long DIAS_30 = 30L * 24 * 60 * 60 * 1000;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to 0 when the extra is absent.
        final int vFuncionario = getIntent().getIntExtra("funcionario_id", 0);
        final String vRazao = getIntent().getStringExtra("funcionario_razao");
        final String vEmail = getIntent().getStringExtra("funcionario_email");
        TextView vTexto = findViewById(R.id.Aviso_tvTexto);
        Button vEnviar = findViewById(R.id.Aviso_btnOk);
        // A null or empty address leaves the button as a close button, and no send is ever set up.
        if (vEmail == null || vEmail.isEmpty()) {
            vTexto.setText(R.string.funcionario_sem_email);
            vEnviar.setText(R.string.fechar_tela);
            vEnviar.setOnClickListener(v -> finish());
            return;
        }
        vTexto.setText(getString(R.string.enviar_comprovantes_para, vRazao, vEmail));
        vEnviar.setText(R.string.enviar);
        // Each tap starts a new task. doInBackground may throw, and onErro shows that exception's
        // message as an error.
        vEnviar.setOnClickListener(v -> CustomAsyncTask.execute(this, getString(R.string.enviando), new CustomAsyncTask.CustomAsyncTaskListener() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() throws Exception {
                Repn vRepn = FuturaMobilePontoApplication.getRepn();
                Date vHoje = new Date();
                // The window runs from now minus 30 days up to now, limited to this employee on
                // this REP.
                String vBatidas = RepnBatidaDB.getInstance().exportBatida(vRepn, new Date(vHoje.getTime() - DIAS_30), vHoje, vFuncionario);
                // An empty export stops here, before any file is written or mail is sent.
                if (vBatidas.isEmpty())
                    throw new Exception(getString(R.string.nenhuma_batida_periodo));
                // Spaces in the name become underscores, e.g. "A B" gives "A_B_batidas.repn" in
                // the cache directory; FileWriter overwrites an earlier file of the same name.
                File vAnexo = new File(getCacheDir(), vRazao.replace(" ", "_") + "_batidas.repn");
                try (FileWriter vArquivo = new FileWriter(vAnexo)) {
                    // Encodes the export's bytes in the platform default charset; Base64.DEFAULT
                    // also wraps the output into lines.
                    vArquivo.write(Base64.encodeToString(vBatidas.getBytes(), Base64.DEFAULT));
                }
                // Sent from the REP's configured address to the employee, with a body holding only
                // the name and the cache file as attachment.
                new EmailEnvio(vRepn.getEmailConfig()).sendMail(getString(R.string.enviar_meus_comprovantes), "<html><body>" + vRazao + "</body></html>",
                        vRepn.getEmailConfig().getEmail(), vEmail, null, vAnexo.getAbsolutePath());
            }

            @Override
            public void onSucesso() {
                // finish is passed as the notice's action, so the screen closes from the success
                // message.
                MensagemView.show(EnviarMeusComprovantesActivity.this, FuncoesUteis.formatDoisPontos(R.string.enviado_para, vEmail),
                        MensagemView.MensageTipo.AVISO, () -> finish());
            }

            @Override
            public void onErro(Exception ex) {
                MensagemView.show(EnviarMeusComprovantesActivity.this, FuncoesUteis.getExceptionMessage(ex), MensagemView.MensageTipo.ERRO);
            }

            @Override
            public void onPostExecute() {
            }
        }));
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_aviso_ponto;
    }
}
