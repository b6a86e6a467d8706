/*
 * Maps a RepnBatida record to and from three forms: ContentValues for the repn_batida table keyed
 * by _id, a JSONObject, and a semicolon-marked text built from ContentValues. The write paths
 * bindToContentValues and getClassAsString trim and upper-case most free-text fields and encode
 * enviar_email as S or N. toJson and fromJson pass strings through unchanged and keep enviar_email
 * as a boolean. Dates and times cross every boundary as strings through the FuncoesUteis format
 * and parse helpers, so the table and JSON forms can be read back by their matching read methods.
 * readFromCursor is the inverse of bindToContentValues: it either fills defaults or copies
 * whichever listed columns the cursor carries.
 */
package br.com.renlavio.ponto.Cadastro;

import android.content.ContentValues;
import android.database.Cursor;

import futura.android.basedados.br.orm.ORMEntityHelper;
import futura.android.util.br.FuncoesUteis;

import java.sql.Time;

import org.json.JSONObject;

/**
 * The helper has no fields, so one instance can serve any number of RepnBatida objects; each
 * method reads or writes only the object passed in.
 */
public final class RepnBatida_Helper implements ORMEntityHelper<RepnBatida> {

    public String getSqlConsulta() {
        return "";
    }

    public String getTableName() {
        return "repn_batida";
    }

    public String getPrimaryKeyColumnName() {
        return "_id";
    }

    @Override
    public Object getPrimaryKeyValue(RepnBatida classe) {
        return classe.getId();
    }

    /**
     * The long key is narrowed to int, so it must lie within int range; the cast keeps only the
     * low 32 bits.
     */
    @Override
    public void setPrimaryKeyValue(RepnBatida classe, long valor) {
        classe.setId((int)valor);
    }

    @Override
    public void bindToContentValues(ContentValues values, RepnBatida classe) throws Exception {
        // _id is included in the values, so whatever id the object holds, including 0, is written
        // to the row; foreign keys come from the *Integer getters.
        values.put("_id", classe.getId());
        values.put("fk_funcionario", classe.getFuncionarioInteger());
        values.put("fk_rep", classe.getREPInteger());
        // A null date or time is stored as SQL NULL rather than a formatted string; readFromCursor
        // turns NULL data and data_ref back into null, but NULL hora into Time(0).
        if (classe.getData() == null) { values.putNull("data"); } 
        else { values.put("data", FuncoesUteis.fastFormatDate(classe.getData())); }
        if (classe.getHora() == null) { values.putNull("hora"); } 
        else { values.put("hora", FuncoesUteis.fastFormatTime(classe.getHora())); }
        values.put("tipo", classe.getTipoInteger());
        if (classe.getDataRef() == null) { values.putNull("data_ref"); } 
        else { values.put("data_ref", FuncoesUteis.fastFormatDate(classe.getDataRef())); }
        
        // Each text column below is trimmed and upper-cased before storage, so ' -23.55 ' becomes
        // '-23.55' and ' abc ' becomes 'ABC'. A null value stays null, so ContentValues holds a
        // null and the column is written as NULL.
        String sLocalizacaoLatitude;
        sLocalizacaoLatitude = classe.getLocalizacaoLatitude();
        if (sLocalizacaoLatitude != null) {
            sLocalizacaoLatitude = sLocalizacaoLatitude.trim().toUpperCase();
        }
        values.put("localizacao_latitude", sLocalizacaoLatitude);
        String sLocalizacaoLongitude;
        sLocalizacaoLongitude = classe.getLocalizacaoLongitude();
        if (sLocalizacaoLongitude != null) {
            sLocalizacaoLongitude = sLocalizacaoLongitude.trim().toUpperCase();
        }
        values.put("localizacao_longitude", sLocalizacaoLongitude);
        // self is the one text field stored as given, with no trim or upper-casing.
        values.put("self", classe.getSelf());
        String sNsrMobile;
        sNsrMobile = classe.getNsrMobile();
        if (sNsrMobile != null) {
            sNsrMobile = sNsrMobile.trim().toUpperCase();
        }
        values.put("nsr_mobile", sNsrMobile);
        values.put("modo", classe.getModoInteger());
        values.put("modo_mobile", classe.getModoMobileInteger());
        // The boolean is stored as the letter S or N; readFromCursor accepts S in either case as
        // true.
        values.put("enviar_email", classe.getEnviarEmail() ? "S" : "N");
        values.put("fuso_marcacao", classe.getFusoMarcacao());
        String sIdentificacaoColetor;
        sIdentificacaoColetor = classe.getIdentificacaoColetor();
        if (sIdentificacaoColetor != null) {
            sIdentificacaoColetor = sIdentificacaoColetor.trim().toUpperCase();
        }
        values.put("identificacao_coletor", sIdentificacaoColetor);
        values.put("fk_empresa", classe.getEmpresaInteger());
        String sEndPrestacaoServico;
        sEndPrestacaoServico = classe.getEndPrestacaoServico();
        if (sEndPrestacaoServico != null) {
            sEndPrestacaoServico = sEndPrestacaoServico.trim().toUpperCase();
        }
        values.put("end_prestacao_servico", sEndPrestacaoServico);
        String sJustificativa;
        sJustificativa = classe.getJustificativa();
        if (sJustificativa != null) {
            sJustificativa = sJustificativa.trim().toUpperCase();
        }
        values.put("justificativa", sJustificativa);
    }

