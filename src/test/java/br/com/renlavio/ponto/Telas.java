package br.com.renlavio.ponto;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import br.com.renlavio.ponto.Cadastro.CadastroPontoEmpresa;
import br.com.renlavio.ponto.Cadastro.CadastroPontoEndereco;
import br.com.renlavio.ponto.Cadastro.CadastroPontoFuncionario;
import br.com.renlavio.ponto.Cadastro.Repn;
import br.com.renlavio.ponto.constantes.ConstantesPonto;
import futura.android.util.br.FuncoesUteis;
import genericFutura.model.geral.CadastroEndereco;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Walks the app from screen to screen under Robolectric, as the user would see it. */
public final class Telas {

    /** Runs the main looper (background work meanwhile) until a screen of the app is started; null if none in 30 s. */
    public static Intent proxima() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Intent vIntent = iniciada();
            if (vIntent != null) return vIntent;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return null;
    }

    /**
     * A device activated for company 1 (with its billing address) as REP 5 (admin password 4321),
     * with the employee of code 1234 (id 10).
     */
    public static void ativar() throws Exception {
        CadastroPontoEmpresa vEmpresa = new CadastroPontoEmpresa();
        vEmpresa.setId(1);
        vEmpresa.setRazaoSocial("PADARIA EXEMPLO");
        vEmpresa.setCnpjCPF("11.222.333/0001-81");
        vEmpresa.setChk_empresa(true);
        vEmpresa.Save(true, false);
        CadastroPontoEndereco vEndereco = new CadastroPontoEndereco();
        vEndereco.setId(3);
        vEndereco.setCadastroInteger(1);
        vEndereco.setTipoEnderecoInteger(CadastroEndereco.CadastroEnderecoTipo.FATURA.ordinal());
        vEndereco.setLogradouro("RUA DAS FLORES");
        vEndereco.Save(true, false);
        Repn vRepn = new Repn();
        vRepn.Novo();
        vRepn.setId(5);
        vRepn.setSenhaAdmin("4321");
        vRepn.setEmpresaInteger(1);
        vRepn.Save(true, false);
        funcionario(10, "1234", 1, CadastroPontoFuncionario.UtilizaPontoMobileTipo.SOMENTE_PONTO_MOBILE);
        FuncoesUteis.setBooleanSharedPreferences(ConstantesPonto.FUTURA_PONTO_IMPORTACAO, true);
    }

    public static void funcionario(int pId, String pCodigo, int pEmpresa, CadastroPontoFuncionario.UtilizaPontoMobileTipo pTipo) throws Exception {
        CadastroPontoFuncionario vFuncionario = new CadastroPontoFuncionario();
        vFuncionario.setId(pId);
        vFuncionario.setRazaoSocial("MARIA " + pId);
        vFuncionario.setCnpjCPF("529.982.247-25");
        vFuncionario.setEmail("maria@exemplo.com.br");
        vFuncionario.setMobileCodigoBatida(pCodigo);
        vFuncionario.setEmpresa(pEmpresa);
        vFuncionario.setUtilizaPontoMobileInteger(pTipo.ordinal());
        vFuncionario.Save(true, false);
    }

    /** Types the code on the screen's keypad. */
    public static void digitar(Activity pTela, String pCodigo) {
        for (char c : pCodigo.toCharArray())
            pTela.findViewById(pTela.getResources().getIdentifier("button_" + c, "id", pTela.getPackageName())).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The main screen of an activated device, resumed. */
    public static MainActivity principal() throws Exception {
        return abrir(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    /** The next screen of the app already started, or null (system screens, e.g. settings, are passed over). */
    public static Intent iniciada() {
        Intent vIntent;
        do {
            vIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        } while (vIntent != null && vIntent.getComponent() == null);
        return vIntent;
    }

    /** Creates, starts and resumes the screen of the intent. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T abrir(Intent pIntent) throws ClassNotFoundException {
        Class<T> vClasse = (Class<T>) Class.forName(pIntent.getComponent().getClassName());
        return Robolectric.buildActivity(vClasse, pIntent).setup().get();
    }

    /** The dialog on top, if one shows. */
    public static Dialog dialogo() {
        Dialog vDialogo = ShadowDialog.getLatestDialog();
        return vDialogo != null && vDialogo.isShowing() ? vDialogo : null;
    }

    /** The texts of the visible views, top to bottom. */
    public static List<String> textos(View pView) {
        List<String> vTextos = new ArrayList<>();
        juntar(pView, vTextos);
        return vTextos;
    }

    private static void juntar(View pView, List<String> pTextos) {
        if (pView.getVisibility() != View.VISIBLE) return;
        if (pView instanceof TextView && ((TextView) pView).getText().length() > 0)
            pTextos.add(((TextView) pView).getText().toString());
        if (pView instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) pView).getChildCount(); i++)
                juntar(((ViewGroup) pView).getChildAt(i), pTextos);
    }
}
