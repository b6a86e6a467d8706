package br.com.renlavio.ponto.Cadastro;

import bindroid.trackable.TrackableField;

import futura.android.basedados.br.orm.ORMField;
import futura.android.basedados.br.orm.ORMField.BaseDadosFieldTipo;
import futura.android.basedados.br.orm.ORMTable;
import futura.android.basedados.br.sistema.BaseCadastro;

/**
 * An e-mail (SMTP) configuration, as synced from the server; the REP names the one it sends the
 * punch receipts with.
 */
@ORMTable(TableName = "email")
public class Email extends BaseCadastro {

	@ORMField(FieldName = "_id", PrimaryKey = true, Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Id = new TrackableField<Integer>(0);

	@ORMField(FieldName = "nome", Tamanho = 60, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Nome = new TrackableField<String>(null);

	@ORMField(FieldName = "email", Tamanho = 100, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Email = new TrackableField<String>(null);

	@ORMField(FieldName = "provedor", Tamanho = 100, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Provedor = new TrackableField<String>(null);

	@ORMField(FieldName = "senha", CaseSensitive = true, Tamanho = 50, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Senha = new TrackableField<String>(null);

	@ORMField(FieldName = "prioridade", Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Prioridade = new TrackableField<Integer>(0);

	@ORMField(FieldName = "formato", Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Formato = new TrackableField<Integer>(0);

	@ORMField(FieldName = "tipo_autenticacao", Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> TipoAutenticacao = new TrackableField<Integer>(0);

	@ORMField(FieldName = "assunto", Tamanho = 100, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Assunto = new TrackableField<String>(null);

	@ORMField(FieldName = "repositorio", Tamanho = 100, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Repositorio = new TrackableField<String>(null);

	@ORMField(FieldName = "com_autenticacao", Tipo = BaseDadosFieldTipo.SIMNAO_BOLLEAN)
	TrackableField<Boolean> ComAutenticacao = new TrackableField<Boolean>(false);

	@ORMField(FieldName = "usuario", Tamanho = 100, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Usuario = new TrackableField<String>(null);

	@ORMField(FieldName = "porta", Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Porta = new TrackableField<Integer>(0);

	@ORMField(FieldName = "assinatura", Tamanho = 255, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Assinatura = new TrackableField<String>(null);

	public Integer getId() {
		return Id.get();
	}

	public void setId(Integer id) {
		Id.set(id);
	}

	public String getNome() {
		return Nome.get();
	}

	public void setNome(String nome) {
		Nome.set(nome);
	}

	public String getEmail() {
		return Email.get();
	}

	public void setEmail(String email) {
		Email.set(email);
	}

	public String getProvedor() {
		return Provedor.get();
	}

	public void setProvedor(String provedor) {
		Provedor.set(provedor);
	}

	public String getSenha() {
		return Senha.get();
	}

	public void setSenha(String senha) {
		Senha.set(senha);
	}

	public Integer getPrioridadeInteger() {
		return Prioridade.get();
	}

	public void setPrioridadeInteger(Integer prioridade) {
		Prioridade.set(prioridade);
	}

	public Integer getFormatoInteger() {
		return Formato.get();
	}

	public void setFormatoInteger(Integer formato) {
		Formato.set(formato);
	}

	public Integer getTipoAutenticacaoInteger() {
		return TipoAutenticacao.get();
	}

	public void setTipoAutenticacaoInteger(Integer tipoAutenticacao) {
		TipoAutenticacao.set(tipoAutenticacao);
	}

	public String getAssunto() {
		return Assunto.get();
	}

	public void setAssunto(String assunto) {
		Assunto.set(assunto);
	}

	public String getRepositorio() {
		return Repositorio.get();
	}

	public void setRepositorio(String repositorio) {
		Repositorio.set(repositorio);
	}

	public Boolean getComAutenticacao() {
		return ComAutenticacao.get();
	}

	public void setComAutenticacao(Boolean comAutenticacao) {
		ComAutenticacao.set(comAutenticacao);
	}

	public String getUsuario() {
		return Usuario.get();
	}

	public void setUsuario(String usuario) {
		Usuario.set(usuario);
	}

	public Integer getPorta() {
		return Porta.get();
	}

	public void setPorta(Integer porta) {
		Porta.set(porta);
	}

	public String getAssinatura() {
		return Assinatura.get();
	}

	public void setAssinatura(String assinatura) {
		Assinatura.set(assinatura);
	}
}
