/*
 * Shows a modal dialog for editing the discount and surcharge on an order, as amounts and as
 * percentages. show copies the order's totals into a working PDVPedidoTotais, builds the dialog
 * and wires its views to that copy. Edits change only the copy until the confirm button calls
 * onConfirma, which writes the amounts back to the order. Closing without confirming leaves the
 * order untouched. show must run first, because every other method dereferences the dialog and the
 * order it stores.
 */
package br.com.syrotix.dialog

import android.app.Activity
import android.app.Dialog
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView

import androidx.appcompat.widget.AppCompatButton
import androidx.constraintlayout.widget.ConstraintLayout

import bindroid.BindingMode
import bindroid.converters.ToStringConverter
import bindroid.ui.UiBinder

import br.com.syrotix.architecture.NumericInputUiBinderCompat
import br.com.syrotix.genericmodel.R
import br.com.syrotix.model.produto.PDVPedidoTotais
import br.com.syrotix.widget.NumericInput
import br.com.syrotix.widget.NumericInputValueListener

import futura.android.application.br.MobileApp
import futura.android.util.br.FuncoesUteis

import genericFutura.model.geral.Parametros
import genericFutura.model.pedido.Pedido

import java.text.DecimalFormat

class PDVAcrescimosDescontosDialog : View.OnClickListener {
    /**
     * Working copy that the inputs bind to; it is reused across calls, and show overwrites its six
     * totals each time.
     */
    var pedido: PDVPedidoTotais? =  PDVPedidoTotais()
    var activity: Activity? = null
    var pDVAcrescimosDescontosView: Dialog? = null
    /**
     * Order passed to show and the only object onConfirma writes to; show dereferences it at once,
     * so a null pPedido throws there.
     */
    var pedidoOriginal: Pedido? = null

    /**
     * pEnabled controls only the confirm button and the four numeric inputs; the close controls
     * stay enabled, so a read-only dialog can still be dismissed.
     */
    fun show(pView: Activity?, pPedido: Pedido?, pEnabled: Boolean) {
        pedidoOriginal = pPedido
        pedido!!.totalProduto = pedidoOriginal!!.getTotalProduto()
        pedido!!.totalPedido = pedidoOriginal!!.getTotalPedido()
        pedido!!.totalDesconto = pedidoOriginal!!.getTotalDesconto()
        pedido!!.totalAcrescimo = pedidoOriginal!!.getTotalAcrescimo()
        pedido!!.totalDescontoPercentual = pedidoOriginal!!.getTotalDescontoPercentual()
        pedido!!.totalAcrescimoPercentual = pedidoOriginal!!.getTotalAcrescimoPercentual()

        activity = pView
        pDVAcrescimosDescontosView = object : Dialog(pView!!, MobileApp.getInstance().themes) {}
        pDVAcrescimosDescontosView!!.setContentView(R.layout.dialog_acrescimos_descontos)
        pDVAcrescimosDescontosView!!.setCanceledOnTouchOutside(false)
        // Alpha 100 out of 255 gives a partly transparent black backdrop behind the dialog
        // content.
        ColorDrawable(Color.BLACK).apply {
            alpha = 100
            pDVAcrescimosDescontosView!!.window!!.setBackgroundDrawable(this)
        }
        pDVAcrescimosDescontosView!!.window!!.attributes.windowAnimations = R.style.FullscreenDialogFragmentAnimation_VerticalSlide
        iniciaComponentes(pEnabled)
        pDVAcrescimosDescontosView!!.show()
    }

