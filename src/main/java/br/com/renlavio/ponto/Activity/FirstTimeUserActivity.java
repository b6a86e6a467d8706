package br.com.renlavio.ponto.Activity;

import android.content.Intent;
import android.os.Bundle;

import br.com.renlavio.ponto.R;
import br.com.renlavio.ponto.Token.TokenView;

/**
 * Welcome screen of a device not yet activated: leads to the activation by token.
 */
public class FirstTimeUserActivity extends BaseActivityPonto {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        findViewById(R.id.FirstTimeUser_btnAtivar).setOnClickListener(v -> {
            startActivity(new Intent(this, TokenView.class));
            finish();
        });
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_first_time_user;
    }
}
