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

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** Walks the app from screen to screen under Robolectric, as the user would see it. */
public final class Telas {

    /** Runs the main looper (background work meanwhile) until a screen is started; null if none in 30 s. */
    public static Intent proxima() throws InterruptedException {
        for (int i = 0; i < 300; i++) {
            Intent vIntent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (vIntent != null) return vIntent;
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
        return null;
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