    @Override
    public String getClassAsString(RepnBatida classe) throws Exception {
        // ContentValues is used here only as a key-value holder; its toString supplies the final
        // text.
        ContentValues values = new ContentValues();
        String s;
        
        // Every value present gets a trailing semicolon, so id 7 becomes '7;' and enviar_email
        // true becomes 'S;'.
        values.put("_id", classe.getId() + ";");
        values.put("fk_funcionario", classe.getFuncionarioInteger() + ";");
        values.put("fk_rep", classe.getREPInteger() + ";");
        // Null dates are kept as a null entry with no semicolon. Null strings, handled below, are
        // left out entirely.
        if (classe.getData() == null) { values.putNull("data"); } 
        else { values.put("data", FuncoesUteis.fastFormatDate(classe.getData()) + ";"); }
        if (classe.getHora() == null) { values.putNull("hora"); } 
        else { values.put("hora", FuncoesUteis.fastFormatTime(classe.getHora()) + ";"); }
        values.put("tipo", classe.getTipoInteger() + ";");
        if (classe.getDataRef() == null) { values.putNull("data_ref"); } 
        else { values.put("data_ref", FuncoesUteis.fastFormatDate(classe.getDataRef()) + ";"); }
        // s is reused for each text field. When a getter returns null the key is not added at all,
        // so that field is absent from the text.
        s = classe.getLocalizacaoLatitude();
        if (s != null) {
            s = s.trim().toUpperCase();
            values.put("localizacao_latitude", s + ";");
        }
        s = classe.getLocalizacaoLongitude();
        if (s != null) {
            s = s.trim().toUpperCase();
            values.put("localizacao_longitude", s + ";");
        }
        // As in bindToContentValues, self keeps its original case and spacing.
        s = classe.getSelf();
        if (s != null) {
            values.put("self", s + ";");
        }
        s = classe.getNsrMobile();
        if (s != null) {
            s = s.trim().toUpperCase();
            values.put("nsr_mobile", s + ";");
        }
        // These fields are added unconditionally; string concatenation turns even a null getter
        // result into text ending in a semicolon.
        values.put("modo", classe.getModoInteger() + ";");
        values.put("modo_mobile", classe.getModoMobileInteger() + ";");
        values.put("enviar_email", (classe.getEnviarEmail() ? "S" : "N") + ";");
        values.put("fuso_marcacao", classe.getFusoMarcacao() + ";");
        s = classe.getIdentificacaoColetor();
        if (s != null) {
            s = s.trim().toUpperCase();
            values.put("identificacao_coletor", s + ";");
        }
        values.put("fk_empresa", classe.getEmpresaInteger() + ";");
        s = classe.getEndPrestacaoServico();
        if (s != null) {
            s = s.trim().toUpperCase();
            values.put("end_prestacao_servico", s + ";");
        }
        s = classe.getJustificativa();
        if (s != null) {
            s = s.trim().toUpperCase();
            values.put("justificativa", s + ";");
        }

        return values.toString();
    }
    
