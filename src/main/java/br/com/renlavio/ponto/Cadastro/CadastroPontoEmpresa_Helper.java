/*
 * Converts CadastroPontoEmpresa to and from ContentValues, a cursor row, JSON and a debug string.
 * Writing to the table and to the debug string normalises text, while toJson and fromJson pass
 * values through unchanged. JSON read from outside is therefore trimmed and upper-cased only once
 * the entity is written through bindToContentValues. Cursor and JSON reads set only the fields
 * present in the source.
 */
package br.com.renlavio.ponto.Cadastro;

import android.content.ContentValues;
import android.database.Cursor;

import futura.android.basedados.br.orm.ORMEntityHelper;

import org.json.JSONObject;

/**
 * ORM entity helper for table 'cadastro_empresa_ponto'. Text is stored trimmed and upper-cased,
 * chk_empresa as "S"/"N" (a JSON boolean in the JSON form), status as the CadastroStatus ordinal.
 */
public final class CadastroPontoEmpresa_Helper implements ORMEntityHelper<CadastroPontoEmpresa> {

	public String getTableName() {
		return "cadastro_empresa_ponto";
	}

	public String getSqlConsulta() {
		return "";
	}

	public String getPrimaryKeyColumnName() {
		return "_id";
	}

	@Override
	public Object getPrimaryKeyValue(CadastroPontoEmpresa entity) {
		return entity.getId();
	}

	@Override
	public void setPrimaryKeyValue(CadastroPontoEmpresa entity, long value) {
		// The cast keeps the low 32 bits of the row id.
		entity.setId((int) value);
	}

	@Override
	public void bindToContentValues(ContentValues values, CadastroPontoEmpresa entity) throws Exception {
		values.put("_id", entity.getId());
		String razaoSocial = entity.getRazaoSocial();
		// E.g. " Loja  Centro " is stored as "LOJA  CENTRO": only the ends are trimmed, and inner
		// spaces stay.
		values.put("razao_social", razaoSocial != null ? razaoSocial.trim().toUpperCase() : null);
		String fantasia = entity.getFantasia();
		values.put("fantasia", fantasia != null ? fantasia.trim().toUpperCase() : null);
		String cnpjCpf = entity.getCnpjCPF();
		values.put("cnpj_cpf", cnpjCpf != null ? cnpjCpf.trim().toUpperCase() : null);
		values.put("chk_empresa", entity.getChk_empresa() ? "S" : "N");
		values.put("status", entity.getStatusInteger());
		values.put("log", entity.getLog());
	}

	@Override
	public void readFromCursor(Cursor cursor, CadastroPontoEmpresa entity, boolean useDefaults) throws Exception {
		if (useDefaults) {
			entity.setId(0);
			entity.setRazaoSocial("");
			entity.setFantasia("");
			entity.setCnpjCPF("");
			entity.setChk_empresa(false);
			// Status defaults to ordinal 0, the first CadastroStatus constant, rather than to the
			// ATIVO a new entity starts with.
			entity.setStatusInteger(0);
			entity.setLog(0);
			return;
		}
		int pos;
		pos = cursor.getColumnIndex("_id");
		if (pos != -1) entity.setId(cursor.getInt(pos));
		pos = cursor.getColumnIndex("razao_social");
		if (pos != -1) entity.setRazaoSocial(cursor.getString(pos));
		pos = cursor.getColumnIndex("fantasia");
		if (pos != -1) entity.setFantasia(cursor.getString(pos));
		pos = cursor.getColumnIndex("cnpj_cpf");
		if (pos != -1) entity.setCnpjCPF(cursor.getString(pos));
		pos = cursor.getColumnIndex("chk_empresa");
		// The match is case-insensitive, so "s" also reads as true; "N", any other text and a null
		// column read as false.
		if (pos != -1) entity.setChk_empresa("S".equalsIgnoreCase(cursor.getString(pos)));
		pos = cursor.getColumnIndex("status");
		// An ordinal stored outside CadastroStatus's range throws here and stops the read.
		if (pos != -1) entity.setStatusInteger(cursor.getInt(pos));
		pos = cursor.getColumnIndex("log");
		if (pos != -1) entity.setLog(cursor.getInt(pos));
	}

	@Override
	public String getClassAsString(CadastroPontoEmpresa entity) throws Exception {
		ContentValues values = new ContentValues();
		values.put("_id", entity.getId() + ";");
		// Applies the same trimming and upper-casing as bindToContentValues. Null texts are left
		// out, and every value ends with ";".
		if (entity.getRazaoSocial() != null) values.put("razao_social", entity.getRazaoSocial().trim().toUpperCase() + ";");
		if (entity.getFantasia() != null) values.put("fantasia", entity.getFantasia().trim().toUpperCase() + ";");
		if (entity.getCnpjCPF() != null) values.put("cnpj_cpf", entity.getCnpjCPF().trim().toUpperCase() + ";");
		values.put("chk_empresa", (entity.getChk_empresa() ? "S" : "N") + ";");
		values.put("status", entity.getStatusInteger() + ";");
		values.put("log", entity.getLog() + ";");
		return values.toString();
	}

	@Override
	public JSONObject toJson(CadastroPontoEmpresa entity) throws Exception {
		JSONObject json = new JSONObject();
		json.put("_id", entity.getId());
		json.put("razao_social", entity.getRazaoSocial());
		json.put("fantasia", entity.getFantasia());
		json.put("cnpj_cpf", entity.getCnpjCPF());
		// JSON carries chk_empresa as a true/false boolean rather than "S"/"N", and fromJson reads
		// it back with getBoolean.
		json.put("chk_empresa", entity.getChk_empresa());
		json.put("status", entity.getStatusInteger());
		json.put("log", entity.getLog());
		return json;
	}

	@Override
	public void fromJson(JSONObject json, CadastroPontoEmpresa entity) throws Exception {
		// Absent keys and JSON nulls leave fields unchanged. Text is taken as is, with no trimming
		// or case change.
		if (json.has("_id") && !json.isNull("_id")) entity.setId(json.getInt("_id"));
		if (json.has("razao_social") && !json.isNull("razao_social")) entity.setRazaoSocial(json.getString("razao_social"));
		if (json.has("fantasia") && !json.isNull("fantasia")) entity.setFantasia(json.getString("fantasia"));
		if (json.has("cnpj_cpf") && !json.isNull("cnpj_cpf")) entity.setCnpjCPF(json.getString("cnpj_cpf"));
		if (json.has("chk_empresa") && !json.isNull("chk_empresa")) entity.setChk_empresa(json.getBoolean("chk_empresa"));
		if (json.has("status") && !json.isNull("status")) entity.setStatusInteger(json.getInt("status"));
		if (json.has("log") && !json.isNull("log")) entity.setLog(json.getInt("log"));
	}
}
