/*
 * Robolectric test of the order-level discount and surcharge dialog. The order starts with one
 * item totalling 100,00. Typing into each percentage or amount field fills its partner field and
 * updates the total. Confirming writes the result to the order.
 */
package br.com.syrotix.dialog

import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import br.com.syrotix.genericmodel.R
import br.com.syrotix.widget.NumericInput
import genericFutura.model.pedido.Pedido
import genericFutura.model.pedido.PedidoItem
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PDVAcrescimosDescontosDialogTest {

    @Test
    fun theTotalFollowsDiscountAndSurchargeAndConfirmWritesThem() {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        // This item gives the order the starting total of 100,00 asserted below.
        val pedido = Pedido().apply { itens.add(PedidoItem(1, "Café", 10f, 4f, 25f)) }
        val dialog = PDVAcrescimosDescontosDialog()
        dialog.show(activity, pedido, true)
        val view = dialog.pDVAcrescimosDescontosView!!
        // Sends IME_ACTION_DONE after setting text, since the field passes its value on only then.
        fun digita(id: Int, texto: String) = view.findViewById<NumericInput>(id).run {
            setText(texto)
            onEditorAction(EditorInfo.IME_ACTION_DONE)
        }
        val total = view.findViewById<TextView>(R.id.dialog_acrescimos_descontos_total)
        assertEquals("100,00", total.text.toString())

        // 10% of 100,00 fills the discount amount with 10,00 and brings the total to 90,00.
        digita(R.id.dialog_acrescimos_descontos_desconto_percentual_numeric_input, "10")
        assertEquals("10,00", view.findViewById<NumericInput>(R.id.dialog_acrescimos_descontos_desconto_numeric_input).text.toString())
        assertEquals("90,00", total.text.toString())
        // The surcharge percentage is taken against the original 100,00, not against 90,00: 5,00
        // shows as 5,00%, not 5,56%. The total becomes 100 − 10 + 5 = 95,00.
        digita(R.id.dialog_acrescimos_descontos_acrescimo_numeric_input, "5")
        assertEquals("5,00", view.findViewById<NumericInput>(R.id.dialog_acrescimos_descontos_acrescimo_percentual_numeric_input).text.toString())
        assertEquals("95,00", total.text.toString())

        view.findViewById<TextView>(R.id.card_dialog_confirm_button).performClick()
        // Only the confirm button writes the new total back to the order.
        assertEquals(95f, pedido.totalPedido)
    }
}
