package futura.android.util.br.customizacoes;

import android.content.Context;
import android.text.InputFilter;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatEditText;

/** One-digit box of a PIN, typed from the on-screen KeyBoard (no system keyboard). */
public class CustomEditPIN extends AppCompatEditText {

    public CustomEditPIN(Context context, AttributeSet attrs) {
        super(context, attrs);
        setFilters(new InputFilter[]{new InputFilter.LengthFilter(1)});
        setShowSoftInputOnFocus(false);
    }
}
