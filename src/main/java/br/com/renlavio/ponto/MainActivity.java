/*
 * Runs the terminal's main screen, which swaps one fragment container between a manual punch
 * fragment and a facial recognition fragment. On create it checks import and registration state
 * and may open setup screens; it also starts a foreground service, asks for permissions, sets
 * screen brightness and, once registered, refreshes records every 5 minutes. When recognition is
 * enabled, resuming schedules batidaManual, which loads face data and starts a
 * FaceDetectionManager whose camera start is retried on the main-thread restartHandler for a
 * bounded number of attempts. A detected face shows the recognition fragment, and a stuck camera
 * leads to rebuilding the manager or restarting the activity. Static flags (isActive,
 * ativaTecladoBatidaManual) and instance flags (isModoBatida, admin and receipt modes) decide
 * whether each scheduled step still runs.
 */
package br.com.renlavio.ponto;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.Admin.RegistroUpdater;
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Cadastro.Repn;
import br.com.renlavio.ponto.Funcoes.ReconhecimentoFacialForegroundService;
import br.com.renlavio.ponto.ReconhecimentoFacial.FaceDetectionManager;
import br.com.renlavio.ponto.ReconhecimentoFacial.ReconhecimentoFacialFragment;
import br.com.renlavio.ponto.RegistroManual.RegistroManualFragment;
import br.com.renlavio.ponto.Token.TokenView;
import br.com.renlavio.ponto.View.ActivityRepCadastro;
import br.com.renlavio.ponto.View.ConfigEmpresaActivity;
import br.com.renlavio.ponto.constantes.ConstantesPonto;
import br.com.renlavio.ponto.usecase.ControleReconhecimentoFacialUseCase;

import com.google.android.material.snackbar.Snackbar;

import futura.android.application.br.ApplicationContext;
import futura.android.mensage.br.MensagemView;
import futura.android.sys.permissao.SysPermissaoControle;
import futura.android.util.br.FuncoesUteis;

import genericFutura.controleterminal.ControleUsoTerminalPonto;

import io.sentry.android.core.SentryAndroid;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Locale;

/**
 * One instance drives the whole punch screen; several fields are static so that an instance being
 * destroyed can see state set by the instance that replaces it.
 */
public class MainActivity extends BaseActivityPonto {
    /**
     * Set true by batidaManual, false in onCreate and onPause; camera starts, isReboot and
     * onDestroy read it, and being static lets an old instance's onDestroy see that a newer one is
     * already running.
     */
    private static boolean isActive;
    /**
     * True while the manual keypad is in use; tentarStartCameraReconhecimento keeps postponing the
     * camera while it is true, and the recognition paths set it false before starting.
     */
    public static boolean ativaTecladoBatidaManual = true;
    private static final String TAG_MAIN_FLOW = "MainFlow";
    private static final String TAG_RECON_CACHE = "ReconCache";
    private static final String TAG_RECON_STARTUP = "ReconStartup";
    /**
     * Attempt 0 waits 300 ms and later attempts wait this long; with attempts 0 through 20 that is
     * 21 tries, about 300 + 20 * 500 = 10,300 ms before the failure toast.
     */
    private static final long RETRY_CAMERA_START_MS = 500;
    private static final int MAX_RETRY_CAMERA_START = 20;

    protected SysPermissaoControle mSysPermicao;
    private RegistroManualFragment mFragment = null;
    private ReconhecimentoFacialFragment mFragmentReconhecimento  = null;
    private Boolean isModoBatida =  false;
    private CountDownTimer mTimerModoBatida = null;

    private FaceDetectionManager faceDetectionManager =  null;
    /**
     * Counts rebuilds without a face in between; a detected face resets it to 0 and the third
     * consecutive rebuild request restarts the activity instead.
     */
    private int faceDetectionManagerRecreateCount = 0;
    /**
     * Holds the only pending camera-start task so it can be removed;
     * agendarStartCameraReconhecimento cancels the previous one before posting a new one.
     */
    private Runnable startCameraReconhecimentoRunnable = null;
    /**
     * The three aviso flags make each toast appear once per cycle; a successful load or camera
     * start clears them so a later failure is reported again.
     */
    private boolean avisoCacheReconExibido = false;
    private boolean avisoCameraAguardandoExibido = false;
    private boolean avisoCameraFalhaExibido = false;
    /**
     * Set when VerificaRepn opens a setup screen and cleared in onResume, so a second VerificaRepn
     * call in between does not open another screen.
     */
    private boolean mRedirecionandoConfiguracao = false;
    private CharSequence mTituloPadrao = null;
    private ControleReconhecimentoFacialUseCase mControleReconFacial = null;
    private Long INTERVALO_5_MINUTOS = 5L*60*1000;
    private Long INTERVALO_10_MINUTOS = 10L*60*1000;
    private boolean mRunning = false;

    /**
     * Runs on the main looper; the recognition, camera-start, face-data and record-refresh tasks
     * are posted here so onDestroy can drop them all with one call.
     */
    private Handler restartHandler = new Handler(Looper.getMainLooper());
    private RegistroUpdater mUpdater = null;
    /**
     * Reloaded in onCreate, onResume and VerificaRepn because the setup screens can change it
     * while this activity is in the background.
     */
    private Repn mRepn = FuturaMobilePontoApplication.getRepn();

