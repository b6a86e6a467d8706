package br.com.renlavio.ponto.Funcoes;

/**
 * Controle único (por processo) do envio de e-mail de comprovante: indica se um envio está em andamento.
 */
public class EnvioEmailBatidaControle {

    private static final EnvioEmailBatidaControle mInstance = new EnvioEmailBatidaControle();

    private volatile boolean mSendingMail = false;

    public static EnvioEmailBatidaControle getInstance() {
        return mInstance;
    }

    public boolean getSendingMail() {
        return mSendingMail;
    }

    public void setSendingMail(boolean sendingMail) {
        this.mSendingMail = sendingMail;
    }
}
