/*
 * Pulls employee, face-recognition, company, address, e-mail and REP records from the server into
 * the local database as a chain of queued tasks, optionally uploading local records first when a
 * forced sync is requested. getAllData builds the queue, and each task's success callback passes
 * the result array to the matching onSucesso method, which saves rows one by one. Tasks that run
 * while online report through updateProgress. Runs are throttled to one per 15 minutes by a static
 * timestamp that is also stored in SharedPreferences. When several REPs match the device and none
 * is stored locally, onSucessoPonto only builds a selection dialog, and getRep must be called
 * afterwards to show it.
 */
package br.com.renlavio.ponto.Admin;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Cadastro.CadastroFuncionarioReconFacial;
import br.com.renlavio.ponto.Cadastro.CadastroPontoEmpresa;
import br.com.renlavio.ponto.Cadastro.CadastroPontoEndereco;
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario;
import br.com.renlavio.ponto.Cadastro.Email;
import br.com.renlavio.ponto.Cadastro.Repn;
import br.com.renlavio.ponto.R;
import br.com.renlavio.ponto.constantes.ConstantesPonto;
import br.com.renlavio.ponto.replicador.ControleReplicacaoGetRegistros;
import br.com.renlavio.ponto.replicador.core.ControleReplicacaoEnvioRegistro;
import br.com.renlavio.ponto.replicador.core.ReplicadorSincronoDialogPadrao;
import br.com.renlavio.ponto.replicador.core.ReplicadorSincronoRunnable;

import com.embarcadero.javaandroid.TJSONArray;
import com.embarcadero.javaandroid.TJSONObject;

import futura.android.application.br.MobileApp;
import futura.android.basedados.br.BaseDados;
import futura.android.util.br.FuncoesUteis;
import futura.android.util.br.InfoUtility;

import genericFutura.utils.TaskQueue;

import java.util.ArrayList;
import java.util.List;

public class RegistroUpdater {
    Activity mActivity;
    AlertDialog dialogSelecaoRep = null;

    Boolean mEnviarRegistros;

    /**
     * Optional listener. When it is null, updateProgress still advances the counter but reports
     * nothing.
     */
    protected OnProgressUpdate onProgressUpdate = null;
    /**
     * Placeholder only, since getAllData overwrites it with the queue length plus one before any
     * task runs. Example: an unforced run queues six tasks, giving 7, and a forced run adds the
     * upload task, giving 8.
     */
    private int totalTasks = 7; // Número total de tarefas
    /**
     * Counts progress reports, not tasks. Tasks that find no network skip updateProgress, so this
     * can stay below the number of tasks that actually ran.
     */
    private int currentTask = 0; // Tarefa atual

    /**
     * Set by getRep and invoked, with null, after the user picks an entry in the REP selection
     * dialog.
     */
    private OnRepSelecionado repSelecionado = null;

    private static final String PREFS_NAME = "RegistroUpdaterPrefs";
    private static final String KEY_LAST_SYNC = "lastSyncTime";
    /**
     * Static, so every instance shares one throttle window. Each constructor overwrites it from
     * SharedPreferences, so a reset made only in memory is lost when another instance is created.
     */
    private static long lastSyncTime = 0; // Timestamp da última execução

    public RegistroUpdater(Activity pActivity) {
        mActivity = pActivity;
        mEnviarRegistros = false;

        // Reloads the stored timestamp so that a sync started by an earlier instance or process
        // still blocks this one.
        carregarLastSyncTime();
    }

    public RegistroUpdater(Activity pActivity, Boolean pEnviarRegistros) {
        mActivity = pActivity;
        mEnviarRegistros = pEnviarRegistros;

        carregarLastSyncTime();
    }

    private void carregarLastSyncTime() {
        lastSyncTime = getLastSyncTime(mActivity);
    }

