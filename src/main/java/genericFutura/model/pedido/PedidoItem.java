/*
 * The product fields are fixed at construction. Only quantity and unit price notify listeners. The
 * four discount and surcharge setters update their pair without notifying anyone. Notification
 * comes after recalculaValores, so a listener reading the item already sees the new amounts.
 */
package genericFutura.model.pedido;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/**
 * An order line. Surcharge and discount are kept as amount and percentage of the line's gross
 * (quantity x unit price) in step; a new quantity or price keeps the percentages. Changes of
 * quantity and unit price to another value are told to the field listeners by column name.
 */
public class PedidoItem {

    public interface OnFieldChangeListener {
        void onFieldChange(String pCampo, Object pValor);
    }

    /**
     * Duplicates are allowed: a listener added twice is called twice, and each remove drops one
     * occurrence.
     */
    private final List<OnFieldChangeListener> fieldListeners = new ArrayList<>();
    private final int produtoId;
    private final String produtoDescricao;
    private final float produtoEstoque;
    private Float quantidade;
    private Float unitValor;
    private Float acrescimoValor = 0f;
    private Float acrescimoPercentual = 0f;
    private Float descontoValor = 0f;
    private Float descontoPercentual = 0f;

    public PedidoItem(int pProdutoId, String pProdutoDescricao, float pProdutoEstoque, float pQuantidade, float pUnitValor) {
        produtoId = pProdutoId;
        produtoDescricao = pProdutoDescricao;
        produtoEstoque = pProdutoEstoque;
        quantidade = pQuantidade;
        unitValor = pUnitValor;
    }

    /**
     * Returning the listener lets a caller keep a lambda for later removeFieldOnChangeListener.
     */
    public OnFieldChangeListener addFieldOnChangeListener(OnFieldChangeListener pListener) {
        fieldListeners.add(pListener);
        return pListener;
    }

    public void removeFieldOnChangeListener(OnFieldChangeListener pListener) {
        fieldListeners.remove(pListener);
    }

    public int getProdutoId() { return produtoId; }

    public String getProdutoDescricao() { return produtoDescricao; }

    public float getProdutoEstoque() { return produtoEstoque; }

    public Float getQuantidade() { return quantidade; }

    public void setQuantidade(Float pQuantidade) {
        // Objects.equals compares the Float values and handles null. Setting an equal value still
        // recalculates but does not notify.
        boolean mudou = !Objects.equals(quantidade, pQuantidade);
        quantidade = pQuantidade;
        recalculaValores();
        if (mudou) notifica("quantidade", pQuantidade);
    }

    public Float getUnitValor() { return unitValor; }

    public void setUnitValor(Float pUnitValor) {
        boolean mudou = !Objects.equals(unitValor, pUnitValor);
        unitValor = pUnitValor;
        recalculaValores();
        if (mudou) notifica("valor_unitario", pUnitValor);
    }

    public Float getAcrescimoValor() { return acrescimoValor; }

    public void setAcrescimoValor(Float pValor) {
        acrescimoValor = pValor;
        acrescimoPercentual = percentual(pValor);
    }

    public Float getAcrescimoPercentual() { return acrescimoPercentual; }

    public void setAcrescimoPercentual(Float pPercentual) {
        acrescimoPercentual = pPercentual;
        acrescimoValor = getTotalBruto() * pPercentual / 100f;
    }

    public Float getDescontoValor() { return descontoValor; }

    public void setDescontoValor(Float pValor) {
        descontoValor = pValor;
        descontoPercentual = percentual(pValor);
    }

    public Float getDescontoPercentual() { return descontoPercentual; }

    public void setDescontoPercentual(Float pPercentual) {
        descontoPercentual = pPercentual;
        descontoValor = getTotalBruto() * pPercentual / 100f;
    }

    public float getTotalBruto() {
        // Both factors are unboxed, so a null quantity or price makes this, and everything built
        // on it, throw NullPointerException.
        return quantidade * unitValor;
    }

    public float getTotal() {
        return getTotalBruto() - descontoValor + acrescimoValor;
    }

    private float percentual(float pValor) {
        // A zero gross yields 0%, which drops the amount's ratio. Example: quantity 0,
        // setAcrescimoValor(5) stores 5 and 0%, then setQuantidade(2) recomputes the surcharge to
        // 0.
        return getTotalBruto() == 0f ? 0f : pValor * 100f / getTotalBruto();
    }

    /**
     * Percentages drive the amounts here. Example: 3 × 10 = 30 with setDescontoValor(3) gives 10%,
     * then setQuantidade(6) makes the gross 60 and the discount 6.
     */
    private void recalculaValores() {
        acrescimoValor = getTotalBruto() * acrescimoPercentual / 100f;
        descontoValor = getTotalBruto() * descontoPercentual / 100f;
    }

    private void notifica(String pCampo, Object pValor) {
        // The list is copied first, so a listener may add or remove listeners while being called.
        for (OnFieldChangeListener l : new ArrayList<>(fieldListeners)) l.onFieldChange(pCampo, pValor);
    }
}
