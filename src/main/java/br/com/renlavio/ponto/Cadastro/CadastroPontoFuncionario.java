package br.com.renlavio.ponto.Cadastro;

import bindroid.trackable.TrackableField;

import br.com.syrotix.lib.tipo.TiposCadastro.CadastroStatus;

import futura.android.basedados.br.orm.ORMField;
import futura.android.basedados.br.orm.ORMField.BaseDadosFieldTipo;
import futura.android.basedados.br.orm.ORMTable;
import futura.android.basedados.br.sistema.BaseCadastro;

import java.util.Date;

/**
 * An employee, as synced from the server. fk_empresa is the company id.
 */
@ORMTable(TableName = "cadastro_funcionario_ponto")
public class CadastroPontoFuncionario extends BaseCadastro {

	@ORMField(FieldName = "_id", PrimaryKey = true, Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Id = new TrackableField<Integer>(0);

	@ORMField(FieldName = "razao_social", Tamanho = 100, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> RazaoSocial = new TrackableField<String>(null);

	@ORMField(FieldName = "fantasia", Tamanho = 100, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Fantasia = new TrackableField<String>(null);

	@ORMField(FieldName = "cnpj_cpf", Tamanho = 18, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> CnpjCPF = new TrackableField<String>(null);

	@ORMField(FieldName = "status", Tipo = BaseDadosFieldTipo.ENUM)
	TrackableField<CadastroStatus> Status = new TrackableField<CadastroStatus>(CadastroStatus.ATIVO);

	@ORMField(FieldName = "inscricao_rg", Tamanho = 20, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> InscricaoRG = new TrackableField<String>(null);

	@ORMField(FieldName = "mobile_codigo_batida", Tamanho = 10, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> MobileCodigoBatida = new TrackableField<String>(null);

	@ORMField(FieldName = "utiliza_ponto_mobile", Tipo = BaseDadosFieldTipo.ENUM)
	TrackableField<UtilizaPontoMobileTipo> UtilizaPontoMobile = new TrackableField<UtilizaPontoMobileTipo>(UtilizaPontoMobileTipo.NAO_UTILIZA);

	@ORMField(FieldName = "pis", Tamanho = 12, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Pis = new TrackableField<String>(null);

	@ORMField(FieldName = "e_mail", Tamanho = 100, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Email = new TrackableField<String>(null);

	@ORMField(FieldName = "codigo_cartao", CaseSensitive = true, Tamanho = 50, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> CodigoCartao = new TrackableField<String>(null);

	@ORMField(FieldName = "fk_empresa", ForeignKey = true, Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Empresa = new TrackableField<Integer>(0);

	@ORMField(FieldName = "chk_funcionario", Tipo = BaseDadosFieldTipo.SIMNAO_BOLLEAN)
	TrackableField<Boolean> Chk_funcionario = new TrackableField<Boolean>(false);

	@ORMField(FieldName = "fisica_juridica", Tamanho = 1, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Fisica_juridica = new TrackableField<String>(null);

	@ORMField(FieldName = "data_cadastro", Tipo = BaseDadosFieldTipo.DATETIME)
	TrackableField<Date> Data_cadastro = new TrackableField<Date>(null);

	@ORMField(FieldName = "fk_repn_horario", ForeignKey = true, Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Repn_horario = new TrackableField<Integer>(0);

	@ORMField(FieldName = "log", Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Log = new TrackableField<Integer>(0);

	@ORMField(FieldName = "data_admissao", Tipo = BaseDadosFieldTipo.DATE)
	TrackableField<Date> Data_admissao = new TrackableField<Date>(null);

	@ORMField(FieldName = "chk_sincronizar_rep", Tipo = BaseDadosFieldTipo.SIMNAO_BOLLEAN)
	TrackableField<Boolean> Chk_sincronizar_rep = new TrackableField<Boolean>(false);

	/**
	 * Whether the employee punches on a mobile REP; stored as the ordinal.
	 */
	public enum UtilizaPontoMobileTipo {
		NAO_UTILIZA,
		PONTO_MOBILE_APP_PESSOAL,
		SOMENTE_PONTO_MOBILE
	}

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

	public String getInscricaoRG() {
		return InscricaoRG.get();
	}

	public void setInscricaoRG(String inscricaoRG) {
		InscricaoRG.set(inscricaoRG);
	}

	public String getMobileCodigoBatida() {
		return MobileCodigoBatida.get();
	}

	public void setMobileCodigoBatida(String mobileCodigoBatida) {
		MobileCodigoBatida.set(mobileCodigoBatida);
	}

	public String getPis() {
		return Pis.get();
	}

	public void setPis(String pis) {
		Pis.set(pis);
	}

	public String getEmail() {
		return Email.get();
	}

	public void setEmail(String email) {
		Email.set(email);
	}

	public String getCodigoCartao() {
		return CodigoCartao.get();
	}

	public void setCodigoCartao(String codigoCartao) {
		CodigoCartao.set(codigoCartao);
	}

	public Integer getEmpresa() {
		return Empresa.get();
	}

	public void setEmpresa(Integer empresa) {
		Empresa.set(empresa);
	}

	public Boolean getChk_funcionario() {
		return Chk_funcionario.get();
	}

	public void setChk_funcionario(Boolean chk_funcionario) {
		Chk_funcionario.set(chk_funcionario);
	}

	public String getFisica_juridica() {
		return Fisica_juridica.get();
	}

	public void setFisica_juridica(String fisica_juridica) {
		Fisica_juridica.set(fisica_juridica);
	}

	public Date getData_cadastro() {
		return Data_cadastro.get();
	}

	public void setData_cadastro(Date data_cadastro) {
		Data_cadastro.set(data_cadastro);
	}

	public Integer getRepn_horario() {
		return Repn_horario.get();
	}

	public void setRepn_horario(Integer repn_horario) {
		Repn_horario.set(repn_horario);
	}

	public Integer getLog() {
		return Log.get();
	}

	public void setLog(Integer log) {
		Log.set(log);
	}

	public Date getData_admissao() {
		return Data_admissao.get();
	}

	public void setData_admissao(Date data_admissao) {
		Data_admissao.set(data_admissao);
	}

	public Boolean getChk_sincronizar_rep() {
		return Chk_sincronizar_rep.get();
	}

	public void setChk_sincronizar_rep(Boolean chk_sincronizar_rep) {
		Chk_sincronizar_rep.set(chk_sincronizar_rep);
	}

	public Integer getStatusInteger() {
		return Status.get().ordinal();
	}

	public void setStatusInteger(Integer status) {
		Status.set(CadastroStatus.values()[status]);
	}

	public UtilizaPontoMobileTipo getUtilizaPontoMobile() {
		return UtilizaPontoMobile.get();
	}

	public Integer getUtilizaPontoMobileInteger() {
		return UtilizaPontoMobile.get().ordinal();
	}

	public void setUtilizaPontoMobileInteger(Integer utilizaPontoMobile) {
		UtilizaPontoMobile.set(UtilizaPontoMobileTipo.values()[utilizaPontoMobile]);
	}

	/**
	 * The PIS as shown, e.g. 123.45678.90-1; a PIS that is not 11 characters long is shown as it is.
	 */
	public String getPisStr() {
		String pis = getPis();
		if (pis == null || pis.length() != 11)
			return pis;
		return pis.substring(0, 3) + "." + pis.substring(3, 8) + "." + pis.substring(8, 10) + "-" + pis.substring(10);
	}
}
