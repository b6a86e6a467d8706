package br.com.syrotix.widget;

import android.content.Context;
import android.graphics.Rect;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.inputmethod.EditorInfo;

import androidx.appcompat.widget.AppCompatEditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.Locale;

/**
 * Decimal edit field in the pt-BR format. A value typed by the user is taken when it is confirmed
 * (IME action) or the field loses focus, and only then are the listeners told; values set in code
 * tell nobody.
 */
public class NumericInput extends AppCompatEditText {

    public interface OnValueChangeListener {
        void onValueChange();
    }

    public interface OnFocusChanged {
        void onFocusChanged(boolean hasFocus);
    }

    private final DecimalFormat formato = new DecimalFormat("#,##0.00##", new DecimalFormatSymbols(new Locale("pt", "BR")));
    private double valor;
    private String textoValor = "";
    private OnValueChangeListener onValueChangeListener;
    private NumericInputValueListener listener;
    private OnFocusChanged onFocusChanged;

    public NumericInput(Context context, AttributeSet attrs) {
        super(context, attrs);
        setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL | InputType.TYPE_NUMBER_FLAG_SIGNED);
        setOnEditorActionListener((v, actionId, event) -> {
            if (actionId == EditorInfo.IME_ACTION_DONE) confirmaValor();
            return false;
        });
        setNumericValueDouble(0);
    }

    public double getNumericValueDouble() {
        return valor;
    }

    public void setNumericValueDouble(double pValor) {
        valor = pValor;
        textoValor = formato.format(pValor);
        setText(textoValor);
    }

    public double getNumericValue() {
        return getNumericValueDouble();
    }

    public void setNumericValue(double pValor) {
        setNumericValueDouble(pValor);
    }

    public String getNumericValueString() {
        return textoValor;
    }

    public void setNumericValueString(String pValor) {
        setNumericValueDouble(parse(pValor));
    }

    public Object getInputValue() {
        return valor;
    }

    public void setOnValueChangeListener(OnValueChangeListener pListener) {
        onValueChangeListener = pListener;
    }

    public void setListener(NumericInputValueListener pListener) {
        listener = pListener;
    }

    public void setOnFocusChanged(OnFocusChanged pListener) {
        onFocusChanged = pListener;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (!focused) confirmaValor();
        if (onFocusChanged != null) onFocusChanged.onFocusChanged(focused);
    }

    /** Takes the typed text as the value when it changed, and tells the listeners. */
    private void confirmaValor() {
        String texto = getText() == null ? "" : getText().toString();
        if (texto.equals(textoValor)) return;
        setNumericValueDouble(parse(texto));
        if (onValueChangeListener != null) onValueChangeListener.onValueChange();
        if (listener != null) listener.onChangeValue();
    }

    /**
     * Reads the pt-BR form ("1.234,5678"); a text without a comma was typed on the input type's
     * decimal key, whose "." is the decimal point.
     */
    private double parse(String pTexto) {
        try {
            String vTexto = pTexto == null ? "" : pTexto.trim();
            return vTexto.isEmpty() ? 0 : formato.parse(vTexto.contains(",") ? vTexto : vTexto.replace('.', ',')).doubleValue();
        } catch (ParseException e) {
            return valor;
        }
    }
}
