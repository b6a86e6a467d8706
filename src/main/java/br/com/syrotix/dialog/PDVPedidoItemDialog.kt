/*
 * Opens a modal editor for one order item. show builds a themed dialog, wires its buttons and
 * numeric inputs to the item's fields, and then shows it. Editing quantity or unit price writes
 * the new value into the item and then reloads the surcharge and discount inputs from the item;
 * each value/percent pair also reloads its partner. While the dialog is open, field-change
 * listeners rerun PedidoItemTravaValorQtde, and they are removed on dismiss. Confirm runs the
 * stock check, and remove deletes the item from the order after a yes/no prompt; show must run
 * first, as every other method dereferences the fields it sets.
 */
package br.com.syrotix.dialog

import android.app.Activity
import android.app.AlertDialog
import android.app.Dialog
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import androidx.appcompat.widget.AppCompatButton

import bindroid.BindingMode
import bindroid.converters.ToStringConverter
import bindroid.ui.UiBinder

import br.com.syrotix.architecture.NumericInputUiBinderCompat
import br.com.syrotix.genericmodel.R
import br.com.syrotix.widget.NumericInput
import br.com.syrotix.widget.NumericInputValueListener

import futura.android.application.br.MobileApp
import futura.android.mensage.br.MensagemView
import futura.android.util.br.FuncoesUteis

import genericFutura.controle.ControleEstoqueVenda
import genericFutura.model.pedido.Pedido
import genericFutura.model.pedido.PedidoItem
import genericFutura.model.pedido.PedidoItemTravaValorQtde

/**
 * Each show call overwrites the fields, and the button handlers and callbacks read them later
 * instead of capturing their own copies.
 */
class PDVPedidoItemDialog : View.OnClickListener {

    var activity: Activity? = null

    var pedidoItem: PedidoItem? = null

    var pedido: Pedido? = null
    var pedidoItemView: Dialog? = null
    /**
     * A new instance is created on every show call, and only validarEstoque uses it.
     */
    var cnsEstoque: ControleEstoqueVenda? = null

    /**
     * pView and pItem must be non-null, because both are dereferenced with !!. pEnabled decides
     * whether the content, the confirm button and the remove button can be used; cancel and close
     * work either way.
     */
    fun show(pView: Activity?, pItem: PedidoItem?, pPedido: Pedido?, pEnabled: Boolean) {

        pedidoItem = pItem
        pedido = pPedido
        activity = pView
        cnsEstoque = ControleEstoqueVenda()


        // The anonymous Dialog subclass only applies the app-wide theme from MobileApp.
        pedidoItemView = object : Dialog(pView!!, MobileApp.getInstance().themes) {}
        pedidoItemView!!.setContentView(R.layout.dialog_pedido_item)
        pedidoItemView!!.setCanceledOnTouchOutside(false)
        val colorDrawable = ColorDrawable(Color.BLACK)
        // An alpha of 100 out of 255 makes the black backdrop about 39% opaque, so the screen
        // behind stays faintly visible.
        colorDrawable.alpha = 100
        pedidoItemView!!.window!!.setBackgroundDrawable(colorDrawable)
        pedidoItemView!!.window!!.attributes.windowAnimations =
            R.style.FullscreenDialogFragmentAnimation_VerticalSlide

        // Buttons, bindings and input listeners are all wired before the dialog becomes visible.
        iniciaComponentes(pEnabled)

        pedidoItemView!!.show()

        // Any change to "quantidade" (the name is compared ignoring case) reruns
        // PedidoItemTravaValorQtde on the item, and errors are shown on pView. Both listeners are
        // removed when the dialog closes.
        val travaQuantidade = pedidoItem!!.addFieldOnChangeListener { s, _ ->
            if (s.equals("quantidade", ignoreCase = true)) {
                PedidoItemTravaValorQtde.execute(pedidoItem,
                    object : PedidoItemTravaValorQtde.PedidoItemTravaValorQtdeListener {
                        override fun onError(pMensagem: String) {
                            MensagemView.show(pView, pMensagem, MensagemView.MensageTipo.ERRO)
                        }
                    })
            }
        }

        val travaValor = pedidoItem!!.addFieldOnChangeListener { s, _ ->
            if (s.equals("valor_unitario", ignoreCase = true)) {
                PedidoItemTravaValorQtde.execute(pedidoItem,
                    object : PedidoItemTravaValorQtde.PedidoItemTravaValorQtdeListener {
                        override fun onError(pMensagem: String) {
                            MensagemView.show(pView, pMensagem, MensagemView.MensageTipo.ERRO)
                        }
                    })
            }
        }
        // The handles returned by addFieldOnChangeListener are kept so that exactly these two
        // listeners are detached. pItem is the same object as pedidoItem.
        pedidoItemView!!.setOnDismissListener {
            pItem!!.removeFieldOnChangeListener(travaQuantidade)
            pItem.removeFieldOnChangeListener(travaValor)
        }

    }

