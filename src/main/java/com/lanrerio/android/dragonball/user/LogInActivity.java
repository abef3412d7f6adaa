package com.lanrerio.android.dragonball.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.customview.TitleView;

/**
 * Phone and password login, started by UserManager.startLogIn. Registration and password reset
 * open RegisteActivity; a login made there closes this screen too.
 */
public class LogInActivity extends BaseActivity implements View.OnClickListener, UserManager.LogInListener {
    private static final int REQUEST_REGISTE = 1;

    private EditText phoneEdit;
    private EditText passwordEdit;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        TitleView title = (TitleView) findViewById(R.id.title);
        title.setTitle(R.string.login);
        phoneEdit = (EditText) findViewById(R.id.edit_phone);
        passwordEdit = (EditText) findViewById(R.id.edit_password);
        findViewById(R.id.btn_login).setOnClickListener(this);
        findViewById(R.id.forget_password).setOnClickListener(this);
        findViewById(R.id.phone_registe).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_login) {
            String phone = phoneEdit.getText().toString();
            String pwd = passwordEdit.getText().toString();
            if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(pwd)) {
                Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
            } else {
                progressDialog = new ProgressDialog(this);
                progressDialog.setCancelable(false);
                progressDialog.show();
                UserManager.getInstance().login(phone, pwd, this);
            }
        } else {
            Intent intent = new Intent(this, RegisteActivity.class);
            intent.putExtra("forget_password", v.getId() == R.id.forget_password);
            startActivityForResult(intent, REQUEST_REGISTE);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        UserManager.getInstance().cancelLogIn();
        super.onBackPressed();
    }

    @Override
    public void onLogInSuccess() {
        progressDialog.cancel();
        UserManager.getInstance().onSuccessAction();
        // A new user without a profile is sent to SetProfileActivity.
        UserManager.getInstance().checkProfile();
        finish();
    }

    @Override
    public void onLogInFailed(int reason, String msg) {
        progressDialog.cancel();
        Toast.makeText(this, TextUtils.isEmpty(msg) ? getString(R.string.login_error) : msg, Toast.LENGTH_SHORT).show();
    }
}
