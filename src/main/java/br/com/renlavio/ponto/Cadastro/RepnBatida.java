package br.com.renlavio.ponto.Cadastro;

import bindroid.trackable.TrackableField;

import futura.android.basedados.br.orm.ORMField;
import futura.android.basedados.br.orm.ORMField.BaseDadosFieldTipo;
import futura.android.basedados.br.orm.ORMTable;
import futura.android.basedados.br.sistema.BaseCadastro;
import futura.android.util.br.FuncoesUteis;

import java.sql.Time;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A punch (batida) of an employee on this REP.
 */
@ORMTable(TableName = "repn_batida")
public class RepnBatida extends BaseCadastro {

	@ORMField(FieldName = "_id", PrimaryKey = true, Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Id = new TrackableField<Integer>(0);

	@ORMField(FieldName = "fk_funcionario", ForeignKey = true, Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Funcionario = new TrackableField<Integer>(0);

	@ORMField(FieldName = "fk_rep", ForeignKey = true, Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> REP = new TrackableField<Integer>(0);

	@ORMField(FieldName = "data", Tipo = BaseDadosFieldTipo.DATE)
	TrackableField<Date> Data = new TrackableField<Date>(null);

	@ORMField(FieldName = "hora", Tipo = BaseDadosFieldTipo.TIME)
	TrackableField<Time> Hora = new TrackableField<Time>(new Time(0));

	@ORMField(FieldName = "tipo", Tipo = BaseDadosFieldTipo.ENUM)
	TrackableField<RepBatidaTipo> Tipo = new TrackableField<RepBatidaTipo>(RepBatidaTipo.NORMAL);

	@ORMField(FieldName = "data_ref", Tipo = BaseDadosFieldTipo.DATE)
	TrackableField<Date> DataRef = new TrackableField<Date>(null);

	@ORMField(FieldName = "localizacao_latitude", Tamanho = 30, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> LocalizacaoLatitude = new TrackableField<String>(null);

	@ORMField(FieldName = "localizacao_longitude", Tamanho = 30, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> LocalizacaoLongitude = new TrackableField<String>(null);

	@ORMField(FieldName = "self", CaseSensitive = true, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Self = new TrackableField<String>(null);

	@ORMField(FieldName = "nsr_mobile", Tamanho = 40, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> NsrMobile = new TrackableField<String>(null);

	@ORMField(FieldName = "modo", Tipo = BaseDadosFieldTipo.ENUM)
	TrackableField<TipoRep> Modo = new TrackableField<TipoRep>(TipoRep.MOBILE);

	@ORMField(FieldName = "modo_mobile", Tipo = BaseDadosFieldTipo.ENUM)
	TrackableField<ModoMobileTipo> ModoMobile = new TrackableField<ModoMobileTipo>(ModoMobileTipo.CODIGO);

	@ORMField(FieldName = "enviar_email", Tipo = BaseDadosFieldTipo.SIMNAO_BOLLEAN)
	TrackableField<Boolean> EnviarEmail = new TrackableField<Boolean>(false);

	@ORMField(FieldName = "fuso_marcacao", Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> FusoMarcacao = new TrackableField<Integer>(0);

	@ORMField(FieldName = "identificacao_coletor", Tamanho = 30, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> IdentificacaoColetor = new TrackableField<String>(null);

	@ORMField(FieldName = "fk_empresa", ForeignKey = true, Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Empresa = new TrackableField<Integer>(0);

	@ORMField(FieldName = "end_prestacao_servico", Tamanho = 255, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> EndPrestacaoServico = new TrackableField<String>(null);

	@ORMField(FieldName = "justificativa", Tamanho = 255, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Justificativa = new TrackableField<String>(null);

	/**
	 * The employee and the REP of the punch, loaded when their ids are set.
	 */
	private final CadastroPontoFuncionario mFuncionario = new CadastroPontoFuncionario();
	private final Repn mREP = new Repn();

	/**
	 * The employee's PIS for the receipt; not stored.
	 */
	private String mPIS;

	public enum RepBatidaTipo {
		NORMAL
	}

	public enum TipoRep {
		REP, MOBILE
	}

	public enum ModoMobileTipo {
		CODIGO
	}

	public Integer getId() {
		return Id.get();
	}

	public void setId(Integer id) {
		Id.set(id);
	}

	public Date getData() {
		return Data.get();
	}

	public void setData(Date data) {
		Data.set(data);
	}

	public Time getHora() {
		return Hora.get();
	}

	public void setHora(Time hora) {
		Hora.set(hora);
	}

	public void setTipo(RepBatidaTipo tipo) {
		Tipo.set(tipo);
	}

	public Integer getTipoInteger() {
		return Tipo.get().ordinal();
	}

	public void setTipoInteger(Integer tipo) {
		Tipo.set(RepBatidaTipo.values()[tipo]);
	}

	public Date getDataRef() {
		return DataRef.get();
	}

	public void setDataRef(Date dataRef) {
		DataRef.set(dataRef);
	}

	public String getLocalizacaoLatitude() {
		return LocalizacaoLatitude.get();
	}

	public void setLocalizacaoLatitude(String localizacaoLatitude) {
		LocalizacaoLatitude.set(localizacaoLatitude);
	}

	public String getLocalizacaoLongitude() {
		return LocalizacaoLongitude.get();
	}

	public void setLocalizacaoLongitude(String localizacaoLongitude) {
		LocalizacaoLongitude.set(localizacaoLongitude);
	}

	public String getSelf() {
		return Self.get();
	}

	public void setSelf(String self) {
		Self.set(self);
	}

	public String getNsrMobile() {
		return NsrMobile.get();
	}

	public void setNsrMobile(String nsrMobile) {
		NsrMobile.set(nsrMobile);
	}

	public void setModo(TipoRep modo) {
		Modo.set(modo);
	}

	public Integer getModoInteger() {
		return Modo.get().ordinal();
	}

	public void setModoInteger(Integer modo) {
		Modo.set(TipoRep.values()[modo]);
	}

	public void setModoMobile(ModoMobileTipo modoMobile) {
		ModoMobile.set(modoMobile);
	}

	public Integer getModoMobileInteger() {
		return ModoMobile.get().ordinal();
	}

	public void setModoMobileInteger(Integer modoMobile) {
		ModoMobile.set(ModoMobileTipo.values()[modoMobile]);
	}

	public Boolean getEnviarEmail() {
		return EnviarEmail.get();
	}

	public void setEnviarEmail(Boolean enviarEmail) {
		EnviarEmail.set(enviarEmail);
	}

	public Integer getFusoMarcacao() {
		return FusoMarcacao.get();
	}

	public void setFusoMarcacao(Integer fusoMarcacao) {
		FusoMarcacao.set(fusoMarcacao);
	}

	public String getIdentificacaoColetor() {
		return IdentificacaoColetor.get();
	}

	public void setIdentificacaoColetor(String identificacaoColetor) {
		IdentificacaoColetor.set(identificacaoColetor);
	}

	public Integer getEmpresaInteger() {
		return Empresa.get();
	}

	public void setEmpresaInteger(Integer empresaInteger) {
		Empresa.set(empresaInteger);
	}

	public String getEndPrestacaoServico() {
		return EndPrestacaoServico.get();
	}

	public void setEndPrestacaoServico(String endPrestacaoServico) {
		EndPrestacaoServico.set(endPrestacaoServico);
	}

	public String getJustificativa() {
		return Justificativa.get();
	}

	public void setJustificativa(String justificativa) {
		Justificativa.set(justificativa);
	}

	public Integer getFuncionarioInteger() {
		return Funcionario.get();
	}

	public void setFuncionarioInteger(Integer idFuncionario) {
		Funcionario.set(idFuncionario);
		try {
			mFuncionario.LoadDB(idFuncionario);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public CadastroPontoFuncionario getFuncionario() {
		return mFuncionario;
	}

	public Integer getREPInteger() {
		return REP.get();
	}

	public void setREPInteger(Integer idRep) {
		REP.set(idRep);
		try {
			mREP.LoadDB(idRep);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public Repn getREP() {
		return mREP;
	}

	public String getPIS() {
		return mPIS;
	}

	public void setPIS(String pis) {
		mPIS = pis;
	}

	/**
	 * Gives the punch a new unique NSR.
	 */
	public void generateUUID() {
		setNsrMobile(FuncoesUteis.GetUUID());
	}

	public String getDataFormatada() {
		return new SimpleDateFormat("dd/MM/yyyy", Locale.getDefault()).format(getData());
	}

	public String getHoraFormatada() {
		return new SimpleDateFormat("HH:mm", Locale.getDefault()).format(getHora());
	}
}
