package br.com.syrotix.lib.tipo;

public final class TiposCadastro {

	private TiposCadastro() {
	}

	/**
	 * Status of a registry; the ordinal is stored (active = 1).
	 */
	public enum CadastroStatus {
		INATIVO, ATIVO
	}
}
