/*
 * Nothing is cached. Every total is recomputed from the lines on each call, so changes made to
 * items through getItens show at once. Example: lines of 60 and 40 with discount 10 and surcharge
 * 0 give a products' total of 100, a discount of 10% and an order total of 90.
 */
package genericFutura.model.pedido;

import java.util.ArrayList;
import java.util.List;

/**
 * A sales order: the products' total is the sum of its lines; the order's discount and surcharge
 * are amounts, their percentages are of the products' total.
 */
public class Pedido {

    private final List<PedidoItem> itens = new ArrayList<>();
    private Float totalDesconto = 0f;
    private Float totalAcrescimo = 0f;

    public List<PedidoItem> getItens() {
        return itens;
    }

    /**
     * List.remove matches by equals. PedidoItem as shown does not override it, so this is by
     * identity. An item not in the list throws a checked Exception.
     */
    public void RemoveItem(PedidoItem pItem) throws Exception {
        if (!itens.remove(pItem)) throw new Exception("O item não pertence ao pedido.");
    }

    public Float getTotalProduto() {
        float total = 0f;
        for (PedidoItem item : itens) total += item.getTotal();
        return total;
    }

    public Float getTotalDesconto() { return totalDesconto; }

    public void setTotalDesconto(Float pTotalDesconto) { totalDesconto = pTotalDesconto; }

    public Float getTotalAcrescimo() { return totalAcrescimo; }

    public void setTotalAcrescimo(Float pTotalAcrescimo) { totalAcrescimo = pTotalAcrescimo; }

    public Float getTotalDescontoPercentual() { return percentual(totalDesconto); }

    public Float getTotalAcrescimoPercentual() { return percentual(totalAcrescimo); }

    public Float getTotalPedido() {
        return getTotalProduto() - totalDesconto + totalAcrescimo;
    }

    private float percentual(float pValor) {
        float totalProduto = getTotalProduto();
        // An order with no lines, or a zero total, gives 0% instead of dividing by zero.
        return totalProduto == 0f ? 0f : pValor * 100f / totalProduto;
    }
}