    @Override
    public JSONObject toJson(RepnBatida classe) throws Exception {
        JSONObject json = new JSONObject();

        // Unlike the table form, strings go out untrimmed and in their original case, and
        // enviar_email stays a JSON boolean rather than S or N.
        json.put("_id", classe.getId());
        json.put("fk_funcionario", classe.getFuncionarioInteger());
        json.put("fk_rep", classe.getREPInteger());
        // Null dates and times become JSONObject.NULL, so the key is still present; fromJson then
        // skips it.
        if (classe.getData() == null) { json.put("data", JSONObject.NULL); } 
        else { json.put("data", FuncoesUteis.fastFormatDate(classe.getData())); }
        if (classe.getHora() == null) { json.put("hora", JSONObject.NULL); } 
        else { json.put("hora", FuncoesUteis.fastFormatTime(classe.getHora())); }
        json.put("tipo", classe.getTipoInteger());
        if (classe.getDataRef() == null) { json.put("data_ref", JSONObject.NULL); } 
        else { json.put("data_ref", FuncoesUteis.fastFormatDate(classe.getDataRef())); }
        // JSONObject.put with a null value removes the key instead of storing null, so a null text
        // field is simply absent from the output.
        json.put("localizacao_latitude", classe.getLocalizacaoLatitude());
        json.put("localizacao_longitude", classe.getLocalizacaoLongitude());
        json.put("self", classe.getSelf());
        json.put("nsr_mobile", classe.getNsrMobile());
        json.put("modo", classe.getModoInteger());
        json.put("modo_mobile", classe.getModoMobileInteger());
        json.put("enviar_email", classe.getEnviarEmail());
        json.put("fuso_marcacao", classe.getFusoMarcacao());
        json.put("identificacao_coletor", classe.getIdentificacaoColetor());
        json.put("fk_empresa", classe.getEmpresaInteger());
        json.put("end_prestacao_servico", classe.getEndPrestacaoServico());
        json.put("justificativa", classe.getJustificativa());

        return json;
    }

