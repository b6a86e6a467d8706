// Stand-in for the maker's DataSnap server (token activation, data sync, punch upload, forgotten
// token), which cannot be had: an HTTP server (JDK com.sun.net.httpserver) on 127.0.0.1 answering
// the DataSnap REST calls of com.embarcadero.javaandroid.DSProxyPonto, over its own embedded H2
// database seeded from standin/datasnap/servidor.sql. It runs the SQL the app sends as given, knows
// the tokens and their client ids and refuses unknown ones, answers the e-mail addresses on record
// for a CNPJ, and stores the records (punches, face templates) that the app uploads.
package standin.datasnap;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.h2.tools.RunScript;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

public class ServidorDataSnap {
    private static final AtomicInteger BANCOS = new AtomicInteger();
    /** Tables that accept uploads, with the column that identifies a record. */
    private static final Map<String, String> CHAVES = Map.of("REPN_BATIDA", "NSR_MOBILE", "CADASTRO_FUNC_RECON_FACIAL", "ID");
    private static final String PREFIXO = "/datasnap/rest/TfOtr_ServerMethodsPonto/";

    private final HttpServer mServidor;
    private final Connection mBanco;

    /** Starts on a free port of 127.0.0.1 with a fresh database. */
    public static ServidorDataSnap iniciar() throws Exception {
        return new ServidorDataSnap(0);
    }

