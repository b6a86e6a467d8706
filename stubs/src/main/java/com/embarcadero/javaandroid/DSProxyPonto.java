// Stand-in for the DataSnap proxy that the DataSnap tools generate from the maker's server (not to
// be had): the server methods the app calls, each a DSRESTConnection call. The stand-in server is
// standin.datasnap.ServidorDataSnap.
package com.embarcadero.javaandroid;

import org.json.JSONArray;

public class DSProxyPonto {

    public static class TfOtr_ServerMethodsPonto {
        private static final String CLASSE = "TfOtr_ServerMethodsPonto";
        private final DSRESTConnection mConnection;

        public TfOtr_ServerMethodsPonto(DSRESTConnection pConnection) {
            mConnection = pConnection;
        }

        public static class GetTokenPontoConfigReturns {
            public boolean returnValue;
            public String pErros;
            public TJSONArray pResult;
        }

        /** Client configuration of an activation token: one row per known token (FK_CLIENTE...). */
        public GetTokenPontoConfigReturns GetTokenPontoConfig(String pToken) throws DBXException {
            JSONArray vResult = mConnection.execute(CLASSE, "GetTokenPontoConfig", pToken);
            GetTokenPontoConfigReturns vRet = new GetTokenPontoConfigReturns();
            vRet.returnValue = vResult.optBoolean(0);
            vRet.pErros = vResult.optString(1);
            vRet.pResult = vResult.optJSONArray(2) == null ? null : new TJSONArray(vResult.optJSONArray(2));
            return vRet;
        }

        public static class GetRegistrosReturns {
            public boolean returnValue;
            public String pErros;
            public TJSONArray pResult;
        }

        /** Runs a SELECT on the client's database: one object per row, keyed by column name. */
        public GetRegistrosReturns GetRegistros(String pSQL) throws DBXException {
            JSONArray vResult = mConnection.execute(CLASSE, "GetRegistros", pSQL);
            GetRegistrosReturns vRet = new GetRegistrosReturns();
            vRet.returnValue = vResult.optBoolean(0);
            vRet.pErros = vResult.optString(1);
            vRet.pResult = vResult.optJSONArray(2) == null ? null : new TJSONArray(vResult.optJSONArray(2));
            return vRet;
        }

        public static class SetRegistrosReturns {
            public boolean returnValue;
            public String pErros;
        }

        /** Stores records: {"TABELA": [row, ...], ...}, rows keyed by the server's column names. */
        public SetRegistrosReturns SetRegistros(TJSONObject pRegistros) throws DBXException {
            JSONArray vResult = mConnection.execute(CLASSE, "SetRegistros", pRegistros);
            SetRegistrosReturns vRet = new SetRegistrosReturns();
            vRet.returnValue = vResult.optBoolean(0);
            vRet.pErros = vResult.optString(1);
            return vRet;
        }

        public static class EsqueciMeuTokenReturns {
            public boolean returnValue;
            public String pErros;
            public String pEmail;
            public String pEmailAlternativo;
        }

        /** Sends the tokens of the client with that CNPJ to its e-mail addresses, and names them. */
        public EsqueciMeuTokenReturns EsqueciMeuToken(String pCNPJ) throws DBXException {
            JSONArray vResult = mConnection.execute(CLASSE, "EsqueciMeuToken", pCNPJ);
            EsqueciMeuTokenReturns vRet = new EsqueciMeuTokenReturns();
            vRet.returnValue = vResult.optBoolean(0);
            vRet.pErros = vResult.optString(1);
            vRet.pEmail = vResult.optString(2);
            vRet.pEmailAlternativo = vResult.optString(3);
            return vRet;
        }
    }
}
