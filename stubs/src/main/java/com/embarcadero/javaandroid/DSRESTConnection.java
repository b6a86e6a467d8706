// Stand-in for the DataSnap Java/Android client (com.embarcadero.javaandroid): the REST connection
// that calls a server method over HTTP, as DataSnap does: POST
// http://host:port/datasnap/rest/<class>/<method> with {"_parameters":[...]}, HTTP Basic user and
// password, reply {"result":[return value, out parameters...]} or {"error":"..."}.
package com.embarcadero.javaandroid;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class DSRESTConnection {
    private String mHost = "";
    private int mPort;
    private String mUserName = "";
    private String mPassword = "";
    private static final int TEMPO_CONEXAO = 15000;

    public void setHost(String pHost) { mHost = pHost; }
    public void setPort(int pPort) { mPort = pPort; }
    public void setUserName(String pUserName) { mUserName = pUserName == null ? "" : pUserName; }
    public void setPassword(String pPassword) { mPassword = pPassword == null ? "" : pPassword; }

    /** Calls the method and returns the "result" array; an "error" reply or an HTTP failure throws. */
    public JSONArray execute(String pClasse, String pMetodo, Object... pParametros) throws DBXException {
        try {
            // The request is always plain http with no path before /datasnap here, unlike the
            // DataSnap client, which lets the protocol and URL path be set.
            HttpURLConnection vCon = (HttpURLConnection) new URL("http", mHost, mPort,
                    "/datasnap/rest/" + pClasse + "/" + pMetodo).openConnection();
            vCon.setConnectTimeout(TEMPO_CONEXAO);
            vCon.setReadTimeout(TEMPO_CONEXAO * 4);
            vCon.setRequestMethod("POST");
            vCon.setDoOutput(true);
            vCon.setRequestProperty("Content-Type", "application/json; charset=utf-8");
            vCon.setRequestProperty("Authorization", "Basic " + Base64.getEncoder()
                    .encodeToString((mUserName + ":" + mPassword).getBytes(StandardCharsets.UTF_8)));
            JSONArray vParametros = new JSONArray();
            for (Object vParametro : pParametros)
                vParametros.put(vParametro instanceof TJSONValue ? ((TJSONValue) vParametro).getInternalObject() : vParametro);
            try (OutputStream vOut = vCon.getOutputStream()) {
                vOut.write(new JSONObject().put("_parameters", vParametros).toString().getBytes(StandardCharsets.UTF_8));
            }
            int vStatus = vCon.getResponseCode();
            JSONObject vResposta = new JSONObject(ler(vStatus < 400 ? vCon.getInputStream() : vCon.getErrorStream()));
            if (vResposta.has("error"))
                throw new DBXException(vResposta.getString("error"));
            return vResposta.getJSONArray("result");
        } catch (DBXException e) {
            throw e;
        } catch (Exception e) {
            throw new DBXException("Falha de comunicação com o servidor " + mHost + ":" + mPort + " - " + e.getMessage());
        }
    }

    private static String ler(InputStream pIn) throws Exception {
        if (pIn == null)
            return "{\"error\":\"Sem resposta\"}";
        try (InputStream vIn = pIn) {
            ByteArrayOutputStream vOut = new ByteArrayOutputStream();
            vIn.transferTo(vOut);
            return vOut.toString("UTF-8");
        }
    }
}