    @Override
    public void fromJson(JSONObject json, RepnBatida classe) throws Exception {
        // Each field is set only when its key exists and is not JSON null; otherwise the object's
        // current value is kept, so a partial JSON can be merged into an existing record.
        if (json.has("_id")) {
            if (!json.isNull("_id")) { classe.setId(json.getInt("_id")); }
        }
        if (json.has("fk_funcionario")) {
            if (!json.isNull("fk_funcionario")) { classe.setFuncionarioInteger(json.getInt("fk_funcionario")); }
        }
        if (json.has("fk_rep")) {
            if (!json.isNull("fk_rep")) { classe.setREPInteger(json.getInt("fk_rep")); }
        }
        if (json.has("data")) {
            // Date strings are parsed with FuncoesUteis.fastParseDate, the counterpart of the
            // format call used in toJson.
            if (!json.isNull("data")) { classe.setData(FuncoesUteis.fastParseDate(json.getString("data"))); }
        }
        if (json.has("hora")) {
            // The parsed time is rewrapped as java.sql.Time from its millisecond value, the same
            // type readFromCursor produces.
            if (!json.isNull("hora")) { classe.setHora(new java.sql.Time(FuncoesUteis.fastParseTime(json.getString("hora")).getTime())); }
        }
        if (json.has("tipo")) {
            if (!json.isNull("tipo")) { classe.setTipoInteger(json.getInt("tipo")); }
        }
        if (json.has("data_ref")) {
            if (!json.isNull("data_ref")) { classe.setDataRef(FuncoesUteis.fastParseDate(json.getString("data_ref"))); }
        }
        if (json.has("localizacao_latitude")) {
            if (!json.isNull("localizacao_latitude")) { classe.setLocalizacaoLatitude(json.getString("localizacao_latitude")); }
        }
        if (json.has("localizacao_longitude")) {
            if (!json.isNull("localizacao_longitude")) { classe.setLocalizacaoLongitude(json.getString("localizacao_longitude")); }
        }
        if (json.has("self")) {
            if (!json.isNull("self")) { classe.setSelf(json.getString("self")); }
        }
        if (json.has("nsr_mobile")) {
            if (!json.isNull("nsr_mobile")) { classe.setNsrMobile(json.getString("nsr_mobile")); }
        }
        if (json.has("modo")) {
            if (!json.isNull("modo")) { classe.setModoInteger(json.getInt("modo")); }
        }
        if (json.has("modo_mobile")) {
            if (!json.isNull("modo_mobile")) { classe.setModoMobileInteger(json.getInt("modo_mobile")); }
        }
        if (json.has("enviar_email")) {
            // getBoolean accepts true or false, either as a boolean or as text. The S and N
            // strings of the table form would throw here.
            if (!json.isNull("enviar_email")) { classe.setEnviarEmail(json.getBoolean("enviar_email")); }
        }
        if (json.has("fuso_marcacao")) {
            // getInt converts numeric strings as well as numbers and throws for other text, which
            // stops the merge and leaves earlier fields already assigned.
            if (!json.isNull("fuso_marcacao")) { classe.setFusoMarcacao(json.getInt("fuso_marcacao")); }
        }
        if (json.has("identificacao_coletor")) {
            if (!json.isNull("identificacao_coletor")) { classe.setIdentificacaoColetor(json.getString("identificacao_coletor")); }
        }
        if (json.has("fk_empresa")) {
            if (!json.isNull("fk_empresa")) { classe.setEmpresaInteger(json.getInt("fk_empresa")); }
        }
        if (json.has("end_prestacao_servico")) {
            if (!json.isNull("end_prestacao_servico")) { classe.setEndPrestacaoServico(json.getString("end_prestacao_servico")); }
        }
        if (json.has("justificativa")) {
            if (!json.isNull("justificativa")) { classe.setJustificativa(json.getString("justificativa")); }
        }
    }

