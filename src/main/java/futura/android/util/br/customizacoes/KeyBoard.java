/*
 * Turns taps on the inflated keypad into edits of whatever InputConnection was last passed to
 * setInputConnection, with the KeyBoard as the click listener of every button. Until a connection
 * is set, every tap is ignored. Digit buttons commit their own label, so a button's text is
 * exactly what gets typed.
 */
package futura.android.util.br.customizacoes;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.Button;
import android.widget.LinearLayout;

import br.com.renlavio.ponto.R;

/**
 * Numeric keypad on the screen: digits 0-9 are committed into the field of the current input
 * connection, delete sends KEYCODE_DEL key events to it and confirm ends the input.
 */
public class KeyBoard extends LinearLayout implements View.OnClickListener {

    /**
     * onClick treats any id other than delete and confirm as a digit and casts its view to Button,
     * so an id added here must belong to a Button whose text is the character to type.
     */
    private static final int[] TECLAS = {R.id.button_0, R.id.button_1, R.id.button_2, R.id.button_3,
            R.id.button_4, R.id.button_5, R.id.button_6, R.id.button_7, R.id.button_8, R.id.button_9,
            R.id.button_delete, R.id.button_confirm};

    private InputConnection mInputConnection;

    public KeyBoard(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        // attachToRoot is true, so the layout's children become children of this LinearLayout and
        // the findViewById calls below can find them.
        LayoutInflater.from(context).inflate(R.layout.keyboard, this, true);
        for (int vTecla : TECLAS) {
            findViewById(vTecla).setOnClickListener(this);
        }
    }

    public void setInputConnection(InputConnection pInputConnection) {
        mInputConnection = pInputConnection;
    }

    @Override
    public void onClick(View pView) {
        if (mInputConnection == null) return;
        if (pView.getId() == R.id.button_delete) {
            // DEL goes as a down and up pair so the field sees one whole key press.
            mInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL));
            mInputConnection.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DEL));
        } else if (pView.getId() == R.id.button_confirm) {
            callButtonConfirm();
        } else {
            mInputConnection.commitText(((Button) pView).getText(), 1);
        }
    }

    public void callButtonConfirm() {
        if (mInputConnection != null) {
            mInputConnection.performEditorAction(EditorInfo.IME_ACTION_DONE);
        }
    }
}
