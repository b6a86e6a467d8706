/*
 * Stores and reads employees' face records in table cadastro_func_recon_facial, one or more rows
 * per fk_cadastro. Each row's dados_rosto may begin with a "<modelo:X>" tag, and parseDadosRosto
 * splits that tag off so that inativaAll, recadastrar and getAll act only on rows of the model
 * Repn currently reports. Rows are never deleted: inactivation overwrites dados_rosto with an
 * "<inativo><timestamp>" marker, and every read skips rows containing "<inativo>". recadastrar
 * inactivates and inserts in one transaction under a static lock, while getAll fills the shared
 * field fLista and returns it.
 */
package br.com.renlavio.ponto.CadastrosDB;

import android.content.ContentValues;
import android.database.Cursor;
import android.util.Log;

import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Cadastro.CadastroFuncionarioReconFacial;
import br.com.renlavio.ponto.Cadastro.Repn;

import futura.android.basedados.br.BaseDados;
import futura.android.util.br.Formatadores;
import futura.android.util.br.FuncoesUteis;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

public class CadastroFuncionarioReconFacialDB 
{
	/**
	 * The tag check lowercases the stored text before comparing, so an upper-case "<MODELO:" tag
	 * also matches this lowercase constant.
	 */
	private static final String MODELO_PREFIX = "<modelo:";
	/**
	 * Static, so it is shared by every instance, but only recadastrar synchronizes on it; save and
	 * inativaAll run without it.
	 */
	private static final Object REC_FACIAL_LOCK = new Object();

	/**
	 * getAll clears and refills this same list on every call, so a list returned earlier changes
	 * when getAll runs again.
	 */
	List<HashMap<String, String>> fLista = new ArrayList<HashMap<String,String>>();

        /**
         * Result of parseDadosRosto: the model taken from the tag, or FACENET512, plus the face
         * data with the tag removed.
         */
        private static class DadosRostoParse {
                Repn.RepModeloReconFacial modelo;
                String dadosRosto;
        }

       // Separa o prefixo opcional "<modelo:X>" dos dados do rosto; sem prefixo assume FACENET512
       private DadosRostoParse parseDadosRosto(String dados) {
               DadosRostoParse parse = new DadosRostoParse();
               parse.modelo = Repn.RepModeloReconFacial.FACENET512;
               parse.dadosRosto = dados != null ? dados.trim() : "";
               // Only the check is case-insensitive; the returned data keeps its original case.
               if (parse.dadosRosto.toLowerCase(Locale.ROOT).startsWith(MODELO_PREFIX)) {
                       int fimTag = parse.dadosRosto.indexOf(">");
                       // The tag needs at least one character, e.g. "<modelo:abc>XYZ" gives fimTag
                       // 11 (>8), prefix "abc" and data "XYZ". "<modelo:>XYZ" gives fimTag 8, so
                       // the whole string is kept with FACENET512.
                       if (fimTag > MODELO_PREFIX.length()) {
                               String prefixo = parse.dadosRosto.substring(MODELO_PREFIX.length(), fimTag);
                               parse.modelo = Repn.RepModeloReconFacial.fromPrefix(prefixo);
                               parse.dadosRosto = parse.dadosRosto.substring(fimTag + 1);
                       }
               }
               return parse;
       }
	
	/**
	 * Marks the record with log 1 before saving it inside a transaction. On failure it rolls back
	 * and rethrows the original exception, so the method either returns true or throws.
	 */
	public Boolean save(CadastroFuncionarioReconFacial cadastro) throws Exception
	{
		BaseDados db = BaseDados.getInstance();
		try
		{
			cadastro.setLog(1);
			db.StartTransaction();
			cadastro.Save();
			db.CommitTransaction();
		} 
		catch (Exception e) 
		{
			db.RollbackTransaction();
			throw e;
		}
		return true;
	}
	
	public void inativaAll(Integer fkCadastro) throws Exception
	{
		BaseDados db = BaseDados.getInstance();
		Cursor cursor = null;
		
		try 
		{
                       // The model is read before the transaction starts, so a failure here
                       // reaches the catch block and calls RollbackTransaction without a started
                       // transaction.
                       Repn.RepModeloReconFacial modeloAtual = FuturaMobilePontoApplication.getRepn().getMobileModeloReconFacial();
                       db.StartTransaction();
                        ContentValues values = new ContentValues();
                        // One ContentValues, with a single timestamp, is reused for every matching
                        // row, so all rows inactivated in one call get the same marker.
                        values.put("dados_rosto", "<inativo><" + Formatadores.getInstance().formataDataHora( FuncoesUteis.getCurrentDate()) +">" );
                        values.put("log", 1);
                        String sql = "select _id, dados_rosto from cadastro_func_recon_facial where fk_cadastro = ? and dados_rosto not like ?";

			// Already-inactive rows are excluded by the LIKE pattern. Active rows tagged with
			// another model are read but left untouched by the model check below.
			cursor = db.select(sql, new String[] { fkCadastro.toString(), "%<inativo>%" } );
                       if(cursor!= null && cursor.moveToFirst())
                       {
                               do
                               {
                                       DadosRostoParse parse = parseDadosRosto(cursor.getString(1));
                                       if (parse.modelo == modeloAtual) {
                                               db.update("cadastro_func_recon_facial", values, "_id = ?", new String[] { cursor.getString(0) } );
                                       }
                               }while(cursor.moveToNext());
                       }
                       Log.d("CadastroFuncionarioReconFacialDB","inativaAll -" + fkCadastro);
                       db.CommitTransaction();
                 }
		catch (Exception e) 
		{
			db.RollbackTransaction();
			// Unlike save, any failure is wrapped in a RuntimeException after rollback.
			throw new RuntimeException(e);
		}
		finally
		{
			if(cursor!= null)
				cursor.close();
		}
	}

