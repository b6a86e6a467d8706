package genericFutura.model.geral;

/** The system's parameters. */
public class Parametros {

    private static Parametros instance;

    private boolean vendaSemEstoque;

    public static synchronized Parametros getInstace() {
        if (instance == null) instance = new Parametros();
        return instance;
    }

    /** DecimalFormat pattern of amounts. */
    public String getCasasDecimaisMask() {
        return "#,##0.00";
    }

    /** Whether an item may be sold beyond its stock, after the user confirms. */
    public boolean getVendaSemEstoque() {
        return vendaSemEstoque;
    }

    public void setVendaSemEstoque(boolean pVendaSemEstoque) {
        vendaSemEstoque = pVendaSemEstoque;
    }
}
