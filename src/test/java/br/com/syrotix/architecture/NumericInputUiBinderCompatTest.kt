/*
 * Checks that a NumericInput and a float stay in step both ways, through bindFloatTwoWay and
 * through NumericInputPropertyFloat. Typed text reaches the model only when IME_ACTION_DONE is
 * sent. Model values are shown with a comma and two decimal places.
 */
package br.com.syrotix.architecture

import android.view.KeyEvent
import android.view.inputmethod.EditorInfo
import org.robolectric.RuntimeEnvironment
import br.com.syrotix.widget.NumericInput
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class NumericInputUiBinderCompatTest {

    @Test
    fun bindingsMoveValuesBothWays() {
        val input = NumericInput(RuntimeEnvironment.getApplication(), null)
        var quantidade = 2f
        var entidadeMudou: (NumericInput) -> Unit = {}
        // The last lambda receives the refresh callback; the test keeps it in entidadeMudou to
        // push a model change to the view later.
        NumericInputUiBinderCompat.bindFloatTwoWay(input, { quantidade }, { quantidade = it }) { entidadeMudou = it }
        assertEquals("2,00", input.text.toString())

        input.setText("3,5")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(3.5f, quantidade)

        quantidade = 7f
        // Changing quantidade alone does not touch the field; calling the kept callback makes it
        // show the new value.
        entidadeMudou(input)
        assertEquals("7,00", input.text.toString())

        val propriedade = NumericInputPropertyFloat(input)
        propriedade.setter!!(4f)
        assertEquals("4,00", input.text.toString())
        input.setText("1,5")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(1.5f, propriedade.getter!!())

        input.setText("")
        // The period key typed between 2 and 5 still gives 2.5, so a dot typed on the keyboard
        // acts as the decimal separator.
        for (tecla in intArrayOf(KeyEvent.KEYCODE_2, KeyEvent.KEYCODE_PERIOD, KeyEvent.KEYCODE_5)) {
            input.onKeyDown(tecla, KeyEvent(KeyEvent.ACTION_DOWN, tecla))
        }
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        assertEquals(2.5f, propriedade.getter!!())
        input.setText("1.234,5678")
        input.onEditorAction(EditorInfo.IME_ACTION_DONE)
        // In "1.234,5678" the dot groups thousands and the comma marks decimals; with a zero
        // tolerance, all four decimals are kept beyond the two shown.
        assertEquals(1234.5678, input.numericValueDouble, 0.0)
    }
}
