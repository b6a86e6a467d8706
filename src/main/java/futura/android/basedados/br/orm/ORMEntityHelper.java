package futura.android.basedados.br.orm;

import android.content.ContentValues;
import android.database.Cursor;

import org.json.JSONObject;

/**
 * Maps an entity to its table, its JSON form and a text image. BaseCadastro finds the helper of
 * an entity by name: the entity's class name followed by "_Helper".
 */
public interface ORMEntityHelper<T> {

	void bindToContentValues(ContentValues values, T instance) throws Exception;

	/**
	 * With useDefaults the cursor is not read and the instance is reset to its defaults.
	 */
	void readFromCursor(Cursor cursor, T instance, boolean useDefaults) throws Exception;

	String getTableName();

	/**
	 * A select to load the entity with, or "" for every column of the table.
	 */
	String getSqlConsulta();

	String getPrimaryKeyColumnName();

	Object getPrimaryKeyValue(T instance);

	void setPrimaryKeyValue(T instance, long value);

	String getClassAsString(T instance) throws Exception;

	JSONObject toJson(T instance) throws Exception;

	void fromJson(JSONObject json, T instance) throws Exception;
}
