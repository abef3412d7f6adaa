package com.lanrerio.android.dragonball.user;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.lanrerio.android.dragonball.BaseActivity;
import com.lanrerio.android.dragonball.R;
import com.lanrerio.android.dragonball.activity.UserAgreementActivity;
import com.lanrerio.android.dragonball.bean.net.DBHttpResponse;
import com.lanrerio.android.dragonball.bean.net.VerificationCodeRequest;
import com.lanrerio.android.dragonball.customview.TitleView;
import com.lanrerio.android.dragonball.net.proxy.JsonConnectionAdapter;
import com.lanrerio.android.dragonball.thread.ConnectionListener;
import com.lanrerio.android.dragonball.thread.NetAsyncTask;

/**
 * Registration, or with the boolean extra "forget_password" a password reset: phone, new password
 * and the SMS code asked for by `verify`. Either way the user is then logged in, and RESULT_OK
 * closes the login screen below.
 */
public class RegisteActivity extends BaseActivity implements View.OnClickListener, TitleView.OnTitleViewClickListener,
        UserManager.LogInListener, ConnectionListener {

    private boolean forgetPassword;
    private EditText phoneEdit;
    private EditText passwordEdit;
    private EditText codeEdit;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_registe);
        forgetPassword = getIntent().getBooleanExtra("forget_password", false);
        TitleView title = (TitleView) findViewById(R.id.title);
        title.setTitle(forgetPassword ? R.string.forget_password : R.string.registe);
        title.setTextBtn(R.string.next);
        title.setOnTitleViewClickListener(this);
        phoneEdit = (EditText) findViewById(R.id.edit_phone);
        passwordEdit = (EditText) findViewById(R.id.edit_password);
        codeEdit = (EditText) findViewById(R.id.edit_verification_code);
        findViewById(R.id.verify).setOnClickListener(this);
        View agreement = findViewById(R.id.user_agreement);
        agreement.setOnClickListener(this);
        agreement.setVisibility(forgetPassword ? View.GONE : View.VISIBLE);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.user_agreement) {
            startActivity(new Intent(this, UserAgreementActivity.class));
            return;
        }
        String phone = phoneEdit.getText().toString();
        if (TextUtils.isEmpty(phone)) {
            Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        VerificationCodeRequest.VerifyAction action = forgetPassword ? VerificationCodeRequest.VerifyAction.ACTION_UPDATE
                : VerificationCodeRequest.VerifyAction.ACTION_NEW;
        JsonConnectionAdapter<DBHttpResponse> adapter = new JsonConnectionAdapter<DBHttpResponse>(
                new VerificationCodeRequest(phone, action), DBHttpResponse.class);
        new NetAsyncTask("http://203.0.113.10/golf/interface/smsInterface", adapter, this)
                .executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    @Override
    public void onImageBtnClick(View view) {
    }

    @Override
    public void onTextBtnClick(View view) {
        String phone = phoneEdit.getText().toString();
        String pwd = passwordEdit.getText().toString();
        String code = codeEdit.getText().toString();
        if (TextUtils.isEmpty(phone) || TextUtils.isEmpty(pwd) || TextUtils.isEmpty(code)) {
            Toast.makeText(this, R.string.login_input_empty, Toast.LENGTH_SHORT).show();
            return;
        }
        progressDialog = new ProgressDialog(this);
        progressDialog.setCancelable(false);
        progressDialog.show();
        if (forgetPassword) {
            UserManager.getInstance().setPassword(phone, pwd, code, this);
        } else {
            UserManager.getInstance().registe(phone, pwd, code, this);
        }
    }

    @Override
    public void onLogInSuccess() {
        progressDialog.cancel();
        UserManager.getInstance().onSuccessAction();
        // A new user has no profile yet, so this opens SetProfileActivity.
        UserManager.getInstance().checkProfile();
        setResult(RESULT_OK);
        finish();
    }

    @Override
    public void onLogInFailed(int reason, String msg) {
        progressDialog.cancel();
        Toast.makeText(this, TextUtils.isEmpty(msg) ? getString(R.string.registe_error) : msg, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onSuccess(int requestCode, Object requestObj, Object receivedObject) {
        Toast.makeText(this, R.string.sms_code_successful, Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onError(int requestCode, Object requestObj, DBHttpResponse response) {
        Toast.makeText(this, TextUtils.isEmpty(response.msg) ? getString(R.string.sms_code_failed) : response.msg,
                Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onException(int requestCode, Object requestObj, int statusCode) {
        Toast.makeText(this, R.string.sms_code_failed, Toast.LENGTH_SHORT).show();
    }
}
