/*
 * Robolectric tests of the dialog that edits one order item. They type quantity, value, discount
 * and surcharge and check the linked fields and the item total. They also cover the stock check on
 * confirm, removal after a yes answer, and that an error is not repeated after the dialog is
 * reopened. Helpers run the main looper after each action, so alerts posted in reaction are shown
 * before the next assertion.
 */
package br.com.syrotix.dialog

import android.app.AlertDialog
import android.content.DialogInterface
import android.os.Looper
import android.view.inputmethod.EditorInfo
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import br.com.syrotix.genericmodel.R
import br.com.syrotix.widget.NumericInput
import genericFutura.model.geral.Parametros
import genericFutura.model.pedido.Pedido
import genericFutura.model.pedido.PedidoItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog

@RunWith(RobolectricTestRunner::class)
class PDVPedidoItemDialogTest {

    /**
     * JUnit builds a new instance for each test, so each test gets its own activity, item, order
     * and dialog.
     */
    private val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
    private val item = PedidoItem(1, "Café", 10f, 2f, 5f)
    private val pedido = Pedido().apply { itens.add(item) }
    private val dialog = PDVPedidoItemDialog()

    private fun input(id: Int) = dialog.pedidoItemView!!.findViewById<NumericInput>(id)

    private fun digita(id: Int, texto: String) = input(id).run {
        setText(texto)
        onEditorAction(EditorInfo.IME_ACTION_DONE)
        shadowOf(Looper.getMainLooper()).idle()
    }

    private fun texto(id: Int) = input(id).text.toString()

    private fun clica(id: Int) {
        dialog.pedidoItemView!!.findViewById<TextView>(id).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    /**
     * Fails with a cast error if the latest dialog is not an android.app.AlertDialog.
     */
    private fun ultimoAlerta() = ShadowDialog.getLatestDialog() as AlertDialog

    private fun responde(botao: Int) {
        ultimoAlerta().getButton(botao).performClick()
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun editsTheItemChecksStockAndRemovesAfterConfirmation() {
        dialog.show(activity, item, pedido, true)
        assertEquals("Café", dialog.pedidoItemView!!.findViewById<TextView>(R.id.dialog_pedido_item_descricao).text)

        digita(R.id.dialog_pedido_item_quantidade_numeric_input_cell, "4")
        digita(R.id.dialog_pedido_item_percentual_desconto_numeric_input_cell, "10")
        // With quantity 4, the 10% discount shows as the amount 2,00.
        assertEquals("2,00", texto(R.id.dialog_pedido_item_desconto_numeric_input_cell))
        digita(R.id.dialog_pedido_item_valor_numeric_input_cell, "10")
        // Changing the value keeps the percentage and recomputes the amount: 10% of 4 × 10 = 4,00.
        assertEquals("4,00", texto(R.id.dialog_pedido_item_desconto_numeric_input_cell))
        digita(R.id.dialog_pedido_item_acrescimo_numeric_input_cell, "1")
        // A surcharge of 1 on the gross of 40 is 1/40 = 2,50%.
        assertEquals("2,50", texto(R.id.dialog_pedido_item_percentual_acrescimo_numeric_input_cell))
        // 40 − 4 discount + 1 surcharge = 37.
        assertEquals(37f, item.total)

        // beyond the stock: refused, then allowed after confirmation
        digita(R.id.dialog_pedido_item_quantidade_numeric_input_cell, "12")
        clica(R.id.dialog_pedido_item_confirmar_button)
        // The first confirm shows an alert and leaves the item dialog open.
        assertTrue(ultimoAlerta().isShowing)
        assertTrue(dialog.pedidoItemView!!.isShowing)
        // With vendaSemEstoque on, the same confirm leads to an alert whose positive button closes
        // the item dialog.
        Parametros.getInstace().vendaSemEstoque = true
        clica(R.id.dialog_pedido_item_confirmar_button)
        responde(DialogInterface.BUTTON_POSITIVE)
        assertFalse(dialog.pedidoItemView!!.isShowing)

        // The same dialog object is reopened for the same item; removing it needs a positive
        // answer before the order is emptied.
        dialog.show(activity, item, pedido, true)
        clica(R.id.dialog_pedido_item_remove_button)
        responde(DialogInterface.BUTTON_POSITIVE)
        assertTrue(pedido.itens.isEmpty())
        assertFalse(dialog.pedidoItemView!!.isShowing)
    }

    @Test
    fun aQuantityErrorIsShownOnceAfterReopening() {
        dialog.show(activity, item, pedido, true)
        clica(R.id.dialog_pedido_item_cancelar_button)
        dialog.show(activity, item, pedido, true)
        // Counting the dialogs shown lets a second error from the earlier, cancelled opening show
        // up as antes + 2 instead of antes + 1.
        val antes = ShadowDialog.getShownDialogs().size
        digita(R.id.dialog_pedido_item_quantidade_numeric_input_cell, "0")
        assertEquals(antes + 1, ShadowDialog.getShownDialogs().size)
    }
}
