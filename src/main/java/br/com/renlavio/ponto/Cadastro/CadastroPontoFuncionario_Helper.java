/*
 * Maps a CadastroPontoFuncionario entity to and from a SQLite row, a semicolon-suffixed text dump
 * and a JSONObject, through the ORMEntityHelper methods a generic ORM calls. bindToContentValues
 * writes rows and readFromCursor reads them back. getClassAsString, toJson and fromJson reuse the
 * same column names as keys, so one name list serves every form. Most text is trimmed and
 * uppercased on the way out but not on the way in; dates pass through FuncoesUteis formatters and
 * parsers, and the two flags become "S"/"N" in the table. A new field has to be added to all five
 * mapping methods to stay in step.
 */
package br.com.renlavio.ponto.Cadastro;

import android.content.ContentValues;
import android.database.Cursor;

import futura.android.basedados.br.orm.ORMEntityHelper;
import futura.android.util.br.FuncoesUteis;

import org.json.JSONObject;

/**
 * Holds no state, so one instance can map any number of entities.
 */
public final class CadastroPontoFuncionario_Helper implements
		ORMEntityHelper<CadastroPontoFuncionario> {
	
	public String getTableName() {
		return "cadastro_funcionario_ponto";
	}
	
	public String getSqlConsulta() {
		return "";
	}

	public String getPrimaryKeyColumnName() {
		return "_id";
	}
	/**
	 * Returns the id boxed as an Integer; entities reset by readFromCursor with defaults carry id
	 * 0.
	 */
	public Object getPrimaryKeyValue(CadastroPontoFuncionario entity) {		
		return entity.getId();
	}
	public void setPrimaryKeyValue(CadastroPontoFuncionario entity, long value) {
		// The long row id from the ORM is narrowed to int; values above 2147483647 keep only their
		// low 32 bits.
		entity.setId((int) value);
	}
	
	public void bindToContentValues(ContentValues values,
			CadastroPontoFuncionario entity) throws Exception {
		// The id is written even when it is 0, so the row always carries an explicit _id column.
		values.put("_id", entity.getId());
   		String razao_social = entity.getRazaoSocial();
		// Text is trimmed and then uppercased, so " silva " is stored as "SILVA"; a null getter
		// result is stored as SQL NULL rather than skipped.
		values.put("razao_social", razao_social != null ? razao_social.trim().toUpperCase() : null);
   		String fantasia = entity.getFantasia();
		values.put("fantasia", fantasia != null ? fantasia.trim().toUpperCase() : null);
   		String cnpj_cpf = entity.getCnpjCPF();
		values.put("cnpj_cpf", cnpj_cpf != null ? cnpj_cpf.trim().toUpperCase() : null);
   		// Status goes to the table through its integer form, and readFromCursor restores it
   		// through setStatusInteger.
   		values.put("status", entity.getStatusInteger());
   		String inscricao_rg = entity.getInscricaoRG();
		values.put("inscricao_rg", inscricao_rg != null ? inscricao_rg.trim().toUpperCase() : null);
   		String mobileCodigoBatida = entity.getMobileCodigoBatida();
		values.put("mobile_codigo_batida", mobileCodigoBatida != null ? mobileCodigoBatida.trim().toUpperCase() : null);
   		values.put("utiliza_ponto_mobile", entity.getUtilizaPontoMobileInteger());
   		String pis = entity.getPis();
		values.put("pis", pis != null ? pis.trim().toUpperCase() : null);
   		String email = entity.getEmail();
		values.put("e_mail", email != null ? email.trim().toUpperCase() : null);
		// The card code is stored exactly as given, without the trimming and uppercasing applied
		// to the other text columns.
		values.put("codigo_cartao", entity.getCodigoCartao());
   		values.put("fk_empresa", entity.getEmpresa());
		// The boolean is stored as text, "S" for true and "N" for false; readFromCursor turns "S"
		// back into true.
		values.put("chk_funcionario", entity.getChk_funcionario()?"S":"N");
   		String fisicaJuridica = entity.getFisica_juridica();
		values.put("fisica_juridica", fisicaJuridica != null ? fisicaJuridica.trim().toUpperCase() : null);
		// A missing date is written as SQL NULL. Otherwise fastFormatDateTime produces text that
		// readFromCursor parses with fastParseDateTime, so the two must use the same format.
		if(entity.getData_cadastro() == null) values.putNull("data_cadastro");
		else values.put("data_cadastro", FuncoesUteis.fastFormatDateTime(entity.getData_cadastro()));
   		values.put("fk_repn_horario", entity.getRepn_horario());
   		values.put("log", entity.getLog());
		// Admission keeps only a date, paired with fastParseDate on the read side, unlike
		// data_cadastro, which keeps date and time.
		if(entity.getData_admissao() == null) values.putNull("data_admissao");
		else values.put("data_admissao", FuncoesUteis.fastFormatDate(entity.getData_admissao()));
		values.put("chk_sincronizar_rep", entity.getChk_sincronizar_rep()?"S":"N");
	}
	
	public void readFromCursor(Cursor cursor, CadastroPontoFuncionario entity,
			boolean defaultValues) throws Exception {
		// With defaultValues set, the cursor is not read at all. The entity is reset to empty
		// strings, zeros, false flags and null dates.
		if (defaultValues) {
			entity.setId(0);
			entity.setRazaoSocial("");
			entity.setFantasia("");
			entity.setCnpjCPF("");
			entity.setStatusInteger(0);
			entity.setInscricaoRG("");
			entity.setMobileCodigoBatida("");
			entity.setUtilizaPontoMobileInteger(0);
			entity.setPis("");
			entity.setEmail("");
			entity.setCodigoCartao("");
			entity.setEmpresa(0);
			entity.setChk_funcionario(false);
			entity.setFisica_juridica("");
			entity.setData_cadastro(null);
			entity.setRepn_horario(0);
			entity.setLog(0);
			entity.setData_admissao(null);
			entity.setChk_sincronizar_rep(false);
		} 
		else {
			int cursorColumnIndex;
			// getColumnIndex returns -1 when the query did not select a column; that field is then
			// left untouched, so a narrow projection fills only the columns it names.
			cursorColumnIndex = cursor.getColumnIndex("_id");
			if (cursorColumnIndex != -1) entity.setId(cursor.getInt(cursorColumnIndex));
			cursorColumnIndex = cursor.getColumnIndex("razao_social");
			if (cursorColumnIndex != -1) entity.setRazaoSocial(cursor.getString(cursorColumnIndex));
			cursorColumnIndex = cursor.getColumnIndex("fantasia");
			if (cursorColumnIndex != -1) entity.setFantasia(cursor.getString(cursorColumnIndex));
			cursorColumnIndex = cursor.getColumnIndex("cnpj_cpf");
			if (cursorColumnIndex != -1) entity.setCnpjCPF(cursor.getString(cursorColumnIndex));
			cursorColumnIndex = cursor.getColumnIndex("status");
			if (cursorColumnIndex != -1) entity.setStatusInteger(cursor.getInt(cursorColumnIndex));
			cursorColumnIndex = cursor.getColumnIndex("inscricao_rg");
			if (cursorColumnIndex != -1) entity.setInscricaoRG(cursor.getString(cursorColumnIndex));
			cursorColumnIndex = cursor.getColumnIndex("mobile_codigo_batida");
			if (cursorColumnIndex != -1) entity.setMobileCodigoBatida(cursor.getString(cursorColumnIndex));
			cursorColumnIndex = cursor.getColumnIndex("utiliza_ponto_mobile");
			if (cursorColumnIndex != -1) entity.setUtilizaPontoMobileInteger(cursor.getInt(cursorColumnIndex));
			cursorColumnIndex = cursor.getColumnIndex("pis");
			if (cursorColumnIndex != -1) entity.setPis(cursor.getString(cursorColumnIndex));
			cursorColumnIndex = cursor.getColumnIndex("e_mail");
			if (cursorColumnIndex != -1) entity.setEmail(cursor.getString(cursorColumnIndex));
			cursorColumnIndex = cursor.getColumnIndex("codigo_cartao");
			if (cursorColumnIndex != -1) entity.setCodigoCartao(cursor.getString(cursorColumnIndex));
			cursorColumnIndex = cursor.getColumnIndex("fk_empresa");
			if (cursorColumnIndex != -1) entity.setEmpresa(cursor.getInt(cursorColumnIndex));
			cursorColumnIndex = cursor.getColumnIndex("chk_funcionario");
			// Only "S" in either case gives true; "N", any other text and NULL all give false.
			if (cursorColumnIndex != -1) {
				String lido = cursor.getString(cursorColumnIndex);
				entity.setChk_funcionario(lido != null && lido.equalsIgnoreCase("S"));
			}
			cursorColumnIndex = cursor.getColumnIndex("fisica_juridica");
			if (cursorColumnIndex != -1) entity.setFisica_juridica(cursor.getString(cursorColumnIndex));
			cursorColumnIndex = cursor.getColumnIndex("data_cadastro");
			if (cursorColumnIndex != -1) {
				// A NULL column clears the date instead of being handed to the parser.
				String lido = cursor.getString(cursorColumnIndex);
				if(lido == null) entity.setData_cadastro(null);
				else entity.setData_cadastro(FuncoesUteis.fastParseDateTime(lido));
			}
			cursorColumnIndex = cursor.getColumnIndex("fk_repn_horario");
			if (cursorColumnIndex != -1) entity.setRepn_horario(cursor.getInt(cursorColumnIndex));
			cursorColumnIndex = cursor.getColumnIndex("log");
			if (cursorColumnIndex != -1) entity.setLog(cursor.getInt(cursorColumnIndex));
			cursorColumnIndex = cursor.getColumnIndex("data_admissao");
			if (cursorColumnIndex != -1) {
				String lido = cursor.getString(cursorColumnIndex);
				if(lido == null) entity.setData_admissao(null);
				else entity.setData_admissao(FuncoesUteis.fastParseDate(lido));
			}
			cursorColumnIndex = cursor.getColumnIndex("chk_sincronizar_rep");
			if (cursorColumnIndex != -1) {
				String lido = cursor.getString(cursorColumnIndex);
				entity.setChk_sincronizar_rep(lido != null && lido.equalsIgnoreCase("S"));
			}
		}
	}
	
	/**
	 * Builds the same column set as bindToContentValues, with every value suffixed by ";", and
	 * returns the ContentValues text form. Null strings are left out entirely, but null dates are
	 * still present as null entries.
	 */
	public String getClassAsString(CadastroPontoFuncionario entity) throws Exception {
		ContentValues values = new ContentValues();
		// Numbers are turned into text before the suffix, so id 7 becomes "7;".
		values.put("_id", entity.getId() + ";");
   		String razao_social = entity.getRazaoSocial();
		if(razao_social != null) values.put("razao_social", razao_social.trim().toUpperCase() + ";");
   		String fantasia = entity.getFantasia();
		if(fantasia != null) values.put("fantasia", fantasia.trim().toUpperCase() + ";");
   		String cnpj_cpf = entity.getCnpjCPF();
		if(cnpj_cpf != null) values.put("cnpj_cpf", cnpj_cpf.trim().toUpperCase() + ";");
   		values.put("status", entity.getStatusInteger() + ";");
   		String inscricao_rg = entity.getInscricaoRG();
		if(inscricao_rg != null) values.put("inscricao_rg", inscricao_rg.trim().toUpperCase() + ";");
   		String mobileCodigoBatida = entity.getMobileCodigoBatida();
		if(mobileCodigoBatida != null) values.put("mobile_codigo_batida", mobileCodigoBatida.trim().toUpperCase() + ";");
   		values.put("utiliza_ponto_mobile", entity.getUtilizaPontoMobileInteger() + ";");
   		String pis = entity.getPis();
		if(pis != null) values.put("pis", pis.trim().toUpperCase() + ";");
   		String email = entity.getEmail();
		if(email != null) values.put("e_mail", email.trim().toUpperCase() + ";");
   		String codigoCartao = entity.getCodigoCartao();
		// As in the table form, the card code is not trimmed or uppercased, only suffixed.
		if(codigoCartao != null) values.put("codigo_cartao", codigoCartao + ";");
   		values.put("fk_empresa", entity.getEmpresa() + ";");
		values.put("chk_funcionario", (entity.getChk_funcionario()?"S":"N")+";");
   		String fisicaJuridica = entity.getFisica_juridica();
		if(fisicaJuridica != null) values.put("fisica_juridica", fisicaJuridica.trim().toUpperCase() + ";");
		// Unlike null text fields, a null date keeps its key with a null value and no ";" suffix.
		if(entity.getData_cadastro() == null) values.putNull("data_cadastro");
		else values.put("data_cadastro", FuncoesUteis.fastFormatDateTime(entity.getData_cadastro()) + ";");
   		values.put("fk_repn_horario", entity.getRepn_horario() + ";");
   		values.put("log", entity.getLog() + ";");
		if(entity.getData_admissao() == null) values.putNull("data_admissao");
		else values.put("data_admissao", FuncoesUteis.fastFormatDate(entity.getData_admissao()) + ";");
		values.put("chk_sincronizar_rep", (entity.getChk_sincronizar_rep()?"S":"N")+";");
		return values.toString();
	}
	
	/**
	 * Keys match the column names, but the two flags go out as JSON booleans, not "S"/"N".
	 * Android's JSONObject.put drops the key when given a null value, so null text fields are
	 * simply absent from the result.
	 */
	public JSONObject toJson(CadastroPontoFuncionario entity) throws Exception {
		JSONObject resultado = new JSONObject();
		resultado.put("_id", entity.getId());
		resultado.put("razao_social", entity.getRazaoSocial());
		resultado.put("fantasia", entity.getFantasia());
		resultado.put("cnpj_cpf", entity.getCnpjCPF());
		resultado.put("status", entity.getStatusInteger());
		resultado.put("inscricao_rg", entity.getInscricaoRG());
		resultado.put("mobile_codigo_batida", entity.getMobileCodigoBatida());
		resultado.put("utiliza_ponto_mobile", entity.getUtilizaPontoMobileInteger());
		resultado.put("pis", entity.getPis());
		resultado.put("e_mail", entity.getEmail());
		resultado.put("codigo_cartao", entity.getCodigoCartao());
		resultado.put("fk_empresa", entity.getEmpresa());
		resultado.put("chk_funcionario", entity.getChk_funcionario());
		resultado.put("fisica_juridica", entity.getFisica_juridica());
		// JSONObject.NULL keeps the key present with an explicit null, which fromJson then skips
		// through its isNull check.
		if(entity.getData_cadastro() == null) resultado.put("data_cadastro", JSONObject.NULL);
		else resultado.put("data_cadastro", FuncoesUteis.fastFormatDateTime(entity.getData_cadastro()));
		resultado.put("fk_repn_horario", entity.getRepn_horario());
		resultado.put("log", entity.getLog());
		if(entity.getData_admissao() == null) resultado.put("data_admissao", JSONObject.NULL);
		else resultado.put("data_admissao", FuncoesUteis.fastFormatDate(entity.getData_admissao()));
		resultado.put("chk_sincronizar_rep", entity.getChk_sincronizar_rep());
		return resultado;
	}
	
	/**
	 * Only keys that are present and not null overwrite a field; every other field keeps its
	 * current value, so this merges onto an existing entity rather than resetting it. getInt,
	 * getString and getBoolean throw JSONException when a value cannot be coerced.
	 */
	public void fromJson(JSONObject json, CadastroPontoFuncionario entity) throws Exception {
		if(json.has("_id") && !json.isNull("_id")) entity.setId(json.getInt("_id"));
		if(json.has("razao_social") && !json.isNull("razao_social")) entity.setRazaoSocial(json.getString("razao_social"));
		if(json.has("fantasia") && !json.isNull("fantasia")) entity.setFantasia(json.getString("fantasia"));
		if(json.has("cnpj_cpf") && !json.isNull("cnpj_cpf")) entity.setCnpjCPF(json.getString("cnpj_cpf"));
		if(json.has("status") && !json.isNull("status")) entity.setStatusInteger(json.getInt("status"));
		if(json.has("inscricao_rg") && !json.isNull("inscricao_rg")) entity.setInscricaoRG(json.getString("inscricao_rg"));
		if(json.has("mobile_codigo_batida") && !json.isNull("mobile_codigo_batida")) entity.setMobileCodigoBatida(json.getString("mobile_codigo_batida"));
		if(json.has("utiliza_ponto_mobile") && !json.isNull("utiliza_ponto_mobile")) entity.setUtilizaPontoMobileInteger(json.getInt("utiliza_ponto_mobile"));
		if(json.has("pis") && !json.isNull("pis")) entity.setPis(json.getString("pis"));
		if(json.has("e_mail") && !json.isNull("e_mail")) entity.setEmail(json.getString("e_mail"));
		if(json.has("codigo_cartao") && !json.isNull("codigo_cartao")) entity.setCodigoCartao(json.getString("codigo_cartao"));
		if(json.has("fk_empresa") && !json.isNull("fk_empresa")) entity.setEmpresa(json.getInt("fk_empresa"));
		// The flag must be a JSON boolean or the text "true"/"false", matching toJson output; the
		// table's "S"/"N" text would make getBoolean throw.
		if(json.has("chk_funcionario") && !json.isNull("chk_funcionario")) entity.setChk_funcionario(json.getBoolean("chk_funcionario"));
		if(json.has("fisica_juridica") && !json.isNull("fisica_juridica")) entity.setFisica_juridica(json.getString("fisica_juridica"));
		// Uses the same parser as readFromCursor, so a date string produced by toJson is read back
		// to the same value.
		if(json.has("data_cadastro") && !json.isNull("data_cadastro")) entity.setData_cadastro(FuncoesUteis.fastParseDateTime(json.getString("data_cadastro")));
		if(json.has("fk_repn_horario") && !json.isNull("fk_repn_horario")) entity.setRepn_horario(json.getInt("fk_repn_horario"));
		if(json.has("log") && !json.isNull("log")) entity.setLog(json.getInt("log"));
		if(json.has("data_admissao") && !json.isNull("data_admissao")) entity.setData_admissao(FuncoesUteis.fastParseDate(json.getString("data_admissao")));
		if(json.has("chk_sincronizar_rep") && !json.isNull("chk_sincronizar_rep")) entity.setChk_sincronizar_rep(json.getBoolean("chk_sincronizar_rep"));
	}
	
}
