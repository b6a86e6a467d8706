/*
 * Robolectric test that the numeric KeyBoard view sends a digit press and a delete press to a
 * CustomEditPIN field, through the input connection the field creates.
 */
package futura.android.util.br.customizacoes;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.inputmethod.EditorInfo;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import br.com.renlavio.ponto.R;

@RunWith(RobolectricTestRunner.class)
public class KeyBoardTest {

    @Test
    public void digitoEApagarChegamAoCampoPIN() {
        AppCompatActivity vActivity = Robolectric.buildActivity(AppCompatActivity.class)
                .setup().windowFocusChanged(true).get();
        LinearLayout vTela = new LinearLayout(vActivity);
        CustomEditPIN vDigito = new CustomEditPIN(vActivity, null);
        KeyBoard vTeclado = new KeyBoard(vActivity, null);
        vTela.addView(vDigito);
        vTela.addView(vTeclado);
        vActivity.setContentView(vTela);
        vDigito.requestFocus();
        // The keyboard writes through the field's InputConnection, not through key events sent to
        // the view.
        vTeclado.setInputConnection(vDigito.onCreateInputConnection(new EditorInfo()));

        vTeclado.findViewById(R.id.button_7).performClick();
        // The digit is in the field right after the click.
        assertEquals("7", vDigito.getText().toString());

        vTeclado.findViewById(R.id.button_delete).performClick();
        // The field is checked empty only after the main looper has run its queued work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("", vDigito.getText().toString());
    }
}
