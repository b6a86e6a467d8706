/*
 * Confirms one time-clock punch. On creation it builds a RepnBatida from the launch extras and the
 * first REPN row, and can route through a QR card reader and a selfie camera before saving the
 * punch. After saving, enviarBatidas signals the replication controller and printComprovante can
 * print a Bluetooth receipt. enviarBatidasHandler then mails a receipt on a single background
 * thread, runs replication, and schedules the screen to close three seconds later. onCreate,
 * onActivityResult and a one-second poller share the punch object mRepnBatida and the flag
 * mHasBatida; the poller saves and sends whenever a selfie has just been encoded.
 */
package br.com.renlavio.ponto.View;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.Menu;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Toast;

import androidx.cardview.widget.CardView;

import bindroid.BindingMode;
import bindroid.converters.ToStringConverter;
import bindroid.ui.UiBinder;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Cadastro.CadastroPontoEmpresa;
import br.com.renlavio.ponto.Cadastro.CadastroPontoEndereco;
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario;
import br.com.renlavio.ponto.Cadastro.Repn;
import br.com.renlavio.ponto.Cadastro.RepnBatida;
import br.com.renlavio.ponto.CadastrosDB.RepnBatidaDB;
import br.com.renlavio.ponto.Camera2.CameraActivity;
import br.com.renlavio.ponto.Camera2.QRCodeCaptureActivity;
import br.com.renlavio.ponto.Funcoes.AppBanner;
import br.com.renlavio.ponto.Funcoes.EmailEnvio;
import br.com.renlavio.ponto.Funcoes.EnvioEmailBatidaControle;
import br.com.renlavio.ponto.PrintComprovante.BluetoothPrinterComprovantePonto;
import br.com.renlavio.ponto.R;
import br.com.renlavio.ponto.replicador.core.ControleReplicacaoEnvioRegistro;
import br.com.renlavio.ponto.replicador.core.ReplicadorSincronoRunnable;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;
import com.google.android.material.imageview.ShapeableImageView;

import futura.android.application.br.ApplicationContext;
import futura.android.application.br.MobileApp;
import futura.android.basedados.br.BaseDados;
import futura.android.replicador.br.controle.ReplicadorConfig;
import futura.android.util.br.FuncoesUteis;
import futura.android.util.br.InfoUtility;

import genericFutura.bluetooth.BluetoothPrinter;
import genericFutura.bluetooth.BluetoothPrinterBuilder;
import genericFutura.utils.CustomAsyncTask;
import genericFutura.utils.TaskQueue;