    /**
     * Must run after setContentView, since every findViewById here resolves against the dialog's
     * layout.
     */
    private fun iniciaComponentes(pEnabled: Boolean) {
        pDVAcrescimosDescontosView!!.findViewById<ImageView>(R.id.card_dialog_close_icon).apply {
            setOnClickListener(this@PDVAcrescimosDescontosDialog)
            isEnabled = true
        }
        pDVAcrescimosDescontosView!!.findViewById<AppCompatButton>(R.id.card_dialog_close_compatbutton).apply {
            setOnClickListener(this@PDVAcrescimosDescontosDialog)
            isEnabled = true
        }
        pDVAcrescimosDescontosView!!.findViewById<AppCompatButton>(R.id.card_dialog_confirm_button).apply {
            setOnClickListener(this@PDVAcrescimosDescontosDialog)
            isEnabled = pEnabled
        }

        val container = pDVAcrescimosDescontosView!!.findViewById<ConstraintLayout>(R.id.dialog_acrescimos_descontos_container)

        // The order total is shown through a DecimalFormat built from the configured decimal mask
        // and the app's decimal symbols.
        UiBinder.bind(container, R.id.dialog_acrescimos_descontos_total, "Text", pedido, "TotalPedido", BindingMode.TWO_WAY,
                ToStringConverter(DecimalFormat(Parametros.getInstace().casasDecimaisMask, FuncoesUteis.getDecimalFormatSymbols())))

        // Each bindFloat call links an input to one pedido field through a getter and setter
        // lambda, so the input starts from the copied value.
        NumericInputUiBinderCompat.bindFloat(container.findViewById<NumericInput>(R.id.dialog_acrescimos_descontos_desconto_numeric_input), { pedido!!.totalDesconto }, { pedido!!.totalDesconto = it })

        NumericInputUiBinderCompat.bindFloat(container.findViewById<NumericInput>(R.id.dialog_acrescimos_descontos_desconto_percentual_numeric_input), { pedido!!.totalDescontoPercentual }, { pedido!!.totalDescontoPercentual = it })

        NumericInputUiBinderCompat.bindFloat(container.findViewById<NumericInput>(R.id.dialog_acrescimos_descontos_acrescimo_numeric_input), { pedido!!.totalAcrescimo }, { pedido!!.totalAcrescimo = it })

        NumericInputUiBinderCompat.bindFloat(container.findViewById<NumericInput>(R.id.dialog_acrescimos_descontos_acrescimo_percentual_numeric_input), { pedido!!.totalAcrescimoPercentual }, { pedido!!.totalAcrescimoPercentual = it })

        // Inside run the receiver is the discount amount input, so the bare setListener call below
        // registers on that input.
        container.findViewById<NumericInput>(R.id.dialog_acrescimos_descontos_desconto_numeric_input).run {
            val descontoNumericInput = this

            val descontoPercentualNumericInput = container.findViewById<NumericInput>(R.id.dialog_acrescimos_descontos_desconto_percentual_numeric_input)
            val acrescimoNumericInput = container.findViewById<NumericInput>(R.id.dialog_acrescimos_descontos_acrescimo_numeric_input)
            val acrescimoPercentualNumericInput = container.findViewById<NumericInput>(R.id.dialog_acrescimos_descontos_acrescimo_percentual_numeric_input)

            descontoNumericInput.isEnabled = pEnabled
            descontoPercentualNumericInput.isEnabled = pEnabled
            acrescimoNumericInput.isEnabled = pEnabled
            acrescimoPercentualNumericInput.isEnabled = pEnabled

            // Each value input updates its percentage counterpart and vice versa
            setListener(object : NumericInputValueListener {
                // Writes the typed amount first, then reads the percentage back from pedido. The
                // percent field therefore shows whatever the model holds after that write.
                override fun onChangeValue() {
                    pedido!!.totalDesconto = descontoNumericInput.numericValueDouble.toFloat()
                    descontoPercentualNumericInput.numericValue = pedido!!.totalDescontoPercentual.toDouble()
                }
            })

            descontoPercentualNumericInput.setListener(object : NumericInputValueListener {
                // The reverse pairing: it stores the percentage, then refreshes the amount field
                // from pedido's current totalDesconto.
                override fun onChangeValue() {
                    pedido!!.totalDescontoPercentual = descontoPercentualNumericInput.numericValueDouble.toFloat()
                    descontoNumericInput.numericValueDouble = pedido!!.totalDesconto.toDouble()
                }
            })

            acrescimoNumericInput.setListener(object : NumericInputValueListener {
                // Same amount-to-percentage pairing as the discount listener, applied to the
                // surcharge fields.
                override fun onChangeValue() {
                    pedido!!.totalAcrescimo = acrescimoNumericInput.numericValueDouble.toFloat()
                    acrescimoPercentualNumericInput.numericValue = pedido!!.totalAcrescimoPercentual.toDouble()
                }
            })

            acrescimoPercentualNumericInput.setListener(object : NumericInputValueListener {
                // Stores the surcharge percentage, then refreshes the surcharge amount field from
                // pedido.
                override fun onChangeValue() {
                    pedido!!.totalAcrescimoPercentual = acrescimoPercentualNumericInput.numericValueDouble.toFloat()
                    acrescimoNumericInput.numericValueDouble = pedido!!.totalAcrescimo.toDouble()
                }
            })
        }
    }

    /**
     * Only the absolute discount and surcharge amounts are copied back. The percentages and the
     * displayed total stay on the working copy, so any percentage edit reaches the order only
     * through the amount it leaves in pedido.
     */
    fun onConfirma() {
        pedidoOriginal!!.totalDesconto = pedido!!.totalDesconto
        pedidoOriginal!!.totalAcrescimo = pedido!!.totalAcrescimo

        pDVAcrescimosDescontosView!!.dismiss()
    }

    /**
     * The close icon and close button dismiss without writing anything back. The confirm button
     * goes through onConfirma. A null view throws on the v!! dereference.
     */
    override fun onClick(v: View?) {
        when(v!!.id) {
            R.id.card_dialog_close_icon,
            R.id.card_dialog_close_compatbutton -> pDVAcrescimosDescontosView!!.dismiss()

            R.id.card_dialog_confirm_button -> onConfirma()
        }
    }
}
