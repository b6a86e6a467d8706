/*
 * Converts CadastroPontoEndereco to and from ContentValues, a cursor row, JSON and a debug string,
 * all with the same eleven column names. Text is trimmed and upper-cased when written to the table
 * or the debug string, while toJson and fromJson copy values as they are. Cursor and JSON reads
 * set only the fields their source contains.
 */
package br.com.renlavio.ponto.Cadastro;

import android.content.ContentValues;
import android.database.Cursor;

import futura.android.basedados.br.orm.ORMEntityHelper;

import org.json.JSONObject;

/**
 * ORM entity helper for table 'cadastro_endereco_ponto'. Text is stored trimmed and upper-cased.
 */
public final class CadastroPontoEndereco_Helper implements ORMEntityHelper<CadastroPontoEndereco> {

	public String getTableName() {
		return "cadastro_endereco_ponto";
	}

	public String getSqlConsulta() {
		return "";
	}

	public String getPrimaryKeyColumnName() {
		return "_id";
	}

	@Override
	public Object getPrimaryKeyValue(CadastroPontoEndereco entity) {
		return entity.getId();
	}

	@Override
	public void setPrimaryKeyValue(CadastroPontoEndereco entity, long value) {
		// The cast keeps the low 32 bits of the row id.
		entity.setId((int) value);
	}

	@Override
	public void bindToContentValues(ContentValues values, CadastroPontoEndereco entity) throws Exception {
		values.put("_id", entity.getId());
		values.put("fk_cadastro", entity.getCadastroInteger());
		// fk_cadastro and tipo_endereco are written as given, with no normalisation.
		values.put("tipo_endereco", entity.getTipoEnderecoInteger());
		String logradouro = entity.getLogradouro();
		// E.g. " rua a " becomes "RUA A", and a null stays null in the column.
		values.put("logradouro", logradouro != null ? logradouro.trim().toUpperCase() : null);
		String numero = entity.getNumero();
		values.put("numero", numero != null ? numero.trim().toUpperCase() : null);
		String complemento = entity.getComplemento();
		values.put("complemento", complemento != null ? complemento.trim().toUpperCase() : null);
		String bairro = entity.getBairro();
		values.put("bairro", bairro != null ? bairro.trim().toUpperCase() : null);
		String cidade = entity.getCidade();
		values.put("cidade", cidade != null ? cidade.trim().toUpperCase() : null);
		String uf = entity.getUf();
		values.put("uf", uf != null ? uf.trim().toUpperCase() : null);
		String cep = entity.getCep();
		// The CEP gets the same treatment; upper-casing leaves digits and the hyphen alone, so
		// only the trim changes it.
		values.put("cep", cep != null ? cep.trim().toUpperCase() : null);
		values.put("log", entity.getLog());
	}

	@Override
	public void readFromCursor(Cursor cursor, CadastroPontoEndereco entity, boolean useDefaults) throws Exception {
		// Defaults give empty strings for all text parts, not the nulls a new entity starts with;
		// getEnderecoCompleto skips them either way.
		if (useDefaults) {
			entity.setId(0);
			entity.setCadastroInteger(0);
			entity.setTipoEnderecoInteger(0);
			entity.setLogradouro("");
			entity.setNumero("");
			entity.setComplemento("");
			entity.setBairro("");
			entity.setCidade("");
			entity.setUf("");
			entity.setCep("");
			entity.setLog(0);
			return;
		}
		int pos;
		pos = cursor.getColumnIndex("_id");
		// Each column is read only if the query selected it; getColumnIndex returns -1 otherwise,
		// and the field keeps its value.
		if (pos != -1) entity.setId(cursor.getInt(pos));
		pos = cursor.getColumnIndex("fk_cadastro");
		if (pos != -1) entity.setCadastroInteger(cursor.getInt(pos));
		pos = cursor.getColumnIndex("tipo_endereco");
		if (pos != -1) entity.setTipoEnderecoInteger(cursor.getInt(pos));
		pos = cursor.getColumnIndex("logradouro");
		if (pos != -1) entity.setLogradouro(cursor.getString(pos));
		pos = cursor.getColumnIndex("numero");
		if (pos != -1) entity.setNumero(cursor.getString(pos));
		pos = cursor.getColumnIndex("complemento");
		if (pos != -1) entity.setComplemento(cursor.getString(pos));
		pos = cursor.getColumnIndex("bairro");
		if (pos != -1) entity.setBairro(cursor.getString(pos));
		pos = cursor.getColumnIndex("cidade");
		if (pos != -1) entity.setCidade(cursor.getString(pos));
		pos = cursor.getColumnIndex("uf");
		if (pos != -1) entity.setUf(cursor.getString(pos));
		pos = cursor.getColumnIndex("cep");
		if (pos != -1) entity.setCep(cursor.getString(pos));
		pos = cursor.getColumnIndex("log");
		if (pos != -1) entity.setLog(cursor.getInt(pos));
	}

