package br.com.renlavio.ponto.CadastrosDB;

import android.database.Cursor;

import br.com.renlavio.ponto.Cadastro.Repn;

import futura.android.basedados.br.BaseDados;
import futura.android.util.br.FuncoesUteis;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Queries on the punches of the device (table repn_batida).
 */
public class RepnBatidaDB {
    private static final RepnBatidaDB INSTANCIA = new RepnBatidaDB();

    public static RepnBatidaDB getInstance() {
        return INSTANCIA;
    }

    /**
     * The employee's punches on this REP between the two days, one line each in the time clock's
     * punch-record layout: NSR (9 digits), record type 3, date ddMMyyyy, time HHmm, PIS (12
     * digits). "" when there is none.
     */
    public String exportBatida(Repn pRep, Date pDe, Date pAte, int pFuncionario) throws Exception {
        StringBuilder vTexto = new StringBuilder();
        Cursor vCursor = BaseDados.getInstance().select("SELECT b._id, b.data, b.hora, f.pis FROM repn_batida b"
                + " LEFT JOIN cadastro_funcionario_ponto f ON f._id = b.fk_funcionario"
                + " WHERE b.fk_funcionario = ? AND b.fk_rep = ? AND b.data BETWEEN ? AND ? ORDER BY b.data, b.hora",
                new String[] { String.valueOf(pFuncionario), String.valueOf(pRep.getId()), FuncoesUteis.fastFormatDate(pDe),
                        FuncoesUteis.fastFormatDate(pAte) });
        if (vCursor == null)
            return "";
        try {
            do {
                String vPis = vCursor.isNull(3) ? "" : vCursor.getString(3).replaceAll("[^0-9]", "");
                vTexto.append(String.format(Locale.ROOT, "%09d3%s%s%12s", vCursor.getInt(0),
                        new SimpleDateFormat("ddMMyyyy", Locale.ROOT).format(FuncoesUteis.fastParseDate(vCursor.getString(1))),
                        new SimpleDateFormat("HHmm", Locale.ROOT).format(FuncoesUteis.fastParseTime(vCursor.getString(2))), vPis)
                        .replace(' ', '0')).append("\r\n");
            } while (vCursor.moveToNext());
        } finally {
            vCursor.close();
        }
        return vTexto.toString();
    }
}
