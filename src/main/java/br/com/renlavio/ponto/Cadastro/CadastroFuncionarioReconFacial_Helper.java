/*
 * Converts CadastroFuncionarioReconFacial to and from ContentValues, a cursor row, JSON and a
 * debug string, using the same four column names throughout. Reading sets only the fields whose
 * column or key is present, so the entity keeps its other values.
 */
package br.com.renlavio.ponto.Cadastro;

import android.content.ContentValues;
import android.database.Cursor;

import futura.android.basedados.br.orm.ORMEntityHelper;

import org.json.JSONObject;

/**
 * ORM entity helper for table 'cadastro_func_recon_facial'. dados_rosto is stored exactly as
 * given.
 */
public final class CadastroFuncionarioReconFacial_Helper implements ORMEntityHelper<CadastroFuncionarioReconFacial> {

	public String getTableName() {
		return "cadastro_func_recon_facial";
	}

	public String getSqlConsulta() {
		return "";
	}

	public String getPrimaryKeyColumnName() {
		return "_id";
	}

	@Override
	public Object getPrimaryKeyValue(CadastroFuncionarioReconFacial entity) {
		return entity.getId();
	}

	@Override
	public void setPrimaryKeyValue(CadastroFuncionarioReconFacial entity, long value) {
		// The cast keeps the low 32 bits of the row id.
		entity.setId((int) value);
	}

	@Override
	public void bindToContentValues(ContentValues values, CadastroFuncionarioReconFacial entity) throws Exception {
		values.put("_id", entity.getId());
		values.put("fk_cadastro", entity.getCadastroInteger());
		values.put("dados_rosto", entity.getDadosRosto());
		values.put("log", entity.getLog());
	}

	@Override
	public void readFromCursor(Cursor cursor, CadastroFuncionarioReconFacial entity, boolean useDefaults) throws Exception {
		if (useDefaults) {
			entity.setId(0);
			entity.setCadastroInteger(0);
			// Defaults give an empty dados_rosto, not the null a new entity starts with.
			entity.setDadosRosto("");
			entity.setLog(0);
			return;
		}
		int pos;
		pos = cursor.getColumnIndex("_id");
		// getColumnIndex returns -1 for a column the query did not select, and that field is left
		// as it was.
		if (pos != -1) entity.setId(cursor.getInt(pos));
		pos = cursor.getColumnIndex("fk_cadastro");
		if (pos != -1) entity.setCadastroInteger(cursor.getInt(pos));
		pos = cursor.getColumnIndex("dados_rosto");
		if (pos != -1) entity.setDadosRosto(cursor.getString(pos));
		pos = cursor.getColumnIndex("log");
		if (pos != -1) entity.setLog(cursor.getInt(pos));
	}

	@Override
	public String getClassAsString(CadastroFuncionarioReconFacial entity) throws Exception {
		ContentValues values = new ContentValues();
		values.put("_id", entity.getId() + ";");
		values.put("fk_cadastro", entity.getCadastroInteger() + ";");
		// A null dados_rosto is left out of the debug string, while null numbers show as "null;".
		if (entity.getDadosRosto() != null) values.put("dados_rosto", entity.getDadosRosto() + ";");
		values.put("log", entity.getLog() + ";");
		return values.toString();
	}

	@Override
	public JSONObject toJson(CadastroFuncionarioReconFacial entity) throws Exception {
		JSONObject json = new JSONObject();
		json.put("_id", entity.getId());
		json.put("fk_cadastro", entity.getCadastroInteger());
		// org.json's put with a null value removes the key, so a null dados_rosto is absent from
		// the JSON.
		json.put("dados_rosto", entity.getDadosRosto());
		json.put("log", entity.getLog());
		return json;
	}

	@Override
	public void fromJson(JSONObject json, CadastroFuncionarioReconFacial entity) throws Exception {
		// Missing keys and JSON nulls leave the field unchanged, which matches how toJson drops
		// nulls.
		if (json.has("_id") && !json.isNull("_id")) entity.setId(json.getInt("_id"));
		if (json.has("fk_cadastro") && !json.isNull("fk_cadastro")) entity.setCadastroInteger(json.getInt("fk_cadastro"));
		if (json.has("dados_rosto") && !json.isNull("dados_rosto")) entity.setDadosRosto(json.getString("dados_rosto"));
		if (json.has("log") && !json.isNull("log")) entity.setLog(json.getInt("log"));
	}
}