    public ServidorDataSnap(int pPorta) throws Exception {
        mBanco = DriverManager.getConnection("jdbc:h2:mem:datasnap" + BANCOS.incrementAndGet() + ";DB_CLOSE_DELAY=-1");
        try (InputStream vIn = ServidorDataSnap.class.getResourceAsStream("servidor.sql")) {
            RunScript.execute(mBanco, new InputStreamReader(vIn, StandardCharsets.UTF_8));
        }
        mServidor = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), pPorta), 0);
        mServidor.createContext("/datasnap/rest", this::atender); // one request at a time
        mServidor.start();
    }

    public int getPorta() {
        return mServidor.getAddress().getPort();
    }

    public void parar() throws SQLException {
        mServidor.stop(0);
        mBanco.close();
    }

    private void atender(HttpExchange pTroca) {
        int vStatus = 200;
        JSONObject vResposta = new JSONObject();
        try {
            String vCaminho = pTroca.getRequestURI().getPath();
            if (!vCaminho.startsWith(PREFIXO)) { // a plain probe of the service
                vResposta.put("result", new JSONArray().put(true));
            } else {
                String vMetodo = vCaminho.substring(PREFIXO.length()).replace("\"", "");
                JSONArray vParams = new JSONObject(new String(pTroca.getRequestBody().readAllBytes(), StandardCharsets.UTF_8))
                        .optJSONArray("_parameters");
                String vUsuario = usuario(pTroca);
                if (!vMetodo.equals("GetTokenPontoConfig") && !vMetodo.equals("EsqueciMeuToken")
                        && consultar("SELECT FK_CLIENTE FROM TOKEN_PONTO WHERE upper(TOKEN) = upper(?)", vUsuario).length() == 0) {
                    vStatus = 401;
                    vResposta.put("error", "Token não autorizado: " + vUsuario);
                } else {
                    vResposta.put("result", executar(vMetodo, vParams));
                }
            }
        } catch (Exception e) {
            vStatus = 500;
            vResposta = new JSONObject();
            try { vResposta.put("error", String.valueOf(e.getMessage())); } catch (Exception ignorada) { }
        }
        try (OutputStream vOut = pTroca.getResponseBody()) {
            byte[] vBytes = vResposta.toString().getBytes(StandardCharsets.UTF_8);
            pTroca.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
            pTroca.sendResponseHeaders(vStatus, vBytes.length);
            vOut.write(vBytes);
        } catch (Exception ignorada) {
        }
    }

    private JSONArray executar(String pMetodo, JSONArray pParams) throws Exception {
        JSONArray vRet = new JSONArray();
        switch (pMetodo) {
            case "GetTokenPontoConfig":
                return vRet.put(true).put("").put(consultar("SELECT FK_CLIENTE, CNPJ_CPF FROM TOKEN_PONTO WHERE upper(TOKEN) = upper(?)", pParams.getString(0)));
            case "EsqueciMeuToken":
                JSONArray vEmails = consultar("SELECT EMAIL, EMAIL_ALTERNATIVO FROM TOKEN_PONTO WHERE REGEXP_REPLACE(CNPJ_CPF, '[^0-9]', '') = ?",
                        pParams.getString(0).replaceAll("[^0-9]", ""));
                if (vEmails.length() == 0)
                    return vRet.put(false).put("Nenhum cliente encontrado com o CNPJ " + pParams.getString(0) + ".");
                return vRet.put(true).put("").put(vEmails.getJSONObject(0).optString("EMAIL")).put(vEmails.getJSONObject(0).optString("EMAIL_ALTERNATIVO"));
            case "GetRegistros":
                try {
                    JSONArray vLinhas = consultar(pParams.getString(0));
                    return vRet.put(true).put("").put(vLinhas);
                } catch (SQLException e) {
                    return vRet.put(false).put(e.getMessage());
                }
            case "SetRegistros":
                try {
                    gravar(pParams.getJSONObject(0));
                    return vRet.put(true).put("");
                } catch (SQLException e) {
                    return vRet.put(false).put(e.getMessage());
                }
            default:
                throw new Exception("Método desconhecido: " + pMetodo);
        }
    }

    private static String usuario(HttpExchange pTroca) {
        String vAuth = pTroca.getRequestHeaders().getFirst("Authorization");
        if (vAuth == null || !vAuth.startsWith("Basic "))
            return "";
        String vPar = new String(Base64.getDecoder().decode(vAuth.substring(6)), StandardCharsets.UTF_8);
        return vPar.contains(":") ? vPar.substring(0, vPar.indexOf(':')) : vPar;
    }

    /** Runs a statement; a SELECT gives one JSON object per row, keyed by the column labels (a repeated label: the last wins). */
    public synchronized JSONArray consultar(String pSQL, Object... pParams) throws Exception {
        try (PreparedStatement vSt = mBanco.prepareStatement(pSQL)) {
            for (int i = 0; i < pParams.length; i++)
                vSt.setObject(i + 1, pParams[i]);
            JSONArray vLinhas = new JSONArray();
            if (!vSt.execute()) // a change: no rows
                return vLinhas;
            try (ResultSet vRs = vSt.getResultSet()) {
                ResultSetMetaData vMeta = vRs.getMetaData();
                while (vRs.next()) {
                    JSONObject vLinha = new JSONObject();
                    for (int i = 1; i <= vMeta.getColumnCount(); i++)
                        vLinha.put(vMeta.getColumnLabel(i), valor(vRs, i));
                    vLinhas.put(vLinha);
                }
            }
            return vLinhas;
        }
    }

    private static Object valor(ResultSet pRs, int pColuna) throws SQLException {
        Object vValor = pRs.getObject(pColuna);
        if (vValor == null)
            return JSONObject.NULL;
        if (vValor instanceof Number || vValor instanceof Boolean)
            return vValor;
        if (vValor instanceof java.sql.Timestamp)
            return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(vValor);
        if (vValor instanceof java.sql.Date)
            return new SimpleDateFormat("yyyy-MM-dd").format(vValor);
        if (vValor instanceof java.sql.Time)
            return new SimpleDateFormat("HH:mm:ss").format(vValor);
        return pRs.getString(pColuna);
    }

    /** Stores uploaded rows: {"TABELA": [row, ...]}; a row replaces the one with the same key. */
    private synchronized void gravar(JSONObject pRegistros) throws Exception {
        mBanco.setAutoCommit(false);
        try {
            for (Iterator<String> vTabelas = pRegistros.keys(); vTabelas.hasNext(); ) {
                String vChave = vTabelas.next(), vTabela = vChave.toUpperCase();
                if (!CHAVES.containsKey(vTabela))
                    throw new SQLException("Tabela não aceita para envio: " + vTabela);
                List<String> vColunas = new ArrayList<>();
                try (ResultSet vRs = mBanco.getMetaData().getColumns(null, null, vTabela, null)) {
                    while (vRs.next())
                        vColunas.add(vRs.getString("COLUMN_NAME"));
                }
                JSONArray vLinhas = pRegistros.getJSONArray(vChave);
                for (int i = 0; i < vLinhas.length(); i++)
                    gravarLinha(vTabela, vColunas, vLinhas.getJSONObject(i));
            }
            mBanco.commit();
        } catch (Exception e) {
            mBanco.rollback();
            throw e;
        } finally {
            mBanco.setAutoCommit(true);
        }
    }

    private void gravarLinha(String pTabela, List<String> pColunas, JSONObject pLinha) throws SQLException {
        List<String> vNomes = new ArrayList<>();
        List<Object> vValores = new ArrayList<>();
        for (Iterator<String> vChaves = pLinha.keys(); vChaves.hasNext(); ) {
            String vChave = vChaves.next();
            if (pColunas.contains(vChave.toUpperCase())) {
                vNomes.add(vChave.toUpperCase());
                vValores.add(pLinha.isNull(vChave) ? null : pLinha.opt(vChave));
            }
        }
        String vSQL = "MERGE INTO " + pTabela + " (" + String.join(", ", vNomes) + ") KEY (" + CHAVES.get(pTabela) + ") VALUES ("
                + "?, ".repeat(vNomes.size() - 1) + "?)";
        try (PreparedStatement vSt = mBanco.prepareStatement(vSQL)) {
            for (int i = 0; i < vValores.size(); i++)
                vSt.setObject(i + 1, vValores.get(i));
            vSt.executeUpdate();
        }
    }
}
