package genericFutura.importardados;

/**
 * Account of a data import: the user and password the server knows, the client id and where the
 * account came from.
 */
public class ImportarDadosConfig {

    public enum Origem {
        TOKEN_DADOS
    }

    private String mUsuario;
    private String mSenha;
    private Integer mClienteId;
    private Origem mOrigem;

    public String getUsuario() {
        return mUsuario;
    }

    public void setUsuario(String pUsuario) {
        mUsuario = pUsuario;
    }

    public void setSenha(String pSenha) {
        mSenha = pSenha;
    }

    public Integer getClienteId() {
        return mClienteId;
    }

    public void setClienteId(Integer pClienteId) {
        mClienteId = pClienteId;
    }

    public void setOrigem(Origem pOrigem) {
        mOrigem = pOrigem;
    }
}
