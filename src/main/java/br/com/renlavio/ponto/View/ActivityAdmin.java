/*
 * Shows the admin options as a list and runs the chosen one by its position. The sync option
 * creates an updater that writes each progress message into the title view. The printer option
 * runs in two steps: first the Bluetooth permission request, then on success a dialog of paired
 * device names. The chosen name and the generic text printer type are saved on the Repn, and
 * failures there appear as an error message.
 */
package br.com.renlavio.ponto.View;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import br.com.renlavio.ponto.Activity.BaseActivityPonto;
import br.com.renlavio.ponto.Admin.DialogConversaoInsightFace;
import br.com.renlavio.ponto.Admin.RegistroUpdater;
import br.com.renlavio.ponto.Application.FuturaMobilePontoApplication;
import br.com.renlavio.ponto.Cadastro.Repn;
import br.com.renlavio.ponto.CadastroReconhecimentoFacial.CadastroReconhecimentoFacialActivity;
import br.com.renlavio.ponto.R;
import futura.android.mensage.br.MensagemView;
import futura.android.sys.permissao.SysPermissaoControle;
import futura.android.util.br.FuncoesUteis;
import genericFutura.bluetooth.BluetoothPrinterBuilder.BluetoothPrinterType;

/**
 * The administrator's screen: a forced sync with the server, face enrolment, the conversion of
 * the stored faces to the InsightFace model and the choice of the receipt's Bluetooth printer.
 */
public class ActivityAdmin extends BaseActivityPonto {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title doubles as the status line: progress messages from the sync overwrite it.
        final TextView vStatus = findViewById(R.id.Lista_tvTitulo);
        vStatus.setText(R.string.administracao);
        ListView vOpcoes = findViewById(R.id.Lista_lvItens);
        vOpcoes.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, getResources().getStringArray(R.array.opcoes_admin)));
        vOpcoes.setOnItemClickListener((parent, view, position, id) -> {
            // Positions follow the order of R.array.opcoes_admin: 0 is sync, 1 is enrolment, 2 is
            // conversion, and any other index is the printer choice. Reordering the array changes
            // which action runs.
            if (position == 0) {
                RegistroUpdater vUpdater = new RegistroUpdater(this, true);
                vUpdater.resetSyncTimer();
                vUpdater.setOnProgressUpdate((pos, max, msg) -> vStatus.setText(msg));
                vUpdater.getAllData(true);
            } else if (position == 1) {
                startActivity(new Intent(this, CadastroReconhecimentoFacialActivity.class));
            } else if (position == 2) {
                DialogConversaoInsightFace.show(this);
            } else {
                escolherImpressora();
            }
        });
    }

    /**
     * Asks for the Bluetooth permission, then lists the paired Bluetooth devices; the one chosen is
     * saved on this device's Repn as the receipt printer.
     */
    private void escolherImpressora() {
        ArrayList<String> vPermissoes = new ArrayList<>();
        // BLUETOOTH_CONNECT is a runtime permission only from Android 12 (S); on older versions
        // the list stays empty.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S) vPermissoes.add(Manifest.permission.BLUETOOTH_CONNECT);
        new SysPermissaoControle().SolicitarPermissao(this, vPermissoes, new SysPermissaoControle.OnPermissaoFinish() {
            @Override
            public void OnErro() {
                // A refused permission shows the same no-paired-printer warning as an empty device
                // list.
                MensagemView.show(ActivityAdmin.this, R.string.nenhuma_impressora_pareada, MensagemView.MensageTipo.AVISO);
            }

            @Override
            public void OnSucesso() {
                listarImpressoras();
            }
        });
    }

    private void listarImpressoras() {
        BluetoothManager vManager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
        // A missing Bluetooth service, a missing adapter or Bluetooth turned off all leave the
        // list empty and lead to the warning below.
        BluetoothAdapter vAdapter = vManager == null ? null : vManager.getAdapter();
        List<String> vNomes = new ArrayList<>();
        if (vAdapter != null && vAdapter.isEnabled()) {
            for (BluetoothDevice vDevice : vAdapter.getBondedDevices()) {
                // Devices with no name are skipped, since the name is what gets saved.
                if (vDevice.getName() != null) vNomes.add(vDevice.getName());
            }
        }
        if (vNomes.isEmpty()) {
            MensagemView.show(this, R.string.nenhuma_impressora_pareada, MensagemView.MensageTipo.AVISO);
            return;
        }
        new AlertDialog.Builder(this)
                .setTitle(R.string.impressora_bluetooth)
                .setItems(vNomes.toArray(new String[0]), (dialog, which) -> {
                    try {
                        Repn vRepn = FuturaMobilePontoApplication.getRepnRefresh();
                        // which is the tapped row's index, and it indexes vNomes because the
                        // dialog items were built from that same list.
                        vRepn.setImpressoraBluetoothNome(vNomes.get(which));
                        vRepn.setImpressoraBluetoothTipo(BluetoothPrinterType.GENERIC_TEXT);
                        vRepn.Save();
                    } catch (Exception e) {
                        // An exception from loading or saving the Repn is shown as an error
                        // message.
                        MensagemView.show(this, FuncoesUteis.getExceptionMessage(e), MensagemView.MensageTipo.ERRO);
                    }
                })
                .show();
    }

    @Override
    public int getLayoutId() {
        // This shared list layout provides the title and list views that onCreate looks up.
        return R.layout.activity_lista_ponto;
    }
}
