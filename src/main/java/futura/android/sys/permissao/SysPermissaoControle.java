/*
 * Checks each requested runtime permission and answers OnSucesso at once when none is missing.
 * Otherwise it launches one system request for the missing ones through the activity's
 * ActivityResultRegistry. The result callback unregisters the launcher, then reports OnSucesso or
 * OnErro.
 */
package futura.android.sys.permissao;

import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.activity.ComponentActivity;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.core.content.ContextCompat;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Asks the user for the runtime permissions the app still lacks; OnSucesso once all are granted,
 * OnErro when any is refused.
 */
public class SysPermissaoControle {

    public interface OnPermissaoFinish {
        void OnErro();

        void OnSucesso();
    }

    /**
     * A counter that makes each registration key unique, so overlapping requests do not replace
     * one another in the registry.
     */
    private static int mPedidos = 0;

    public void SolicitarPermissao(Activity pActivity, ArrayList<String> pPermissoes, final OnPermissaoFinish pListener) {
        List<String> vNegadas = new ArrayList<>();
        for (String vPermissao : pPermissoes)
            if (ContextCompat.checkSelfPermission(pActivity, vPermissao) != PackageManager.PERMISSION_GRANTED)
                vNegadas.add(vPermissao);
        if (vNegadas.isEmpty()) {
            pListener.OnSucesso();
            return;
        }

        // A one-element list lets the callback, written before the launcher exists, reach that
        // launcher to unregister it.
        final List<ActivityResultLauncher<String[]>> vPedido = new ArrayList<>();
        vPedido.add(((ComponentActivity) pActivity).getActivityResultRegistry().register("SysPermissaoControle" + (++mPedidos),
                new ActivityResultContracts.RequestMultiplePermissions(), (Map<String, Boolean> pResultado) -> {
                    vPedido.get(0).unregister();
                    // An empty result map, as when the request is cancelled, counts as a refusal.
                    if (pResultado.containsValue(false) || pResultado.isEmpty())
                        pListener.OnErro();
                    else
                        pListener.OnSucesso();
                }));
        vPedido.get(0).launch(vNegadas.toArray(new String[0]));
    }
}
