/*
 * Holds one row of the face table in four trackable fields that the ORM annotations map to
 * columns. The accessors only read and write those fields, and
 * CadastroFuncionarioReconFacial_Helper does the conversion to columns and JSON.
 */
package br.com.renlavio.ponto.Cadastro;

import bindroid.trackable.TrackableField;

import futura.android.basedados.br.orm.ORMField;
import futura.android.basedados.br.orm.ORMField.BaseDadosFieldTipo;
import futura.android.basedados.br.orm.ORMTable;
import futura.android.basedados.br.sistema.BaseCadastro;

/**
 * A face template of an employee (fk_cadastro). dados_rosto holds "<modelo:X>" followed by the
 * embedding, or "<inativo>..." once replaced; log is 1 for rows still to be sent to the server.
 */
@ORMTable(TableName = "cadastro_func_recon_facial")
public class CadastroFuncionarioReconFacial extends BaseCadastro {

	@ORMField(FieldName = "_id", PrimaryKey = true, Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Id = new TrackableField<Integer>(0);

	/**
	 * The employee's _id in cadastro_funcionario_ponto, the key ConversaoInsightFace sets and
	 * queries by.
	 */
	@ORMField(FieldName = "fk_cadastro", ForeignKey = true, Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Cadastro = new TrackableField<Integer>(0);

	/**
	 * Null on a new entity. ConversaoInsightFace selects rows by LIKE patterns on this text, so
	 * the tag must stay at its start.
	 */
	@ORMField(CaseSensitive = true, FieldName = "dados_rosto", Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> DadosRosto = new TrackableField<String>(null);

	@ORMField(FieldName = "log", Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Log = new TrackableField<Integer>(0);

	public Integer getId() {
		return Id.get();
	}

	public void setId(Integer id) {
		Id.set(id);
	}

	public Integer getCadastroInteger() {
		return Cadastro.get();
	}

	public void setCadastroInteger(Integer cadastro) {
		Cadastro.set(cadastro);
	}

	public String getDadosRosto() {
		return DadosRosto.get();
	}

	public void setDadosRosto(String dadosRosto) {
		DadosRosto.set(dadosRosto);
	}

	public Integer getLog() {
		return Log.get();
	}

	public void setLog(Integer log) {
		Log.set(log);
	}
}
