package genericFutura.model.geral;

public final class CadastroEndereco {

	private CadastroEndereco() {
	}

	/**
	 * Kind of an address of a registry; the ordinal is stored in tipo_endereco.
	 */
	public enum CadastroEnderecoTipo {
		FATURA
	}
}
