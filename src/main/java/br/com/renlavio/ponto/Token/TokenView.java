/*
 * Screen where the user enters a release code and the device is set up from it. A code read from
 * token.txt on external storage fills the field, and the file is deleted before the code is
 * submitted. The special developer code reveals a server field and leads to manual host and port
 * setup with a connection test. Any other code goes to a replication job that fetches the code's
 * configuration, checks it and stores the client id and import flags in shared preferences. Both
 * paths end in update(), which syncs data and restarts the app. A permission check runs three
 * seconds after each start, and onStop cancels it.
 */
package br.com.renlavio.ponto.Token;

import android.Manifest;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.Activity.FirstTimeUserActivity;
import br.com.renlavio.ponto.Admin.RegistroUpdater;
import br.com.renlavio.ponto.Funcoes.WebServiceLocalPonto;
import br.com.renlavio.ponto.R;
import br.com.renlavio.ponto.constantes.ConstantesPonto;
import br.com.renlavio.ponto.replicador.ControleReplicacaoTokenPonto;

import com.embarcadero.javaandroid.DSProxyPonto;
import com.embarcadero.javaandroid.TJSONNumber;
import com.embarcadero.javaandroid.TJSONObject;
import com.embarcadero.javaandroid.TJSONString;
import com.embarcadero.javaandroid.TJSONValue;
import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.textfield.TextInputEditText;

import futura.android.application.br.ApplicationContext;
import futura.android.application.br.ExceptionRes;
import futura.android.basedados.br.orm.ORMField;
import futura.android.mensage.br.MensagemView;
import futura.android.sys.permissao.SysPermissaoControle;
import futura.android.util.br.FuncoesUteis;

import genericFutura.dialog.CpfCnpjDialog;
import genericFutura.importardados.ImportarDadosConfig;
import genericFutura.replicador.controle.ControleReplicacaoEsqueciMeuToken;
import genericFutura.replicador.core.ReplicadorSincronoRunnable;
import genericFutura.utils.GenericUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Map;

public class TokenView extends BaseActivityPonto implements View.OnClickListener, View.OnKeyListener {

    /**
     * Special code that switches the screen to manual server entry instead of a server-side
     * lookup. After a successful manual connection it is also stored as the import token.
     */
    public static final String TOKEN_DEV_PONTO = "JHWM498M";
    /**
     * Client id saved in the manual configuration path, where the server lookup would otherwise
     * supply it from FK_CLIENTE.
     */
    public static final Integer CLIENTE_DEV_ID = 9999;
    private SysPermissaoControle mSysPermission = new SysPermissaoControle();
    private Boolean mPermissionsRequested = false;
    /**
     * Created anew in onStart and cleared in onStop, so the delayed permission check only fires
     * while the activity is started.
     */
    private Handler mHandler;

