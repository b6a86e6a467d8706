package br.com.renlavio.ponto.Funcoes;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;
import java.util.Date;

/**
 * Network time by SNTP (RFC 4330) over UDP. The server is the setting ponto.ntp.host /
 * ponto.ntp.porta (system properties), by default this machine, port 123.
 */
public class NTPServer {

    public static final String NTP_HOST = "ponto.ntp.host";
    public static final String NTP_PORTA = "ponto.ntp.porta";

    private static final long SEGUNDOS_1900_1970 = 2208988800L;
    private static final int TIMEOUT_MS = 3000;

    /** The server's time, or null when it does not answer. */
    public static Date Now() {
        try (DatagramSocket vSocket = new DatagramSocket()) {
            vSocket.setSoTimeout(TIMEOUT_MS);
            InetAddress vHost = InetAddress.getByName(System.getProperty(NTP_HOST, "127.0.0.1"));
            int vPorta = Integer.parseInt(System.getProperty(NTP_PORTA, "123"));
            vSocket.connect(vHost, vPorta); // a closed port fails at once instead of at the timeout
            byte[] vBuffer = new byte[48];
            vBuffer[0] = 0x1B; // LI 0, version 3, mode 3 (client)
            vSocket.send(new DatagramPacket(vBuffer, vBuffer.length, vHost, vPorta));
            vSocket.receive(new DatagramPacket(vBuffer, vBuffer.length));
            // transmit timestamp: seconds since 1900 and a 32-bit fraction
            ByteBuffer vResposta = ByteBuffer.wrap(vBuffer);
            long vSegundos = vResposta.getInt(40) & 0xFFFFFFFFL;
            long vFracao = vResposta.getInt(44) & 0xFFFFFFFFL;
            return new Date((vSegundos - SEGUNDOS_1900_1970) * 1000 + vFracao * 1000 / 0x100000000L);
        } catch (Exception e) {
            return null;
        }
    }

    /** Gap between the two times in whole minutes, any part of a minute counting as one. */
    public static long getDiferencaInMinutes(Date pDataNtp, Date pDataDispositivo) {
        long vDiferenca = Math.abs(pDataNtp.getTime() - pDataDispositivo.getTime());
        return (vDiferenca + 59999) / 60000;
    }
}