    @Override
    public void readFromCursor(Cursor cursor, RepnBatida classe, boolean valoresPadrao) throws Exception {
        int indexColuna;

        // With valoresPadrao true the cursor is not read at all: every field gets its default and
        // the method returns.
        if (valoresPadrao) {
            classe.setId(0);
            classe.setFuncionarioInteger(0);
            classe.setREPInteger(0);
            classe.setData(null);
            // hora defaults to Time(0), not null, while data and data_ref default to null and text
            // fields default to an empty string.
            classe.setHora(new java.sql.Time(0));
            classe.setTipoInteger(0);
            classe.setDataRef(null);
            classe.setLocalizacaoLatitude("");
            classe.setLocalizacaoLongitude("");
            classe.setSelf("");
            classe.setNsrMobile("");
            classe.setModoInteger(0);
            classe.setModoMobileInteger(0);
            classe.setEnviarEmail(false);
            classe.setFusoMarcacao(0);
            classe.setIdentificacaoColetor("");
            classe.setEmpresaInteger(0);
            classe.setEndPrestacaoServico("");
            classe.setJustificativa("");
            return;
        }

        // _id
        indexColuna = cursor.getColumnIndex("_id");
        // getColumnIndex returns -1 when the cursor lacks the column, so a narrower projection
        // leaves those fields at their previous values.
        if (indexColuna != -1) {
            // On SQLite cursors a NULL integer column reads as 0.
            classe.setId(cursor.getInt(indexColuna));
        }
        // fk_funcionario
        indexColuna = cursor.getColumnIndex("fk_funcionario");
        if (indexColuna != -1) {
            classe.setFuncionarioInteger(cursor.getInt(indexColuna));
        }
        // fk_rep
        indexColuna = cursor.getColumnIndex("fk_rep");
        if (indexColuna != -1) {
            classe.setREPInteger(cursor.getInt(indexColuna));
        }
        // data
        indexColuna = cursor.getColumnIndex("data");
        if (indexColuna != -1) {
            // Dates are read as text and parsed; a NULL column clears the field to null.
            String s = cursor.getString(indexColuna);
            if (s != null) {
                classe.setData(FuncoesUteis.fastParseDate(s));
            } else {
                classe.setData(null);
            }
        }
        // hora
        indexColuna = cursor.getColumnIndex("hora");
        if (indexColuna != -1) {
            String s = cursor.getString(indexColuna);
            if (s != null) {
                classe.setHora(new java.sql.Time(FuncoesUteis.fastParseTime(s).getTime()));
            } else {
                // A NULL hora yields Time(0), the same value the defaults branch uses.
                classe.setHora(new java.sql.Time(0));
            }
        }
        // tipo
        indexColuna = cursor.getColumnIndex("tipo");
        if (indexColuna != -1) {
            classe.setTipoInteger(cursor.getInt(indexColuna));
        }
        // data_ref
        indexColuna = cursor.getColumnIndex("data_ref");
        if (indexColuna != -1) {
            String s = cursor.getString(indexColuna);
            if (s != null) {
                classe.setDataRef(FuncoesUteis.fastParseDate(s));
            } else {
                classe.setDataRef(null);
            }
        }
        // localizacao_latitude
        indexColuna = cursor.getColumnIndex("localizacao_latitude");
        if (indexColuna != -1) {
            // Text columns are copied as stored, with no further trim. A NULL column sets null
            // rather than the empty-string default.
            classe.setLocalizacaoLatitude(cursor.getString(indexColuna));
        }
        // localizacao_longitude
        indexColuna = cursor.getColumnIndex("localizacao_longitude");
        if (indexColuna != -1) {
            classe.setLocalizacaoLongitude(cursor.getString(indexColuna));
        }
        // self
        indexColuna = cursor.getColumnIndex("self");
        if (indexColuna != -1) {
            classe.setSelf(cursor.getString(indexColuna));
        }
        // nsr_mobile
        indexColuna = cursor.getColumnIndex("nsr_mobile");
        if (indexColuna != -1) {
            classe.setNsrMobile(cursor.getString(indexColuna));
        }
        // modo
        indexColuna = cursor.getColumnIndex("modo");
        if (indexColuna != -1) {
            classe.setModoInteger(cursor.getInt(indexColuna));
        }
        // modo_mobile
        indexColuna = cursor.getColumnIndex("modo_mobile");
        if (indexColuna != -1) {
            classe.setModoMobileInteger(cursor.getInt(indexColuna));
        }
        // enviar_email
        indexColuna = cursor.getColumnIndex("enviar_email");
        if (indexColuna != -1) {
            String s = cursor.getString(indexColuna);
            // Only S, in either case, maps to true; N, NULL or any other text gives false.
            if (s != null && s.equalsIgnoreCase("S")) {
                classe.setEnviarEmail(true);
            } else {
                classe.setEnviarEmail(false);
            }
        }
        // fuso_marcacao
        indexColuna = cursor.getColumnIndex("fuso_marcacao");
        if (indexColuna != -1) {
            classe.setFusoMarcacao(cursor.getInt(indexColuna));
        }
        // identificacao_coletor
        indexColuna = cursor.getColumnIndex("identificacao_coletor");
        if (indexColuna != -1) {
            classe.setIdentificacaoColetor(cursor.getString(indexColuna));
        }
        // fk_empresa
        indexColuna = cursor.getColumnIndex("fk_empresa");
        if (indexColuna != -1) {
            classe.setEmpresaInteger(cursor.getInt(indexColuna));
        }
        // end_prestacao_servico
        indexColuna = cursor.getColumnIndex("end_prestacao_servico");
        if (indexColuna != -1) {
            classe.setEndPrestacaoServico(cursor.getString(indexColuna));
        }
        // justificativa
        indexColuna = cursor.getColumnIndex("justificativa");
        if (indexColuna != -1) {
            // justificativa is the last column read. A new column needs matching entries in
            // bindToContentValues, getClassAsString, toJson, fromJson and both branches of
            // readFromCursor to round-trip.
            classe.setJustificativa(cursor.getString(indexColuna));
        }
    }

}
