/*
 * Holds one company row in trackable fields mapped to columns by the ORM annotations.
 * CadastroPontoEmpresa_Helper reads and writes them and converts status through the integer
 * accessors below.
 */
package br.com.renlavio.ponto.Cadastro;

import bindroid.trackable.TrackableField;

import br.com.syrotix.lib.tipo.TiposCadastro.CadastroStatus;

import futura.android.basedados.br.orm.ORMField;
import futura.android.basedados.br.orm.ORMField.BaseDadosFieldTipo;
import futura.android.basedados.br.orm.ORMTable;
import futura.android.basedados.br.sistema.BaseCadastro;

/**
 * A company the REP can punch for, as synced from the server.
 */
@ORMTable(TableName = "cadastro_empresa_ponto")
public class CadastroPontoEmpresa extends BaseCadastro {

	@ORMField(FieldName = "_id", PrimaryKey = true, Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Id = new TrackableField<Integer>(0);

	@ORMField(FieldName = "razao_social", Tamanho = 100, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> RazaoSocial = new TrackableField<String>(null);

	@ORMField(FieldName = "fantasia", Tamanho = 100, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Fantasia = new TrackableField<String>(null);

	/**
	 * Eighteen characters fit a CNPJ written with its punctuation, e.g. 00.000.000/0000-00.
	 */
	@ORMField(FieldName = "cnpj_cpf", Tamanho = 18, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> CnpjCPF = new TrackableField<String>(null);

	/**
	 * A boolean in memory that the helper stores as "S" or "N".
	 */
	@ORMField(FieldName = "chk_empresa", Tipo = BaseDadosFieldTipo.SIMNAO_BOLLEAN)
	TrackableField<Boolean> Chk_empresa = new TrackableField<Boolean>(false);

	/**
	 * New entities start as ATIVO; only the ordinal reaches the table and JSON.
	 */
	@ORMField(FieldName = "status", Tipo = BaseDadosFieldTipo.ENUM)
	TrackableField<CadastroStatus> Status = new TrackableField<CadastroStatus>(CadastroStatus.ATIVO);

	@ORMField(FieldName = "log", Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Log = new TrackableField<Integer>(0);

	public Integer getId() {
		return Id.get();
	}

	public void setId(Integer id) {
		Id.set(id);
	}

	public String getRazaoSocial() {
		return RazaoSocial.get();
	}

	public void setRazaoSocial(String razaoSocial) {
		RazaoSocial.set(razaoSocial);
	}

	public String getFantasia() {
		return Fantasia.get();
	}

	public void setFantasia(String fantasia) {
		Fantasia.set(fantasia);
	}

	public String getCnpjCPF() {
		return CnpjCPF.get();
	}

	public void setCnpjCPF(String cnpjCPF) {
		CnpjCPF.set(cnpjCPF);
	}

	public Boolean getChk_empresa() {
		return Chk_empresa.get();
	}

	public void setChk_empresa(Boolean chkEmpresa) {
		Chk_empresa.set(chkEmpresa);
	}

	public CadastroStatus getStatus() {
		return Status.get();
	}

	public Integer getStatusInteger() {
		// The ordinal follows the order of CadastroStatus's constants, so reordering them changes
		// the meaning of stored rows.
		return Status.get().ordinal();
	}

	public void setStatusInteger(Integer status) {
		// Indexes values() directly: 0 picks the first constant, and a number outside the enum's
		// range throws ArrayIndexOutOfBoundsException.
		Status.set(CadastroStatus.values()[status]);
	}

	public Integer getLog() {
		return Log.get();
	}

	public void setLog(Integer log) {
		Log.set(log);
	}
}
