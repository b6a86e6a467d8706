/*
 * Maps Repn entities to and from rows of the 'repn' table, JSON objects and a semicolon-tagged
 * text form, using the same literal column names in each mapping. bindToContentValues trims and
 * upper-cases most text fields and stores each boolean as the ordinal of SimNaoEnumerado.SIM or
 * NAO. readFromCursor and fromJson turn that ordinal back into a boolean but leave text as stored,
 * so a value read back is the normalized one. toJson keeps text untouched. A column renamed in one
 * method must be renamed in every other one, because each method looks columns up by exact name.
 */
package br.com.renlavio.ponto.Cadastro;

import android.content.ContentValues;
import android.database.Cursor;

import futura.android.basedados.br.orm.ORMEntityHelper;
import futura.android.basedados.br.orm.ORMField;
import futura.android.basedados.br.orm.ORMField.SimNaoEnumerado;
import futura.android.util.br.FuncoesUteis;

import org.json.JSONObject;

/**
 * ORM entity helper for table 'repn'
 */
public final class Repn_Helper implements ORMEntityHelper<Repn> {

	/**
	 * Fills values with every persisted column of instance, so the caller can pass it to an insert
	 * or update. Integer-coded properties are written through their *Integer getters, booleans as
	 * SimNaoEnumerado ordinals, and the date as formatted text. Most strings are trimmed and
	 * upper-cased on the way in, so "  sala 1 " is stored as "SALA 1". This is one-way: reading
	 * the row back yields "SALA 1", not the original text. A getter that returns null is stored as
	 * SQL NULL rather than skipped.
	 */
	public void bindToContentValues(android.content.ContentValues values, Repn instance) throws Exception {
		// The primary key is written too, so on an insert the row keeps the id already held by the
		// entity.
		values.put("_id", instance.getId());
		values.put("log", instance.getLog());
		values.put("modo", instance.getModoInteger());
		// Reused scratch variable for the trim-and-upper-case step. Each string field reassigns it
		// before the put, so no value carries over from one column to the next.
		String _toSaveValue;
		_toSaveValue = instance.getDescricao();
		// The null check comes first because trim() on null would throw. A null string is
		// therefore stored as a NULL column, not as empty text.
		if (_toSaveValue != null) _toSaveValue = _toSaveValue.trim().toUpperCase();
		values.put("descricao", _toSaveValue);
		_toSaveValue = instance.getPorta();
		if (_toSaveValue != null) _toSaveValue = _toSaveValue.trim().toUpperCase();
		values.put("porta", _toSaveValue);
		_toSaveValue = instance.getMacAddress();
		if (_toSaveValue != null) _toSaveValue = _toSaveValue.trim().toUpperCase();
		values.put("macaddress", _toSaveValue);
		values.put("modelo", instance.getModeloInteger());
		values.put("tcpport", instance.getTcpPort());
		_toSaveValue = instance.getIp();
		if (_toSaveValue != null) _toSaveValue = _toSaveValue.trim().toUpperCase();
		values.put("ip", _toSaveValue);
		_toSaveValue = instance.getNFabricacao();
		if (_toSaveValue != null) _toSaveValue = _toSaveValue.trim().toUpperCase();
		values.put("nfabricacao", _toSaveValue);
		values.put("fk_empresa", instance.getEmpresaInteger());
		values.put("status", instance.getStatusInteger());
		// The date is stored as the text produced by FuncoesUteis.fastFormatDateTime, and
		// readFromCursor parses it back with the matching fastParseDateTime. Changing one format
		// without the other breaks the round trip.
		if (instance.getDataSincronizar() == null) {
			values.putNull("data_sincronizar");
		} else {
			values.put("data_sincronizar", FuncoesUteis.fastFormatDateTime(instance.getDataSincronizar()));
		}
		_toSaveValue = instance.getUsuarioWeb();
		if (_toSaveValue != null) _toSaveValue = _toSaveValue.trim().toUpperCase();
		values.put("usuario_web", _toSaveValue);
		_toSaveValue = instance.getSenhaWeb();
		if (_toSaveValue != null) _toSaveValue = _toSaveValue.trim().toUpperCase();
		values.put("senha_web", _toSaveValue);
		_toSaveValue = instance.getCpfResponsavel();
		if (_toSaveValue != null) _toSaveValue = _toSaveValue.trim().toUpperCase();
		values.put("cpf_responsavel", _toSaveValue);
		_toSaveValue = instance.getMasterKey();
		if (_toSaveValue != null) _toSaveValue = _toSaveValue.trim().toUpperCase();
		values.put("masterkey", _toSaveValue);
		values.put("caracteres_pis", instance.getCaracteresPisInteger());
		values.put("rep_tipo", instance.getRepTipoInteger());
		_toSaveValue = instance.getSerial();
		if (_toSaveValue != null) _toSaveValue = _toSaveValue.trim().toUpperCase();
		values.put("serial", _toSaveValue);
		// The boolean becomes the ordinal of SIM when true and NAO when false. The reading methods
		// treat only SIM's ordinal as true, so reordering the SimNaoEnumerado constants would
		// change how rows already stored are read.
		values.put("mobile_captura_gps", (instance.getMobileCapturaGps() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		values.put("mobile_batida_senha", (instance.getMobileBatidaSenha() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		values.put("mobile_batida_recon_facial", (instance.getMobileBatidaReconFacial() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		values.put("mobile_efeito_sonoro", (instance.getMobileEfeitoSonoro() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		values.put("mobile_tempo_contador", instance.getMobileTempoContadorInteger());
		values.put("mobile_modo_verifica", instance.getMobileModoVerificacaoInteger());
		values.put("mobile_modelo_recon_facial", instance.getMobileModeloReconFacialInteger());
		values.put("mobile_batida_nfc", (instance.getMobileBatidaNFC() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		values.put("mobile_batida_digital", (instance.getMobileBatidaDigital() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		values.put("mobile_captura_self", (instance.getMobileCapturaSelf() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		values.put("mobile_imprime", (instance.getMobileImprime() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		values.put("mobile_email_confirmacao", (instance.getMobileEmailConfirmacao() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		values.put("fk_email_config", instance.getEmailConfigInteger());
		values.put("tipocom", instance.getTipoCom());
		// Unlike the other text columns, senha_admin is stored exactly as given, with no trim and
		// no upper-casing, so its case and spaces are kept.
		values.put("senha_admin", instance.getSenhaAdmin());
		values.put("utiliza_ponto_offline", (instance.getUtilizaPontoOffline() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		values.put("utiliza_batida_cartao", (instance.getUtilizaBatidaCartao() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		values.put("impressora_bluetooth_tipo", instance.getImpressoraBluetoothTipoInteger());
		_toSaveValue = instance.getImpressoraBluetoothNome();
		if (_toSaveValue != null) _toSaveValue = _toSaveValue.trim().toUpperCase();
		values.put("impressora_bluetooth_nome", _toSaveValue);
		values.put("fk_end_prestacao_servico", instance.getEndPrestacaoServicoInteger());
		values.put("fuso_horario", instance.getFusoHorarioInteger());
		values.put("horario_verao", (instance.getHorarioVerao() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
	}

	/**
	 * Copies the current cursor row into instance, column by column. When useDefaults is true the
	 * cursor is never touched: every property is reset to a blank value (0, "", false or a null
	 * date) and the method returns at once. Otherwise each column is found by name. A column
	 * absent from the cursor's projection gives index -1, and that property keeps whatever value
	 * instance already had. A query can therefore select only some columns and fill only those
	 * properties.
	 */
	public void readFromCursor(android.database.Cursor cursor, Repn instance, boolean useDefaults) throws Exception {
		int pos;
		// Default mode needs no positioned or even valid cursor, since it returns before the first
		// column lookup.
		if (useDefaults) {
			instance.setId(0);
			instance.setLog(0);
			instance.setModoInteger(0);
			instance.setDescricao("");
			instance.setPorta("");
			instance.setMacAddress("");
			instance.setModeloInteger(0);
			instance.setTcpPort(0);
			instance.setIp("");
			instance.setNFabricacao("");
			instance.setEmpresaInteger(0);
			instance.setStatusInteger(0);
			instance.setDataSincronizar(null);
			instance.setUsuarioWeb("");
			instance.setSenhaWeb("");
			instance.setCpfResponsavel("");
			instance.setMasterKey("");
			instance.setCaracteresPis(0);
			instance.setRepTipoInteger(0);
			instance.setSerial("");
			instance.setMobileCapturaGps(false);
			instance.setMobileBatidaSenha(false);
			instance.setMobileBatidaReconFacial(false);
			instance.setMobileEfeitoSonoro(false);
			instance.setMobileTempoContadorInteger(0);
			instance.setMobileModoVerificacaoInteger(0);
			instance.setMobileModeloReconFacialInteger(0);
			instance.setMobileBatidaNFC(false);
			instance.setMobileBatidaDigital(false);
			instance.setMobileCapturaSelf(false);
			instance.setMobileImprime(false);
			instance.setMobileEmailConfirmacao(false);
			instance.setEmailConfigInteger(0);
			instance.setTipoCom(0);
			instance.setSenhaAdmin("");
			instance.setUtilizaPontoOffline(false);
			instance.setUtilizaBatidaCartao(false);
			instance.setImpressoraBluetoothTipoInteger(0);
			instance.setImpressoraBluetoothNome("");
			instance.setEndPrestacaoServicoInteger(0);
			instance.setFusoHorarioInteger(0);
			instance.setHorarioVerao(false);
			return;
		}

		// From here on only columns present in the cursor are applied. Looking them up by name
		// means the projection's column order does not matter.
		pos = cursor.getColumnIndex("_id");
		if (pos != -1) instance.setId(cursor.getInt(pos));
		pos = cursor.getColumnIndex("log");
		if (pos != -1) instance.setLog(cursor.getInt(pos));
		pos = cursor.getColumnIndex("modo");
		if (pos != -1) instance.setModoInteger(cursor.getInt(pos));
		pos = cursor.getColumnIndex("descricao");
		// Text is stored exactly as read. Values written by bindToContentValues come back already
		// trimmed and upper-cased, and a NULL column passes null to the setter.
		if (pos != -1) instance.setDescricao(cursor.getString(pos));
		pos = cursor.getColumnIndex("porta");
		if (pos != -1) instance.setPorta(cursor.getString(pos));
		pos = cursor.getColumnIndex("macaddress");
		if (pos != -1) instance.setMacAddress(cursor.getString(pos));
		pos = cursor.getColumnIndex("modelo");
		if (pos != -1) instance.setModeloInteger(cursor.getInt(pos));
		pos = cursor.getColumnIndex("tcpport");
		if (pos != -1) instance.setTcpPort(cursor.getInt(pos));
		pos = cursor.getColumnIndex("ip");
		if (pos != -1) instance.setIp(cursor.getString(pos));
		pos = cursor.getColumnIndex("nfabricacao");
		if (pos != -1) instance.setNFabricacao(cursor.getString(pos));
		pos = cursor.getColumnIndex("fk_empresa");
		if (pos != -1) instance.setEmpresaInteger(cursor.getInt(pos));
		pos = cursor.getColumnIndex("status");
		if (pos != -1) instance.setStatusInteger(cursor.getInt(pos));
		// The date column needs three outcomes: a missing column leaves the property unchanged, a
		// NULL value clears it to null, and text is parsed with fastParseDateTime.
		pos = cursor.getColumnIndex("data_sincronizar");
		if (pos != -1) {
			String _timestamp = cursor.getString(pos);
			if (_timestamp != null) {
				instance.setDataSincronizar(FuncoesUteis.fastParseDateTime(_timestamp));
			} else {
				instance.setDataSincronizar(null);
			}
		}
		pos = cursor.getColumnIndex("usuario_web");
		if (pos != -1) instance.setUsuarioWeb(cursor.getString(pos));
		pos = cursor.getColumnIndex("senha_web");
		if (pos != -1) instance.setSenhaWeb(cursor.getString(pos));
		pos = cursor.getColumnIndex("cpf_responsavel");
		if (pos != -1) instance.setCpfResponsavel(cursor.getString(pos));
		pos = cursor.getColumnIndex("masterkey");
		if (pos != -1) instance.setMasterKey(cursor.getString(pos));
		pos = cursor.getColumnIndex("caracteres_pis");
		if (pos != -1) instance.setCaracteresPis(cursor.getInt(pos));
		pos = cursor.getColumnIndex("rep_tipo");
		if (pos != -1) instance.setRepTipoInteger(cursor.getInt(pos));
		pos = cursor.getColumnIndex("serial");
		if (pos != -1) instance.setSerial(cursor.getString(pos));
		pos = cursor.getColumnIndex("mobile_captura_gps");
		// A stored integer reads as true only when it equals SIM's ordinal. Any other number,
		// NAO's or an unexpected one, reads as false.
		if (pos != -1) instance.setMobileCapturaGps(cursor.getInt(pos) == ORMField.SimNaoEnumerado.SIM.ordinal());
		pos = cursor.getColumnIndex("mobile_batida_senha");
		if (pos != -1) instance.setMobileBatidaSenha(cursor.getInt(pos) == ORMField.SimNaoEnumerado.SIM.ordinal());
		pos = cursor.getColumnIndex("mobile_batida_recon_facial");
		if (pos != -1) instance.setMobileBatidaReconFacial(cursor.getInt(pos) == ORMField.SimNaoEnumerado.SIM.ordinal());
		pos = cursor.getColumnIndex("mobile_efeito_sonoro");
		if (pos != -1) instance.setMobileEfeitoSonoro(cursor.getInt(pos) == ORMField.SimNaoEnumerado.SIM.ordinal());
		pos = cursor.getColumnIndex("mobile_tempo_contador");
		if (pos != -1) instance.setMobileTempoContadorInteger(cursor.getInt(pos));
		pos = cursor.getColumnIndex("mobile_modo_verifica");
		if (pos != -1) instance.setMobileModoVerificacaoInteger(cursor.getInt(pos));
		pos = cursor.getColumnIndex("mobile_modelo_recon_facial");
		if (pos != -1) instance.setMobileModeloReconFacialInteger(cursor.getInt(pos));
		pos = cursor.getColumnIndex("mobile_batida_nfc");
		if (pos != -1) instance.setMobileBatidaNFC(cursor.getInt(pos) == ORMField.SimNaoEnumerado.SIM.ordinal());
		pos = cursor.getColumnIndex("mobile_batida_digital");
		if (pos != -1) instance.setMobileBatidaDigital(cursor.getInt(pos) == ORMField.SimNaoEnumerado.SIM.ordinal());
		pos = cursor.getColumnIndex("mobile_captura_self");
		if (pos != -1) instance.setMobileCapturaSelf(cursor.getInt(pos) == ORMField.SimNaoEnumerado.SIM.ordinal());
		pos = cursor.getColumnIndex("mobile_imprime");
		if (pos != -1) instance.setMobileImprime(cursor.getInt(pos) == ORMField.SimNaoEnumerado.SIM.ordinal());
		pos = cursor.getColumnIndex("mobile_email_confirmacao");
		if (pos != -1) instance.setMobileEmailConfirmacao(cursor.getInt(pos) == ORMField.SimNaoEnumerado.SIM.ordinal());
		pos = cursor.getColumnIndex("fk_email_config");
		if (pos != -1) instance.setEmailConfigInteger(cursor.getInt(pos));
		pos = cursor.getColumnIndex("tipocom");
		if (pos != -1) instance.setTipoCom(cursor.getInt(pos));
		pos = cursor.getColumnIndex("senha_admin");
		if (pos != -1) instance.setSenhaAdmin(cursor.getString(pos));
		pos = cursor.getColumnIndex("utiliza_ponto_offline");
		if (pos != -1) instance.setUtilizaPontoOffline(cursor.getInt(pos) == ORMField.SimNaoEnumerado.SIM.ordinal());
		pos = cursor.getColumnIndex("utiliza_batida_cartao");
		if (pos != -1) instance.setUtilizaBatidaCartao(cursor.getInt(pos) == ORMField.SimNaoEnumerado.SIM.ordinal());
		pos = cursor.getColumnIndex("impressora_bluetooth_tipo");
		if (pos != -1) instance.setImpressoraBluetoothTipoInteger(cursor.getInt(pos));
		pos = cursor.getColumnIndex("impressora_bluetooth_nome");
		if (pos != -1) instance.setImpressoraBluetoothNome(cursor.getString(pos));
		pos = cursor.getColumnIndex("fk_end_prestacao_servico");
		if (pos != -1) instance.setEndPrestacaoServicoInteger(cursor.getInt(pos));
		pos = cursor.getColumnIndex("fuso_horario");
		if (pos != -1) instance.setFusoHorarioInteger(cursor.getInt(pos));
		pos = cursor.getColumnIndex("horario_verao");
		if (pos != -1) instance.setHorarioVerao(cursor.getInt(pos) == ORMField.SimNaoEnumerado.SIM.ordinal());
	}

	public String getTableName() {
		return "repn";
	}

	public String getSqlConsulta() {
		return "";
	}

	public String getPrimaryKeyColumnName() {
		return "_id";
	}

	/**
	 * Returns the id boxed as an Integer. It matches the '_id' column that bindToContentValues
	 * also writes.
	 */
	public Object getPrimaryKeyValue(Repn instance) {
		return instance.getId();
	}

	/**
	 * The long key is narrowed to int by the cast, which keeps only the low 32 bits. A key above
	 * Integer.MAX_VALUE wraps, for example 4294967297 becomes 1.
	 */
	public void setPrimaryKeyValue(Repn instance, long pkValue) {
		instance.setId((int) pkValue);
	}

	/**
	 * Builds a text form of the entity in a ContentValues whose every value is a String ending in
	 * ";", and returns its toString(). The key order in that string is whatever
	 * ContentValues.toString produces, not the order of the puts. Text is trimmed and upper-cased
	 * as in bindToContentValues, except senha_admin. A null text property is left out entirely,
	 * while a null date is kept as a key with a null value, so the two null cases look different
	 * in the output.
	 */
	public String getClassAsString(Repn instance) throws Exception {
		ContentValues values = new ContentValues();
		String propName;

		propName = "_id";
		// The ";" is appended to every value, numbers included, so an id of 7 is stored as "7;".
		values.put(propName, instance.getId() + ";");

		propName = "log";
		values.put(propName, instance.getLog() + ";");

		propName = "modo";
		values.put(propName, instance.getModoInteger() + ";");

		propName = "descricao";
		// With a null description no entry is added, so the key is absent from the string instead
		// of showing null.
		if (instance.getDescricao() != null)
			values.put(propName, instance.getDescricao().trim().toUpperCase() + ";");

		propName = "porta";
		if (instance.getPorta() != null)
			values.put(propName, instance.getPorta().trim().toUpperCase() + ";");

		propName = "macaddress";
		if (instance.getMacAddress() != null)
			values.put(propName, instance.getMacAddress().trim().toUpperCase() + ";");

		propName = "modelo";
		values.put(propName, instance.getModeloInteger() + ";");

		propName = "tcpport";
		values.put(propName, instance.getTcpPort() + ";");

		propName = "ip";
		if (instance.getIp() != null)
			values.put(propName, instance.getIp().trim().toUpperCase() + ";");

		propName = "nfabricacao";
		if (instance.getNFabricacao() != null)
			values.put(propName, instance.getNFabricacao().trim().toUpperCase() + ";");

		propName = "fk_empresa";
		values.put(propName, instance.getEmpresaInteger() + ";");

		propName = "status";
		values.put(propName, instance.getStatusInteger() + ";");

		propName = "data_sincronizar";
		// A null date uses putNull, unlike the null text fields, so the key still appears in the
		// output.
		if (instance.getDataSincronizar() == null) {
			values.putNull(propName);
		} else {
			values.put(propName, FuncoesUteis.fastFormatDateTime(instance.getDataSincronizar()) + ";");
		}

		propName = "usuario_web";
		if (instance.getUsuarioWeb() != null)
			values.put(propName, instance.getUsuarioWeb().trim().toUpperCase() + ";");

		propName = "senha_web";
		if (instance.getSenhaWeb() != null)
			values.put(propName, instance.getSenhaWeb().trim().toUpperCase() + ";");

		propName = "cpf_responsavel";
		if (instance.getCpfResponsavel() != null)
			values.put(propName, instance.getCpfResponsavel().trim().toUpperCase() + ";");

		propName = "masterkey";
		if (instance.getMasterKey() != null)
			values.put(propName, instance.getMasterKey().trim().toUpperCase() + ";");

		propName = "caracteres_pis";
		values.put(propName, instance.getCaracteresPisInteger() + ";");

		propName = "rep_tipo";
		values.put(propName, instance.getRepTipoInteger() + ";");

		propName = "serial";
		if (instance.getSerial() != null)
			values.put(propName, instance.getSerial().trim().toUpperCase() + ";");

		propName = "mobile_captura_gps";
		values.put(propName, (instance.getMobileCapturaGps() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal() + ";");

		propName = "mobile_batida_senha";
		values.put(propName, (instance.getMobileBatidaSenha() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal() + ";");

		propName = "mobile_batida_recon_facial";
		values.put(propName, (instance.getMobileBatidaReconFacial() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal() + ";");

		propName = "mobile_efeito_sonoro";
		values.put(propName, (instance.getMobileEfeitoSonoro() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal() + ";");

		propName = "mobile_tempo_contador";
		values.put(propName, instance.getMobileTempoContadorInteger() + ";");

		propName = "mobile_modo_verifica";
		values.put(propName, instance.getMobileModoVerificacaoInteger() + ";");

		propName = "mobile_modelo_recon_facial";
		values.put(propName, instance.getMobileModeloReconFacialInteger() + ";");

		propName = "mobile_batida_nfc";
		values.put(propName, (instance.getMobileBatidaNFC() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal() + ";");

		propName = "mobile_batida_digital";
		values.put(propName, (instance.getMobileBatidaDigital() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal() + ";");

		propName = "mobile_captura_self";
		values.put(propName, (instance.getMobileCapturaSelf() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal() + ";");

		propName = "mobile_imprime";
		values.put(propName, (instance.getMobileImprime() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal() + ";");

		propName = "mobile_email_confirmacao";
		values.put(propName, (instance.getMobileEmailConfirmacao() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal() + ";");

		propName = "fk_email_config";
		values.put(propName, instance.getEmailConfigInteger() + ";");

		propName = "tipocom";
		values.put(propName, instance.getTipoCom() + ";");

		propName = "senha_admin";
		// The null check is the only guard here. The value is not trimmed or upper-cased, so it
		// appears exactly as held.
		if (instance.getSenhaAdmin() != null)
			values.put(propName, instance.getSenhaAdmin() + ";");

		propName = "utiliza_ponto_offline";
		values.put(propName, (instance.getUtilizaPontoOffline() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal() + ";");

		propName = "utiliza_batida_cartao";
		values.put(propName, (instance.getUtilizaBatidaCartao() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal() + ";");

		propName = "impressora_bluetooth_tipo";
		values.put(propName, instance.getImpressoraBluetoothTipoInteger() + ";");

		propName = "impressora_bluetooth_nome";
		if (instance.getImpressoraBluetoothNome() != null)
			values.put(propName, instance.getImpressoraBluetoothNome().trim().toUpperCase() + ";");

		propName = "fk_end_prestacao_servico";
		values.put(propName, instance.getEndPrestacaoServicoInteger() + ";");

		propName = "fuso_horario";
		values.put(propName, instance.getFusoHorarioInteger() + ";");

		propName = "horario_verao";
		values.put(propName, (instance.getHorarioVerao() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal() + ";");

		// The result is a single string of key=value pairs built by ContentValues. It is not
		// designed to be parsed back into a Repn by any method here.
		return values.toString();
	}

	/**
	 * Builds a JSONObject keyed by the same column names as the table. Integer-coded properties go
	 * through their *Integer getters and booleans as SimNaoEnumerado ordinals, matching what
	 * fromJson expects. Text is put as held, with no trim or upper-casing. Because org.json
	 * removes a key when put is given null, a null text property leaves its key out, while a null
	 * date is written explicitly as JSONObject.NULL.
	 */
	public JSONObject toJson(Repn instance) throws Exception {
		JSONObject jsonRepn = new JSONObject();
		jsonRepn.put("_id", instance.getId());
		jsonRepn.put("log", instance.getLog());
		jsonRepn.put("modo", instance.getModoInteger());
		// A null description means the "descricao" key is absent, not null. fromJson treats the
		// two the same way.
		jsonRepn.put("descricao", instance.getDescricao());
		jsonRepn.put("porta", instance.getPorta());
		jsonRepn.put("macaddress", instance.getMacAddress());
		jsonRepn.put("modelo", instance.getModeloInteger());
		jsonRepn.put("tcpport", instance.getTcpPort());
		jsonRepn.put("ip", instance.getIp());
		jsonRepn.put("nfabricacao", instance.getNFabricacao());
		jsonRepn.put("fk_empresa", instance.getEmpresaInteger());
		jsonRepn.put("status", instance.getStatusInteger());
		if (instance.getDataSincronizar() == null) {
			// JSONObject.NULL keeps the key present with a JSON null. Putting plain null instead
			// would remove the key.
			jsonRepn.put("data_sincronizar", org.json.JSONObject.NULL);
		} else {
			jsonRepn.put("data_sincronizar", FuncoesUteis.fastFormatDateTime(instance.getDataSincronizar()));
		}
		jsonRepn.put("usuario_web", instance.getUsuarioWeb());
		jsonRepn.put("senha_web", instance.getSenhaWeb());
		jsonRepn.put("cpf_responsavel", instance.getCpfResponsavel());
		jsonRepn.put("masterkey", instance.getMasterKey());
		jsonRepn.put("caracteres_pis", instance.getCaracteresPisInteger());
		jsonRepn.put("rep_tipo", instance.getRepTipoInteger());
		jsonRepn.put("serial", instance.getSerial());
		jsonRepn.put("mobile_captura_gps", (instance.getMobileCapturaGps() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		jsonRepn.put("mobile_batida_senha", (instance.getMobileBatidaSenha() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		jsonRepn.put("mobile_batida_recon_facial", (instance.getMobileBatidaReconFacial() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		jsonRepn.put("mobile_efeito_sonoro", (instance.getMobileEfeitoSonoro() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		jsonRepn.put("mobile_tempo_contador", instance.getMobileTempoContadorInteger());
		jsonRepn.put("mobile_modo_verifica", instance.getMobileModoVerificacaoInteger());
		jsonRepn.put("mobile_modelo_recon_facial", instance.getMobileModeloReconFacialInteger());
		jsonRepn.put("mobile_batida_nfc", (instance.getMobileBatidaNFC() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		jsonRepn.put("mobile_batida_digital", (instance.getMobileBatidaDigital() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		jsonRepn.put("mobile_captura_self", (instance.getMobileCapturaSelf() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		jsonRepn.put("mobile_imprime", (instance.getMobileImprime() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		jsonRepn.put("mobile_email_confirmacao", (instance.getMobileEmailConfirmacao() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		jsonRepn.put("fk_email_config", instance.getEmailConfigInteger());
		jsonRepn.put("tipocom", instance.getTipoCom());
		jsonRepn.put("senha_admin", instance.getSenhaAdmin());
		jsonRepn.put("utiliza_ponto_offline", (instance.getUtilizaPontoOffline() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		jsonRepn.put("utiliza_batida_cartao", (instance.getUtilizaBatidaCartao() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		jsonRepn.put("impressora_bluetooth_tipo", instance.getImpressoraBluetoothTipoInteger());
		jsonRepn.put("impressora_bluetooth_nome", instance.getImpressoraBluetoothNome());
		jsonRepn.put("fk_end_prestacao_servico", instance.getEndPrestacaoServicoInteger());
		jsonRepn.put("fuso_horario", instance.getFusoHorarioInteger());
		jsonRepn.put("horario_verao", (instance.getHorarioVerao() ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal());
		return jsonRepn;
	}

	/**
	 * Applies to instance only the keys that json holds with a non-null value. Every other
	 * property keeps its current value, so this is a partial update, not a full reset. Numbers are
	 * read with getInt, booleans as SIM-ordinal comparisons, and the date with fastParseDateTime.
	 * A key holding a value of the wrong type makes the getter throw, and properties set by
	 * earlier lines stay changed.
	 */
	public void fromJson(JSONObject json, Repn instance) throws Exception {
		// Both checks are needed: has() skips a missing key, and isNull() skips a key that holds
		// JSON null, so neither one can overwrite the current value.
		if (json.has("_id") && ! json.isNull("_id")) instance.setId(json.getInt("_id"));
		if (json.has("log") && ! json.isNull("log")) instance.setLog(json.getInt("log"));
		if (json.has("modo") && ! json.isNull("modo")) instance.setModoInteger(json.getInt("modo"));
		if (json.has("descricao") && ! json.isNull("descricao")) instance.setDescricao(json.getString("descricao"));
		if (json.has("porta") && ! json.isNull("porta")) instance.setPorta(json.getString("porta"));
		if (json.has("macaddress") && ! json.isNull("macaddress")) instance.setMacAddress(json.getString("macaddress"));
		if (json.has("modelo") && ! json.isNull("modelo")) instance.setModeloInteger(json.getInt("modelo"));
		if (json.has("tcpport") && ! json.isNull("tcpport")) instance.setTcpPort(json.getInt("tcpport"));
		if (json.has("ip") && ! json.isNull("ip")) instance.setIp(json.getString("ip"));
		if (json.has("nfabricacao") && ! json.isNull("nfabricacao")) instance.setNFabricacao(json.getString("nfabricacao"));
		if (json.has("fk_empresa") && ! json.isNull("fk_empresa")) instance.setEmpresaInteger(json.getInt("fk_empresa"));
		if (json.has("status") && ! json.isNull("status")) instance.setStatusInteger(json.getInt("status"));
		// The date text must be in the format produced by toJson and bindToContentValues, because
		// fastParseDateTime reads it back.
		if (json.has("data_sincronizar") && ! json.isNull("data_sincronizar")) instance.setDataSincronizar(FuncoesUteis.fastParseDateTime(json.getString("data_sincronizar")));
		if (json.has("usuario_web") && ! json.isNull("usuario_web")) instance.setUsuarioWeb(json.getString("usuario_web"));
		if (json.has("senha_web") && ! json.isNull("senha_web")) instance.setSenhaWeb(json.getString("senha_web"));
		if (json.has("cpf_responsavel") && ! json.isNull("cpf_responsavel")) instance.setCpfResponsavel(json.getString("cpf_responsavel"));
		if (json.has("masterkey") && ! json.isNull("masterkey")) instance.setMasterKey(json.getString("masterkey"));
		if (json.has("caracteres_pis") && ! json.isNull("caracteres_pis")) instance.setCaracteresPis(json.getInt("caracteres_pis"));
		if (json.has("rep_tipo") && ! json.isNull("rep_tipo")) instance.setRepTipoInteger(json.getInt("rep_tipo"));
		if (json.has("serial") && ! json.isNull("serial")) instance.setSerial(json.getString("serial"));
		// As with the cursor, a value reads as true only when it equals SIM's ordinal. A JSON
		// true/false is not accepted here, because getInt is called on the value.
		if (json.has("mobile_captura_gps") && ! json.isNull("mobile_captura_gps")) instance.setMobileCapturaGps(json.getInt("mobile_captura_gps") == SimNaoEnumerado.SIM.ordinal());
		if (json.has("mobile_batida_senha") && ! json.isNull("mobile_batida_senha")) instance.setMobileBatidaSenha(json.getInt("mobile_batida_senha") == SimNaoEnumerado.SIM.ordinal());
		if (json.has("mobile_batida_recon_facial") && ! json.isNull("mobile_batida_recon_facial")) instance.setMobileBatidaReconFacial(json.getInt("mobile_batida_recon_facial") == SimNaoEnumerado.SIM.ordinal());
		if (json.has("mobile_efeito_sonoro") && ! json.isNull("mobile_efeito_sonoro")) instance.setMobileEfeitoSonoro(json.getInt("mobile_efeito_sonoro") == SimNaoEnumerado.SIM.ordinal());
		if (json.has("mobile_tempo_contador") && ! json.isNull("mobile_tempo_contador")) instance.setMobileTempoContadorInteger(json.getInt("mobile_tempo_contador"));
		if (json.has("mobile_modo_verifica") && ! json.isNull("mobile_modo_verifica")) instance.setMobileModoVerificacaoInteger(json.getInt("mobile_modo_verifica"));
		if (json.has("mobile_modelo_recon_facial") && ! json.isNull("mobile_modelo_recon_facial")) instance.setMobileModeloReconFacialInteger(json.getInt("mobile_modelo_recon_facial"));
		if (json.has("mobile_batida_nfc") && ! json.isNull("mobile_batida_nfc")) instance.setMobileBatidaNFC(json.getInt("mobile_batida_nfc") == SimNaoEnumerado.SIM.ordinal());
		if (json.has("mobile_batida_digital") && ! json.isNull("mobile_batida_digital")) instance.setMobileBatidaDigital(json.getInt("mobile_batida_digital") == SimNaoEnumerado.SIM.ordinal());
		if (json.has("mobile_captura_self") && ! json.isNull("mobile_captura_self")) instance.setMobileCapturaSelf(json.getInt("mobile_captura_self") == SimNaoEnumerado.SIM.ordinal());
		if (json.has("mobile_imprime") && ! json.isNull("mobile_imprime")) instance.setMobileImprime(json.getInt("mobile_imprime") == SimNaoEnumerado.SIM.ordinal());
		if (json.has("mobile_email_confirmacao") && ! json.isNull("mobile_email_confirmacao")) instance.setMobileEmailConfirmacao(json.getInt("mobile_email_confirmacao") == SimNaoEnumerado.SIM.ordinal());
		if (json.has("fk_email_config") && ! json.isNull("fk_email_config")) instance.setEmailConfigInteger(json.getInt("fk_email_config"));
		if (json.has("tipocom") && ! json.isNull("tipocom")) instance.setTipoCom(json.getInt("tipocom"));
		if (json.has("senha_admin") && ! json.isNull("senha_admin")) instance.setSenhaAdmin(json.getString("senha_admin"));
		if (json.has("utiliza_ponto_offline") && ! json.isNull("utiliza_ponto_offline")) instance.setUtilizaPontoOffline(json.getInt("utiliza_ponto_offline") == SimNaoEnumerado.SIM.ordinal());
		if (json.has("utiliza_batida_cartao") && ! json.isNull("utiliza_batida_cartao")) instance.setUtilizaBatidaCartao(json.getInt("utiliza_batida_cartao") == SimNaoEnumerado.SIM.ordinal());
		if (json.has("impressora_bluetooth_tipo") && ! json.isNull("impressora_bluetooth_tipo")) instance.setImpressoraBluetoothTipoInteger(json.getInt("impressora_bluetooth_tipo"));
		// The name is applied as given, without the upper-casing that bindToContentValues applies
		// when saving it.
		if (json.has("impressora_bluetooth_nome") && ! json.isNull("impressora_bluetooth_nome")) instance.setImpressoraBluetoothNome(json.getString("impressora_bluetooth_nome"));
		if (json.has("fk_end_prestacao_servico") && ! json.isNull("fk_end_prestacao_servico")) instance.setEndPrestacaoServicoInteger(json.getInt("fk_end_prestacao_servico"));
		if (json.has("fuso_horario") && ! json.isNull("fuso_horario")) instance.setFusoHorarioInteger(json.getInt("fuso_horario"));
		if (json.has("horario_verao") && ! json.isNull("horario_verao")) instance.setHorarioVerao(json.getInt("horario_verao") == SimNaoEnumerado.SIM.ordinal());
	}
}
