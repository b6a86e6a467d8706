/*
 * Hides the soft keyboard for a given view's window; a null view makes the call do nothing.
 */
package br.com.syrotix.extensions

import android.content.Context
import android.view.View
import android.view.inputmethod.InputMethodManager

fun Context.hideSoftInput(view: View?) {
    view ?: return
    (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
        .hideSoftInputFromWindow(view.windowToken, 0)
}