    /**
     * Called once from show, after the content view is set, because every lookup goes through
     * pedidoItemView.
     */
    private fun iniciaComponentes(pEnabled: Boolean) {

        FuncoesUteis.SetEnableAllItens(
            pedidoItemView!!.findViewById(R.id.dialog_pedido_item_lyPrincipal), pEnabled)

        pedidoItemView!!.findViewById<AppCompatButton>(R.id.dialog_pedido_item_confirmar_button)
            .setOnClickListener(this)
        // The confirm button follows pEnabled, so a read-only dialog can never start the stock
        // check.
        pedidoItemView!!.findViewById<AppCompatButton>(R.id.dialog_pedido_item_confirmar_button).isEnabled =
            pEnabled

        pedidoItemView!!.findViewById<AppCompatButton>(R.id.dialog_pedido_item_cancelar_button)
            .setOnClickListener(this)
        // Cancel and close are set to enabled unconditionally, so the dialog can always be
        // dismissed even when pEnabled is false.
        pedidoItemView!!.findViewById<AppCompatButton>(R.id.dialog_pedido_item_cancelar_button).isEnabled =
            true

        pedidoItemView!!.findViewById<ImageView>(R.id.dialog_pedido_item_finish_button)
            .setOnClickListener(this)
        pedidoItemView!!.findViewById<ImageView>(R.id.dialog_pedido_item_finish_button).isEnabled =
            true

        pedidoItemView!!.findViewById<AppCompatButton>(R.id.dialog_pedido_item_remove_button)
            .setOnClickListener(this)
        pedidoItemView!!.findViewById<AppCompatButton>(R.id.dialog_pedido_item_remove_button).isEnabled =
            pEnabled

        val scrollView = pedidoItemView!!.findViewById<ScrollView>(R.id.dialog_pedido_item_Scroll)

        // The product description flows one way, from the item into the top-bar text; edits in the
        // view are never written back.
        UiBinder.bind(pedidoItemView!!.findViewById<LinearLayout>(R.id.dialog_pedido_item_top_bar),
            R.id.dialog_pedido_item_descricao, "Text", pedidoItem, "ProdutoDescricao",
            BindingMode.ONE_WAY, ToStringConverter())

        // The six numeric inputs are looked up inside the scroll view, not the whole dialog, so
        // their ids must live under it.
        val quantidadeInput = scrollView.findViewById<NumericInput>(R.id.dialog_pedido_item_quantidade_numeric_input_cell)
        val acrescimoInput = scrollView.findViewById<NumericInput>(R.id.dialog_pedido_item_acrescimo_numeric_input_cell)
        val acrescimoPercentualInput = scrollView.findViewById<NumericInput>(R.id.dialog_pedido_item_percentual_acrescimo_numeric_input_cell)
        val descontoInput = scrollView.findViewById<NumericInput>(R.id.dialog_pedido_item_desconto_numeric_input_cell)
        val descontoPercentualInput = scrollView.findViewById<NumericInput>(R.id.dialog_pedido_item_percentual_desconto_numeric_input_cell)
        val valorInput = scrollView.findViewById<NumericInput>(R.id.dialog_pedido_item_valor_numeric_input_cell)


        // The getter uses !!, so a null quantidade on the item throws when the binder reads it.
        NumericInputUiBinderCompat.bindFloat(quantidadeInput, { pedidoItem!!.quantidade!! }) { value ->
            pedidoItem!!.quantidade = value.toFloat()
        }

        // When the user changes the quantity, it is stored first and the four adjustment inputs
        // are then refreshed from the item, so they show whatever the item holds after the change.
        quantidadeInput.setListener(object : NumericInputValueListener {
            override fun onChangeValue() {
                pedidoItem!!.quantidade = quantidadeInput.numericValueDouble.toFloat()
                acrescimoInput.setNumericValue(pedidoItem!!.acrescimoValor.toDouble())
                acrescimoPercentualInput.setNumericValue(pedidoItem!!.acrescimoPercentual.toDouble())
                descontoInput.setNumericValue(pedidoItem!!.descontoValor.toDouble())
                descontoPercentualInput.setNumericValue(pedidoItem!!.descontoPercentual.toDouble())
            }
        })

        // Bound the same way as quantity: a null unitValor throws when the getter is read.
        NumericInputUiBinderCompat.bindFloat(valorInput, { pedidoItem!!.unitValor!! }) { value ->
            pedidoItem!!.unitValor = value.toFloat()
        }
        // Mirrors the quantity listener, storing the unit price and then reloading surcharge and
        // discount in both value and percent form.
        valorInput.setListener(object : NumericInputValueListener {
            override fun onChangeValue() {
                pedidoItem!!.unitValor = valorInput.numericValueDouble.toFloat()
                acrescimoInput.setNumericValue(pedidoItem!!.acrescimoValor.toDouble())
                acrescimoPercentualInput.setNumericValue(pedidoItem!!.acrescimoPercentual.toDouble())
                descontoInput.setNumericValue(pedidoItem!!.descontoValor.toDouble())
                descontoPercentualInput.setNumericValue(pedidoItem!!.descontoPercentual.toDouble())
            }
        })
        NumericInputUiBinderCompat.bindFloat(acrescimoInput, { pedidoItem!!.acrescimoValor!! }) { value ->
            pedidoItem!!.acrescimoValor = value.toFloat()
        }
        NumericInputUiBinderCompat.bindFloat(acrescimoPercentualInput, { pedidoItem!!.acrescimoPercentual!! }) { value ->
            pedidoItem!!.acrescimoPercentual = value.toFloat()
        }
        // Changing the surcharge amount reloads only the percent input. Quantity and price are
        // left untouched.
        acrescimoInput.setListener(object : NumericInputValueListener {
            override fun onChangeValue() {
                pedidoItem!!.acrescimoValor = acrescimoInput.numericValueDouble.toFloat()
                acrescimoPercentualInput.setNumericValue(pedidoItem!!.acrescimoPercentual.toDouble())
            }
        })
        // This is the reverse of the amount listener. Because each listener refreshes its partner
        // input through setNumericValue, the two update each other in turn.
        acrescimoPercentualInput.setListener(object : NumericInputValueListener {
            override fun onChangeValue() {
                pedidoItem!!.acrescimoPercentual =
                    acrescimoPercentualInput.numericValueDouble.toFloat()
                acrescimoInput.setNumericValue(pedidoItem!!.acrescimoValor.toDouble())
            }
        })
        NumericInputUiBinderCompat.bindFloat(descontoInput, { pedidoItem!!.descontoValor!! }) { value ->
            pedidoItem!!.descontoValor = value.toFloat()
        }
        NumericInputUiBinderCompat.bindFloat(descontoPercentualInput, { pedidoItem!!.descontoPercentual!! }) { value ->
            pedidoItem!!.descontoPercentual = value.toFloat()
        }
        // The discount pair follows the same pattern as the surcharge pair: the amount refreshes
        // the percent.
        descontoInput.setListener(object : NumericInputValueListener {
            override fun onChangeValue() {
                pedidoItem!!.descontoValor = descontoInput.numericValueDouble.toFloat()
                descontoPercentualInput.setNumericValue(pedidoItem!!.descontoPercentual.toDouble())
            }
        })
        // The percent refreshes the amount, again without touching quantity or price.
        descontoPercentualInput.setListener(object : NumericInputValueListener {
            override fun onChangeValue() {
                pedidoItem!!.descontoPercentual =
                    descontoPercentualInput.numericValueDouble.toFloat()
                descontoInput.setNumericValue(pedidoItem!!.descontoValor.toDouble())
            }
        })

    }

