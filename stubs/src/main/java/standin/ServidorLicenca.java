/*
 * Stand-in for the maker's licence server that ControleUsoTerminalPonto asks whether this terminal
 * may be used (device limit of the client's licence). It always refuses: no key, client, setting,
 * date or environment gets a terminal through.
 */
package standin;

public class ServidorLicenca {

    public static boolean autorizaUsoTerminal(String pTipoControle, int pClienteId, boolean pAmbienteDev) {
        return false;
    }
}
