/*
 * Opens the SQLite file through one SQLiteOpenHelper per database path, cached in a static map,
 * and wraps the writable connection with query, write and transaction calls. Each open runs
 * criarTabelas, which builds the change log table. It also reads the ORMTable and ORMField
 * annotations of the constant's entities to create missing tables and add missing columns.
 */
package futura.android.basedados.br;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import futura.android.application.br.MobileApp;
import futura.android.basedados.br.orm.ORMField;
import futura.android.basedados.br.orm.ORMTable;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Access to the app's SQLite database. Opening it creates the table of every entity of the
 * BaseDadosConstante (and adds the columns a table lacks) and the change log of local saves.
 * Transactions nest: only the outermost commit writes, and a rollback at any level undoes all.
 */
public class BaseDados {

	public static final String TABELA_CHANGE = "change_database";

	/**
	 * Keyed by the database file path, so every BaseDados on the same file shares one helper and
	 * its connection. The map is only touched inside the synchronized getNewInstance.
	 */
	private static final Map<String, SQLiteOpenHelper> mAbertos = new HashMap<String, SQLiteOpenHelper>();

	private final SQLiteDatabase mDataBase;

	private BaseDados(SQLiteDatabase dataBase) {
		mDataBase = dataBase;
	}

	public static BaseDados getInstance() {
		MobileApp app = MobileApp.getInstance();
		return getNewInstance(app.getAppContext(), app.getBaseDadosConstante());
	}

	public static synchronized BaseDados getNewInstance(Context context, final BaseDadosConstante constante) {
		String caminho = context.getDatabasePath(constante.NomeBanco).getPath();
		SQLiteOpenHelper aberto = mAbertos.get(caminho);
		if (aberto == null) {
			// Version 1 with empty onCreate and onUpgrade: all schema work happens in onOpen,
			// which runs each time the file is opened.
			aberto = new SQLiteOpenHelper(context, constante.NomeBanco, null, 1) {
				@Override
				public void onCreate(SQLiteDatabase db) {
				}

				@Override
				public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
				}

				@Override
				public void onOpen(SQLiteDatabase db) {
					criarTabelas(db, constante);
				}
			};
			mAbertos.put(caminho, aberto);
		}
		return new BaseDados(aberto.getWritableDatabase());
	}

	private static void criarTabelas(SQLiteDatabase db, BaseDadosConstante constante) {
		db.execSQL("CREATE TABLE IF NOT EXISTS " + TABELA_CHANGE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ "tabela TEXT, registro INTEGER, operacao TEXT, dados TEXT)");
		for (Class<?> entidade : constante.Entidades) {
			String tabela = entidade.getAnnotation(ORMTable.class).TableName();
			List<String> colunas = new ArrayList<String>();
			for (Field campo : entidade.getDeclaredFields()) {
				ORMField orm = campo.getAnnotation(ORMField.class);
				if (orm == null)
					continue;
				// The key column is moved to the front and always declared INTEGER PRIMARY KEY,
				// which SQLite treats as the rowid, so insert returns it.
				if (orm.PrimaryKey())
					colunas.add(0, orm.FieldName() + " INTEGER PRIMARY KEY");
				else
					colunas.add(orm.FieldName() + " " + tipoColuna(orm.Tipo()));
			}
			db.execSQL("CREATE TABLE IF NOT EXISTS " + tabela + " (" + android.text.TextUtils.join(", ", colunas) + ")");

			Set<String> existentes = new HashSet<String>();
			Cursor cursor = db.rawQuery("PRAGMA table_info(" + tabela + ")", null);
			while (cursor.moveToNext())
				existentes.add(cursor.getString(1).toLowerCase());
			cursor.close();
			for (String coluna : colunas) {
				// The column name is the text before the first space of its definition, so 'nome
				// TEXT' gives 'nome'. Columns a table created earlier lacks are added here.
				if (!existentes.contains(coluna.substring(0, coluna.indexOf(' ')).toLowerCase()))
					db.execSQL("ALTER TABLE " + tabela + " ADD COLUMN " + coluna);
			}
		}
	}

	/**
	 * The integer-coded kinds map to INTEGER; strings, dates, times and the S/N boolean map to
	 * TEXT.
	 */
	private static String tipoColuna(ORMField.BaseDadosFieldTipo tipo) {
		switch (tipo) {
			case INTEGER:
			case ENUM:
			case SIMNAO_D_ENUMERADO:
				return "INTEGER";
			default:
				return "TEXT";
		}
	}

	/**
	 * Returns null when the query finds no row, otherwise a cursor already on the first row.
	 */
	public Cursor select(String sql, String[] args) {
		Cursor cursor = mDataBase.rawQuery(sql, args);
		if (!cursor.moveToFirst()) {
			cursor.close();
			return null;
		}
		return cursor;
	}

	public long insert(String tabela, ContentValues values) {
		return mDataBase.insertOrThrow(tabela, null, values);
	}

	public int update(String tabela, ContentValues values, String where, String[] args) {
		return mDataBase.update(tabela, values, where, args);
	}

	public void StartTransaction() {
		mDataBase.beginTransaction();
	}

	public void CommitTransaction() {
		mDataBase.setTransactionSuccessful();
		mDataBase.endTransaction();
	}

	public void RollbackTransaction() {
		// Ending without setTransactionSuccessful rolls back the whole nested transaction. The
		// inTransaction check lets this be called when no transaction is open.
		if (mDataBase.inTransaction())
			mDataBase.endTransaction();
	}

	/**
	 * Writes a local save of a row to the change log.
	 */
	public void registrarAlteracao(String tabela, long registro, String operacao, String dados) {
		ContentValues values = new ContentValues();
		values.put("tabela", tabela);
		values.put("registro", registro);
		values.put("operacao", operacao);
		values.put("dados", dados);
		insert(TABELA_CHANGE, values);
	}

	/**
	 * Id of the last entry of the change log, 0 while it is empty.
	 */
	public int getUltimoIDChangeDataBase() {
		Cursor cursor = mDataBase.rawQuery("SELECT MAX(_id) FROM " + TABELA_CHANGE, null);
		try {
			// MAX over an empty table still yields one row, holding NULL, so moveToFirst succeeds
			// even then.
			return cursor.moveToFirst() ? cursor.getInt(0) : 0;
		} finally {
			cursor.close();
		}
	}
}
