package genericFutura.controle;

import genericFutura.model.geral.Parametros;
import genericFutura.model.pedido.Pedido;
import genericFutura.model.pedido.PedidoItem;

/**
 * Checks the stock of an item's product against its quantity in the whole order. Beyond the stock
 * the sale goes on only when the parameters allow it and the user confirms.
 */
public class ControleEstoqueVenda {

    public interface CalculoEstoqueConfirmacaoListener {
        void onConfirmacao();
    }

    public interface CalculoEstoqueListener {
        void onPreExecute();

        void onShowConfirmacao(CalculoEstoqueConfirmacaoListener pListener, String pMsg);

        void onResult();

        void onError(String pMensagem);
    }

    public void calcularEstoque(PedidoItem pItem, Pedido pPedido, CalculoEstoqueListener pListener) {
        pListener.onPreExecute();
        float quantidade = pItem.getQuantidade();
        for (PedidoItem item : pPedido.getItens())
            if (item != pItem && item.getProdutoId() == pItem.getProdutoId()) quantidade += item.getQuantidade();
        if (quantidade <= pItem.getProdutoEstoque()) {
            pListener.onResult();
            return;
        }
        String mensagem = "Estoque insuficiente para " + pItem.getProdutoDescricao() + ": disponível "
                + pItem.getProdutoEstoque() + ", no pedido " + quantidade + ".";
        if (Parametros.getInstace().getVendaSemEstoque())
            pListener.onShowConfirmacao(pListener::onResult, mensagem + " Deseja continuar?");
        else
            pListener.onError(mensagem);
    }
}
