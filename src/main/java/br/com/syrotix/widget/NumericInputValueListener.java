/*
 * A no-argument callback that NumericInput calls after a typed value is confirmed.
 */
package br.com.syrotix.widget;

public interface NumericInputValueListener {
    void onChangeValue();
}
