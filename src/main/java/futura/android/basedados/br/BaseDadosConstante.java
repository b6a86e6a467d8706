package futura.android.basedados.br;

/**
 * Describes a database: its file name and the entity classes (annotated with ORMTable and
 * ORMField) whose tables it holds.
 */
public class BaseDadosConstante {

	public final String NomeBanco;
	public final Class<?>[] Entidades;

	public BaseDadosConstante(String nomeBanco, Class<?>... entidades) {
		NomeBanco = nomeBanco;
		Entidades = entidades;
	}
}
