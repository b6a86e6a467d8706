/*
 * Holds one address row in trackable fields mapped by the ORM annotations, with plain accessors
 * that CadastroPontoEndereco_Helper uses for table and JSON conversion. getEnderecoCompleto builds
 * a single display line from the parts, joining them through juntar.
 */
package br.com.renlavio.ponto.Cadastro;

import bindroid.trackable.TrackableField;

import futura.android.basedados.br.orm.ORMField;
import futura.android.basedados.br.orm.ORMField.BaseDadosFieldTipo;
import futura.android.basedados.br.orm.ORMTable;
import futura.android.basedados.br.sistema.BaseCadastro;

/**
 * An address of a company (fk_cadastro), as synced from the server: its billing address
 * (tipo_endereco = CadastroEnderecoTipo ordinal) or the one where the REP's services are provided.
 */
@ORMTable(TableName = "cadastro_endereco_ponto")
public class CadastroPontoEndereco extends BaseCadastro {

	@ORMField(FieldName = "_id", PrimaryKey = true, Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Id = new TrackableField<Integer>(0);

	@ORMField(FieldName = "fk_cadastro", ForeignKey = true, Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> Cadastro = new TrackableField<Integer>(0);

	/**
	 * Stored and read as a plain integer; the accessors do not convert it to an enum.
	 */
	@ORMField(FieldName = "tipo_endereco", Tipo = BaseDadosFieldTipo.INTEGER)
	TrackableField<Integer> TipoEndereco = new TrackableField<Integer>(0);

	@ORMField(FieldName = "logradouro", Tamanho = 100, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Logradouro = new TrackableField<String>(null);

	@ORMField(FieldName = "numero", Tamanho = 10, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Numero = new TrackableField<String>(null);

	@ORMField(FieldName = "complemento", Tamanho = 60, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Complemento = new TrackableField<String>(null);

	@ORMField(FieldName = "bairro", Tamanho = 60, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Bairro = new TrackableField<String>(null);

	@ORMField(FieldName = "cidade", Tamanho = 60, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Cidade = new TrackableField<String>(null);

	/**
	 * Two characters, the size of a state abbreviation such as PR.
	 */
	@ORMField(FieldName = "uf", Tamanho = 2, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Uf = new TrackableField<String>(null);

	/**
	 * Nine characters fit a CEP written with its hyphen, e.g. 80000-000.
	 */
	@ORMField(FieldName = "cep", Tamanho = 9, Tipo = BaseDadosFieldTipo.STRING)
	TrackableField<String> Cep = new TrackableField<String>(null);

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

	public Integer getTipoEnderecoInteger() {
		return TipoEndereco.get();
	}

	public void setTipoEnderecoInteger(Integer tipoEndereco) {
		TipoEndereco.set(tipoEndereco);
	}

	public String getLogradouro() {
		return Logradouro.get();
	}

	public void setLogradouro(String logradouro) {
		Logradouro.set(logradouro);
	}

	public String getNumero() {
		return Numero.get();
	}

	public void setNumero(String numero) {
		Numero.set(numero);
	}

	public String getComplemento() {
		return Complemento.get();
	}

	public void setComplemento(String complemento) {
		Complemento.set(complemento);
	}

	public String getBairro() {
		return Bairro.get();
	}

	public void setBairro(String bairro) {
		Bairro.set(bairro);
	}

	public String getCidade() {
		return Cidade.get();
	}

	public void setCidade(String cidade) {
		Cidade.set(cidade);
	}

	public String getUf() {
		return Uf.get();
	}

	public void setUf(String uf) {
		Uf.set(uf);
	}

	public String getCep() {
		return Cep.get();
	}

	public void setCep(String cep) {
		Cep.set(cep);
	}

	public Integer getLog() {
		return Log.get();
	}

	public void setLog(Integer log) {
		Log.set(log);
	}

	/**
	 * The address in one line, e.g. "RUA A, 10 - CENTRO - CURITIBA/PR - 80000-000"; empty parts
	 * are left out.
	 */
	public String getEnderecoCompleto() {
		// Each part goes through juntar in this order, so a blank part drops out together with the
		// separator before it.
		StringBuilder texto = new StringBuilder();
		juntar(texto, "", getLogradouro());
		juntar(texto, ", ", getNumero());
		juntar(texto, ", ", getComplemento());
		juntar(texto, " - ", getBairro());
		juntar(texto, " - ", getCidade());
		juntar(texto, "/", getUf());
		juntar(texto, " - ", getCep());
		return texto.toString();
	}

	/**
	 * Appends a trimmed part after the separator, skipping null and blank parts, and skipping the
	 * separator when nothing has been written yet. Traced: with only cidade "CURITIBA" and uf "PR"
	 * the result is "CURITIBA/PR", and with only uf it is "PR". With bairro "CENTRO", blank cidade
	 * and uf "PR" it is "CENTRO/PR", since each separator belongs to the part that follows it.
	 */
	private static void juntar(StringBuilder texto, String separador, String parte) {
		if (parte == null || parte.trim().isEmpty())
			return;
		if (texto.length() > 0)
			texto.append(separador);
		// Only whitespace at the ends is removed and case is kept. The line is therefore
		// upper-case only when the parts are, as after a save through the helper and a read back.
		texto.append(parte.trim());
	}
}