    /**
     * Returns 0 when no sync was ever stored or after resetSyncTimer removed the key. getAllData
     * treats 0 as never synced and lets the run proceed.
     */
    public static long getLastSyncTime(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).getLong(KEY_LAST_SYNC, 0);
    }

    /**
     * Unforced run: it honours the 15-minute throttle and leaves out the upload task.
     */
    public void getAllData() {
        getAllData(false);
    }

    /**
     * Zeroes only the in-memory timestamp so that this call passes the throttle check. The stored
     * preference keeps its old value until the run saves its own start time. pForcarSincronizacao
     * is forwarded, so the upload task is queued only when it is true.
     */
    public void getAllData(boolean pForcarSincronizacao, boolean enviarRegistrosAprovados) {
        lastSyncTime = 0; // Força a sincronização

        getAllData(pForcarSincronizacao);
    }

    /**
     * A blocked call returns before anything is queued. Otherwise the list order fixes the sync
     * order: employees, faces, optional upload, companies, addresses, e-mails and finally the REP.
     */
    public void getAllData(boolean pForcarSincronizacao) {
        long currentTime = System.currentTimeMillis();

        // Verificar se já passaram 15 minutos desde a última execução
        if (((currentTime - lastSyncTime) < 900000L)
                && (lastSyncTime != 0)) {

            // Remaining wait within the 900000 ms window. Example: the last sync was 630000 ms
            // ago, so waitTime = 270000, minutos = 4 and segundos = 30, and the log shows 04:30.
            long waitTime = 900000L - (currentTime - lastSyncTime);
            long minutos = waitTime / (60 * 1000);
            long segundos = (waitTime / 1000) % 60;

            Log.d("RegistroUpdater", String.format("Bloqueado. Aguarde  %02d:%02d minutos", minutos, segundos));

            return;
        }

        // Atualizar o timestamp
        lastSyncTime = System.currentTimeMillis();

        // Salvar o novo timestamp em SharedPreferences
        SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        // The start time is stored before any task runs, so a run that fails or finds no network
        // still opens a new 15-minute window.
        prefs.edit().putLong(KEY_LAST_SYNC, lastSyncTime).apply();

        Log.d("RegistroUpdater", "getAllData iniciado");

        // Every path in each task calls runNextTask (success, error and no network alike), so the
        // result of one download does not decide whether the next one is attempted.
        List<TaskQueue.Task> tarefas = new ArrayList<>();

        tarefas.add(new TaskQueue.Task() {
            @Override
            public void onExecute() throws Exception {
                // With no network the task moves on without calling updateProgress, so no progress
                // is reported for it.
                if (FuncoesUteis.isConnectedToNetWork(mActivity)) {
                    final ControleReplicacaoGetRegistros vControleFuncionario = new ControleReplicacaoGetRegistros();
                    final StringBuilder sql = new StringBuilder();
                    sql.append("SELECT ");
                    sql.append(" CAD.ID");
                    sql.append(",CAD.RAZAO_SOCIAL");
                    sql.append(",CAD.FANTASIA");
                    sql.append(",CAD.CNPJ_CPF");
                    sql.append(",CAD.STATUS");
                    sql.append(",CAD.INSCRICAO_RG");
                    sql.append(",CAD.e_mail");
                    sql.append(",CAD.FK_EMPRESA");
                    sql.append(",CAD.CHK_FUNCIONARIO");
                    sql.append(",CAD.DATA_CADASTRO");
                    sql.append(",CAD.FISICA_JURIDICA");
                    sql.append(",CAD.chk_sincronizar_rep");
                    // Selects a constant 0 as LOG so that each downloaded row arrives with log 0.
                    sql.append(",(0)LOG");
                    sql.append(",    cadfun.utiliza_ponto_mobile");
                    sql.append(",    cadfun.mobile_codigo_batida");
                    sql.append(",    cadfun.data_admissao");
                    sql.append(",    (COMPATIBILIDADE_CODIGO_CARTAO_1) codigo_cartao");
                    sql.append(",    cadfun.pis");
                    sql.append(",    cadfun.fk_repn_horario");
                    // The inner join keeps only CADASTRO rows that have a matching
                    // CADASTRO_FUNCIONARIO row, so non-employee registrations are not downloaded.
                    sql.append(" FROM CADASTRO CAD INNER JOIN CADASTRO_FUNCIONARIO CADFUN ON (CADFUN.FK_CADASTRO = CAD.ID)");
                    sql.append(" order by cad.id");

                    vControleFuncionario.setSQL(sql.toString());

                    // The activity receives replication status only if it implements
                    // IOnActivityStatus. Other activities run the same task without those updates.
                    if (mActivity instanceof ReplicadorSincronoDialogPadrao.IOnActivityStatus) {
                        vControleFuncionario.addListener((ReplicadorSincronoDialogPadrao.IOnActivityStatus) mActivity);
                    }
                    vControleFuncionario
                            .setConfig(MobileApp.getInstance().getConfig());
                    vControleFuncionario.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
                        @Override
                        public void OnSucesso() {
                            // The rows are saved before progress is reported and before
                            // runNextTask, so the next task starts only after these employees are
                            // written.
                            onSucessoRegistrosFuncionario(vControleFuncionario.getResult());
                            updateProgress("Funcionários atualizados...");
                            runNextTask();
                        }

                        @Override
                        public void OnErro(String mensagem) {
                            updateProgress("Funcionários - Erro - " + mensagem);
                            runNextTask();
                        }
                    });
                    vControleFuncionario.execute();
                } else {
                    runNextTask();
                }
            }
        });

        tarefas.add(new TaskQueue.Task() {
            @Override
            public void onExecute() throws Exception {
                if (FuncoesUteis.isConnectedToNetWork(mActivity)) {
                    final ControleReplicacaoGetRegistros vControleFuncionarioReconFacial = new ControleReplicacaoGetRegistros();
                    // Copies every row of CADASTRO_FUNC_RECON_FACIAL, unfiltered, with log forced
                    // to 0.
                    final String SQL_FUNC_RECON_FACIAL = "SELECT f.*, (0)log FROM CADASTRO_FUNC_RECON_FACIAL f;";
                    vControleFuncionarioReconFacial.setSQL(SQL_FUNC_RECON_FACIAL);

                    if (mActivity instanceof ReplicadorSincronoDialogPadrao.IOnActivityStatus) {
                        vControleFuncionarioReconFacial.addListener((ReplicadorSincronoDialogPadrao.IOnActivityStatus) mActivity);
                    }
                    vControleFuncionarioReconFacial
                            .setConfig(MobileApp.getInstance().getConfig());
                    vControleFuncionarioReconFacial.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
                        @Override
                        public void OnSucesso() {
                            onSucessoRegistrosFuncionarioReconFacial(vControleFuncionarioReconFacial.getResult());
                            updateProgress("Biometria facial atualizada...");
                            runNextTask();
                        }

                        @Override
                        public void OnErro(String mensagem) {
                            updateProgress("Biometria - Erro - " + mensagem);
                            runNextTask();
                        }
                    });
                    vControleFuncionarioReconFacial.execute();
                } else {
                    runNextTask();
                }
            }
        });

        // The upload is queued only for forced syncs. It sits after the employee and face
        // downloads and before the company download.
        if (pForcarSincronizacao) {
            tarefas.add(new TaskQueue.Task() {
                @Override
                public void onExecute() throws Exception {
                    if (FuncoesUteis.isConnectedToNetWork(mActivity)) {
                        final ControleReplicacaoEnvioRegistro registro = new ControleReplicacaoEnvioRegistro();

                        // Limpa tudo antes de adicionar
                        registro.clearRegistros();
                        // Both pending lists are emptied before BuscaRegistros fills them, so the
                        // send begins with nothing left in them beforehand.
                        registro.clearRegistrosRecalculo();

                        registro.BuscaRegistros();
                        registro.setShowError(true);

                        if (mActivity instanceof ReplicadorSincronoDialogPadrao.IOnActivityStatus) {
                            registro.addListener((ReplicadorSincronoDialogPadrao.IOnActivityStatus) mActivity);
                        }

                        registro.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
                            @Override
                            public void OnSucesso() {
                                // Unlike the downloads, the upload has no onSucesso handler, so
                                // success only reports progress.
                                updateProgress("Registros enviados com sucesso!");
                                runNextTask();
                            }

                            @Override
                            public void OnErro(String mensagem) {
                                updateProgress("Erro no envio: " + mensagem);
                                runNextTask();
                            }
                        });
                        registro.execute();
                    } else {
                        runNextTask();
                    }
                }
            });
        }

        tarefas.add(new TaskQueue.Task() {
            @Override
            public void onExecute() throws Exception {
                if (FuncoesUteis.isConnectedToNetWork(mActivity)) {
                    final ControleReplicacaoGetRegistros vControleEmpresa = new ControleReplicacaoGetRegistros();
                    // Fetches only CADASTRO rows flagged CHK_EMPRESA = 'S'. No log column is
                    // selected, which is why onSucessoRegistrosEmpresa adds log 0 itself.
                    final String SQL_EMPRESA = " SELECT " +
                            "                                                                       ID                         " +
                            ",     RAZAO_SOCIAL               " +
                            ",     FANTASIA                   " +
                            ",     CNPJ_CPF                   " +
                            ",      CHK_EMPRESA                " +
                            ",      STATUS                     " +
                            " FROM CADASTRO WHERE CHK_EMPRESA = 'S';";

                    vControleEmpresa.setSQL(SQL_EMPRESA);

                    vControleEmpresa
                            .setConfig(MobileApp.getInstance().getConfig());

                    if (mActivity instanceof ReplicadorSincronoDialogPadrao.IOnActivityStatus) {
                        vControleEmpresa.addListener((ReplicadorSincronoDialogPadrao.IOnActivityStatus) mActivity);
                    }

                    vControleEmpresa.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
                        @Override
                        public void OnSucesso() {
                            onSucessoRegistrosEmpresa(vControleEmpresa.getResult());
                            updateProgress("Empresa atualizada...");
                            runNextTask();
                        }

                        @Override
                        public void OnErro(String mensagem) {
                            updateProgress("Empresa - Erro - " + mensagem);
                            runNextTask();
                        }
                    });
                    vControleEmpresa.execute();
                } else {
                    runNextTask();
                }
            }
        });

        tarefas.add(new TaskQueue.Task() {
            @Override
            public void onExecute() throws Exception {
                if (FuncoesUteis.isConnectedToNetWork(mActivity)) {
                    final ControleReplicacaoGetRegistros vControleEndEmpresa = new ControleReplicacaoGetRegistros();
                    // The address query text is kept in ConstantesPonto rather than built here.
                    vControleEndEmpresa.setSQL(ConstantesPonto.SQL_SELECT_END_EMPRESA);

                    vControleEndEmpresa
                            .setConfig(MobileApp.getInstance().getConfig());

                    if (mActivity instanceof ReplicadorSincronoDialogPadrao.IOnActivityStatus) {
                        vControleEndEmpresa.addListener((ReplicadorSincronoDialogPadrao.IOnActivityStatus) mActivity);
                    }

                    vControleEndEmpresa.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
                        @Override
                        public void OnSucesso() {
                            onSucessoRegistrosEndEmpresa(vControleEndEmpresa.getResult());
                            updateProgress("Endereço atualizado...");
                            runNextTask();
                        }

                        @Override
                        public void OnErro(String mensagem) {
                            updateProgress("Endereço - Erro - " + mensagem);
                            runNextTask();
                        }
                    });
                    vControleEndEmpresa.execute();
                } else {
                    runNextTask();
                }
            }
        });

        tarefas.add(new TaskQueue.Task() {
            @Override
            public void onExecute() throws Exception {
                if (FuncoesUteis.isConnectedToNetWork(mActivity)) {
                    final ControleReplicacaoGetRegistros vControleEmail = new ControleReplicacaoGetRegistros();
                    // Fetches every e-mail row unfiltered. The log 0 pair is added per row in
                    // onSucessoRegistrosEmail.
                    vControleEmail.setSQL("SELECT * FROM EMAIL;");

                    vControleEmail
                            .setConfig(MobileApp.getInstance().getConfig());


                    if (mActivity instanceof ReplicadorSincronoDialogPadrao.IOnActivityStatus) {
                        vControleEmail.addListener((ReplicadorSincronoDialogPadrao.IOnActivityStatus) mActivity);
                    }

                    vControleEmail.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
                        @Override
                        public void OnSucesso() {
                            onSucessoRegistrosEmail(vControleEmail.getResult());
                            updateProgress("E-mails atualizados...");
                            runNextTask();
                        }

                        @Override
                        public void OnErro(String mensagem) {
                            updateProgress("E-mail - Erro - " + mensagem);
                            runNextTask();
                        }
                    });
                    vControleEmail.execute();
                } else {
                    runNextTask();
                }
            }
        });

        tarefas.add(new TaskQueue.Task() {
            @Override
            public void onExecute() throws Exception {
                if (FuncoesUteis.isConnectedToNetWork(mActivity)) {
                    // Matches the REP row to this device by serial number, with both sides
                    // upper-cased so letter case in the stored serial does not matter. :SERIAL
                    // sits inside the quotes and is substituted as text below.
                    final String SQL_REP = " SELECT " + "                                                                       ID                         "
                            + ",     MODO                       " + ",     DESCRICAO                  " + ",     TIPOCOM                    " + ",     PORTA                      "
                            + ",     MACADDRESS                 " + ",     MODELO                     " + ",     TCPPORT                    " + ",     IP                         "
                            + ",     NFABRICACAO                " + ",     FK_EMPRESA                 " + ",     NSR                        " + ",     STATUS                     "
                            + ",     DATA_SINCRONIZAR           " + ",     USUARIO_WEB                " + ",     SENHA_WEB                  " + ",     CPF_RESPONSAVEL            "
                            + ",     MASTERKEY                  " + ",     CARACTERES_PIS             " + ",     REP_TIPO                   " + ",     SERIAL                     "
                            + ",     MOBILE_CAPTURA_GPS         " + ",     MOBILE_BATIDA_SENHA        " + ",     MOBILE_BATIDA_RECON_FACIAL " + ",     MOBILE_BATIDA_NFC          "
                            + ",     MOBILE_BATIDA_DIGITAL      " + ",     MOBILE_CAPTURA_SELF        " + ",     MOBILE_IMPRIME             " + ",     MOBILE_EMAIL_CONFIRMACAO   "
                            + ",     FK_EMAIL_CONFIG            " + ",     FUNC_MULTI_EMPRESA         " + ",     UTILIZA_PONTO_OFFLINE      " + ",     SENHA_ADMIN                "
                            + ",     MOBILE_BATIDA_QR_CODE      " + ",    (COMPAT_UTILIZA_BATIDA_CARTAO_1) UTILIZA_BATIDA_CARTAO" + ",    (COMPAT_FK_END_PRESTACAO_SERVICO_1) FK_END_PRESTACAO_SERVICO"
                            + ",    (COMPAT_FUSO_HORARIO_1) FUSO_HORARIO" + ",    (COMPAT_HORARIO_VERAO_1) HORARIO_VERAO" + ",    MOBILE_EFEITO_SONORO"
                            + ",    MOBILE_TEMPO_CONTADOR" + ",    MOBILE_MODO_VERIFICA"
                            + ",    (COMPAT_MOBILE_MODELO_RECON_FACIAL_0) MOBILE_MODELO_RECON_FACIAL FROM REPN  WHERE upper(SERIAL) = upper(':SERIAL');";

                    // String.replace swaps every occurrence of :SERIAL for the device serial
                    // exactly as returned, inside the quotes already present in the query.
                    String localSQL = SQL_REP.replace(":SERIAL", new InfoUtility(mActivity).getDeviceSerieNumber());

                    Log.d("RegistroUpdater", "SQL: " + localSQL);
                    final ControleReplicacaoGetRegistros vControleRepn = new ControleReplicacaoGetRegistros();
                    vControleRepn.setSQL(localSQL);

                    vControleRepn
                            .setConfig(MobileApp.getInstance().getConfig());

                    if (mActivity instanceof ReplicadorSincronoDialogPadrao.IOnActivityStatus) {
                        vControleRepn.addListener((ReplicadorSincronoDialogPadrao.IOnActivityStatus) mActivity);
                    }

                    vControleRepn.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
                        @Override
                        public void OnSucesso() {
                            // The result may hold zero, one or several rows. onSucessoPonto
                            // handles each of these cases differently.
                            Log.d("RegistroUpdater", "REP recebidos: " + vControleRepn.getResult().size());
                            onSucessoPonto(vControleRepn.getResult());

                            updateProgress("Cadastro REP atualizado.");
                            runNextTask();
                        }

                        @Override
                        public void OnErro(String mensagem) {
                            updateProgress("REP - Erro - " + mensagem);
                            runNextTask();
                        }
                    });
                    vControleRepn.execute();
                } else {
                    runNextTask();
                }
            }
        });

        // Atualizar o total de tarefas; the final report is the last step, so only it reaches the total
        totalTasks = tarefas.size() + 1;
        currentTask = 0;

        // After the queue ends, currentTask is jumped to totalTasks before updateProgress adds its
        // own increment. The final report therefore does not depend on how many tasks reported
        // earlier, since offline tasks report nothing.
        TaskQueue.executeTaskQueue(new TaskQueue.Listener() {

            @Override
            public void onSucesso() {
                currentTask = totalTasks; // Atualiza para finalizar a barra de progresso
                updateProgress("Sincronização concluída!");
            }

            @Override
            public void onErro(Exception e) {
                // The same jump happens on error, so the listener gets the final count even when
                // the queue ends through an exception.
                currentTask = totalTasks; // Atualiza para finalizar a barra de progresso
                updateProgress("Erro geral: " + e.getMessage());
            }
        }, tarefas.toArray(new TaskQueue.Task[0]));
    }

    /**
     * Salva o ponto no banco de dados
     */
    private void savePonto(final TJSONObject pRegistro) {
        try {
            Repn vRepNovo = new Repn();

            // An existing local REP with the same ID supplies the Bluetooth printer type and name,
            // so these settings survive being overwritten by the server row. A new REP gets type 0
            // and an empty name. pRegistro is modified in place, so the caller's array element
            // also gains these keys.
            Repn vRepAntigo = new Repn();
            if (vRepAntigo.LoadDB(pRegistro.getInt("ID"))) {
                pRegistro.addPairs("impressora_bluetooth_tipo", vRepAntigo.getImpressoraBluetoothTipoInteger().intValue());
                pRegistro.addPairs("impressora_bluetooth_nome", vRepAntigo.getImpressoraBluetoothNome());
            } else {
                pRegistro.addPairs("impressora_bluetooth_tipo", 0);
                pRegistro.addPairs("impressora_bluetooth_nome", "");
            }

            // Forces log to 0 on the incoming row before it is loaded into the new Repn.
            pRegistro.addPairs("log", 0);
            vRepNovo.loadFromJSON(pRegistro);
            vRepNovo.Save(true, false);

            Log.d("RegistroUpdater","Ponto Escolhido ou encontrado :" + pRegistro.getInt("ID"));

        } catch (Exception e) {
            // A failure is only logged. The REP refresh below is still posted, whether or not the
            // save succeeded.
            Log.e("RegistroUpdater", "Erro ao Gravar Rep:", e);
        }

        // Forçar a atualização do Rep na Thread Principal
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                // Runs on the main looper because savePonto is reached both from a replication
                // success callback and from the dialog's click handler. Either way, the refresh
                // itself runs on the main thread.
                try {
                    FuturaMobilePontoApplication.getRepnRefresh();
                } catch (Exception ex) {
                    Log.e("RegistroUpdater", "Erro ao Recarregar Rep:", ex);
                }
            }
        });
    }

    /**
     * vIdRepAtual is the ID of the first local REPN row, or 0 when there is none. One result is
     * saved unless a different REP is already stored. Several results save only the stored one.
     * Several results with none stored build the selection dialog. An empty array saves nothing.
     * Example: local REP 5 and server IDs 3, 5 and 8 means only 5 is saved.
     */
    public void onSucessoPonto(TJSONArray pRegistros) {
        if (pRegistros != null) {
            Log.d("RegistroUpdater", "Registros REP: " + pRegistros.size());
            final BaseDados vBase = BaseDados.getNewInstance(MobileApp.getInstance().getAppContext(), MobileApp.getInstance().getBaseDadosConstante());
            String vRootRep = "SELECT * FROM REPN LIMIT 1";
            Cursor vCursor = vBase.select(vRootRep, null);
            int vIdRepAtual = 0;
            // If select returns null, vIdRepAtual stays 0 and the device is treated as having no
            // REP.
            if (vCursor != null) {
                vIdRepAtual = vCursor.getInt(0);
                vCursor.close();
            }

            if (pRegistros.size() == 1) {
                TJSONObject vJsonObject = pRegistros.getJSONObject(0);
                // Example: local REP 5 and the server returns only ID 7. Nothing is saved, and the
                // return also skips the dialog code, so the device keeps REP 5.
                if (vIdRepAtual != 0 && vIdRepAtual != vJsonObject.getInt("ID")) {
                    return;
                }
                savePonto(vJsonObject);
            }

            if (pRegistros.size() > 1 && vIdRepAtual != 0) {
                for (int i = 0; i < pRegistros.size(); i++) {
                    TJSONObject vJsonObject = pRegistros.getJSONObject(i);
                    if (vIdRepAtual == vJsonObject.getInt("ID")) {
                        savePonto(vJsonObject);
                    }
                }
            }

            // With several results and no bound REP, the user must choose. The dialog is only
            // built here. It is shown later by getRep, so an empty result or a single result
            // leaves dialogSelecaoRep null.
            if (pRegistros.size() > 1 && vIdRepAtual == 0) {
                // Math.toIntExact converts the size to int and throws ArithmeticException if it
                // exceeds the int range.
                String[] items = new String[Math.toIntExact(pRegistros.size())];
                for (int i = 0; i < pRegistros.size(); i++) {
                    try {
                        TJSONObject vJsonObject = (TJSONObject) pRegistros.get(i);
                        // Each label is DESCRICAO, a dash, then SERIAL. A row that fails gets a
                        // placeholder label, so the list keeps one entry per index, which onClick
                        // relies on to map which back into pRegistros.
                        items[i] = vJsonObject.get("DESCRICAO").value.toString() + " - " + vJsonObject.get("SERIAL").value.toString();
                    } catch (Exception e) {
                        items[i] = "Erro ao carregar registro " + i;
                    }

                }
                dialogSelecaoRep = null;
                AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
                // Not cancelable, so the dialog closes only when the user picks an item.
                builder.setCancelable(false);
                builder.setTitle(R.string.selecione_um_registro);
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        TJSONObject vJsonObject = pRegistros.getJSONObject(which);
                        savePonto(vJsonObject);
                        if (repSelecionado != null) {
                            // The callback receives null rather than the chosen object. The choice
                            // is visible only through the REP that savePonto stored.
                            repSelecionado.onSelecionado(null);
                        }
                    }
                });

                dialogSelecaoRep = builder.create();


            }
        }
    }

    /**
     * Each row is saved inside its own try, so a bad row is logged and skipped while the rest are
     * still stored. setLog(0) comes after loadFromJSON, so it overrides any log value the row
     * carried.
     */
    public void onSucessoRegistrosFuncionario(TJSONArray pRegistros) {
        if (pRegistros != null) {
            for (int i = 0; i < pRegistros.size(); i++) {
                try {
                    TJSONObject vObj = (TJSONObject) pRegistros.get(i);
                    CadastroPontoFuncionario func = new CadastroPontoFuncionario();
                    func.loadFromJSON(vObj);
                    func.setLog(0);
                    func.Save(true, false);

                } catch (Exception ex) {
                    Log.d("IMPORTAR", ex.getMessage());
                }
            }
        }
    }

    /**
     * Same per-row handling for face records: setLog(0) after loading overrides the row's own log
     * column, and one failing row does not stop the others.
     */
    public void onSucessoRegistrosFuncionarioReconFacial(TJSONArray pRegistros) {
        if (pRegistros != null) {
            for (int i = 0; i < pRegistros.size(); i++) {
                try {
                    TJSONObject vObj = (TJSONObject) pRegistros.get(i);
                    CadastroFuncionarioReconFacial vRosto = new CadastroFuncionarioReconFacial();
                    vRosto.loadFromJSON(vObj);
                    vRosto.setLog(0);
                    vRosto.Save(true, false);

                } catch (Exception ex) {
                    Log.d("IMPORTAR", ex.getMessage());
                }
            }
        }
    }

    /**
     * Here log 0 is added to the JSON before loadFromJSON, and the no-argument Save is used,
     * unlike the employee and face handlers. The array element is modified in place.
     */
    public void onSucessoRegistrosEmpresa(TJSONArray pRegistros) {
        if (pRegistros != null) {
            for (int i = 0; i < pRegistros.size(); i++) {
                try {
                    TJSONObject vObj = (TJSONObject) pRegistros.get(i);
                    vObj.addPairs("log", 0);
                    CadastroPontoEmpresa vEmpresa = new CadastroPontoEmpresa();
                    vEmpresa.loadFromJSON(vObj);
                    vEmpresa.Save();

                } catch (Exception ex) {
                    Log.d("IMPORTAR", ex.getMessage());
                }
            }
        }
    }

    /**
     * Address rows follow the company pattern: log 0 is added to the JSON first, then the row is
     * loaded and saved with Save, one try per row.
     */
    public void onSucessoRegistrosEndEmpresa(TJSONArray pRegistros) {
        if (pRegistros != null) {
            for (int i = 0; i < pRegistros.size(); i++) {
                try {
                    TJSONObject vObj = (TJSONObject) pRegistros.get(i);
                    vObj.addPairs("log", 0);
                    CadastroPontoEndereco vEndereco = new CadastroPontoEndereco();
                    vEndereco.loadFromJSON(vObj);
                    vEndereco.Save();
                } catch (Exception ex) {
                    Log.d("IMPORTAR", ex.getMessage());
                }
            }
        }
    }

    /**
     * E-mail rows follow the same pattern: log 0 is added before loading, and a failing row is
     * logged and skipped.
     */
    public void onSucessoRegistrosEmail(TJSONArray pRegistros) {
        if (pRegistros != null) {
            for (int i = 0; i < pRegistros.size(); i++) {
                try {
                    TJSONObject vObj = (TJSONObject) pRegistros.get(i);
                    vObj.addPairs("log", 0);
                    Email vEmail = new Email();
                    vEmail.loadFromJSON(vObj);
                    vEmail.Save();
                } catch (Exception ex) {
                    Log.d("IMPORTAR", ex.getMessage());
                }
            }
        }
    }

    // Define a interface para atualização do progresso
    public interface OnProgressUpdate {
        /**
         * Receives the report count so far, the planned total and the message, always on the UI
         * thread because updateProgress posts through runOnUiThread.
         */
        void onProgress(int currentTask, int totalTasks, String message);
    }

    public void setOnProgressUpdate(OnProgressUpdate listener) {
        this.onProgressUpdate = listener;
    }

    /**
     * Increments on every call, even without a listener. The lambda reads the currentTask and
     * totalTasks fields when it runs on the UI thread, not when it is posted, so quick successive
     * reports can show a later count than the one for their message.
     */
    private void updateProgress(String message) {
        currentTask++;
        if (onProgressUpdate != null) {
            Log.d("RegistroUpdater", "updateProgress: " + message);
            mActivity.runOnUiThread(() -> onProgressUpdate.onProgress(currentTask, totalTasks, message));
        }
    }

    // Método para resetar manualmente o intervalo de sincronização
    public void resetSyncTimer() {
        // Clears both the shared in-memory timestamp and the stored key, so the next getAllData
        // runs at once and later constructors load 0.
        lastSyncTime = 0;
        SharedPreferences prefs = mActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        prefs.edit().remove(KEY_LAST_SYNC).apply();
    }

    public interface OnRepSelecionado {
        void onSelecionado(TJSONObject pRep);
    }

    /**
     * Call only after the REP task has finished, because only then can onSucessoPonto have built
     * dialogSelecaoRep. With a dialog, the callback is kept and fires after the user picks.
     * Without one, it fires at once with null. The dialog is not cleared after showing, so a
     * second call shows it again.
     */
    public void getRep(OnRepSelecionado pOnRepSelecionado) {
        this.repSelecionado = pOnRepSelecionado;
        if (dialogSelecaoRep != null) {
            dialogSelecaoRep.show();
        } else if (pOnRepSelecionado != null) {
            pOnRepSelecionado.onSelecionado(null);
        }
    }

}
