/*
 * Each screen subclass supplies only a layout id; onCreate inflates it first and then looks up the
 * toolbar in it. The admin and receipt modes are static, so every screen in the process reads one
 * shared pair of flags. A change made through the instance setters calls the matching hook only on
 * the screen that made it.
 */
package br.com.renlavio.ponto.Activity;

import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import br.com.renlavio.ponto.MainActivity;
import br.com.renlavio.ponto.R;
import br.com.renlavio.ponto.replicador.core.ReplicadorSincronoDialogPadrao;

/**
 * Base of the app's screens: sets the layout of {@link #getLayoutId()}, the toolbar as action bar,
 * the settings menu (offered on the main screen only) and the admin / receipt modes, which are
 * shared by every screen.
 */
public abstract class BaseActivityPonto extends AppCompatActivity implements ReplicadorSincronoDialogPadrao.IOnActivityStatus {

    /**
     * Static and written only by the setters below, so the flag outlives any one screen but starts
     * false again in a new process.
     */
    private static boolean mModoAdmin = false;
    private static boolean mModoComprovante = false;

    protected Menu mMenu;
    protected boolean mMenuCreated = false;

    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before startToolBar, since findViewById searches the layout set here.
        setContentView(getLayoutId());
        startToolBar();
    }

    public void startToolBar() {
        Toolbar vToolbar = findViewById(R.id.toolbar);
        // A layout without a view of that id gets no support action bar from this call.
        if (vToolbar != null) {
            setSupportActionBar(vToolbar);
        }
    }

    public static boolean isModoAdmin() {
        return mModoAdmin;
    }

    public static boolean isModoComprovante() {
        return mModoComprovante;
    }

    public void setModoAdmin(boolean pModoAdmin) {
        mModoAdmin = pModoAdmin;
        onModoAdmin();
    }

    public void setModoComprovante(boolean pModoComprovante) {
        mModoComprovante = pModoComprovante;
        onModoComprovante();
    }

    public void onModoAdmin() {
    }

    public void onModoComprovante() {
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_ponto, menu);
        menu.findItem(R.id.menu_configuracoes).setVisible(this instanceof MainActivity);
        mMenu = menu;
        mMenuCreated = true;
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.menu_configuracoes) {
            // Receipt mode is cleared before admin mode is set, so onModoComprovante runs while
            // the admin flag still has its old value.
            setModoComprovante(false);
            setModoAdmin(true);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