    override fun onClick(v: View) {

        // Cancel and close do the same thing. Any other id, such as a view that was not registered
        // here, is ignored.
        when (v.id) {
            R.id.dialog_pedido_item_cancelar_button, R.id.dialog_pedido_item_finish_button -> {
                pedidoItemView!!.dismiss()
            }

            R.id.dialog_pedido_item_confirmar_button -> {
                // Focus is dropped from whichever input holds it before the stock check reads the
                // item.
                clearFocus()
                validarEstoque()
            }

            R.id.dialog_pedido_item_remove_button -> removerProduto()
        }

    }

    private fun clearFocus() {

        pedidoItemView!!.currentFocus?.clearFocus()

    }

    /**
     * The dialog closes only through onResult. An error shows a message on the activity and leaves
     * the dialog open so the user can correct values.
     */
    private fun validarEstoque() {

        cnsEstoque!!.calcularEstoque(pedidoItem,
            pedido,
            object : ControleEstoqueVenda.CalculoEstoqueListener {
                override fun onPreExecute() {}
                override fun onShowConfirmacao(
                    pListener: ControleEstoqueVenda.CalculoEstoqueConfirmacaoListener, pMsg: String
                ) {
                    // The check pauses for a yes/no prompt. Only "yes" resumes it through
                    // pListener; "no" leaves the dialog open with nothing further happening.
                    exibirConfirmacao(R.string.confirmacao, pMsg) {
                        pListener.onConfirmacao()
                    }
                }

                override fun onResult() {
                    pedidoItemView!!.dismiss()
                }

                override fun onError(pMensagem: String) {
                    MensagemView.show(activity, pMensagem, MensagemView.MensageTipo.ERRO)
                }
            })

    }