import java.io.File;
import java.io.FileWriter;
import java.sql.Time;
import java.util.Date;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ConfirmacaoBatidaActivity extends BaseActivityPonto {

    /**
     * Request code for QRCodeCaptureActivity. After a RESULT_OK, onActivityResult matches it and
     * moves on to the selfie or to sending.
     */
    public static final int REQUEST_QR_CODE = 2;
    /**
     * Shared-preferences key. A successful replication stores the database's last change id under
     * it, or 0 when reading that id throws.
     */
    public static final String ULTIMO_ID_CHANGE = "ultimo_id_change";
    /**
     * Static, so every instance of this activity shares it. onCreate reads it from the execute
     * extra and resets it to false once the punch has been built.
     */
    static boolean mExecute;
    /**
     * Single worker thread for sendEmail, so e-mails queued by this activity are sent one at a
     * time, in order. onDestroy shuts it down.
     */
    private final ExecutorService executor = Executors.newSingleThreadExecutor();
    /**
     * Bound to the main Looper, so work posted from the e-mail worker and the replication
     * callbacks runs on the UI thread.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    /**
     * Request code for CameraActivity. Its result carries the photo path under the
     * file_absolute_path extra.
     */
    public static final int REQUEST_IMAGE_CAPTURE = 1;


    /**
     * The punch being confirmed. onCreate creates and fills it, onSalveImagem or onActivityResult
     * gives it a selfie, and it is then saved and mailed.
     */
    RepnBatida mRepnBatida;
    /**
     * Clock settings loaded from the first REPN row. Its flags choose the card, selfie, print and
     * e-mail steps.
     */
    Repn mRelogio;
    /**
     * These three records are loaded by id in onCreate's execute branch, and dataBinding binds
     * them to the screen.
     */
    CadastroPontoFuncionario mCadastroPontoFuncionario;
    CadastroPontoEmpresa mCadastroPontoEmpresa;
    CadastroPontoEndereco mCadastroPontoEndereco;


    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    /**
     * Set true once a selfie has been encoded into the punch. The poller from startListener then
     * saves and sends the punch. enviarBatidasInternal clears the flag first, so each selfie
     * triggers a single send.
     */
    boolean mHasBatida = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mRepnBatida = new RepnBatida();
        mRelogio = new Repn();

        // The poller starts here, before any image or result arrives, but it does nothing until
        // the menu exists and mHasBatida is set.
        startListener();

        // Mantém a tela ligada
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        mostrarFundoConfirmacao();

        AppBanner.exibirBannerDev(this);

        try {

            // Novo is called on the fresh punch before any setter. The clock row is loaded here
            // because its flags decide the capture steps below.
            mRepnBatida.Novo();
            mRelogio.LoadDB("SELECT * FROM REPN LIMIT 1", new String[0]);

            if (getIntent().getExtras() != null) {

                if (getIntent().hasExtra("batida_funcionario_ponto_execute")) {

                    mExecute = getIntent().getExtras().getBoolean("batida_funcionario_ponto_execute");

                }

                // Bundle getters return 0 or 0.0 for absent keys. A missing employee, company or
                // address id therefore reads as 0, and a missing timestamp as the epoch.
                final Integer funcionarioId = getIntent().getExtras().getInt("batida_funcionario_ponto_id");
                final Long dataHora = getIntent().getExtras().getLong("batida_funcionario_ponto_data_hora");
                final Double latitude = getIntent().getExtras().getDouble("batida_funcionario_ponto_data_lat");
                final Double longitude = getIntent().getExtras().getDouble("batida_funcionario_ponto_data_long");

                final Integer empresaId = getIntent().getExtras().getInt("batida_funcionario_ponto_empresa_id");
                final Integer enderecoId = getIntent().getExtras().getInt("batida_funcionario_ponto_end_prestacao_servico_id");

                final byte[] imagem = getIntent().getExtras().getByteArray("batida_funcionario_ponto_imagem");

                Bitmap bitmap = null;

                // An absent or empty image extra leaves bitmap null. A null bitmap later sends the
                // flow to the card reader or the camera when the clock asks for them.
                if (imagem != null && imagem.length > 0) {

                    bitmap = BitmapFactory.decodeByteArray(imagem, 0, imagem.length);

                }

                // Stays 0 unless the score extra is present; only a positive score is stored on
                // the punch.
                Float justificativa = 0.0f;

                if (getIntent().hasExtra("batida_funcionario_ponto_justificativa_score")) {

                    justificativa = getIntent().getExtras().getFloat("batida_funcionario_ponto_justificativa_score");

                }

                // Without the execute flag nothing is loaded or built, and only the layout setup
                // and animations run.
                if (mExecute) {

                    // Once the flag is removed from the launch intent, getIntent no longer reports
                    // it.
                    getIntent().removeExtra("batida_funcionario_ponto_execute");

                    mCadastroPontoFuncionario = new CadastroPontoFuncionario();
                    mCadastroPontoFuncionario.LoadDB(funcionarioId);

                    mCadastroPontoEmpresa = new CadastroPontoEmpresa();
                    mCadastroPontoEmpresa.LoadDB(empresaId);

                    mCadastroPontoEndereco = new CadastroPontoEndereco();
                    mCadastroPontoEndereco.LoadDB(enderecoId);

                    // Float.toString stores the score as text; for example, 0.85f becomes "0.85".
                    if (justificativa > 0) {
                        mRepnBatida.setJustificativa(justificativa.toString());
                    }

                    mRepnBatida.setLocalizacaoLatitude(String.valueOf(latitude));
                    mRepnBatida.setLocalizacaoLongitude(String.valueOf(longitude));
                    mRepnBatida.setData(new Date(dataHora));
                    // Seconds are zeroed so the recorded time is kept per minute: 08:15:47 is
                    // stored as 08:15:00. setData keeps the full Date.
                    Time hora = new Time(dataHora);
                    hora.setSeconds(0);
                    mRepnBatida.setHora(hora);
                    mRepnBatida.setTipo(RepnBatida.RepBatidaTipo.NORMAL);
                    mRepnBatida.setModo(RepnBatida.TipoRep.MOBILE);
                    mRepnBatida.setModoMobile(RepnBatida.ModoMobileTipo.CODIGO);

                    // The PIS is copied from the loaded employee record.
                    mRepnBatida.setPIS(mCadastroPontoFuncionario.getPis());

                    // The clock setting decides whether a receipt e-mail is due. sendEmail checks
                    // this flag and clears it after a successful send.
                    mRepnBatida.setEnviarEmail(mRelogio.getMobileEmailConfirmacao());

                    mRepnBatida.setModoMobile(RepnBatida.ModoMobileTipo.CODIGO);
                    mRepnBatida.generateUUID();
                    mRepnBatida.setFuncionarioInteger(funcionarioId);
                    mRepnBatida.setREPInteger(mRelogio.getId());
                    mRepnBatida.setFusoMarcacao(FuncoesUteis.getFusoHorarioMarcacao());
                    mRepnBatida.setIdentificacaoColetor(new InfoUtility(ApplicationContext.get()).getDeviceSerieNumber());

                    mRepnBatida.setEmpresaInteger(empresaId);
                    mRepnBatida.setEndPrestacaoServico(mCadastroPontoEndereco.getEnderecoCompleto());

                    // The photo is encoded before the branch below. A punch that arrives with a
                    // photo therefore reaches the final else and is saved with its selfie.
                    // enviarBatidasInternal then clears the mHasBatida that onSalveImagem set, so
                    // the poller does not send it again.
                    if (bitmap != null) {

                        onSalveImagem(bitmap);

                    }

                    // Card reading takes precedence over the selfie. With both enabled and no
                    // photo, the QR reader opens first and onActivityResult starts the camera
                    // after it. With neither enabled, or with a photo already supplied, the punch
                    // is saved and sent at once.
                    if (mRelogio.getUtilizaBatidaCartao() && bitmap == null) {

                        dispatchQrCodeReaderIntent();

                    } else if (mRelogio.getMobileCapturaSelf() && bitmap == null) {

                        dispatchTakePictureIntent();

                    } else {

                        enviarBatidasInternal();

                    }

                    // Binding runs right after the capture step is dispatched, so the screen shows
                    // the punch details while the reader or camera opens.
                    dataBinding();


                    // onSalveImagem has already encoded the mirrored image, so only this decoded
                    // source is released here.
                    if (bitmap != null) bitmap.recycle();

                    mExecute = false;
                }


            }


        } catch (Exception ex) {
            // Any failure while building the punch is logged and shown as a toast. The activity
            // stays open and the layout setup below still runs.
            Log.e("ConfirmacaoBatidaActicity", "Erro", ex);
            Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

        findViewById(R.id.toolbar).setVisibility(View.GONE);

        final CardView card = findViewById(R.id.cardConfirmacao);

        // The slide-up is posted to the card so it starts after the view is attached and laid out.
        // setFillAfter keeps the card at its final position.
        card.post(new Runnable() {
            @Override
            public void run() {
                Animation anim = AnimationUtils.loadAnimation(ConfirmacaoBatidaActivity.this, R.anim.slide_up);
                anim.setFillAfter(true);
                card.startAnimation(anim);
            }
        });

    }

    /**
     * Exibe o fundo da tela de confirmação de batida com uma transição de entrada.
     */
    private void mostrarFundoConfirmacao() {
        // Returns quietly when the layout has no background view. Any running fade is cancelled
        // first, so an earlier animation cannot finish after this one; alpha is then reset to 0
        // and raised to 1 over 220 ms.
        View backgroundView = findViewById(R.id.ConfirmacaoBatida_Background);

        if (backgroundView == null) {
            return;
        }

        backgroundView.animate().cancel();
        backgroundView.setVisibility(View.VISIBLE);
        backgroundView.setAlpha(0f);
        backgroundView.animate()
                .alpha(1f)
                .setDuration(220)
                .start();
    }

    /**
     * Remove o fundo da tela de confirmação com uma pequena transição.
     */
    private void esconderFundoConfirmacao() {
        // Only alpha is animated, down to 0 over 180 ms. Visibility is left unchanged, so the view
        // stays laid out at alpha 0.
        View backgroundView = findViewById(R.id.ConfirmacaoBatida_Background);

        if (backgroundView == null) {
            return;
        }

        backgroundView.animate().cancel();
        backgroundView.animate()
                .alpha(0f)
                .setDuration(180)
                .start();
    }

    /**
     * Fades in and shows the card only when it is not already VISIBLE, so repeated resumes do not
     * replay the animation.
     */
    public void mostrarCard() {
        CardView cardView = findViewById(R.id.cardConfirmacao);
        if (cardView.getVisibility() != View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_in);
            cardView.startAnimation(anim);
            cardView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades the background out. If the card is shown, it fades out too and is set GONE only when
     * the animation ends. GONE is what lets mostrarCard animate it again on the next resume.
     */
    public void esconderCard() {
        final CardView cardView = findViewById(R.id.cardConfirmacao);
        esconderFundoConfirmacao();
        if (cardView.getVisibility() == View.VISIBLE) {
            Animation anim = AnimationUtils.loadAnimation(this, R.anim.fade_out);
            anim.setAnimationListener(new Animation.AnimationListener() {
                @Override public void onAnimationStart(Animation animation) {}
                @Override
                public void onAnimationEnd(Animation animation) {
                    cardView.setVisibility(View.GONE);
                }
                @Override public void onAnimationRepeat(Animation animation) {}
            });
            cardView.startAnimation(anim);
        }
    }

    /**
     * Mirrors the supplied photo, caps its size, stores it as Base64 on the punch and raises
     * mHasBatida. On error it only shows a toast, and the punch keeps no selfie.
     */
    private void onSalveImagem(Bitmap bitmap) {

        try {

            // Espelhar a imagem horizontalmente
            Matrix matrix = new Matrix();
            // A scale of -1 on x, pivoted at the centre, swaps left and right without shifting the
            // image. For a 640-wide photo the pivot is x = 320.
            matrix.postScale(-1f, 1f, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);

            // Aplicar a matriz de transformação para espelhar a imagem
            Bitmap bitmapEspelhado = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);

            // Only the height is tested, but it is the width that is set to 500, and the height
            // follows the aspect ratio. 1080x1920 becomes 500x888 (1920*500/1080 = 888.9,
            // truncated), and 1920x1080 becomes 500x281.
            if (bitmapEspelhado.getHeight() > 500) {
                int nWidth = 500;
                int nHeight = (bitmapEspelhado.getHeight() * nWidth) / bitmapEspelhado.getWidth();
                bitmapEspelhado = Bitmap.createScaledBitmap(bitmapEspelhado, nWidth, nHeight, true);
            }

            // The punch keeps the encoded string, not the bitmap, and sendEmail passes that string
            // to sendMail.
            this.mRepnBatida.setSelf(FuncoesUteis.getBitmapBase64(bitmapEspelhado));

            mHasBatida = true;

        } catch (Exception ex) {
            Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();
        // Each resume shows the card again after onPause hid it.
        mostrarCard();
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Pausing fades the card out, including when the camera or QR activity opens on top;
        // onResume brings it back.
        esconderCard();
    }

    /**
     * Handler and task for the one-second poller. They are kept in fields so onDestroy can remove
     * the callback.
     */
    private Handler vHandler;
    private Runnable vRunnable;

    private void startListener() {

        // new Handler() binds to the calling thread's Looper, which is the main one because
        // onCreate calls this. run therefore already executes on the UI thread, and runOnUiThread
        // runs its block directly.
        vHandler = new Handler();
        vRunnable = new Runnable() {
            @Override
            public void run() {
                runOnUiThread(() -> {

                    // Sending waits for the base class's mMenuCreated flag. A selfie encoded
                    // before the menu is built is held until a later tick.
                    if (mMenuCreated) {

                        if (mHasBatida) {

                            enviarBatidasInternal();

                        }

                    }

                });
                // The task reschedules itself every second until onDestroy removes it.
                vHandler.postDelayed(this, 1 * 1000);
            }
        };

        vHandler.postDelayed(vRunnable, 1 * 1000);

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, such as a cancelled camera or QR reader, ends the
        // screen through finishAndReturn. The caller still receives RESULT_OK.
        if (resultCode == RESULT_OK) {

            if (requestCode == REQUEST_IMAGE_CAPTURE) {

                final String absolutePhotoPath = data.getStringExtra("file_absolute_path");
                String result = "";

                try {

                    // The photo is read back from the file CameraActivity wrote. Default options
                    // load the full-size image before it is rotated, mirrored and scaled.
                    Bitmap bitmap = BitmapFactory.decodeFile(absolutePhotoPath, new BitmapFactory.Options());

                    int orientation = getResources().getConfiguration().orientation;
                    int rotation = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();


                    int orientacao = 0;

                    // Each display rotation maps to a fixed angle: ROTATION_0 to -90, ROTATION_90
                    // to 0, ROTATION_180 to 90 and ROTATION_270 to -180 degrees.
                    switch (rotation) {

                        case Surface.ROTATION_0:
                            orientacao = -90;
                            System.out.println("SCREEN_ORIENTATION_LANDSCAPE de pé ");
                            break;

                        case Surface.ROTATION_90:
                            System.out.println("SCREEN_ORIENTATION_REVERSE_PORTRAIT VIRADO PARA ESQUERDA");
                            break;

                        case Surface.ROTATION_180:
                            orientacao = 90;
                            System.out.println("SCREEN_ORIENTATION_REVERSE_LANDSCAPE PONTA CABEÇA");
                            break;

                        case Surface.ROTATION_270:
                            orientacao = -180;
                            System.out.println("SCREEN_ORIENTATION_PORTRAIT VIRADO PARA DIREITA");
                            break;
                    }

                    // Rotaciona conforme a orientação da tela
                    Matrix matrix = new Matrix();
                    // setRotate replaces any earlier transform and postScale appends the mirror,
                    // so the rotation is applied first and the flip second.
                    matrix.setRotate(orientacao, bitmap.getWidth(), bitmap.getHeight());

                    // Espelhar a imagem horizontalmente
                    matrix.postScale(-1f, 1f, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);

                    // Aplicar a matriz de transformação para espelhar a imagem
                    Bitmap bitmapEspelhado = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);


                    // Same cap as in onSalveImagem. A -90 rotation turns a 1920x1080 photo into
                    // 1080x1920, which is then scaled to 500x888.
                    if (bitmapEspelhado.getHeight() > 500) {
                        int nWidth = 500;
                        int nHeight = (bitmapEspelhado.getHeight() * nWidth) / bitmapEspelhado.getWidth();
                        bitmapEspelhado = Bitmap.createScaledBitmap(bitmapEspelhado, nWidth, nHeight, true);
                    }

                    result = FuncoesUteis.getBitmapBase64(bitmapEspelhado);

                    this.mRepnBatida.setSelf(result);

                    // Nothing is sent here. The flag lets the one-second poller save and send the
                    // punch once the menu exists.
                    mHasBatida = true;

                    // The temporary photo file is removed only after the image has been encoded. A
                    // failed delete just skips the log line.
                    File file = new File(absolutePhotoPath);
                    if (file.delete()) {
                        Log.d("FOTO_DELETED", "onActivityResult: Foto deletada");
                    }

                } catch (Exception ex) {
                    Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
                }

                Log.d("BITMAP_BASE64", result);

            }

            // After a successful card read, the selfie follows if the clock requires it; otherwise
            // the punch is saved and sent.
            if (requestCode == REQUEST_QR_CODE) {

                if (mRelogio.getMobileCapturaSelf()) {

                    dispatchTakePictureIntent();

                } else {

                    enviarBatidasInternal();

                }

            }

        } else {

            finishAndReturn();

        }

    }

    /**
     * Reports RESULT_OK with an empty intent and finishes, both when the punch was sent and when a
     * capture step was cancelled.
     */
    private void finishAndReturn() {

        Intent intent = new Intent();
        setResult(RESULT_OK, intent);
        finish();

    }

    /**
     * The flag is cleared first so the poller does not pick up the same selfie again. Any
     * exception from Save or enviarBatidas is shown as a toast and not retried.
     */
    private void enviarBatidasInternal() {

        try {
            mHasBatida = false;
            mRepnBatida.Save();
            enviarBatidas();

        } catch (Exception ex) {
            Toast.makeText(this, "Error: " + ex.getMessage(), Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Queries the file path column for a media content URI and reads it from the first row of the
     * cursor.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = managedQuery(contentUri, proj, null, null, null);
        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
        cursor.moveToFirst();
        return cursor.getString(column_index);
    }

    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(this, CameraActivity.class);
        startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
    }

    private void dispatchQrCodeReaderIntent() {

        Intent intent = new Intent(this, QRCodeCaptureActivity.class);
        // The card code of the punch's employee is passed to the reader under
        // qr_code_codigo_cartao.
        intent.putExtra("qr_code_codigo_cartao", mRepnBatida.getFuncionario().getCodigoCartao());
        startActivityForResult(intent, REQUEST_QR_CODE);

    }

    private void dataBinding() {

        final ShapeableImageView imageViewArredondada = findViewById(R.id.imageViewArredondado);

        // Glide fetches the employee photo from a remote path built from the config's Usuario and
        // the employee id. The camera drawable shows while loading and when the load fails.
        RequestBuilder<Drawable> requestBuilder = Glide.with(this).load("http://imagensmobile.example/ponto/" + this.getConfig().Usuario + "/imagens/" + mRepnBatida.getFuncionarioInteger() +".jpg")
        .placeholder(R.drawable.ic_camera_take_recon)
        .error(R.drawable.ic_camera_take_recon);

        requestBuilder.into(imageViewArredondada);

        // Each binding is one-way, from the model property to the view's Text, through
        // ToStringConverter. The three records loaded in onCreate must be non-null by this point.
        UiBinder.bind(this, R.id.ConfirmacaoBatida_UUID, "Text", mRepnBatida, "NsrMobile", BindingMode.ONE_WAY, new ToStringConverter());
        UiBinder.bind(this, R.id.ConfirmacaoBatida_DataHora, "Text", mRepnBatida, "HoraFormatada", BindingMode.ONE_WAY, new ToStringConverter());

        UiBinder.bind(this, R.id.ConfirmacaoBatida_NomeFuncionario, "Text", mCadastroPontoFuncionario, "RazaoSocial", BindingMode.ONE_WAY, new ToStringConverter());
        UiBinder.bind(this, R.id.ConfirmacaoBatida_PIS, "Text", mCadastroPontoFuncionario, "PisStr", BindingMode.ONE_WAY, new ToStringConverter());

        UiBinder.bind(this, R.id.ConfirmacaoBatida_Empresa, "Text", mCadastroPontoEmpresa, "RazaoSocial", BindingMode.ONE_WAY, new ToStringConverter());
        UiBinder.bind(this, R.id.ConfirmacaoBatida_CNPJ, "Text", mCadastroPontoEmpresa, "CnpjCPF", BindingMode.ONE_WAY, new ToStringConverter());

        UiBinder.bind(this, R.id.ConfirmacaoBatida_Endereco, "Text", mCadastroPontoEndereco, "EnderecoCompleto", BindingMode.ONE_WAY, new ToStringConverter());

    }

    /**
     * Signals the replication controller singleton and then moves on to printing. The mail and
     * replication chain continues from printComprovante.
     */
    public void enviarBatidas() throws Exception {

        ControleReplicacaoEnvioRegistro.getInstance().onStartEvent();

        printComprovante();

    }

    /**
     * Runs two queued tasks. The first signals the replication controller. The second mails the
     * receipt and replicates when online, or only schedules the close when offline. The listener
     * callbacks are empty, so errors thrown by the tasks are not reported here.
     */
    public void enviarBatidasHandler() {

        // This replication run uses a fresh controller instance, separate from the singleton that
        // receives the start and success events.
        final ControleReplicacaoEnvioRegistro mControleReplicacaoEnvioRegistro = new ControleReplicacaoEnvioRegistro();

        TaskQueue.executeTaskQueue(new TaskQueue.Listener() {
            @Override
            public void onErro(Exception ex) {

            }

            @Override
            public void onSucesso() {

            }
        }, new TaskQueue.Task() {
            @Override
            public void onExecute() throws Exception {

                ControleReplicacaoEnvioRegistro.getInstance().onStartEvent();

                runNextTask();

            }
        }, new TaskQueue.Task() {
            @Override
            public void onExecute() throws Exception {

                if (FuncoesUteis.isConnectedToNetWork(ConfirmacaoBatidaActivity.this)) {

                    // EnvioEmailBatidaControle serves as a shared busy flag. While another e-mail
                    // is in flight, this run skips both mailing and replication and moves on.
                    if (EnvioEmailBatidaControle.getInstance().getSendingMail()) {

                        runNextTask();
                        return;

                    } else {

                        // The flag is raised on this thread before the job is queued and lowered
                        // in a finally on the worker, so an exception in sendEmail still frees it.
                        EnvioEmailBatidaControle.getInstance().setSendingMail(true);

                        executor.execute(() -> {
                            try {

                                sendEmail(mRepnBatida);

                            } finally {

                                EnvioEmailBatidaControle.getInstance().setSendingMail(false);

                            }

                            // Closing and replication start only after sendEmail returns, on the
                            // main thread. The close is scheduled three seconds ahead and does not
                            // wait for replication.
                            mainHandler.post(() -> {

                                timeToClose();

                                // Network state is checked again because it can change while the
                                // e-mail is being sent.
                                if (FuncoesUteis.isConnectedToNetWork(ConfirmacaoBatidaActivity.this)) {

                                    // Before executing, the controller is reset and reloads its
                                    // pending records, with errors shown and this activity
                                    // registered as a listener.
                                    mControleReplicacaoEnvioRegistro.clearRegistros();
                                    mControleReplicacaoEnvioRegistro.clearRegistrosRecalculo();
                                    mControleReplicacaoEnvioRegistro.BuscaRegistros();
                                    mControleReplicacaoEnvioRegistro.setShowError(true);
                                    mControleReplicacaoEnvioRegistro.addListener(ConfirmacaoBatidaActivity.this);

                                    mControleReplicacaoEnvioRegistro.setOnFinalizada(new ReplicadorSincronoRunnable.ReplicacaoFinalizada() {
                                        @Override
                                        public void OnSucesso() {

                                            try {
                                                // On success the database's latest change id is
                                                // stored under ULTIMO_ID_CHANGE. If reading it
                                                // throws, 0 is stored instead.
                                                FuncoesUteis.setIntegerSharedPreferences(ULTIMO_ID_CHANGE, BaseDados.getInstance().getUltimoIDChangeDataBase());
                                            } catch (Exception ex) {
                                                FuncoesUteis.setIntegerSharedPreferences(ULTIMO_ID_CHANGE, 0);
                                            }

                                            mainHandler.post(() -> {

                                                runNextTask();

                                            });

                                        }

                                        @Override
                                        public void OnErro(String motivo) {

                                            // A failed replication still advances the queue; the
                                            // reason is not used.
                                            mainHandler.post(() -> {

                                                runNextTask();

                                            });

                                        }
                                    });

                                    mControleReplicacaoEnvioRegistro.execute();

                                } else {

                                    runNextTask();

                                }

                            });

                        });

                    }

                } else {

                    // Offline, neither mail nor replication is attempted. The close is scheduled
                    // and the singleton is told the run succeeded.
                    timeToClose();

                    ControleReplicacaoEnvioRegistro.getInstance().onSucess();

                }

                // Reached after the e-mail job is queued or after the offline path, so the queue
                // advances without waiting for the background work. The busy-flag path above
                // returns before reaching this.
                runNextTask();

            }
        });

    }

    /**
     * Writes sBody into a fixed subfolder of the app's external Downloads directory. Returns the
     * file's absolute path, or null if creating or writing the file throws.
     */
    public String writeFileOnExternalStorage(Context context, String sFileName, String sBody) {

        File dir = new File(context.getExternalFilesDir(Environment.DIRECTORY_DOWNLOADS).getPath() + "/futura_ponto_batidas");

        if (!dir.exists()) {
            dir.mkdir();
        } else {
            dir.delete();
        }

        try {

            File arquivo = new File(dir, sFileName);
            // try-with-resources closes the writer even when write throws.
            try (FileWriter writer = new FileWriter(arquivo)) {
                writer.write(sBody);
                writer.flush();
            }

            return arquivo.getAbsolutePath();

        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return null;

    }

    /**
     * Four HTML fragments that sendEmail joins around the employee name, the punch date and time,
     * and the punch NSR. Each fragment ends inside an open paragraph, which the next value fills
     * and the next fragment closes.
     */
    private static final String EMAIL_MARCACAO_HEADER =
            "   <html>                                                                                                                                                                                            <head>                                                                                                                                                                                                  <meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">                                                                                                                               <title> Comprovante de Registro de Ponto</title>                                                                                                                                              </head>                                                                                                                                                                                               <body style=\"font-family: Arial, sans-serif; color: black; background:#F8F9FA;\">                                                                                                                       <table width=\"100%\" height=\"100%\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">                                                                                                <tr>                                                                                                                                                                                                    <td>                                                                                                                                                                                                    <table width=\"480\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\" style=\"background:#ffffff;border:1px solid #DEE2E6;\" >                                                            <tr>                                                                                                                                                                                                    <td width=\"480\" height=\"198\">                                                                                                                                                                           <img src=\"http://www.example/emaillogo.png\" alt=\"Logo Exemplo\" width=\"480\" height=\"198\" border=\"0\" style=\"display:block;\">                      </td>                                                                                                                                                                                               </tr>                                                                                                                                                                                                 <tr>                                                                                                                                                                                                    <td width=\"480\" height=\"64\"></td>                                                                                                                                                                   </tr>                                                                                                                                                                                                 <tr>                                                                                                                                                                                                    <td>                                                                                                                                                                                                    <table width=\"480\" border=\"0\" align=\"center\" cellpadding=\"0\" cellspacing=\"0\">                                                                                                                           <tr>                                                                                                                                                                                                    <td width=\"48\" height=\"156\"></td>                                                                                                                                                                     <td width=\"384\" height=\"156\" style=\"text-align:center;\">                                                                                                                                                <p style=\"font-size:16px; line-height:16px; margin:0 0 16px 0; padding:0; color:#495057;\">Funcionario</p>                                                                                     <p style=\"font-size:32px; font-weight:bold; line-height:32px; margin:0 0 64px 0; padding:0; color:#212529;\"> ";

    private static final String EMAIL_MARCACAO_FOOTER =
            " </p>                                                               <p style=\"font-size:16px; line-height:16px; margin:0 0 16px 0; padding:0; color:#495057;\">Data/Hora Registrada</p>                                                                                     <p style=\"font-size:32px; font-weight:bold; line-height:32px; margin:0 0 64px 0; padding:0; color:#212529;\">";

    private static final String EMAIL_MARCACAO_FOOTER_2 =
            " </p>                                                               <p style=\"font-size:16px; line-height:16px; margin:0 0 16px 0; padding:0; color:#495057;\">Identificador da Batida</p>                                                                                     <p style=\"font-size:32px; font-weight:bold; line-height:32px; margin:0 0 64px 0; padding:0; color:#212529;\"> ";

    private static final String EMAIL_MARCACAO_FOOTER_3 =
            " </p>                                                             </td>                                                                                                                                                                                                 <td width=\"48\" height=\"156\"></td>                                                                                                                                                                   </tr>                                                                                                                                                                                               </table>                                                                                                                                                                                            </td>                                                                                                                                                                                               </tr>                                                                                                                                                                                                 <tr>                                                                                                                                                                                                    <td width=\"480\" height=\"48\"></td>                                                                                                                                                                   </tr>                                                                                                                                                                                               </table>                                                                                                                                                                                            </td>                                                                                                                                                                                               </tr>                                                                                                                                                                                               </table>                                                                                                                                                                                            </body>                                                                                                                                                                                             </html>                                                                                                                                                                                            ";

    /**
     * Stops accepting new jobs and waits up to 3 s for a queued e-mail to finish, then calls
     * shutdownNow. An interrupt during the wait also triggers shutdownNow.
     */
    private void shutdownExecutor() {

        executor.shutdown();

        try {

            if (!executor.awaitTermination(3, TimeUnit.SECONDS)) {

                executor.shutdownNow();

            }

        } catch (InterruptedException e) {

            executor.shutdownNow();

        }

    }

    /**
     * Runs on the executor thread. Mail goes out only when the punch is flagged for e-mail, the
     * device is online and the employee has a non-blank address; otherwise nothing happens and the
     * flag is left unchanged.
     */
    private void sendEmail(final RepnBatida mRepnBatida) {

        if (mRepnBatida.getEnviarEmail() && FuncoesUteis.isConnectedToNetWork(ConfirmacaoBatidaActivity.this)) {

            if (mRepnBatida.getFuncionario().getEmail() != null && !mRepnBatida.getFuncionario().getEmail().trim().equals("")) {

                String fileAttachs = null;

                try {

                    // The punch is exported for a one-day range covering its own date and
                    // employee. The text is Base64 encoded and written as an attachment only when
                    // non-empty, so a failed or empty export sends the mail without an attachment.
                    String marcacaoTxt = RepnBatidaDB.getInstance().exportBatida(mRepnBatida.getREP(), mRepnBatida.getData(), mRepnBatida.getData(), mRepnBatida.getFuncionarioInteger());
                    String encodedMarcacao = Base64.encodeToString(marcacaoTxt.getBytes(), Base64.DEFAULT);

                    if (!marcacaoTxt.equals("")) {

                        // The file name joins the employee's getFantasia value, with spaces turned
                        // into underscores, the NSR and a suffix. For example, "Loja Centro" with
                        // NSR 42 gives Loja_Centro42_batida.repn.
                        fileAttachs = writeFileOnExternalStorage(ConfirmacaoBatidaActivity.this, mRepnBatida.getFuncionario().getFantasia().replace(" ", "_") + mRepnBatida.getNsrMobile() + "_batida.repn", encodedMarcacao);

                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The body fills the fragments in order: the name, then the date and time
                // separated by a space, then the NSR.
                final String corpo = EMAIL_MARCACAO_HEADER + mRepnBatida.getFuncionario().getRazaoSocial() + EMAIL_MARCACAO_FOOTER + mRepnBatida.getDataFormatada() + " " + mRepnBatida.getHoraFormatada() + EMAIL_MARCACAO_FOOTER_2 + mRepnBatida.getNsrMobile() + EMAIL_MARCACAO_FOOTER_3;

                try {

                    EmailEnvio mEmailEnvio = new EmailEnvio(mRelogio.getEmailConfig());

                    // The mail settings and the sender address both come from the clock's e-mail
                    // config. The selfie string and the attachment path go with the message.
                    mEmailEnvio.sendMail("Comprovante de ponto " + mRepnBatida.getDataFormatada() + " " + mRepnBatida.getHoraFormatada(), corpo, mRelogio.getEmailConfig().getEmail(), mRepnBatida.getFuncionario().getEmail(), mRepnBatida.getSelf(), fileAttachs);

                    // After a successful send, the punch is saved with e-mail switched off. On
                    // failure the flag is set back to true in memory only, with no save.
                    mRepnBatida.setEnviarEmail(false);
                    mRepnBatida.Save(false);

                } catch (Exception ex) {
                    mRepnBatida.setEnviarEmail(true);
                    Log.d("ERROR", String.valueOf(ex.getMessage()));
                }

            }

        }

    }

    /**
     * Prints over Bluetooth only when the clock enables mobile printing. Either way
     * enviarBatidasHandler runs next, because both onSucesso and onErro call it, so a print error
     * does not stop mailing or replication.
     */
    private void printComprovante() throws Exception {

        if (mRelogio.getMobileImprime()) {

            CustomAsyncTask.execute(this, getString(R.string.imprimindo), new CustomAsyncTask.CustomAsyncTaskListener() {
                @Override
                public void onPreExecute() {

                }

                @Override
                public void doInBackground() throws Exception {

                    // The printer is built in the background step from the clock's printer name
                    // and type, with this activity as host.
                    BluetoothPrinter mBluetoothPrinter = BluetoothPrinterBuilder.getInstance()
                            .setActivity(ConfirmacaoBatidaActivity.this)
                            .setDeviceName(mRelogio.getImpressoraBluetoothNome())
                            .setPrinterDeviceType(mRelogio.getImpressoraBluetoothTipo())
                            .setPrinterDeviceListener(new BluetoothPrinter.BluetoothPrinterListener() {
                                @Override
                                public void onBluetoothFail(String msg) {
                                    // Logged only: the task's onSucesso still continues to
                                    // e-mail and replication.
                                    Log.d("ERROR", msg);
                                }

                                @Override
                                public void onSucesso() {

                                }
                            })
                            .build();

                    BluetoothPrinterComprovantePonto mBluetoothPrinterComprovantePonto = new BluetoothPrinterComprovantePonto(mBluetoothPrinter, mRepnBatida);
                    mBluetoothPrinterComprovantePonto.print();

                }

                @Override
                public void onSucesso() {
                    enviarBatidasHandler();
                }

                @Override
                public void onErro(Exception ex) {

                    enviarBatidasHandler();

                }

                @Override
                public void onPostExecute() throws Exception {


                }
            });

        } else {

            enviarBatidasHandler();

        }


    }

    /**
     * Schedules finishAndReturn three seconds ahead. new Handler() needs a Looper on the calling
     * thread, and runOnUiThread makes sure finishing happens on the UI thread.
     */
    public void timeToClose() {

        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finishAndReturn();
                    }
                });
            }
        }, 3000);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Cancels the background fade, removes the poller and shuts down the e-mail executor. The
        // shutdown can block up to 3 s while a send is running.
        View backgroundView = findViewById(R.id.ConfirmacaoBatida_Background);
        if (backgroundView != null) {
            backgroundView.animate().cancel();
        }
        if (vHandler != null && vRunnable != null) {
            vHandler.removeCallbacks(vRunnable);
        }
        shutdownExecutor();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        // mMenu comes from the base class; the settings item is hidden on this screen.
        mMenu.findItem(R.id.menu_configuracoes).setVisible(false);
        return true;
    }

    public ReplicadorConfig getConfig() {
        // The shared config comes from the application instance cast to its concrete class.
        // dataBinding reads its Usuario to build the photo path.
        return ((FuturaMobilePontoApplication) MobileApp.getInstance()).getConfig();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_confirmacao_batida;
    }

}
