/*
 * Hosts CameraPhotoFragment full-screen and relays its CameraListener callbacks. A success returns
 * the photo's absolute path under FILE_ABSOLUTE_PATH with RESULT_OK and closes. An error only
 * shows a toast and keeps the screen open.
 */
package br.com.renlavio.ponto.Camera2;

import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import br.com.renlavio.ponto.R;

import java.io.File;

/**
 * Tira a self da batida com {@link CameraPhotoFragment} e devolve o caminho do JPEG em "file_absolute_path".
 */
public class CameraActivity extends AppCompatActivity implements CameraPhotoFragment.CameraListener {

    private static final String FILE_ABSOLUTE_PATH = "file_absolute_path";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // O listener vai para o fragment anexado, também o recriado pelo sistema
        getSupportFragmentManager().addFragmentOnAttachListener((fm, fragment) -> {
            if (fragment instanceof CameraPhotoFragment) {
                ((CameraPhotoFragment) fragment).setListener(this);
            }
        });
        // The attach listener is registered before super.onCreate because super.onCreate
        // reattaches a fragment the system restored, and a later listener would miss it.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_camera);

        if (savedInstanceState == null) {
            // This runs only on a fresh start; after recreation the restored fragment is kept
            // instead of replaced by a new instance.
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.CameraActivity_container, CameraPhotoFragment.getInstance())
                    .commit();
        }
    }

    @Override
    public void onSave() {
    }

    @Override
    public void onSucess(File file) {
        setResult(RESULT_OK, new Intent().putExtra(FILE_ABSOLUTE_PATH, file.getAbsolutePath()));
        finish();
    }

    @Override
    public void onError(String error) {
        Toast.makeText(this, error, Toast.LENGTH_LONG).show();
    }
}
