package br.com.renlavio.ponto.View;

import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.Admin.DialogConversaoInsightFace;
import br.com.renlavio.ponto.Admin.RegistroUpdater;
import br.com.renlavio.ponto.CadastroReconhecimentoFacial.CadastroReconhecimentoFacialActivity;
import br.com.renlavio.ponto.R;

/**
 * The administrator's screen: a forced sync with the server, face enrolment and the conversion of
 * the stored faces to the InsightFace model.
 */
public class ActivityAdmin extends BaseActivityPonto {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final TextView vStatus = findViewById(R.id.Lista_tvTitulo);
        vStatus.setText(R.string.administracao);
        ListView vOpcoes = findViewById(R.id.Lista_lvItens);
        vOpcoes.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.opcoes_admin)));
        vOpcoes.setOnItemClickListener((parent, view, position, id) -> {
            if (position == 0) {
                RegistroUpdater vUpdater = new RegistroUpdater(this, true);
                vUpdater.resetSyncTimer();
                vUpdater.setOnProgressUpdate((pos, max, msg) -> vStatus.setText(msg));
                vUpdater.getAllData(true);
            } else if (position == 1) {
                startActivity(new Intent(this, CadastroReconhecimentoFacialActivity.class));
            } else {
                DialogConversaoInsightFace.show(this);
            }
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_lista_ponto;
    }
}
