package br.com.renlavio.ponto.Cadastro;

import android.content.ContentValues;
import android.database.Cursor;

import futura.android.basedados.br.orm.ORMEntityHelper;

import org.json.JSONObject;

/**
 * Implementação do helper para "Email".
 */

public final class Email_Helper
        implements ORMEntityHelper<Email> {
    /**
     * Construtor.
     */
    public Email_Helper() { //NOSONAR

    }

    /**
     * Constrói o objeto ContentValues para operações de ínclusão ou nas operações de alteração, para gravar em tabela.
     *
     * @param contentValues Instância de ContentValues que conterá os dados do objeto para gravar em tabela.
     * @param objeto        Instância do objeto.
     * @throws Exception Pode ser lançada uma exceção caso ocorra um erro na leitura dos dados do objeto.
     */
    @Override
    public void bindToContentValues(final ContentValues contentValues,
                                    final Email objeto)
            throws Exception { //NOSONAR

        // Text columns are stored trimmed and upper-cased, so "  ab c " becomes "AB C". A null
        // value stays null and is written as a SQL NULL. The senha, numeric and flag columns are
        // stored as given.
        contentValues.put("_id",
                objeto.getId());

        // Every upper-cased field follows this same pattern. The null check comes first because
        // calling trim() on a null reference would throw.
        String nome = objeto.getNome();

        if (nome != null) {
            nome = nome.trim().toUpperCase();
        }

        contentValues.put("nome",
                nome);

        String email = objeto.getEmail();

        if (email != null) {
            email = email.trim().toUpperCase();
        }

        contentValues.put("email",
                email);

        String provedor = objeto.getProvedor();

        if (provedor != null) {
            provedor = provedor.trim().toUpperCase();
        }

        contentValues.put("provedor",
                provedor);

        // The senha is written unchanged, with no trim and no case change, so it is kept exactly
        // as the object holds it.
        contentValues.put("senha",
                objeto.getSenha());

        // Prioridade, formato and tipo de autenticação are persisted through their integer
        // accessors. readFromCursor restores them through the matching setters.
        contentValues.put("prioridade",
                objeto.getPrioridadeInteger());

        contentValues.put("formato",
                objeto.getFormatoInteger());

        contentValues.put("tipo_autenticacao",
                objeto.getTipoAutenticacaoInteger());

        String assunto = objeto.getAssunto();

        if (assunto != null) {
            assunto = assunto.trim().toUpperCase();
        }

        contentValues.put("assunto",
                assunto);

        String repositorio = objeto.getRepositorio();

        if (repositorio != null) {
            repositorio = repositorio.trim().toUpperCase();
        }

        contentValues.put("repositorio",
                repositorio);

        // The boolean is stored as the text "S" or "N". readFromCursor converts it back.
        contentValues.put("com_autenticacao",
                objeto.getComAutenticacao() ? "S" : "N");

        String usuario = objeto.getUsuario();

        if (usuario != null) {
            usuario = usuario.trim().toUpperCase();
        }

        contentValues.put("usuario",
                usuario);

        contentValues.put("porta",
                objeto.getPorta());

        String assinatura = objeto.getAssinatura();

        if (assinatura != null) {
            assinatura = assinatura.trim().toUpperCase();
        }

        contentValues.put("assinatura",
                assinatura);
    }

    /**
     * Lê os dados no cursor e preenche a instância do objeto.
     *
     * @param cursor  Instância do Cursor com os dados para serem lidos e carregados no objeto.
     * @param objeto  Instância do objeto a ser preenchido com os dados do cursor.
     * @param limpa   <b>true</b> = Indica que é para limpar o objeto, atribuindo conteúdo vazio aos atributos;<br/> <b>false</b> = Lê os dados do cursor e atribui no objeto.
     * @throws Exception Pode ser lançada uma exceção caso ocorra um erro na leitura dos dados do cursor.
     */
    @Override
    public void readFromCursor(final Cursor cursor,
                               final Email objeto,
                               final boolean limpa)
            throws Exception { //NOSONAR

        // Clearing gives empty strings, zeros and false rather than nulls. The cursor is not read
        // in this branch.
        if (limpa) {
            objeto.setId(0);
            objeto.setNome("");
            objeto.setEmail("");
            objeto.setProvedor("");
            objeto.setSenha("");
            objeto.setPrioridadeInteger(0);
            objeto.setFormatoInteger(0);
            objeto.setTipoAutenticacaoInteger(0);
            objeto.setAssunto("");
            objeto.setRepositorio("");
            objeto.setComAutenticacao(false);
            objeto.setUsuario("");
            objeto.setPorta(0);
            objeto.setAssinatura("");
        } else {
            // getColumnIndex returns -1 when the column is not in the query's projection. In that
            // case the field keeps its previous value, so a partial projection fills only the
            // columns it selects.
            int index = cursor.getColumnIndex("_id");

            if (index != -1) {
                objeto.setId(cursor.getInt(index));
            }

            index = cursor.getColumnIndex("nome");

            if (index != -1) {
                objeto.setNome(cursor.getString(index));
            }

            index = cursor.getColumnIndex("email");

            if (index != -1) {
                objeto.setEmail(cursor.getString(index));
            }

            index = cursor.getColumnIndex("provedor");

            if (index != -1) {
                objeto.setProvedor(cursor.getString(index));
            }

            index = cursor.getColumnIndex("senha");

            if (index != -1) {
                objeto.setSenha(cursor.getString(index));
            }

            index = cursor.getColumnIndex("prioridade");

            if (index != -1) {
                objeto.setPrioridadeInteger(cursor.getInt(index));
            }

            index = cursor.getColumnIndex("formato");

            if (index != -1) {
                objeto.setFormatoInteger(cursor.getInt(index));
            }

            index = cursor.getColumnIndex("tipo_autenticacao");

            if (index != -1) {
                objeto.setTipoAutenticacaoInteger(cursor.getInt(index));
            }

            index = cursor.getColumnIndex("assunto");

            if (index != -1) {
                objeto.setAssunto(cursor.getString(index));
            }

            index = cursor.getColumnIndex("repositorio");

            if (index != -1) {
                objeto.setRepositorio(cursor.getString(index));
            }

            index = cursor.getColumnIndex("com_autenticacao");

            if (index != -1) {
                // A NULL column reads as null here, and that gives false.
                final String valor = cursor.getString(index);

                // The comparison ignores case, so "s" also counts as true. Any value other than
                // "S" or "s" counts as false.
                objeto.setComAutenticacao(valor != null
                        && valor.equalsIgnoreCase("S"));
            }

            index = cursor.getColumnIndex("usuario");

            if (index != -1) {
                objeto.setUsuario(cursor.getString(index));
            }

            index = cursor.getColumnIndex("porta");

            if (index != -1) {
                objeto.setPorta(cursor.getInt(index));
            }

            index = cursor.getColumnIndex("assinatura");

            if (index != -1) {
                objeto.setAssinatura(cursor.getString(index));
            }
        }
    }

    /**
     * Retorna o nome da tabela.
     *
     * @return String
     */
    public String getTableName() {
        // The table name goes with the column keys used in bindToContentValues and readFromCursor.
        return "email";
    }

    /**
     * Retorna o SQL de consulta dos dados.
     *
     * @return String
     */
    public String getSqlConsulta() {
        return "";
    }

    /**
     * Obtém o nome da coluna chave primária.
     *
     * @return O nome da coluna chave primária.
     */
    public String getPrimaryKeyColumnName() {
        // This must match the "_id" key used in bindToContentValues and readFromCursor.
        return "_id";
    }

    /**
     * Obtém o valor da chave primária no objeto.
     *
     * @param objeto A instancia do objeto da qual será extraída a chave primária.
     * @return O valor da chave primária.
     */
    @Override
    public Object getPrimaryKeyValue(final Email objeto) {
        return objeto.getId();
    }

    /**
     * Grava a chave primária no objeto, após a criação do registro na tabela.
     */
    @Override
    public void setPrimaryKeyValue(final Email objeto, final long nextId) {
        // The generated row id arrives as a long and is narrowed to int for setId.
        objeto.setId((int) nextId);
    }

    /**
     * Representação do conteúdo do objeto em texto.
     *
     * @param objeto Instância do objeto a ser convertido em texto.
     * @throws Exception Possível exceção no momento da geração do texto.
     */
    @Override
    public String getClassAsString(final Email objeto)
            throws Exception { //NOSONAR

        // The ContentValues is used only for its toString. Every value ends with ";". Null text
        // fields are left out, but numeric fields and the flag are always present.
        final ContentValues result = new ContentValues();

        result.put("_id",
                objeto.getId() + ";");

        String nome = objeto.getNome();

        if (nome != null) {
            nome = nome.trim().toUpperCase();

            result.put("nome",
                    nome + ";");
        }

        String email = objeto.getEmail();

        if (email != null) {
            email = email.trim().toUpperCase();

            result.put("email",
                    email + ";");
        }

        String provedor = objeto.getProvedor();

        if (provedor != null) {
            provedor = provedor.trim().toUpperCase();

            result.put("provedor",
                    provedor + ";");
        }

        // Unlike the other text fields, the senha is appended without trim or case change.
        String senha = objeto.getSenha();

        if (senha != null) {
            result.put("senha",
                    senha + ";");
        }

        result.put("formato",
                objeto.getFormatoInteger() + ";");

        result.put("tipo_autenticacao",
                objeto.getTipoAutenticacaoInteger() + ";");

        String assunto = objeto.getAssunto();

        if (assunto != null) {
            assunto = assunto.trim().toUpperCase();

            result.put("assunto",
                    assunto + ";");
        }

        String repositorio = objeto.getRepositorio();

        if (repositorio != null) {
            repositorio = repositorio.trim().toUpperCase();

            result.put("repositorio",
                    repositorio + ";");
        }

        result.put("com_autenticacao",
                (objeto.getComAutenticacao() ? "S" : "N") + ";");

        String usuario = objeto.getUsuario();

        if (usuario != null) {
            usuario = usuario.trim().toUpperCase();

            result.put("usuario",
                    usuario + ";");
        }

        result.put("porta",
                objeto.getPorta() + ";");

        String assinatura = objeto.getAssinatura();

        if (assinatura != null) {
            assinatura = assinatura.trim().toUpperCase();

            result.put("assinatura",
                    assinatura + ";");
        }

        return result.toString();
    }

    @Override
    public JSONObject toJson(final Email objeto)
            throws Exception { //NOSONAR

        // JSON carries the raw getter values, without the trim and upper-casing applied for
        // storage. Passing null to put removes the key, so null fields are absent from the output.
        final JSONObject result = new JSONObject();

        result.put("_id",
                objeto.getId());
        result.put("nome",
                objeto.getNome());
        result.put("email",
                objeto.getEmail());
        result.put("provedor",
                objeto.getProvedor());
        result.put("senha",
                objeto.getSenha());
        result.put("formato",
                objeto.getFormatoInteger());
        result.put("tipo_autenticacao",
                objeto.getTipoAutenticacaoInteger());
        result.put("assunto",
                objeto.getAssunto());
        result.put("repositorio",
                objeto.getRepositorio());
        // Here the flag is a JSON boolean, not the "S"/"N" text used in the table.
        result.put("com_autenticacao",
                objeto.getComAutenticacao());
        result.put("usuario",
                objeto.getUsuario());
        result.put("porta",
                objeto.getPorta());
        result.put("assinatura",
                objeto.getAssinatura());

        return result;
    }

    @Override
    public void fromJson(final JSONObject json,
                         final Email objeto)
            throws Exception { //NOSONAR

        // A missing key or a JSON null leaves the field untouched, so applying a partial object
        // changes only the fields it carries. getInt and getBoolean throw a JSONException when a
        // value cannot be coerced to the expected type.
        if (json.has("_id") && !json.isNull("_id")) {
            objeto.setId(json.getInt("_id"));
        }

        if (json.has("nome") && !json.isNull("nome")) {
            objeto.setNome(json.getString("nome"));
        }

        if (json.has("email") && !json.isNull("email")) {
            objeto.setEmail(json.getString("email"));
        }

        if (json.has("provedor") && !json.isNull("provedor")) {
            objeto.setProvedor(json.getString("provedor"));
        }

        if (json.has("senha") && !json.isNull("senha")) {
            objeto.setSenha(json.getString("senha"));
        }

        if (json.has("formato") && !json.isNull("formato")) {
            objeto.setFormatoInteger(json.getInt("formato"));
        }

        if (json.has("tipo_autenticacao")
                && !json.isNull("tipo_autenticacao")) {
            objeto.setTipoAutenticacaoInteger(json.getInt("tipo_autenticacao"));
        }

        if (json.has("assunto") && !json.isNull("assunto")) {
            objeto.setAssunto(json.getString("assunto"));
        }

        if (json.has("repositorio") && !json.isNull("repositorio")) {
            objeto.setRepositorio(json.getString("repositorio"));
        }

        if (json.has("com_autenticacao")
                && !json.isNull("com_autenticacao")) {
            // This reads the boolean form written by toJson, not the "S"/"N" text.
            objeto.setComAutenticacao(json.getBoolean("com_autenticacao"));
        }

        if (json.has("usuario") && !json.isNull("usuario")) {
            objeto.setUsuario(json.getString("usuario"));
        }


        if (json.has("porta") && !json.isNull("porta")) {
            objeto.setPorta(json.getInt("porta"));
        }

        if (json.has("assinatura") && !json.isNull("assinatura")) {
            objeto.setAssinatura(json.getString("assinatura"));
        }
    }
}