    /**
     * Builds one debug line of the screen state; if reading the state throws, the warning is
     * logged and the fields not yet read stay as the text "null".
     */
    private void logFluxo(String descricao) {
        String repnId = "null";
        String empresaId = "null";
        String mobileBatidaReconFacial = "null";
        String fragmentInfo = "null";

        try {
            if (mRepn != null) {
                repnId = String.valueOf(mRepn.getId());
                empresaId = String.valueOf(mRepn.getEmpresaInteger());
                mobileBatidaReconFacial = String.valueOf(mRepn.getMobileBatidaReconFacial());
            }

            Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
            if (fragment != null) {
                fragmentInfo = fragment.getClass().getSimpleName()
                        + ", added=" + fragment.isAdded()
                        + ", visible=" + fragment.isVisible()
                        + ", resumed=" + fragment.isResumed();
            }
        } catch (Exception e) {
            Log.w(TAG_MAIN_FLOW, "Falha ao montar estado do log: " + descricao, e);
        }

        Log.d(TAG_MAIN_FLOW, descricao
                + " | repId=" + repnId
                + " | empresaId=" + empresaId
                + " | recon=" + mobileBatidaReconFacial
                + " | admin=" + MainActivity.isModoAdmin()
                + " | comprovante=" + MainActivity.isModoComprovante()
                + " | ativaManual=" + ativaTecladoBatidaManual
                + " | isActive=" + isActive
                + " | modoBatida=" + isModoBatida
                + " | redirConfig=" + mRedirecionandoConfiguracao
                + " | fragment=" + fragmentInfo);
    }

    /**
     * When recognition is enabled, stops every pending camera start and the monitoring camera
     * before showing the recognition fragment; errors from that are swallowed and the fragment
     * switch happens in every case.
     */
    public void onExibeCamera() {
        logFluxo("onExibeCamera inicio");
        try{
            // Verifica se o ponto está em modo de Reconhecimento Facial

            if (mRepn.getMobileBatidaReconFacial()) {
                // Atualiza variáveis
                ativaTecladoBatidaManual =  false;

                // Cancelar timer ligacao do reconhecimento facial
                restartHandler.removeCallbacks(ativaReconhecimento);
                // Removing both the recognition task and the pending start runnable keeps a
                // delayed start from reopening the monitor camera after the switch.
                cancelarStartCameraReconhecimento();


                try{
                    if(faceDetectionManager !=  null) {
                        // para o monitoramento e a deteccao de faces
                        faceDetectionManager.stopMonitor();
                        faceDetectionManager.stopCamera(null);
                    }
                } catch(Exception ex){
                    // ignorado propositalmente
                }
            }
        } catch (Exception ex) {
            // ignorado propositalmente
        }
        showFragment("mFragmentReconhecimento", mFragmentReconhecimento, R.id.fragment_container);
        logFluxo("onExibeCamera fim");
    }

    /**
     * showFragment ignores this when the manual fragment is already added under the tag
     * "mFragment", so repeated calls cost only a log line.
     */
    public void onEscondeCamera(){
        logFluxo("onEscondeCamera");
        showFragment("mFragment", mFragment,R.id.fragment_container);
    }


