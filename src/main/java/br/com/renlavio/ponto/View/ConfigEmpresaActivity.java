/*
 * Lists the active companies found in the local table, showing the name and CNPJ/CPF of each. A
 * tap writes the matching company id onto the application's REP, saves it and closes with
 * RESULT_OK. The row labels and mIds are filled in the same order, so a list position is also an
 * index into mIds.
 */
package br.com.renlavio.ponto.View;

import android.database.Cursor;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Cadastro.Repn;
import br.com.renlavio.ponto.R;
import br.com.syrotix.lib.tipo.TiposCadastro.CadastroStatus;
import futura.android.basedados.br.BaseDados;
import futura.android.mensage.br.MensagemView;
import futura.android.util.br.FuncoesUteis;

/**
 * Chooses the REP's company among the active companies synced from the server and saves the REP.
 */
public class ConfigEmpresaActivity extends BaseActivityPonto {

    /**
     * Database ids in the same order as the list rows, so a clicked position maps straight to its
     * company; filled only in onCreate.
     */
    private final List<Integer> mIds = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.Lista_tvTitulo)).setText(R.string.selecione_empresa);

        List<String> vEmpresas = new ArrayList<>();
        // Keeps only rows with chk_empresa 'S' and status equal to ATIVO's ordinal, sorted by name
        // so that both lists share one order.
        Cursor vCursor = BaseDados.getInstance().select(
                "SELECT _id, razao_social, cnpj_cpf FROM cadastro_empresa_ponto WHERE chk_empresa = ? AND status = ? ORDER BY razao_social",
                new String[]{"S", String.valueOf(CadastroStatus.ATIVO.ordinal())});
        if (vCursor != null) {
            // The do-while reads the current row before moving, so it relies on select returning a
            // cursor already on its first row, or null when there are none.
            do {
                mIds.add(vCursor.getInt(0));
                vEmpresas.add(vCursor.getString(1) + " - " + vCursor.getString(2));
            } while (vCursor.moveToNext());
            vCursor.close();
        }

        ListView vLista = findViewById(R.id.Lista_lvItens);
        vLista.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, vEmpresas));
        vLista.setOnItemClickListener((parent, view, position, id) -> {
            try {
                // Reloads the REP, sets the chosen company and saves it; a failure shows the
                // exception text and leaves the screen open for another choice.
                Repn vRepn = FuturaMobilePontoApplication.getRepnRefresh();
                vRepn.setEmpresaInteger(mIds.get(position));
                vRepn.Save();
                setResult(RESULT_OK);
                finish();
            } catch (Exception e) {
                MensagemView.show(this, FuncoesUteis.getExceptionMessage(e), MensagemView.MensageTipo.ERRO);
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_lista_ponto;
    }
}