    /**
     * Registered as a field initializer so the launcher exists before the activity starts. The
     * result maps each permission name to its grant flag and goes to verificarPermissoes.
     */
    private final ActivityResultLauncher<String[]> requestMultiplePermissionsLauncher =
            registerForActivityResult(new ActivityResultContracts.RequestMultiplePermissions(), resultado -> {
                verificarPermissoes(resultado);
            });

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_token_ponto);
        iniciarComponentes();
    }

    /**
     * Reads token.txt from the root of external storage. A missing file makes FileInputStream
     * throw, and iniciarComponentes treats that as having no token.
     */
    public String getToken() throws Exception {
        String path = Environment.getExternalStorageDirectory()+File.separator+"token.txt";
        File vFile = new File(path);
        FileInputStream fis = new FileInputStream (vFile);
        String vRet = convertStreamToString (fis);
        fis.close();
        return vRet;
    }

    /**
     * Throws with the file path as its message whenever File.delete returns false, for example
     * when the file no longer exists.
     */
    public void deleteToken() throws Exception {
        final String filename = "token.txt";
        String path = Environment.getExternalStorageDirectory() + File.separator + filename;
        File vFile = new File(path);
        if (!vFile.delete()) {
            throw new Exception(path);
        }
    }

    /**
     * Line terminators are dropped, so a file holding "AB" and "CD" on two lines yields "AB"
     * followed directly by "CD". Closing the reader also closes the wrapped stream.
     */
    public String convertStreamToString(final InputStream ins)
            throws Exception
    {
        String linha;
        BufferedReader reader = new BufferedReader(new InputStreamReader(ins));
        StringBuilder stringBuilder = new StringBuilder();

        while ((linha = reader.readLine())!=null) {
            stringBuilder.append(linha);
        }
        reader.close();
        return stringBuilder.toString();
    }

    /**
     * pParam is a View visibility constant that shows or hides the server field and the banner
     * together. The IME action makes the keyboard offer Next (move on to the server field) or Done
     * (submit). The input type is reset to plain text on every call.
     */
    private void habilitaCampoServidor(int pParam, int pImeOptions) {
        findViewById(R.id.InputLayoutServidorPonto).setVisibility(pParam);
        ((EditText) findViewById(R.id.Token_edToken_Ponto)).setImeOptions(pImeOptions);
        ((EditText) findViewById(R.id.Token_edToken_Ponto)).setInputType(InputType.TYPE_CLASS_TEXT);
        findViewById(R.id.bannerLayout).setVisibility(pParam);
        ((TextView) findViewById(R.id.bannerText)).setText(FuncoesUteis.getStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_VERSAO_RESUMIDA_APP));
    }

    /**
     * Wires the field and link listeners, then auto-submits a code found in the token file.
     */
    protected void iniciarComponentes() {
        ((TextInputEditText) findViewById(R.id.Token_edToken_Ponto)).addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // The trim and case-insensitive comparison run on every keystroke, so the dev code
                // typed in lower case or with trailing spaces still shows the server field. Any
                // other text hides it again.
                if(s.toString().trim().toUpperCase().equalsIgnoreCase(TokenView.TOKEN_DEV_PONTO))
                    habilitaCampoServidor(View.VISIBLE, EditorInfo.IME_ACTION_NEXT);
                else
                    habilitaCampoServidor(View.GONE, EditorInfo.IME_ACTION_DONE);
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) { }

            @Override
            public void afterTextChanged(Editable s) { }
        });

        // Any failure reading the file, including its absence, leaves vToken null, so nothing is
        // auto-submitted.
        String vToken = null;
        try {
            vToken = getToken();
        } catch (Exception e) {
            vToken = null;
        }

        findViewById(R.id.Token_btnOk_Ponto).setOnClickListener(this);
        findViewById(R.id.Token_tvEsqueciMeuToken_Ponto).setOnClickListener(v -> esqueciMeuToken());
        EditText editToken = findViewById(R.id.Token_edToken_Ponto);
        editToken.setImeOptions(EditorInfo.IME_ACTION_DONE);
        // Done on the keyboard submits through onClick(null), which never uses its view argument.
        // Returning false lets the default editor handling go on.
        editToken.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE)
                onClick(null);
            return false;
        });

        EditText edServidor = findViewById(R.id.Token_edServidor_Ponto);
        edServidor.setImeOptions(EditorInfo.IME_ACTION_DONE);
        edServidor.setOnEditorActionListener((v, actionId, event) -> {
            if(actionId == EditorInfo.IME_ACTION_DONE)
                onClick(null);
            return false;
        });

        // An empty file is treated the same as no file.
        if(vToken != null && !vToken.equals("")) {
            ((EditText) findViewById(R.id.Token_edToken_Ponto)).setText(vToken);

            // The file is deleted before submitting so the same code is consumed only once. A
            // failed delete shows an error, but the code is still submitted below.
            try {
                deleteToken();
            } catch (Exception e) {
                MensagemView.show(this, R.string.erro_deletar_arquivo_token, MensagemView.MensageTipo.ERRO);
            }

            onClick(findViewById(R.id.Token_edToken_Ponto));
        }

    }

    /**
     * Asks for a CNPJ and runs a replication job for it. On success the job's primary and
     * alternate e-mail addresses are shown, each on its own line, as where the release code was
     * sent. Job errors are shown as their message.
     */
    protected void esqueciMeuToken() {
        try {
            CpfCnpjDialog.show(this, 0, R.string.informe_cnpj, new CpfCnpjDialog.CpfCnpjDialogListener() {
                @Override
                public void onCancel() {

                }

                @Override
                public void onSetCpfCnpj(String pCnpj) {
                    ControleReplicacaoEsqueciMeuToken vCtl = new ControleReplicacaoEsqueciMeuToken();
                    vCtl.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
                        @Override
                        public void OnSucesso() {
                            String vEmail     = vCtl.getEmail();
                            String vEmailAlt  = vCtl.getEmailAlternativo();
                            MensagemView.show(TokenView.this, FuncoesUteis.formatDoisPontos(R.string.codigo_liberacao_enviado_para, "\n"+vEmail+"\n"+vEmailAlt), MensagemView.MensageTipo.AVISO );
                        }
                        @Override
                        public void OnErro(String pErro) {
                            MensagemView.show(TokenView.this, pErro, MensagemView.MensageTipo.ERRO);
                        }
                    });
                    vCtl.setCNPJ(pCnpj);
                    vCtl.execute(TokenView.this);
                }
            });
        }catch (Exception er) {
        }
    }

    @Override
    public void onClick(View v) {
        try {
            // Any exception from validation or submission is caught here and shown as an error
            // message, so neither the button nor the keyboard path ever sees it.
            enviarToken(((TextView) findViewById(R.id.Token_edToken_Ponto)).getText().toString().trim());
        } catch(Exception er) {
            MensagemView.show(this, FuncoesUteis.getExceptionMessage(er), MensagemView.MensageTipo.ERRO);
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Enter submits the same way as the OK button. The key is consumed only in that case, and
        // every other key falls through.
        if (keyCode == KeyEvent.KEYCODE_ENTER) {
            onClick(findViewById(R.id.Token_btnOk_Ponto));
            return true;
        }
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
    }


    public void requestPostNotificationPermission()  {
        ArrayList vPermissions = new ArrayList();
        vPermissions.add(Manifest.permission.POST_NOTIFICATIONS);
        mSysPermission.SolicitarPermissao(TokenView.this, vPermissions, new SysPermissaoControle.OnPermissaoFinish() {
                @Override
                public void OnSucesso() {
                }
                @Override
                public void OnErro() {

                }
            });
    }

    /**
     * The caller has already trimmed the code, so whitespace alone raises the "enter code" error.
     * The dev code check upper-cases the input, so a lower-case dev code also takes the manual
     * route. Anything else is looked up on the server.
     */
    protected void enviarToken(String pToken) throws Exception {
        if(pToken.equals(""))
            throw new ExceptionRes(R.string.informe_codigo_liberacao);

        if (pToken.toUpperCase().equals(TOKEN_DEV_PONTO)) {
            executeConfigManual();
        } else {
            executeImportarDados(pToken);
        }
    }

    /**
     * The server field must read host:port. For example, "host:8080" splits into "host" and port
     * 8080. A missing colon (index out of bounds) or a non-numeric port (NumberFormatException) is
     * caught and shows the format message. The host is saved before the port is parsed, so a bad
     * port still leaves the new host stored.
     */
    protected void executeConfigManual() throws ExceptionRes {
        String servidorEndereco = ((TextView) findViewById(R.id.Token_edServidor_Ponto)).getText().toString().trim();

        if (servidorEndereco.equals("")) {
            throw new ExceptionRes(R.string.informe_servidor);
        }

        try {
            String[] enderecoArray = servidorEndereco.split(":");
            FuncoesUteis.setStringSharedPreferences(ConstantesPonto.FUTURA_PONTO_IP_LOCAL, enderecoArray[0]);
            // Any parts after a second colon are ignored.
            FuncoesUteis.setIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_PORTA_LOCAL, Integer.parseInt(enderecoArray[1]));

            tentarConexaoWebService();
        } catch (Exception e) {
            MensagemView.show(this, "O campo Servidor deve estar preenchido no formato IP:PORTA \n\nExemplo: 192.168.5.242:8080", MensagemView.MensageTipo.ERRO);
        }
    }

    /**
     * Shows a spinner that cannot be cancelled and tests the connection on the thread pool
     * executor. onPostExecute then runs on the main thread and either confirms success or reports
     * a wrong server.
     */
    private void tentarConexaoWebService() {
        ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.aguarde);
        progressDialog.setMessage("Tentando Conexão com o Servidor...");
        progressDialog.setIndeterminate(true);
        progressDialog.setCancelable(false);
        progressDialog.show();

        new AsyncTask<Void, Void, Boolean>() {
            @Override
            protected Boolean doInBackground(Void... voids) {
                return WebServiceLocalPonto.tentarConexao();
            }

            @Override
            protected void onPostExecute(Boolean result) {
                super.onPostExecute(result);
                progressDialog.dismiss(); // Fechar o progress dialog em qualquer caso
                if (result) {
                    // Conexão bem-sucedida
                    runOnUiThread(() -> {
                        MensagemView.show(TokenView.this, "Token validado com sucesso o sistema será reiniciado!", MensagemView.MensageTipo.AVISO, new MensagemView.OnMensageClickOK() {
                            @Override
                            public void OnClickOK() {
                                // These preferences are written only after the user taps OK. They
                                // mark a dev environment with the fixed client id and a pending
                                // import before update() starts.
                                FuncoesUteis.setStringSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_TOKEN, TOKEN_DEV_PONTO);
                                FuncoesUteis.setBooleanSharedPreferences(ConstantesPonto.FUTURA_PONTO_AMBIENTE_DEV, true);
                                FuncoesUteis.setIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_CLIENTE_ID, CLIENTE_DEV_ID);
                                FuncoesUteis.setBooleanSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO, true);

                                runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        update();
                                    }
                                });
                            }
                        });
                    });
                } else {
                    // Falha na conexão
                    runOnUiThread(() -> MensagemView.show(TokenView.this, "Servidor incorreto!", MensagemView.MensageTipo.ERRO));
                }
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    @Override
    public void onBackPressed() {
        // Back finishes this screen and opens FirstTimeUserActivity instead of returning to the
        // previous one.
        finish();
        Intent i = new Intent(TokenView.this, FirstTimeUserActivity.class);
        startActivity(i);
    }

    @Override
    protected void onStart() {
        super.onStart();
        mHandler = new Handler(Looper.getMainLooper());

        // The check waits 3000 ms after each start. A stop inside that window cancels it, and the
        // next start schedules it again.
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                checkPermissions();
            }
        }, 3000);
    }

    @Override
    protected void onStop() {
        // The permission check waits for the next start.
        mHandler.removeCallbacksAndMessages(null);
        super.onStop();
    }

    /**
     * Below API 33 the list includes the storage permissions; from 33 up they are replaced by the
     * notification permission. Only permissions not yet granted are requested, and nothing is
     * launched when all are granted. The write-settings check is separate and opens the system
     * settings screen each time the check runs without that grant.
     */
    private void checkPermissions() {
        ArrayList<String> listaDesejada = new ArrayList<>();

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
            listaDesejada.add(Manifest.permission.WRITE_EXTERNAL_STORAGE);
            listaDesejada.add(Manifest.permission.READ_PHONE_STATE);
            listaDesejada.add(Manifest.permission.READ_EXTERNAL_STORAGE);
            listaDesejada.add(Manifest.permission.CAMERA);
            listaDesejada.add(Manifest.permission.VIBRATE);
            listaDesejada.add(Manifest.permission.ACCESS_FINE_LOCATION);
        } else {
            // Android 13 (API 33) ou superior
            listaDesejada.add(Manifest.permission.READ_PHONE_STATE);
            listaDesejada.add(Manifest.permission.CAMERA);
            listaDesejada.add(Manifest.permission.VIBRATE);
            listaDesejada.add(Manifest.permission.ACCESS_FINE_LOCATION);

            listaDesejada.add(Manifest.permission.ACCESS_FINE_LOCATION);
            listaDesejada.add(Manifest.permission.POST_NOTIFICATIONS);
        }

        String[] aSolicitar = getPermissoesNegadas(listaDesejada);

        if (aSolicitar.length > 0) {
            requestMultiplePermissionsLauncher.launch(aSolicitar);
        } else {
            Log.d("PERMISSAO", "O app já tem tudo o que precisa.");
        }

        if (!Settings.System.canWrite(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        }
    }

    private String[] getPermissoesNegadas(ArrayList<String> desejadas) {
        ArrayList<String> negadas = new ArrayList<>();
        for (String perm : desejadas) {
            if (ContextCompat.checkSelfPermission(this, perm) != PackageManager.PERMISSION_GRANTED) {
                negadas.add(perm);
            }
        }
        // Returns an empty array when every permission in the list is already granted.
        return negadas.toArray(new String[0]);
    }

    /**
     * A single false marks the result as not fully granted. An empty map counts as all granted.
     */
    private void verificarPermissoes(Map<String, Boolean> resultados) {
        boolean todasLiberadas = true;
        for (Boolean concedida : resultados.values()) {
            if (!concedida) {
                todasLiberadas = false;
                break;
            }
        }

        if (!todasLiberadas) {
            // Avisa que alguma permissão foi negada
            Snackbar.make(findViewById(android.R.id.content), "Algumas permissões são vitais para o funcionamento.", Snackbar.LENGTH_LONG).show();
        } else {
            Log.d("PERMISSAO", "Tudo liberado para o Totem!");
        }
    }

    /**
     * Looks the code up on the server. On success it validates the result, locks the orientation
     * and stores the code as the import user. It then clears the dev flag, saves the client id,
     * sets the import flag and runs update() on the UI thread. A failed check shows its own
     * message, and a job error is shown with a contact note.
     */
    protected void executeImportarDados(final String token) {

        final ControleReplicacaoTokenPonto replicacaoToken = new ControleReplicacaoTokenPonto();

        replicacaoToken.setToken(token);
        replicacaoToken.setOnFinalizada(new br.com.renlavio.ponto.replicador.core.ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
            @Override
            public void OnSucesso() {

                try {
                    // validarToken throws before any preference is written, so a rejected code
                    // leaves the stored settings untouched.
                    validarToken(replicacaoToken);
                    GenericUtils.lockOrientationChange(TokenView.this);
                    final ImportarDadosConfig config = getImportarDadosConfig(replicacaoToken);

                    FuncoesUteis.setStringSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_TOKEN, config.getUsuario());
                    FuncoesUteis.setBooleanSharedPreferences(ConstantesPonto.FUTURA_PONTO_AMBIENTE_DEV, false);
                    FuncoesUteis.setIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_CLIENTE_ID, config.getClienteId());
                    FuncoesUteis.setBooleanSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO, true);

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            update();
                        }
                    });

                } catch (Exception er) {
                    MensagemView.show(TokenView.this, FuncoesUteis.getExceptionMessage(er), MensagemView.MensageTipo.ERRO);
                }
            }

            @Override
            public void OnErro(String pErro) {
                MensagemView.show(TokenView.this, pErro + "\n\nEntre em contato com a Acme Tecnologia.", MensagemView.MensageTipo.ERRO);
            }
        });

        replicacaoToken.execute(TokenView.this);
    }

    /**
     * Checks run in this order: the job and its result object must exist, returnValue must be
     * true, and pResult must hold at least one row. When returnValue is false, the server's pErros
     * text is used, or a generic text if it is blank. The empty-result message includes the code
     * that was entered.
     */
    protected void validarToken(ControleReplicacaoTokenPonto replicacaoToken) throws Exception {

        if(replicacaoToken == null || replicacaoToken.getRegistros() == null)
            throw new Exception("Não foi possível conectar.\n\nEntre em contato com a Acme Tecnologia.");

        DSProxyPonto.TfOtr_ServerMethodsPonto.GetTokenPontoConfigReturns vRet = replicacaoToken.getRegistros();

        // Valida se houve erro
        if(!vRet.returnValue) {
            String mensagem = vRet.pErros;
            if(mensagem == null || mensagem.trim().equals(""))
                mensagem = "Não identificado.\n\nEntre em contato com a Acme Tecnologia.";

            throw new Exception(mensagem);
        }

        // Valida se veio resultado
        if(vRet.pResult == null || vRet.pResult.size() == 0)
            throw new Exception("Código de liberação não encontrado. \n\nToken: " + replicacaoToken.getToken() + "\n\nContate a Acme Tecnologia para solicitar seu código.");

    }

    /**
     * Only the first row of pResult is read. The code serves as both user and password, and the
     * client id comes from the FK_CLIENTE field.
     */
    protected ImportarDadosConfig getImportarDadosConfig(ControleReplicacaoTokenPonto pResult) throws Exception {
        ImportarDadosConfig vRet = new ImportarDadosConfig();
        TJSONObject vResult = pResult.getRegistros().pResult.getAsJsonObject(0);

        vRet.setUsuario(pResult.getToken());
        vRet.setSenha(pResult.getToken());
        vRet.setClienteId((Integer)getValor(vResult, "FK_CLIENTE", Integer.class));
        vRet.setOrigem(ImportarDadosConfig.Origem.TOKEN_DADOS);

        return vRet;
    }

    /**
     * Converts a JSON field by the requested class. String gives the text, or "" if the value is
     * not a JSON string. Integer gives the int, or 0 if the value is not a number. The SIMNAO
     * boolean type gives true only for "S" in either case, and any other class gives null. For
     * example, FK_CLIENTE holding the number 42 yields 42, but the string "42" yields 0.
     * Exceptions are logged and return null.
     */
    protected Object getValor(TJSONObject pResult, String pCampo, Class pClass) {
        TJSONValue vValue = pResult.get(pCampo).value;

        try {
            if(pClass == String.class) {
                if(vValue instanceof TJSONString)
                    return ((TJSONString) vValue).getValue();
                else
                    return "";
            } else if(pClass == Integer.class) {
                if(vValue instanceof TJSONNumber)
                    return ((TJSONNumber) vValue).getValue().intValue();
                else
                    return 0;
            } else if(pClass == ORMField.BaseDadosFieldTipo.SIMNAO_BOLLEAN.getClass()) {
                if(vValue instanceof TJSONString)
                    return ((TJSONString) vValue).getValue().equalsIgnoreCase("S");
                else
                    return false;
            } else {
                return null;
            }

        } catch (Exception er) {
            Log.e("ImportarDados", "getValor", er);
        }

        return null;
    }

    /**
     * Shows a horizontal progress dialog while RegistroUpdater fetches all data and reports each
     * step as position, maximum and message. When the position reaches the maximum, the dialog
     * closes and the updater is asked for a rep. Once a rep is chosen and the user taps OK, the
     * app restarts.
     */
    public void update() {
        final ProgressDialog progressDialog = new ProgressDialog(this);
        progressDialog.setTitle(R.string.aguarde);
        progressDialog.setMessage("Iniciando Sincronização...");
        progressDialog.setIndeterminate(false);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        // The bar's maximum is fixed at 7. Completion is decided by the maximum the updater
        // reports, so the two values are independent.
        progressDialog.setMax(7);
        progressDialog.setCancelable(false);
        progressDialog.show();

        final RegistroUpdater updater = new RegistroUpdater(this);
        updater.setOnProgressUpdate((pos, max, msg) -> {
            progressDialog.setProgress(pos);
            progressDialog.setMessage(msg);
            if (pos >= max) {
                progressDialog.dismiss();
                updater.getRep(new RegistroUpdater.OnRepSelecionado() {
                    @Override
                    public void onSelecionado(TJSONObject pRep) {
                        MensagemView.show(TokenView.this, "Token validado com sucesso o sistema será reiniciado!", MensagemView.MensageTipo.AVISO, new MensagemView.OnMensageClickOK() {
                            @Override
                            public void OnClickOK() {
                                FuncoesUteis.reiniciarApp(ApplicationContext.get());
                            }
                        });
                    }
                });
            }
        });
        // Called after the progress listener is attached, so no progress report is missed.
        updater.getAllData();
    }

    /**
     * Returns the same layout that onCreate sets.
     */
    @Override
    public int getLayoutId() {
        return R.layout.activity_token_ponto;
    }
}