    /**
     * The default title is captured the first time; admin mode wins over receipt mode, and the
     * whole text is made bold.
     */
    private void atualizarTituloToolbar() {
        if (getSupportActionBar() == null) {
            return;
        }

        if (mTituloPadrao == null) {
            mTituloPadrao = getTitle();
        }

        CharSequence texto = mTituloPadrao;
        if (isModoAdmin()) {
            texto = getString(R.string.ModoAdminHAbilitado);
        } else if (isModoComprovante()) {
            texto = getString(R.string.modo_comprovante_habilitado);
        }

        SpannableString titulo = new SpannableString(texto);
        titulo.setSpan(new StyleSpan(Typeface.BOLD), 0, titulo.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        getSupportActionBar().setTitle(titulo);
    }

    /**
     * Enters punch mode for the timer window: isModoBatida true makes face detections only
     * reschedule recognition, and tentarStartCameraReconhecimento aborts while it is set.
     */
    public void onEscondeCameraComTimer(){

        isModoBatida = true;
        showFragment("mFragment", mFragment,R.id.fragment_container);


        // 15,000 ms in total. The 1,000 ms ticks only log. A newer punch cancels the earlier timer.
        if (mTimerModoBatida != null) {
            mTimerModoBatida.cancel();
        }
        // Ticks every 1000 ms, so onTick logs 14, 13 and so on down to the last second.
        mTimerModoBatida = new CountDownTimer(15 * 1000, 1000) { // 15 segundos, atualizando a cada 1 segundo

            @Override
            public void onTick(long millisUntilFinished) {
                long segundosRestantes = millisUntilFinished / 1000;
                Log.d("Timer", "Segundos restantes: " + segundosRestantes);
            }

            // When the window ends, both flags are cleared so camera starts are no longer blocked,
            // and recognition restarts 300 ms later through ativaReconhecimento.
            @Override
            public void onFinish() {
                runOnUiThread(() -> {

                    isModoBatida = false;
                    ativaTecladoBatidaManual = false;

                    try{

                        // Any exception here, such as a failed view lookup, is swallowed; the two
                        // flags above are already reset either way.
                        View tvBatidaManual = findViewById(R.id.MainActivity_tvBatidaManual);
                        tvBatidaManual.setVisibility(View.GONE);

                        restartHandler.removeCallbacks(ativaReconhecimento);
                        // chama a autenticacao reconhecimento em 300 ms
                        restartHandler.postDelayed(ativaReconhecimento , 300);

                    } catch(Exception sysEx){
                        // ignorado propositalmente
                    }
                });
            }
        }.start();



        // Exibe o aviso de batida manual após 1 segundo
        Handler handler = new Handler(Looper.getMainLooper());
        // The manual-punch label appears 1000 ms after the switch and stays until the timer's
        // onFinish hides it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                Log.d("Ponto", "Executando ação agendada!");

                // Exibe o aviso que o ponto está em batida manual
                View tvBatidaManual = findViewById(R.id.MainActivity_tvBatidaManual);
                tvBatidaManual.setVisibility(View.VISIBLE);

            }
        }, 1000); // 1000ms = 1 segundo
    }

    /**
     * Inicia a alteração de fragmentos
     */
    public void showFragment(String nome_fragment, Fragment fragmento, int container) {

        // Swaps the container content only when the fragment is non-null, the activity can still
        // commit and the same tag is not already added; the commit is asynchronous.
        FragmentManager fm = getSupportFragmentManager();
        logFluxo("showFragment solicitado tag=" + nome_fragment);

        if (fragmento == null) {
            Log.w("MainActivity", "Ignorando troca para fragment nulo: " + nome_fragment);
            logFluxo("showFragment ignorado fragment nulo tag=" + nome_fragment);
            return;
        }

        // A commit after onSaveInstanceState throws IllegalStateException, so the switch is
        // dropped instead of crashing.
        if (isFinishing() || isDestroyed() || fm.isStateSaved()) {
            Log.w("MainActivity", "Ignorando troca de fragment apos onSaveInstanceState: " + nome_fragment);
            logFluxo("showFragment ignorado estado salvo tag=" + nome_fragment);
            return;
        }

        // The tag names the fragment: "mFragment" for manual punch and "mFragmentReconhecimento"
        // for recognition, so showing the current fragment again does nothing.
        Fragment fragmentAtual = fm.findFragmentByTag(nome_fragment);
        if (fragmentAtual != null && fragmentAtual.isAdded()) {
            logFluxo("showFragment ignorado ja adicionado tag=" + nome_fragment);
            return;
        }

        FragmentTransaction ft = fm.beginTransaction()
                .setCustomAnimations(R.anim.stay_still, R.anim.fade_out,R.anim.fade_in, R.anim.stay_still);

        ft.replace(container,fragmento, nome_fragment);
        ft.commit();
        logFluxo("showFragment commit tag=" + nome_fragment);
    }

    // Garante que a tela de batida manual esteja exibida quando nao ha modo especial ativo
    private void garantirFragmentBatidaManual() {
        // Falls back to the manual fragment unless a special mode owns the screen or recognition
        // is already showing with the keypad off.
        logFluxo("garantirFragmentBatidaManual inicio");
        if (isFinishing() || isDestroyed()) {
            logFluxo("garantirFragmentBatidaManual cancelado activity finalizando");
            return;
        }

        Fragment fragmentAtual = getSupportFragmentManager().findFragmentById(R.id.fragment_container);
        // In admin or receipt mode an existing fragment is kept; with an empty container the
        // manual fragment is still shown.
        if ((isModoAdmin() || isModoComprovante()) && fragmentAtual != null) {
            logFluxo("garantirFragmentBatidaManual cancelado modo especial com fragment");
            return;
        }

        if (mFragment == null) {
            Log.d(TAG_MAIN_FLOW, "Criando RegistroManualFragment em garantia");
            mFragment = new RegistroManualFragment();
        }

        // Example: with the recognition fragment shown and ativaTecladoBatidaManual false it is
        // kept; with the flag true the manual fragment replaces it.
        if (fragmentAtual != null && !(fragmentAtual instanceof RegistroManualFragment) && !ativaTecladoBatidaManual) {
            logFluxo("garantirFragmentBatidaManual manteve fragment atual");
            return;
        }

        onEscondeCamera();
    }


    /**
     * Order matters: modes and flags are reset and the fragments created before VerificaRepn,
     * which may open another screen while onCreate carries on.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRepn =  FuturaMobilePontoApplication.getRepn();
        // Each new instance starts outside admin and receipt mode, including after reStart.
        setModoAdmin(false);
        setModoComprovante(false);
        logFluxo("onCreate inicio");
        //inicializa a variável de ativação do teclado da batida manual
        ativaTecladoBatidaManual = true;
        isActive = false;
        mSysPermicao = new SysPermissaoControle();

        SentrySetup();

        // The notification permission only exists at runtime from API 33 on, so older versions
        // skip the request.
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.POST_NOTIFICATIONS) != PackageManager.PERMISSION_GRANTED && Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            requestPostNotificationPermission();
        }

        startToolBar();
        mTituloPadrao = getTitle();
        atualizarTituloToolbar();

        mFragment = new RegistroManualFragment();
        mFragmentReconhecimento =  new ReconhecimentoFacialFragment();
        logFluxo("onCreate fragments criados antes VerificaRepn");

        VerificaRepn();
        logFluxo("onCreate apos VerificaRepn");

        // dispara um evento de permissão se não tiver permisão de camera
        if(mRepn.getMobileBatidaReconFacial()
                && ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            // The launcher is registered during onCreate, as the Activity Result API requires
            // before the activity is started; a refusal only shows a snackbar.
            ActivityResultLauncher<String> requestPermissionLauncher =
                    registerForActivityResult(new ActivityResultContracts.RequestPermission(),isGranted -> {
                        if (!isGranted) {
                            Snackbar.make(findViewById(android.R.id.content), "Permissão para a câmera negada",Snackbar.LENGTH_LONG).show();
                        }
                    });

            // Lança o pedido de permissão
            requestPermissionLauncher.launch(Manifest.permission.CAMERA);
        }

        // Keeps the soft keyboard hidden when the window first appears.
        getWindow().setSoftInputMode(
                WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);


        // Inicia o serviço em primeiro plano
        Intent serviceIntent = new Intent(this, ReconhecimentoFacialForegroundService.class);
        ContextCompat.startForegroundService(this, serviceIntent);


        // Verifica se tem permissao
        if (!Settings.System.canWrite(this)) {
            Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
            intent.setData(Uri.parse("package:" + getPackageName()));
            startActivity(intent);
        } else {
            ajustarBrilho(180);
        }

        // Only a registered terminal (id not null and not 0) fetches records now and then every 5
        // minutes through atualizaRegistros, which relies on mUpdater being set here.
        if (mRepn.getId() != null && mRepn.getId() != 0) {
            if (mUpdater == null) {
                mUpdater = new RegistroUpdater(this, false);
            }
            Log.d("MainActivity", "mUpdater - Logado busca de registros");
            mUpdater.getAllData();
            restartHandler.postDelayed(atualizaRegistros, INTERVALO_5_MINUTOS);
        }
    }

    /**
     * Requests the notification permission through the shared permission helper; both result
     * callbacks are empty, so the outcome changes nothing here.
     */
    public void requestPostNotificationPermission() {
        ArrayList<String> permissoes = new ArrayList<>();
        permissoes.add(Manifest.permission.POST_NOTIFICATIONS);

        mSysPermicao.SolicitarPermissao(this, permissoes, new SysPermissaoControle.OnPermissaoFinish() {
            @Override
            public void OnErro() {

            }

            @Override
            public void OnSucesso() {

            }
        });

    }

    public String formatarVersao(String versao, int qtdDigitos) {

        List<String> partes = Arrays.asList(versao.split("\\."));
        List<String> partesFiltradas = (partes.size() > qtdDigitos) ? partes.subList(0,qtdDigitos) : partes;

        List<String> versaoSemZeros = new ArrayList<>();
        for (String parte : partesFiltradas) {
            versaoSemZeros.add(String.valueOf(Integer.parseInt(parte))); // Converte para inteiro e volta para string
        }
        return String.join(".", versaoSemZeros);
    }

    /**
     * Stores a three-part release name in shared preferences and starts Sentry unless the first
     * four characters of that name parse to 2099.
     */
    private void SentrySetup() {
        String release = formatarVersao("2026.07.27.1660104503",3);
        FuncoesUteis.setStringSharedPreferences(ConstantesPonto.FUTURA_PONTO_VERSAO_RESUMIDA_APP, release);
        // Takes the first four characters, so the shortened release must be at least four
        // characters long or substring throws.
        int ano = Integer.parseInt(release.substring(0,4));
        if (ano != 2099) {
            SentryAndroid.init(this, options -> {
                options.setDsn("https://SENTRY_KEY_PLACEHOLDER@sentry.example/20");
                // A rate of 0.001 keeps 0.1% of traces and profiles.
                options.setTracesSampleRate(0.001);
                options.setProfilesSampleRate(0.001);
                options.setRelease(release);
                options.setEnvironment("production");

                // Each event sent gets the stored import token as the "Token" tag.
                options.setBeforeSend((event, hint) -> {
                    // Adiciona o token da importação como tag do evento
                    event.setTag("Token", FuncoesUteis.getStringSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_TOKEN));

                    if (ano == 2099) {
                        return null;
                    }

                    return event;
                });
            });
        }
    }

    /**
     * Same camera shutdown as onPause, without clearing isActive or touching the temperature
     * receiver.
     */
    public void onStopCamera() {

        if (mRepn.getMobileBatidaReconFacial()) {

            restartHandler.removeCallbacks(ativaReconhecimento);
            cancelarStartCameraReconhecimento();
            if (faceDetectionManager != null) {
                faceDetectionManager.stopMonitor();
                faceDetectionManager.stopCamera(null);
            }
        }
    }

    /**
     * Refreshes the title and passes the mode change to the manual fragment when it exists.
     */
    @Override
    public void onModoAdmin() {
        super.onModoAdmin();
        atualizarTituloToolbar();

        if (mFragment != null) {
            mFragment.onModoAdmin();
        }
    }

    /**
     * Mirrors onModoAdmin for receipt mode.
     */
    @Override
    public void onModoComprovante() {
        super.onModoComprovante();
        atualizarTituloToolbar();

        if (mFragment != null) {
            mFragment.onModoComprovante();
        }
    }

    //Baixa os templates do servidor de forma assincrona
    //Será usado a cada 5 minutos
    protected void BuscaFuncionarioRecFacial(boolean firstTime) {

        // The finally block reschedules the reload even when inicializarReconhecimento throws, so
        // the periodic load keeps going while the exception still reaches
        // carregarReconhecimentoFacialSeguro.
        try{

            // The use case is created once and reused; batidaManual treats its existence as
            // meaning the first load already happened.
            if(mControleReconFacial ==  null){
                mControleReconFacial = new ControleReconhecimentoFacialUseCase();

            }

            mControleReconFacial.inicializarReconhecimento(firstTime);

        } finally {

            // Intervalos de 5 minutos para controlar timer de recarregar arquivos JSON dos funcionarios
            restartHandler.removeCallbacks(buscaFuncionarioRunnable);
            restartHandler.postDelayed(buscaFuncionarioRunnable, INTERVALO_5_MINUTOS);
        }
    }

    // roda a cada 5 minutos
    private final Runnable buscaFuncionarioRunnable = new Runnable() {
        // Goes through the guarded loader with firstTime false, which calls
        // BuscaFuncionarioRecFacial and posts this runnable again, forming the repeating reload.
        @Override
        public void run() {
            carregarReconhecimentoFacialSeguro(false);
        }
    };

    /**
     * quando a activity é retomada
     */
    @Override
    protected void onResume() {
        // Registration may have changed on a setup screen, so the Repn is read again and the
        // redirect guard cleared before anything else.
        super.onResume();
        mRepn =  FuturaMobilePontoApplication.getRepn();
        mRedirecionandoConfiguracao = false;
        logFluxo("onResume inicio");

        garantirFragmentBatidaManual();

        // Recognition is only scheduled when enabled and no special mode is on; otherwise the
        // manual fragment ensured above stays.
        if (mRepn.getMobileBatidaReconFacial() && !isModoAdmin() && !isModoComprovante()) {


            logFluxo("onResume agendando batidaManual/reconhecimento");

            // Remove callbacks anteriores para evitar múltiplas execuções
            restartHandler.removeCallbacks(ativaReconhecimento);
            // The state is checked again after the 300 ms delay because a mode change or finish
            // can happen in that gap.
            restartHandler.postDelayed(() -> {
                if (isFinishing() || isDestroyed() || isModoAdmin() || isModoComprovante()) {
                    logFluxo("onResume runnable reconhecimento cancelado por estado");
                    return;
                }
                // Garantir atualização correta da variável booleana
                ativaTecladoBatidaManual = false;
                logFluxo("onResume runnable chamando batidaManual");
                batidaManual(); // Chamar na thread principal
            }, 300);
        } else {
            logFluxo("onResume reconhecimento nao habilitado ou modo especial");
        }

        // Pega timestamp de abertura
        Long abertura = FuturaMobilePontoApplication.DataHoraAbertura;
        long millis = (abertura != null) ? abertura : System.currentTimeMillis();

        SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss", Locale.getDefault());
        Date dataAbertura = new Date(millis);
        String dataFormatada = " ( sistema abriu : "+sdf.format(dataAbertura)+")";

        TextView info = findViewById(R.id.main_tv_footer_info);
        // The footer shows a fixed label followed by the formatted opening time.
        String infoCompleta = "2026.03.13"  + " - " + dataFormatada;
        info.setText(infoCompleta);

        // Registra o BroadcastReceiver para temperatura
        IntentFilter filter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
        // ACTION_BATTERY_CHANGED is sticky, so the receiver gets the current battery state right
        // after registering; onPause unregisters it to balance this call.
        registerReceiver(monitorTemperatura, filter);

    }


    /**
     * Marks the screen active, loads face data, then starts camera management; a failure there
     * enters the retry chain at attempt 0, so the next try is attempt 1 after 500 ms.
     */
    public void batidaManual() {

        logFluxo("batidaManual inicio");
        // The first load is flagged only while mControleReconFacial is still null, that is until
        // the first BuscaFuncionarioRecFacial call creates it.
        boolean primeiraInicializacao = true;
        isActive =  true;

        if (mControleReconFacial != null) {
            primeiraInicializacao = false;
        }

        if (mRepn.getMobileBatidaReconFacial()) {
            logFluxo("batidaManual carregando reconhecimento init=" + primeiraInicializacao);
            // Inicializa os objetos de reconhecimento facial
            carregarReconhecimentoFacialSeguro(primeiraInicializacao);

            try {
                onCameraGerenciamento();
            } catch (Exception e) {
                Log.e(TAG_RECON_STARTUP, "Falha ao iniciar gerenciamento da camera de reconhecimento", e);
                reagendarStartCameraReconhecimento(0, "erro onCameraGerenciamento", e);
            }
        } else {
            logFluxo("batidaManual sem reconhecimento facial");
        }

        // esconde o teclado
        try {
            // Hides the keyboard from whatever view has focus; with no focused view nothing
            // happens.
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            View v = getCurrentFocus();
            if (v != null) {
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);
            }
        } catch (Exception ex) {
            Log.e("MainActivity", "2 - batidaManual - Erro ao tentar ativar", ex);
        }


    }

    /**
     * Checks setup in order: import done, terminal usage validated, terminal id set, then company
     * set; the first failing check opens its setup screen.
     */
    private void VerificaRepn() {
        logFluxo("VerificaRepn inicio");
        if (mRedirecionandoConfiguracao) {
            logFluxo("VerificaRepn ignorado redirecionamento em andamento");
            return;
        }
        //verifica importação:
        if(!FuncoesUteis.getBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO)){
            //se não existir importação, leva a pessoa para importação
            mRedirecionandoConfiguracao = true;
            logFluxo("VerificaRepn abrindo TokenView");
            Intent i = new Intent(MainActivity.this, TokenView.class);
            this.startActivity(i);
        }else{

            // verifica mobile limite dispositivo atingido
            String sTipoControleLicenca = "limite_dispositivo_atingido";
            Context app_context = ApplicationContext.get();
            int iCliente = FuturaMobilePontoApplication.class != null ? FuncoesUteis.getIntegerSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO_CLIENTE_ID) : 0;
            boolean boolAmbienteDev = FuncoesUteis.getBooleanSharedpreferences(ConstantesPonto.FUTURA_PONTO_AMBIENTE_DEV);
            // Terminal usage is validated for the client id and environment flag read from shared
            // preferences before the Repn is checked.
            ControleUsoTerminalPonto controleUso = new ControleUsoTerminalPonto(sTipoControleLicenca,app_context,iCliente,boolAmbienteDev);
            controleUso.validaUsoTerminal();
            logFluxo("VerificaRepn terminal validado");

            try {

                //busca dados do Repn
                mRepn = FuturaMobilePontoApplication.getRepn();
                Log.d("teste",String.valueOf(mRepn.getId()));
                logFluxo("VerificaRepn avaliando cadastro");

                // A missing id opens the terminal registration screen with request code 6; only a
                // later missing company uses code 4, which onActivityResult handles.
                if (mRepn.getId() ==  null || mRepn.getId() ==  0) {

                    mRedirecionandoConfiguracao = true;
                    logFluxo("VerificaRepn abrindo ActivityRepCadastro");
                    startActivityForResult(new Intent(MainActivity.this, ActivityRepCadastro.class), 6);

                } else if (mRepn.getEmpresaInteger() ==  null || mRepn.getEmpresaInteger() ==  0) {

                    mRedirecionandoConfiguracao = true;
                    logFluxo("VerificaRepn abrindo ConfigEmpresaActivity");
                    startActivityForResult(new Intent(MainActivity.this, ConfigEmpresaActivity.class), 4);

                } else {
                    logFluxo("VerificaRepn cadastro ok");
                }

            } catch (Exception ex) {
                // Any failure while checking is logged and shown as a short toast, and the
                // activity stays on the current screen.
                Log.e(TAG_MAIN_FLOW, "VerificaRepn erro", ex);
                Toast.makeText(this, ex.getMessage(), Toast.LENGTH_SHORT).show();
            }
        }

    }

    /**
     * Only request code 4 is handled, whatever the result code: after confirming the message the
     * whole app restarts.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        if (requestCode == 4) {

            MensagemView.show(MainActivity.this, "O sistema será reiniciado!", MensagemView.MensageTipo.AVISO, new MensagemView.OnMensageClickOK() {
                @Override
                public void OnClickOK() {
                    FuncoesUteis.reiniciarApp(ApplicationContext.get());

                }
            });
        }
    }

    /**
     * Stops camera work and marks the screen inactive before super.onPause; isActive false makes
     * any camera start that still runs abort.
     */
    @Override
    protected void onPause() {
        logFluxo("onPause inicio");
        if (mRepn.getMobileBatidaReconFacial()) {
            restartHandler.removeCallbacks(ativaReconhecimento);
            cancelarStartCameraReconhecimento();
            if (faceDetectionManager !=  null) {
                logFluxo("onPause parando FaceDetectionManager");
                faceDetectionManager.stopMonitor();
                faceDetectionManager.stopCamera(null);
            }
        }
        isActive =  false;

        // Balances the registerReceiver call made in each onResume.
        unregisterReceiver(monitorTemperatura); // Remove o receptor da temperatura
        logFluxo("onPause fim");
        super.onPause();
    }

    /**
     * Drops every message on restartHandler, including the 5-minute reload and record refresh,
     * then destroys the detection manager.
     */
    @Override
    protected void onDestroy() {
        logFluxo("onDestroy inicio");
        cancelarStartCameraReconhecimento();
        restartHandler.removeCallbacksAndMessages(null);

        if (faceDetectionManager != null) {
            Log.d(TAG_MAIN_FLOW, "onDestroy destruindo FaceDetectionManager");
            faceDetectionManager.stopMonitor();
            faceDetectionManager.destroy();
            faceDetectionManager = null;
        }

        super.onDestroy();
        // Reset after super so the next instance starts in manual keyboard mode, unless a newer
        // instance (reStart) is already resumed.
        if (!isActive) {
            ativaTecladoBatidaManual = true;
        }
        Log.d(TAG_MAIN_FLOW, "onDestroy fim");
    }


    /**
     * Needs camera permission; the manager is created once with a face callback and a camera-stuck
     * callback, then monitoring starts and a camera start is scheduled at attempt 0.
     */
    public void onCameraGerenciamento() {
        logFluxo("onCameraGerenciamento inicio");
        if(ContextCompat.
                checkSelfPermission(this, Manifest.permission.CAMERA)
                == PackageManager.PERMISSION_GRANTED){
            if(faceDetectionManager == null) {
                Log.d(TAG_MAIN_FLOW, "onCameraGerenciamento criando FaceDetectionManager");
                faceDetectionManager = new FaceDetectionManager(
                        this,
                        this,
                        faceDetectado -> {
                            // A face resets the rebuild counter; if a mode blocks the camera,
                            // recognition is retried in 3000 ms instead of switching fragments.
                            if (faceDetectado) {
                                logFluxo("FaceDetectionManager faceDetected=true");
                                faceDetectionManagerRecreateCount = 0;
                                if (!isModoAdmin() && !isModoComprovante() && !isModoBatida) {
                                    onExibeCamera();
                                } else {
                                    logFluxo("FaceDetectionManager face detectada mas modo bloqueia camera");
                                    restartHandler.removeCallbacks(ativaReconhecimento);
                                    restartHandler.postDelayed(ativaReconhecimento, 3000);
                                }

                            }
                            return null;
                        },
                        cameraTravada -> {
                            logFluxo("FaceDetectionManager cameraTravada=" + cameraTravada);
                            // A stuck camera restarts the activity; any other failure rebuilds the
                            // manager, which restarts the activity after repeated failures.
                            if (cameraTravada) {
                                reStart();
                            } else {
                                recriaFaceDetectionManager();
                            }
                            return  null;
                        }
                );
            }

            faceDetectionManager.startMonitor();
            restartHandler.removeCallbacks(ativaReconhecimento);
            // Schedules attempt 0, so this call also restarts the retry count of a chain already
            // running.
            agendarStartCameraReconhecimento(0);

            logFluxo("onCameraGerenciamento monitor iniciado");

        } else {
            logFluxo("onCameraGerenciamento sem permissao camera");
        }
    }


    /**
     * Restarts the camera-start chain from attempt 0 after a 300 ms delay; any error is only
     * logged.
     */
    private final Runnable ativaReconhecimento = new Runnable() {
        @Override
        public void run() {

            try {
                logFluxo("ativaReconhecimento run");
                agendarStartCameraReconhecimento(0);

            } catch (Exception ex) {
                Log.e("ativaReconhecimento", "Erro ao tentar ativar", ex);
            }
        }
    };

    /**
     * Keeps a face-data load failure from stopping camera startup; the toast shows once until a
     * successful load clears the flag.
     */
    private void carregarReconhecimentoFacialSeguro(boolean firstTime) {
        try {
            BuscaFuncionarioRecFacial(firstTime);
            avisoCacheReconExibido = false;
        } catch (Exception ex) {
            Log.e(TAG_RECON_CACHE, "Falha ao carregar cache facial. A camera sera iniciada mesmo assim.", ex);
            if (!avisoCacheReconExibido && !isFinishing() && !isDestroyed()) {
                Toast.makeText(this, "Falha ao carregar reconhecimento facial. Tentando iniciar câmera.", Toast.LENGTH_SHORT).show();
                avisoCacheReconExibido = true;
            }
        }
    }

    /**
     * Removes the pending start and forgets it so a later cancel does nothing.
     */
    private void cancelarStartCameraReconhecimento() {
        if (startCameraReconhecimentoRunnable != null) {
            restartHandler.removeCallbacks(startCameraReconhecimentoRunnable);
            startCameraReconhecimentoRunnable = null;
        }
    }

    /**
     * Example: attempt 0 posts after 300 ms, attempt 5 after 500 ms; the runnable is kept so it
     * can be cancelled.
     */
    private void agendarStartCameraReconhecimento(int tentativa) {
        cancelarStartCameraReconhecimento();
        long delay = tentativa == 0 ? 300 : RETRY_CAMERA_START_MS;
        startCameraReconhecimentoRunnable = () -> tentarStartCameraReconhecimento(tentativa);
        restartHandler.postDelayed(startCameraReconhecimentoRunnable, delay);
    }

    /**
     * Each attempt first aborts quietly if the screen is inactive, finishing, or in punch, admin
     * or receipt mode; those aborts do not reschedule.
     */
    private void tentarStartCameraReconhecimento(int tentativa) {
        if (!isActive || isFinishing() || isDestroyed() || isModoBatida || isModoAdmin() || isModoComprovante()) {
            Log.d(TAG_RECON_STARTUP, "Start da camera cancelado por estado final. tentativa=" + tentativa);
            return;
        }

        // With no manager, onCameraGerenciamento builds one and schedules attempt 0 itself, so
        // this attempt just returns; only a throw or missing permission keeps the count going.
        if (faceDetectionManager == null) {
            try {
                onCameraGerenciamento();
            } catch (Exception ex) {
                reagendarStartCameraReconhecimento(tentativa, "erro recriando FaceDetectionManager", ex);
                return;
            }
            if (faceDetectionManager == null) {
                reagendarStartCameraReconhecimento(tentativa, "FaceDetectionManager nulo", null);
            }
            return;
        }

        // Waits for the keypad flag to be cleared and the manual fragment to report itself active
        // before opening the camera.
        if (ativaTecladoBatidaManual || !RegistroManualFragment.Companion.isFragActive()) {
            reagendarStartCameraReconhecimento(tentativa, "Tela manual ainda nao esta pronta", null);
            return;
        }

        // A successful start clears both camera toast flags so a later failure is announced again.
        try {
            faceDetectionManager.startMonitor();
            faceDetectionManager.startCamera();
            avisoCameraAguardandoExibido = false;
            avisoCameraFalhaExibido = false;
            Log.d(TAG_RECON_STARTUP, "Start da camera de reconhecimento solicitado. tentativa=" + tentativa);
        } catch (Exception ex) {
            reagendarStartCameraReconhecimento(tentativa, "erro startCamera", ex);
        }
    }

    /**
     * Logs a warning without an exception and an error with one, shows the waiting toast once, and
     * stops after attempt MAX_RETRY_CAMERA_START with a failure toast.
     */
    private void reagendarStartCameraReconhecimento(int tentativa, String motivo, Exception ex) {
        if (ex == null) {
            Log.w(TAG_RECON_STARTUP, "Camera de reconhecimento ainda nao iniciou: " + motivo + ". tentativa=" + tentativa);
        } else {
            Log.e(TAG_RECON_STARTUP, "Camera de reconhecimento falhou: " + motivo + ". tentativa=" + tentativa, ex);
        }

        if (!avisoCameraAguardandoExibido && !isFinishing() && !isDestroyed()) {
            Toast.makeText(this, "Aguardando câmera do reconhecimento...", Toast.LENGTH_SHORT).show();
            avisoCameraAguardandoExibido = true;
        }

        if (tentativa >= MAX_RETRY_CAMERA_START) {
            if (!avisoCameraFalhaExibido && !isFinishing() && !isDestroyed()) {
                Toast.makeText(this, "Não foi possível iniciar a câmera do reconhecimento.", Toast.LENGTH_SHORT).show();
                avisoCameraFalhaExibido = true;
            }
            return;
        }

        agendarStartCameraReconhecimento(tentativa + 1);
    }

    /**
     * Stops pending starts, counts the rebuild and, below the limit, destroys the manager and runs
     * ativaReconhecimento after 1000 ms so the next attempt creates a new one.
     */
    private void recriaFaceDetectionManager() {
        try {
            restartHandler.removeCallbacks(ativaReconhecimento);
            cancelarStartCameraReconhecimento();

            faceDetectionManagerRecreateCount++;
            // Example: three camera failures with no face detected in between take the counter to
            // 3 and restart the activity.
            if (faceDetectionManagerRecreateCount > 2) {
                Log.e("MainActivity", "FaceDetectionManager falhou apos recriacoes consecutivas. Reiniciando app.");
                reStart();
                return;
            }

            if (faceDetectionManager != null) {
                faceDetectionManager.stopMonitor();
                faceDetectionManager.destroy();
                faceDetectionManager = null;
            }

            restartHandler.postDelayed(ativaReconhecimento, 1000);
        } catch (Exception ex) {
            Log.e("MainActivity", "Erro ao recriar FaceDetectionManager", ex);
        }
    }


    //verifica se está em modo batida manual ou em segundo plano confirmando uma batida
    public static boolean isReboot () {
        // True only while the screen is active, no special mode is on and the manual fragment
        // reports itself active.
        return isActive && !MainActivity.isModoAdmin() && !MainActivity.isModoComprovante() && RegistroManualFragment.Companion.isFragActive();
    }



    /**
     * Removes both fragments at once with commitNow, frees the detection manager, then after 2000
     * ms finishes and relaunches with the same intent.
     */
    public  void  reStart() {

        // Remove manualmente os Fragments, se necessário
        if (mFragmentReconhecimento != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(mFragmentReconhecimento)
                    .commitNow();
            // With the fields null, showFragment ignores switch requests made before the relaunch.
            mFragmentReconhecimento = null;
        }

        if (mFragment != null) {
            getSupportFragmentManager().beginTransaction()
                    .remove(mFragment)
                    .commitNow();
            mFragment = null;
        }

        // Libera recursos relacionados
        if (faceDetectionManager != null) {
            faceDetectionManager.stopMonitor();
            faceDetectionManager.destroy();
            faceDetectionManager = null;
        }

        // Exibe mensagem para o usuário
        Toast.makeText(this, "Camera travou - Reiniciando App", Toast.LENGTH_SHORT).show();

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                Intent intent = getIntent();
                finish();
                startActivity(intent);
            }
        }, 2000); // 2000ms delay
    }


    /**
     * EXTRA_TEMPERATURE is in tenths of a degree Celsius: 452 becomes 45.2; a missing extra gives
     * 0 and so 0.0.
     */
    private BroadcastReceiver monitorTemperatura = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            int temp = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0);
            float celsius = temp / 10.0f;

            Log.d("TERMAL", "Temperatura atual: " + celsius + "°C");
            // Chama sua sub função de proteção
            tratarTemperatura(celsius);
        }
    };



    /**
     * Three bands: 50 or more sets 40, 45 up to 50 sets 128, below 40 sets 180; from 40 up to 45
     * nothing changes, so 42.0 keeps the last brightness. The warning toasts repeat on every
     * battery broadcast in those bands.
     */
    private void tratarTemperatura(float celsius) {

            if (celsius >= 50.0) {
                ajustarBrilho(40); // Valor baixo
                Log.e("PROTECAO_TERMICA", "Temperatura Crítica! Baixando brilho ao máximo.");
                Toast.makeText(this, "PROTECAO_TERMICA - Temperatura Crítica! Baixando brilho ao máximo.", Toast.LENGTH_LONG).show();
            } else if (celsius >= 45.0) {
                ajustarBrilho(128); // Valor moderado (50%)
                Log.w("PROTECAO_TERMICA", "Temperatura Elevada. Reduzindo brilho para esfriar.");
                Toast.makeText(this, "PROTECAO_TERMIC - Temperatura Elevada. Reduzindo brilho para esfriar.", Toast.LENGTH_LONG).show();
            } else if (celsius < 40.0) {
                ajustarBrilho(180); // Restaura para o valor de segurança
            }
    }

    /**
     * Ajusta o brilho do sistema (0-255)
     */
    public void ajustarBrilho(int valor) {

        // Garante que o valor respeite os limites do Android
        valor = Math.max(0, Math.min(valor, 255));

        // Clamps to 0..255 first (300 becomes 255); a failure writing the system setting also
        // skips the window brightness, since both are in one try. Example: 128 gives a window
        // value of 128 / 255 ≈ 0.502.
        try {

            // 1. Tenta aplicar globalmente no sistema (requer permissão de escrita nas configurações)
            Settings.System.putInt(getContentResolver(),
                    Settings.System.SCREEN_BRIGHTNESS, valor);

            // 2. Sincroniza o parâmetro visual desta janela específica
            WindowManager.LayoutParams layout = getWindow().getAttributes();
            // O screenBrightness espera um valor normalizado de 0.0 a 1.0
            layout.screenBrightness = valor / 255.0f;
            getWindow().setAttributes(layout);

            Log.d("TOTEM_POWER", "Brilho adjusted para: " + valor);
        } catch (Exception e) {
            Log.e("TOTEM_POWER", "Erro ao ajustar brilho", e);
        }

    }


    @Override
    public int getLayoutId() {
        return R.layout.main_activity;
    }

    /**
     * Repeats the record fetch every 5 minutes; it is only posted from onCreate after mUpdater is
     * created, and onDestroy's clearing of restartHandler ends it.
     */
    private final Runnable atualizaRegistros = new Runnable() {
        @Override
        public void run() {
            mUpdater.getAllData();
            restartHandler.postDelayed(atualizaRegistros, INTERVALO_5_MINUTOS);

        }
    };

}
