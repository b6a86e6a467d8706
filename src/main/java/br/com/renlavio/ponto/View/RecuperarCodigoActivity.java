/*
 * Asks for a CPF in a dialog and strips it to digits. In the background, it looks up the employee
 * whose stored CNPJ/CPF matches once separators are removed. It then mails the employee's punch
 * code from the REP's configured address. Cancelling the dialog closes the screen. An unknown CPF,
 * a missing e-mail or a send failure shows the error, and the button reopens the dialog.
 */
package br.com.renlavio.ponto.View;

import android.os.Bundle;
import android.widget.Button;
import android.widget.TextView;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario;
import br.com.renlavio.ponto.Cadastro.Repn;
import br.com.renlavio.ponto.Funcoes.EmailEnvio;
import br.com.renlavio.ponto.R;
import futura.android.mensage.br.MensagemView;
import futura.android.util.br.FuncoesUteis;
import genericFutura.dialog.CpfCnpjDialog;
import genericFutura.utils.CustomAsyncTask;

/**
 * The employee, identified by CPF, gets his punch code at the e-mail on record.
 */
public class RecuperarCodigoActivity extends BaseActivityPonto {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.Aviso_tvTexto)).setText(R.string.recuperar_codigo_texto);
        Button vInformar = findViewById(R.id.Aviso_btnOk);
        vInformar.setText(R.string.informe_cpf);
        vInformar.setOnClickListener(v -> pedirCpf());
        // The dialog opens at once; the button is for asking again after a failed attempt.
        pedirCpf();
    }

    private void pedirCpf() {
        CpfCnpjDialog.show(this, 0, R.string.informe_cpf, new CpfCnpjDialog.CpfCnpjDialogListener() {
            @Override
            public void onCancel() {
                finish();
            }

            @Override
            public void onSetCpfCnpj(String pCpf) {
                // Keeps only digits, e.g. "123.456.789-09" becomes "12345678909", to compare with
                // the stored value once its '.', '-' and '/' are removed.
                enviarCodigo(pCpf.replaceAll("[^0-9]", ""));
            }
        });
    }

    private void enviarCodigo(final String pCpf) {
        // Created for each attempt and filled in the background, then read in onSucesso for the
        // address shown.
        final CadastroPontoFuncionario vFuncionario = new CadastroPontoFuncionario();
        CustomAsyncTask.execute(this, getString(R.string.enviando), new CustomAsyncTask.CustomAsyncTaskListener() {
            @Override
            public void onPreExecute() {
            }

            @Override
            public void doInBackground() throws Exception {
                // An empty CPF is rejected before any query, and a failed load is reported as CPF
                // not found.
                if (pCpf.isEmpty() || !vFuncionario.LoadDB("SELECT * FROM cadastro_funcionario_ponto"
                        + " WHERE replace(replace(replace(cnpj_cpf, '.', ''), '-', ''), '/', '') = ?", new String[]{pCpf}))
                    throw new Exception(getString(R.string.cpf_nao_encontrado));
                // A null, empty or whitespace-only e-mail counts as missing.
                if (vFuncionario.getEmail() == null || vFuncionario.getEmail().trim().isEmpty())
                    throw new Exception(getString(R.string.funcionario_sem_email));
                Repn vRepn = FuturaMobilePontoApplication.getRepn();
                // The body shows the employee's name followed by the code in bold; no attachment
                // is sent.
                new EmailEnvio(vRepn.getEmailConfig()).sendMail(getString(R.string.codigo_batida_assunto),
                        "<html><body>" + vFuncionario.getRazaoSocial() + ": <b>" + vFuncionario.getMobileCodigoBatida() + "</b></body></html>",
                        vRepn.getEmailConfig().getEmail(), vFuncionario.getEmail(), null, null);
            }

            @Override
            public void onSucesso() {
                // Shows the address of the employee loaded in the background; finish is the
                // notice's action.
                MensagemView.show(RecuperarCodigoActivity.this, FuncoesUteis.formatDoisPontos(R.string.enviado_para, vFuncionario.getEmail()),
                        MensagemView.MensageTipo.AVISO, () -> finish());
            }

            @Override
            public void onErro(Exception ex) {
                MensagemView.show(RecuperarCodigoActivity.this, FuncoesUteis.getExceptionMessage(ex), MensagemView.MensageTipo.ERRO);
            }

            @Override
            public void onPostExecute() {
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_aviso_ponto;
    }
}
