/*
 * Stand-in for the network time (NTP) server that NTPServer asks: a small SNTP responder on
 * 127.0.0.1 (a free UDP port) that answers with this machine's clock plus a settable offset, so a
 * run or a test can make the device clock look wrong. pontoApontar() points the app at it through
 * the system properties that NTPServer reads (ponto.ntp.host, ponto.ntp.porta).
 */
package standin;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.nio.ByteBuffer;

public class ServidorSntp implements AutoCloseable {

    private static final long SEGUNDOS_1900_1970 = 2208988800L;

    private final DatagramSocket mSocket;
    private volatile long mDesvioMillis;

    public ServidorSntp() throws Exception {
        mSocket = new DatagramSocket(0, InetAddress.getByName("127.0.0.1"));
        Thread vThread = new Thread(this::atender, "ServidorSntp");
        vThread.setDaemon(true);
        vThread.start();
    }

    public int getPorta() {
        return mSocket.getLocalPort();
    }

    /** Network time = this machine's clock + pDesvioMillis. */
    public void setDesvioMillis(long pDesvioMillis) {
        mDesvioMillis = pDesvioMillis;
    }

    /** Points NTPServer at this responder. */
    public ServidorSntp pontoApontar() {
        System.setProperty("ponto.ntp.host", "127.0.0.1");
        System.setProperty("ponto.ntp.porta", String.valueOf(getPorta()));
        return this;
    }

    private void atender() {
        byte[] vBuffer = new byte[48];
        while (!mSocket.isClosed()) {
            try {
                DatagramPacket vPedido = new DatagramPacket(vBuffer, vBuffer.length);
                mSocket.receive(vPedido);
                ByteBuffer vResposta = ByteBuffer.allocate(48);
                vResposta.put((byte) 0x1C); // LI 0, version 3, mode 4 (server)
                vResposta.put((byte) 1);    // stratum 1
                vResposta.put(24, vBuffer, 40, 8); // originate = the client's transmit time
                long vAgora = System.currentTimeMillis() + mDesvioMillis;
                long vSegundos = vAgora / 1000 + SEGUNDOS_1900_1970;
                long vFracao = (vAgora % 1000) * 0x100000000L / 1000;
                for (int vPos : new int[]{16, 32, 40}) { // reference, receive, transmit
                    vResposta.putInt(vPos, (int) vSegundos).putInt(vPos + 4, (int) vFracao);
                }
                mSocket.send(new DatagramPacket(vResposta.array(), 48, vPedido.getSocketAddress()));
            } catch (Exception e) {
                // closed, or a bad packet: the loop ends or waits for the next request
            }
        }
    }

    @Override
    public void close() {
        mSocket.close();
    }
}
