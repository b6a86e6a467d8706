package futura.android.basedados.br.orm;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * A column of the entity's table. The table is created from these annotations, the primary key
 * first.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface ORMField {

	String FieldName();

	BaseDadosFieldTipo Tipo();

	boolean PrimaryKey() default false;

	boolean ForeignKey() default false;

	int Tamanho() default 0;

	boolean CaseSensitive() default false;

	/**
	 * INTEGER, ENUM (ordinal) and SIMNAO_D_ENUMERADO (SimNaoEnumerado ordinal) are stored as
	 * integers; the others as text, SIMNAO_BOLLEAN as 'S'/'N'.
	 */
	enum BaseDadosFieldTipo {
		INTEGER, ENUM, STRING, DATE, TIME, DATETIME, SIMNAO_BOLLEAN, SIMNAO_D_ENUMERADO
	}

	enum SimNaoEnumerado {
		NAO, SIM
	}
}
