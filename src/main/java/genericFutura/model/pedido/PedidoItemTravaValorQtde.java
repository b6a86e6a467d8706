/*
 * Reports at most one problem per call, quantity first. A non-positive quantity hides a bad price,
 * and valid values trigger no callback.
 */
package genericFutura.model.pedido;

/** Checks an item's quantity and unit price after they change. */
public class PedidoItemTravaValorQtde {

    public interface PedidoItemTravaValorQtdeListener {
        void onError(String pMensagem);
    }

    public static void execute(PedidoItem pItem, PedidoItemTravaValorQtdeListener pListener) {
        if (pItem.getQuantidade() <= 0f) pListener.onError("A quantidade deve ser maior que zero.");
        else if (pItem.getUnitValor() <= 0f) pListener.onError("O valor unitário deve ser maior que zero.");
    }
}
