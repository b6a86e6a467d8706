/*
 * Opens the front camera with CameraX, decodes analysed frames with ZXing on one background
 * thread, and closes once a QR code is read. Frames go from the ImageAnalysis use case to
 * analisarFrame on mCameraExecutor. The first decoded text is posted to the main thread, where
 * onQRCodeLido compares it with the expected card code, sets the result and finishes. mLido is the
 * state shared by the two threads and makes every later frame's code ignored. The camera starts
 * only once the camera permission is granted, either already or through the permission dialog.
 */
package br.com.renlavio.ponto.Camera2;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import br.com.renlavio.ponto.R;

import com.google.common.util.concurrent.ListenableFuture;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.nio.ByteBuffer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Lê o QR Code do cartão do funcionário pela câmera. Retorna RESULT_OK quando o código lido é o do
 * cartão recebido em "qr_code_codigo_cartao"; outro cartão fecha a tela sem confirmar.
 */
public class QRCodeCaptureActivity extends AppCompatActivity {

    private static final String QR_CODE_CODIGO_CARTAO = "qr_code_codigo_cartao";
    private static final int REQUEST_CAMERA_PERMISSION = 1;

    /**
     * This is null when the caller sent no extra, and then no read code can match, so the result
     * is RESULT_CANCELED.
     */
    private String mCodigoCartao;
    private ExecutorService mCameraExecutor;
    /**
     * Set by the first frame that decodes; compareAndSet lets exactly one frame post a result even
     * if more are decoded before finish takes effect.
     */
    private final AtomicBoolean mLido = new AtomicBoolean(false);

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_qrcode_capture);

        mCodigoCartao = getIntent().getStringExtra(QR_CODE_CODIGO_CARTAO);
        // A single thread means frames are analysed in order and analisarFrame never runs twice at
        // once.
        mCameraExecutor = Executors.newSingleThreadExecutor();

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA_PERMISSION);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Anything but one granted entry finishes with no result set, so the caller sees
        // RESULT_CANCELED. That includes a denial or an empty array from an interrupted request.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        } else {
            finish();
        }
    }

    private void startCamera() {
        final ListenableFuture<ProcessCameraProvider> providerFuture = ProcessCameraProvider.getInstance(getApplicationContext());
        // The listener runs on the main executor because findViewById and bindToLifecycle must run
        // on the main thread.
        providerFuture.addListener(() -> {
            try {
                ProcessCameraProvider cameraProvider = providerFuture.get();
                PreviewView previewView = findViewById(R.id.QRCodeCapture_preview);
                Preview preview = new Preview.Builder().build();
                preview.setSurfaceProvider(previewView.getSurfaceProvider());
                ImageAnalysis imageAnalysis = new ImageAnalysis.Builder()
                        .setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST)
                        .setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_RGBA_8888)
                        .build();
                imageAnalysis.setAnalyzer(mCameraExecutor, this::analisarFrame);
                CameraSelector cameraSelector = new CameraSelector.Builder()
                        .requireLensFacing(CameraSelector.LENS_FACING_FRONT)
                        .build();
                // Clears any earlier binding so a second call does not fail on use cases already
                // bound.
                cameraProvider.unbindAll();
                cameraProvider.bindToLifecycle(this, cameraSelector, preview, imageAnalysis);
            } catch (Exception ex) {
                Toast.makeText(this, "Erro ao abrir camera. " + ex.getMessage(), Toast.LENGTH_LONG).show();
                finish();
            }
        }, ContextCompat.getMainExecutor(this));
    }

    private void analisarFrame(ImageProxy image) {
        try {
            final String codigo = lerQRCode(image);
            // Só o primeiro código lido decide
            if (codigo != null && mLido.compareAndSet(false, true)) {
                runOnUiThread(() -> onQRCodeLido(codigo));
            }
        } finally {
            // Each frame must be closed or ImageAnalysis stops delivering new ones. The finally
            // block closes it even when decoding throws.
            image.close();
        }
    }

    /**
     * Decodifica o QR Code de um frame RGBA; null quando não há código legível.
     */
    private static String lerQRCode(ImageProxy image) {
        int largura = image.getWidth();
        int altura = image.getHeight();
        ByteBuffer buffer = image.getPlanes()[0].getBuffer();
        int[] pixels = new int[largura * altura];
        for (int i = 0; i < pixels.length; i++) {
            // Bytes are read as R, G, B, A per pixel and packed into an opaque ARGB int with alpha
            // ignored. For example, bytes 10, 20, 30, 255 give 0xFF0A141E.
            pixels[i] = 0xFF000000 | (buffer.get(i * 4) & 0xFF) << 16 | (buffer.get(i * 4 + 1) & 0xFF) << 8 | (buffer.get(i * 4 + 2) & 0xFF);
        }
        try {
            return new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(largura, altura, pixels)))).getText();
        } catch (ReaderException ex) {
            // Any ReaderException, such as no code found or a bad checksum, counts as no readable
            // code in this frame, and the next frame is tried.
            return null;
        }
    }

    private void onQRCodeLido(String codigo) {
        // Only surrounding whitespace of the read text is trimmed. The match is otherwise exact
        // and case-sensitive.
        if (codigo.trim().equals(mCodigoCartao)) {
            setResult(RESULT_OK);
        } else {
            Toast.makeText(this, R.string.qr_code_cartao_invalido, Toast.LENGTH_LONG).show();
            setResult(RESULT_CANCELED);
        }
        finish();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mCameraExecutor.shutdown();
    }
}