    /**
     * Removal and dismissal happen only after the user answers yes.
     */
    private fun removerProduto() {

        exibirConfirmacao(R.string.excluir_item, activity!!.getString(R.string.excluir_item_confirmacao)) {
            try {
                // If RemoveItem throws, dismiss is skipped, so the dialog stays open and the
                // exception message is shown instead.
                pedido!!.RemoveItem(pedidoItem)
                pedidoItemView!!.dismiss()
            } catch (e: Exception) {
                MensagemView.show(activity,
                    FuncoesUteis.getExceptionMessage(e),
                    MensagemView.MensageTipo.ERRO)
            }
        }

    }

    private fun exibirConfirmacao(tituloResId: Int, mensagem: String, onConfirmar: () -> Unit) {
        // The dialog's context is preferred and the activity is the fallback. If both are null, no
        // prompt appears and onConfirmar never runs.
        val context: Context = pedidoItemView?.context ?: activity ?: return
        AlertDialog.Builder(context)
            .setTitle(tituloResId)
            .setMessage(mensagem)
            .setPositiveButton(futura.android.br.R.string.sim) { dialog, _ ->
                dialog.dismiss()
                // The prompt closes before the callback runs, so a callback that dismisses the
                // item dialog never leaves the prompt stacked on top.
                onConfirmar()
            }
            .setNegativeButton(futura.android.br.R.string.nao) { dialog, _ ->
                dialog.dismiss()
            }
            .show()
    }
}
