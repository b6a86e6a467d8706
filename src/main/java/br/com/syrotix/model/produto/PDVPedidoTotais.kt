package br.com.syrotix.model.produto

import bindroid.trackable.TrackableField

/**
 * Working copy of an order's totals. Discount and surcharge are kept as amount and percentage of
 * totalProduto in step, and totalPedido follows them; it is trackable, so a bound label refreshes.
 */
class PDVPedidoTotais {

    private val total = TrackableField(0f)

    var totalProduto = 0f

    var totalPedido: Float
        get() = total.get()
        set(value) = total.set(value)

    var totalDesconto = 0f
        set(value) {
            field = value
            totalDescontoPercentualValor = percentual(value)
            recalcula()
        }

    var totalDescontoPercentual: Float
        get() = totalDescontoPercentualValor
        set(value) {
            totalDesconto = totalProduto * value / 100f
            totalDescontoPercentualValor = value
        }

    var totalAcrescimo = 0f
        set(value) {
            field = value
            totalAcrescimoPercentualValor = percentual(value)
            recalcula()
        }

    var totalAcrescimoPercentual: Float
        get() = totalAcrescimoPercentualValor
        set(value) {
            totalAcrescimo = totalProduto * value / 100f
            totalAcrescimoPercentualValor = value
        }

    private var totalDescontoPercentualValor = 0f
    private var totalAcrescimoPercentualValor = 0f

    private fun percentual(valor: Float) = if (totalProduto == 0f) 0f else valor * 100f / totalProduto

    private fun recalcula() {
        totalPedido = totalProduto - totalDesconto + totalAcrescimo
    }
}
