package br.com.renlavio.ponto.replicador.core;

import android.content.ContentValues;
import android.database.Cursor;

import com.embarcadero.javaandroid.DSProxyPonto;
import com.embarcadero.javaandroid.TJSONObject;

import futura.android.basedados.br.BaseDados;
import futura.android.util.br.FuncoesUteis;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Uploads what the device recorded since the last upload: the punches saved since the change-log
 * entry of the setting "ultimo_id_change" (the records) and the face templates changed here, with
 * log = 1 (re-enrolment recalculates them). After the upload the setting moves on and the
 * templates get log = 0. The shared instance (getInstance) follows the punch events: one starts
 * with onStartEvent and is settled with onSucess, which a successful upload also calls.
 */
public class ControleReplicacaoEnvioRegistro extends ReplicadorSincronoRunnable {
    public static final String ULTIMO_ID_CHANGE = "ultimo_id_change";
    private static final ControleReplicacaoEnvioRegistro INSTANCIA = new ControleReplicacaoEnvioRegistro();

    private JSONArray mRegistros = new JSONArray();
    private JSONArray mRegistrosRecalculo = new JSONArray();
    private int mUltimoIdChange;
    private boolean mEventoPendente = false;

    public static ControleReplicacaoEnvioRegistro getInstance() {
        return INSTANCIA;
    }

    public synchronized void onStartEvent() {
        mEventoPendente = true;
    }

    public synchronized void onSucess() {
        mEventoPendente = false;
    }

    public void clearRegistros() {
        mRegistros = new JSONArray();
    }

    public void clearRegistrosRecalculo() {
        mRegistrosRecalculo = new JSONArray();
    }

    public void BuscaRegistros() {
        BaseDados vBase = BaseDados.getInstance();
        mUltimoIdChange = vBase.getUltimoIDChangeDataBase();
        adicionar(mRegistros, vBase.select("SELECT * FROM repn_batida WHERE _id IN (SELECT registro FROM " + BaseDados.TABELA_CHANGE
                + " WHERE tabela = 'repn_batida' AND _id > ? AND _id <= ?)", new String[] {
                String.valueOf(FuncoesUteis.getIntegerSharedPreferences(ULTIMO_ID_CHANGE)), String.valueOf(mUltimoIdChange) }), false);
        adicionar(mRegistrosRecalculo, vBase.select("SELECT * FROM cadastro_func_recon_facial WHERE log = 1", null), true);
    }

    /** Adds the rows of the cursor (on its first row, or null) under the server's column names. */
    private static void adicionar(JSONArray pDestino, Cursor pCursor, boolean pComId) {
        if (pCursor == null)
            return;
        try {
            do {
                JSONObject vLinha = new JSONObject();
                for (int i = 0; i < pCursor.getColumnCount(); i++) {
                    String vColuna = pCursor.getColumnName(i);
                    if (!vColuna.equals("_id") || pComId)
                        vLinha.put(vColuna.equals("_id") ? "ID" : vColuna, pCursor.getType(i) == Cursor.FIELD_TYPE_INTEGER
                                ? pCursor.getLong(i) : pCursor.isNull(i) ? JSONObject.NULL : pCursor.getString(i));
                }
                pDestino.put(vLinha);
            } while (pCursor.moveToNext());
        } catch (Exception e) {
            throw new IllegalStateException(e);
        } finally {
            pCursor.close();
        }
    }

    @Override
    protected void executar(DSProxyPonto.TfOtr_ServerMethodsPonto pServidor) throws Exception {
        if (mRegistros.length() > 0 || mRegistrosRecalculo.length() > 0) {
            DSProxyPonto.TfOtr_ServerMethodsPonto.SetRegistrosReturns vRet = pServidor.SetRegistros(new TJSONObject(
                    new JSONObject().put("REPN_BATIDA", mRegistros).put("CADASTRO_FUNC_RECON_FACIAL", mRegistrosRecalculo)));
            if (!vRet.returnValue)
                throw new Exception(vRet.pErros);
        }
        ContentValues vEnviado = new ContentValues();
        vEnviado.put("log", 0);
        for (int i = 0; i < mRegistrosRecalculo.length(); i++)
            BaseDados.getInstance().update("cadastro_func_recon_facial", vEnviado, "_id = ?",
                    new String[] { mRegistrosRecalculo.getJSONObject(i).getString("ID") });
        if (mUltimoIdChange > FuncoesUteis.getIntegerSharedPreferences(ULTIMO_ID_CHANGE))
            FuncoesUteis.setIntegerSharedPreferences(ULTIMO_ID_CHANGE, mUltimoIdChange);
        getInstance().onSucess();
    }
}