	@Override
	public String getClassAsString(CadastroPontoEndereco entity) throws Exception {
		ContentValues values = new ContentValues();
		// Every value ends with ";", and null numbers show as "null;".
		values.put("_id", entity.getId() + ";");
		values.put("fk_cadastro", entity.getCadastroInteger() + ";");
		values.put("tipo_endereco", entity.getTipoEnderecoInteger() + ";");
		// Null text parts are omitted, and the others are trimmed and upper-cased as in
		// bindToContentValues, so the string matches what a save would store.
		if (entity.getLogradouro() != null) values.put("logradouro", entity.getLogradouro().trim().toUpperCase() + ";");
		if (entity.getNumero() != null) values.put("numero", entity.getNumero().trim().toUpperCase() + ";");
		if (entity.getComplemento() != null) values.put("complemento", entity.getComplemento().trim().toUpperCase() + ";");
		if (entity.getBairro() != null) values.put("bairro", entity.getBairro().trim().toUpperCase() + ";");
		if (entity.getCidade() != null) values.put("cidade", entity.getCidade().trim().toUpperCase() + ";");
		if (entity.getUf() != null) values.put("uf", entity.getUf().trim().toUpperCase() + ";");
		if (entity.getCep() != null) values.put("cep", entity.getCep().trim().toUpperCase() + ";");
		values.put("log", entity.getLog() + ";");
		return values.toString();
	}

	@Override
	public JSONObject toJson(CadastroPontoEndereco entity) throws Exception {
		JSONObject json = new JSONObject();
		// Values go out as held in memory, without trimming or upper-casing; org.json's put drops
		// a key whose value is null.
		json.put("_id", entity.getId());
		json.put("fk_cadastro", entity.getCadastroInteger());
		json.put("tipo_endereco", entity.getTipoEnderecoInteger());
		json.put("logradouro", entity.getLogradouro());
		json.put("numero", entity.getNumero());
		json.put("complemento", entity.getComplemento());
		json.put("bairro", entity.getBairro());
		json.put("cidade", entity.getCidade());
		json.put("uf", entity.getUf());
		json.put("cep", entity.getCep());
		json.put("log", entity.getLog());
		return json;
	}

	@Override
	public void fromJson(JSONObject json, CadastroPontoEndereco entity) throws Exception {
		// Absent keys and JSON nulls leave the field unchanged, so a JSON object with only some
		// keys updates only those fields.
		if (json.has("_id") && !json.isNull("_id")) entity.setId(json.getInt("_id"));
		if (json.has("fk_cadastro") && !json.isNull("fk_cadastro")) entity.setCadastroInteger(json.getInt("fk_cadastro"));
		if (json.has("tipo_endereco") && !json.isNull("tipo_endereco")) entity.setTipoEnderecoInteger(json.getInt("tipo_endereco"));
		if (json.has("logradouro") && !json.isNull("logradouro")) entity.setLogradouro(json.getString("logradouro"));
		if (json.has("numero") && !json.isNull("numero")) entity.setNumero(json.getString("numero"));
		if (json.has("complemento") && !json.isNull("complemento")) entity.setComplemento(json.getString("complemento"));
		if (json.has("bairro") && !json.isNull("bairro")) entity.setBairro(json.getString("bairro"));
		if (json.has("cidade") && !json.isNull("cidade")) entity.setCidade(json.getString("cidade"));
		if (json.has("uf") && !json.isNull("uf")) entity.setUf(json.getString("uf"));
		if (json.has("cep") && !json.isNull("cep")) entity.setCep(json.getString("cep"));
		if (json.has("log") && !json.isNull("log")) entity.setLog(json.getInt("log"));
	}
}