    public List<Long> recadastrar(Integer fkCadastro, List<String> dadosRosto) throws Exception {
        // Checked before taking the lock. Only the list size is checked, so a null element fails
        // later at trim(), inside the transaction, which rolls back and throws RuntimeException.
        if (fkCadastro == null || dadosRosto == null || dadosRosto.size() != 3) {
            throw new IllegalArgumentException("Recadastro facial exige exatamente 3 rostos validos");
        }

        synchronized (REC_FACIAL_LOCK) {
            BaseDados db = BaseDados.getInstance();
            List<Long> novosIds = new ArrayList<Long>();
            Cursor cursor = null;
            try {
                Repn.RepModeloReconFacial modeloAtual = FuturaMobilePontoApplication.getRepn().getMobileModeloReconFacial();
                db.StartTransaction();

                // The ids are collected first, so the updates run only after the read loop has
                // finished.
                List<String> idsAtivosModeloAtual = new ArrayList<String>();
                String sql = "select _id, dados_rosto from cadastro_func_recon_facial where fk_cadastro = ? and dados_rosto not like ?";
                cursor = db.select(sql, new String[] { fkCadastro.toString(), "%<inativo>%" });
                if (cursor != null && cursor.moveToFirst()) {
                        do {
                                DadosRostoParse parse = parseDadosRosto(cursor.getString(1));
                                if (parse.modelo == modeloAtual) {
                                    idsAtivosModeloAtual.add(cursor.getString(0));
                                }
                        } while (cursor.moveToNext());
                }

                // The same single-timestamp marker as in inativaAll is applied to each collected
                // id.
                ContentValues inativar = new ContentValues();
                inativar.put("dados_rosto", "<inativo><" + Formatadores.getInstance().formataDataHora( FuncoesUteis.getCurrentDate()) +">" );
                inativar.put("log", 1);
                for (String id : idsAtivosModeloAtual) {
                    db.update("cadastro_func_recon_facial", inativar, "_id = ?", new String[] { id } );
                }

                // A face without a "<modelo:" tag is stored tagged with the current model, whose
                // faces it replaces. Ids are returned in input order.
                for (String rostoBase64 : dadosRosto) {
                    ContentValues novoRosto = new ContentValues();
                    novoRosto.put("fk_cadastro", fkCadastro);
                    novoRosto.put("dados_rosto", rostoBase64.trim().toLowerCase(Locale.ROOT).startsWith(MODELO_PREFIX) ? rostoBase64 : MODELO_PREFIX + modeloAtual.getPrefix() + ">" + rostoBase64);
                    novoRosto.put("log", 1);
                    // The id returned by each insert is kept in input order. The inserts share the
                    // transaction with the inactivations above, so either all of them apply or
                    // none do.
                    long id = db.insert("cadastro_func_recon_facial", novoRosto);
                    novosIds.add(id);
                }

                db.CommitTransaction();
                Log.d("CadastroFuncionarioReconFacialDB","recadastrar -" + fkCadastro);
            } catch (Exception e) {
                db.RollbackTransaction();
                throw new RuntimeException(e);
            } finally {
                if (cursor != null) {
                        cursor.close();
                }
            }

            // The list is returned only after a successful commit, because any failure throws
            // first.
            return novosIds;
        }
    }
	
	/**
	 * Returns one map per active face of the current model, for active employees of the Repn's
	 * company who use mobile punch (utiliza_ponto_mobile 1 or 2).
	 */
	public List<HashMap<String, String>> getAll() throws Exception {
		fLista.clear();

	Repn repn = FuturaMobilePontoApplication.getRepn();
       Repn.RepModeloReconFacial modeloAtual = repn.getMobileModeloReconFacial();

		BaseDados db = BaseDados.getInstance();

		String sql = "select c._id , c.razao_social, f._id, f.dados_rosto from cadastro_func_recon_facial f\n" +
				"inner join cadastro_funcionario_ponto c on (c._id = f.FK_CADASTRO)\n" +
				"where c.fk_empresa = ? and  c.STATUS = 1 and c.utiliza_ponto_mobile in (1,2)";

		Cursor cursor = db.select(sql, new String[]{ repn.getEmpresaInteger().toString() });

		// A null cursor yields the just-cleared list, which is empty.
		if(cursor == null)
			return fLista;

                try
                {
                       if(cursor.moveToFirst())
                       {
                               do
                               {
                                       String dadosRosto = cursor.getString(3);

                                       // Inactive rows are filtered here in Java with a lowercase
                                       // "<inativo>" check rather than in SQL. Rows with null
                                       // dados_rosto are skipped.
                                       if (dadosRosto != null && !dadosRosto.toLowerCase(Locale.ROOT).contains("<inativo>"))
                                       {
                                               DadosRostoParse parse = parseDadosRosto(dadosRosto);

                                               if (parse.modelo == modeloAtual)
                                               {
                                                       Log.d("web600k", "achou! : modeloConfigurado" );

                                                       HashMap<String, String> ret = new HashMap<String, String>();
                                                       ret.put("id", cursor.getString(0));
                                                       ret.put("razao_social", cursor.getString(1));
                                                       ret.put("IdRosto", cursor.getString(2));
                                                       // The model prefix and the face data without its tag
                                                       // are stored separately, so callers never see the
                                                       // "<modelo:" tag.
                                                       ret.put("modeloReconFacial", parse.modelo.getPrefix());
                                                       ret.put("dadosRosto", parse.dadosRosto);
                                                       fLista.add(ret);
                                                }
                                       }
                               }while(cursor.moveToNext());
                       }
                 }finally{
                       cursor.close();
               }

                return fLista;
        }
		
}
