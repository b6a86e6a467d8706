/*
 * Stand-in for the employees' photo host (imagensmobile.example, where the app finds the photo
 * <base><token>/imagens/<employee id>.jpg): a small HTTP server on 127.0.0.1 (a free port) that
 * serves the files of a folder by their path, 404 when there is none. pontoApontar() points the
 * app at it through the system property that ConversaoInsightFace reads (ponto.imagens.url).
 */
package standin;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class ServidorImagens implements AutoCloseable {

    private final HttpServer mServidor;

    public ServidorImagens(File pPasta) throws Exception {
        mServidor = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
        mServidor.createContext("/", troca -> {
            File vArquivo = new File(pPasta, troca.getRequestURI().getPath());
            boolean vExiste = vArquivo.isFile();
            byte[] vDados = vExiste ? Files.readAllBytes(vArquivo.toPath()) : new byte[0];
            troca.sendResponseHeaders(vExiste ? 200 : 404, vExiste ? vDados.length : -1);
            try (OutputStream vSaida = troca.getResponseBody()) {
                vSaida.write(vDados);
            }
        });
        mServidor.start();
    }

    public int getPorta() {
        return mServidor.getAddress().getPort();
    }

    /** Points the app's photo URL at this server. */
    public ServidorImagens pontoApontar() {
        System.setProperty("ponto.imagens.url", "http://127.0.0.1:" + getPorta() + "/");
        return this;
    }

    @Override
    public void close() {
        mServidor.stop(0);
    }
}
