package futura.android.basedados.br.sistema;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import com.embarcadero.javaandroid.TJSONObject;

import futura.android.basedados.br.BaseDados;
import futura.android.basedados.br.orm.ORMEntityHelper;
import futura.android.basedados.br.orm.ORMField;
import futura.android.basedados.br.orm.ORMField.BaseDadosFieldTipo;
import futura.android.basedados.br.orm.ORMField.SimNaoEnumerado;

import org.json.JSONObject;

import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Locale;

/**
 * Base of the entities: loads, resets, validates and saves one row of the entity's table through
 * its helper (the class of the same name followed by "_Helper"), and imports a row of the server.
 */
public class BaseCadastro {

	public enum BaseCadastroState {
		NONE, LOADING
	}

	private BaseCadastroState mState = BaseCadastroState.NONE;

	public BaseCadastro() {
	}

	public BaseCadastroState getState() {
		return mState;
	}

	@SuppressWarnings("unchecked")
	private ORMEntityHelper<BaseCadastro> getHelper() throws Exception {
		return (ORMEntityHelper<BaseCadastro>) Class.forName(getClass().getName() + "_Helper").getDeclaredConstructor().newInstance();
	}

	/**
	 * Resets every mapped field to its default.
	 */
	public void SetDefault() {
		try {
			getHelper().readFromCursor(null, this, true);
		} catch (Exception e) {
			Log.e("BaseCadastro", "SetDefault", e);
		}
	}

	public void Novo() {
		SetDefault();
	}

	public void Validar() throws Exception {
	}

	/**
	 * Loads the row with this primary key. Null, 0 or an unknown id reset the entity to its
	 * defaults and return false.
	 */
	public boolean LoadDB(Integer id) throws Exception {
		ORMEntityHelper<BaseCadastro> helper = getHelper();
		if (id == null || id == 0)
			return LoadDB(null, null);
		return LoadDB("SELECT * FROM " + helper.getTableName() + " WHERE " + helper.getPrimaryKeyColumnName() + " = ?",
				new String[] { id.toString() });
	}

	/**
	 * Loads the first row matching the where clause.
	 */
	public boolean LoadDB(String where) throws Exception {
		ORMEntityHelper<BaseCadastro> helper = getHelper();
		String sql = helper.getSqlConsulta();
		if (sql.isEmpty())
			sql = "SELECT * FROM " + helper.getTableName();
		return LoadDB(sql + " WHERE " + where, null);
	}

	/**
	 * Loads the first row of the query.
	 */
	public boolean LoadDB(String sql, String[] args) throws Exception {
		BaseCadastroState anterior = mState;
		mState = BaseCadastroState.LOADING;
		Cursor cursor = null;
		try {
			if (sql != null)
				cursor = BaseDados.getInstance().select(sql, args);
			if (cursor == null) {
				SetDefault();
				return false;
			}
			getHelper().readFromCursor(cursor, this, false);
			return true;
		} finally {
			if (cursor != null)
				cursor.close();
			mState = anterior;
		}
	}

	public void Save() throws Exception {
		Save(true, true);
	}

	public void Save(boolean pValidar) throws Exception {
		Save(pValidar, true);
	}

	/**
	 * Inserts the row (a new id when the key is 0, else the given one) or updates it. Unless
	 * pRegistrarAlteracao is false (rows coming from the server), the save goes to the change log.
	 */
	public void Save(boolean pValidar, boolean pRegistrarAlteracao) throws Exception {
		if (pValidar)
			Validar();

		ORMEntityHelper<BaseCadastro> helper = getHelper();
		ContentValues values = new ContentValues();
		helper.bindToContentValues(values, this);
		String tabela = helper.getTableName();
		String chave = helper.getPrimaryKeyColumnName();
		Object id = helper.getPrimaryKeyValue(this);

		BaseDados db = BaseDados.getInstance();
		db.StartTransaction();
		try {
			String operacao = "U";
			if (id == null || ((Number) id).longValue() == 0) {
				values.remove(chave);
				helper.setPrimaryKeyValue(this, db.insert(tabela, values));
				operacao = "I";
			} else if (db.update(tabela, values, chave + " = ?", new String[] { id.toString() }) == 0) {
				db.insert(tabela, values);
				operacao = "I";
			}
			if (pRegistrarAlteracao)
				db.registrarAlteracao(tabela, ((Number) helper.getPrimaryKeyValue(this)).longValue(), operacao,
						helper.getClassAsString(this));
			db.CommitTransaction();
		} catch (Exception e) {
			db.RollbackTransaction();
			throw e;
		}
	}

	/**
	 * Imports a row of the server: its upper-case keys become the lower-case column names (ID the
	 * primary key) and 'S'/'N' texts become the values of the SIMNAO columns.
	 */
	public void loadFromJSON(TJSONObject pRegistro) throws Exception {
		ORMEntityHelper<BaseCadastro> helper = getHelper();
		JSONObject origem = pRegistro.getInternalObject();
		JSONObject json = new JSONObject();
		Iterator<String> chaves = origem.keys();
		while (chaves.hasNext()) {
			String chave = chaves.next();
			Object valor = origem.get(chave);
			String coluna = chave.toLowerCase(Locale.ROOT);
			if (coluna.equals("id"))
				coluna = helper.getPrimaryKeyColumnName();
			ORMField campo = getCampo(coluna);
			if (campo != null && ("S".equals(valor) || "N".equals(valor))) {
				boolean sim = "S".equals(valor);
				if (campo.Tipo() == BaseDadosFieldTipo.SIMNAO_BOLLEAN)
					valor = sim;
				else if (campo.Tipo() == BaseDadosFieldTipo.SIMNAO_D_ENUMERADO)
					valor = (sim ? SimNaoEnumerado.SIM : SimNaoEnumerado.NAO).ordinal();
			}
			json.put(coluna, valor);
		}

		BaseCadastroState anterior = mState;
		mState = BaseCadastroState.LOADING;
		try {
			helper.fromJson(json, this);
		} finally {
			mState = anterior;
		}
	}

	private ORMField getCampo(String coluna) {
		for (Field campo : getClass().getDeclaredFields()) {
			ORMField orm = campo.getAnnotation(ORMField.class);
			if (orm != null && orm.FieldName().equals(coluna))
				return orm;
		}
		return null;
	}
}
