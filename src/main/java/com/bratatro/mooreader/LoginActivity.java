/*
 * Signs a user in, either with a typed account and password or through Facebook, and returns an
 * access token to the activity that started this one. Typed credentials go to LoginTask. A
 * Facebook result arrives in onActivityResult, is handed to the SDK callback, and its token is
 * passed to FbLoginTask. When onAcceptTrems is called with a version or a message, a terms dialog
 * collects agreement and sends AcceptTermsTask with that same stored token. The callbacks either
 * finish with RESULT_OK or show an error dialog.
 */
package com.bratatro.mooreader;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Base64;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.ProfileTracker;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.bratatro.mooreader.AsyncTasks.AcceptTermsTask;
import com.bratatro.mooreader.AsyncTasks.FbLoginTask;
import com.bratatro.mooreader.AsyncTasks.LoginTask;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;

public class LoginActivity extends AppCompatActivity implements LoginTask.OnLoginDoneListener,
        FbLoginTask.OnLoginDoneListener, AcceptTermsTask.OnLoginDoneListener {
    private static final String TAG = "LoginActivity";


    private LoginButton loginButton;
    private CallbackManager callbackManager;
    private LoginTask mLoginTask;
    /**
     * Holds the Facebook token from the latest successful SDK login. The terms dialog's OK button
     * reads it later, so it is set only if a Facebook success came first.
     */
    String accessToken;
    ProfileTracker profileTracker;
    CoordinatorLayout container;

    @BindView(R.id.forgetpasswordbtn)
    Button forgetpasswordbtn;
    @BindView(R.id.editext2)
    EditText editText2;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login2);
        // Binding must happen before editText2 or forgetpasswordbtn is used, because only the
        // binding fills those fields.
        ButterKnife.bind(this);
        getKeyHash();
        initLayout();
        initFacebook();
        // Only wires up the send button; no login work starts until the button is clicked.
        getUserEmailToken();

    }

    private void getUserEmailToken() {
        Button sendbtn = (Button) findViewById(R.id.sendbtn);
        final EditText editText = (EditText) findViewById(R.id.editext1);
        sendbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Both fields must be non-empty, and the values sent to the task are trimmed.
                if (editText.getText().toString().isEmpty() || editText2.getText().toString().isEmpty()) {
                    Toast.makeText(LoginActivity.this, "請輸入帳號密碼", Toast.LENGTH_SHORT).show();
                } else {
                    // This activity is registered as the listener before execute, so the task's
                    // results come back to this activity's callbacks.
                    mLoginTask = new LoginTask(LoginActivity.this, editText.getText().toString().trim(), editText2.getText().toString().trim());
                    mLoginTask.setLoginCallBackListener(LoginActivity.this);
                    mLoginTask.execute();
                }

            }
        });
    }

    /**
     * Records whether the password is currently visible; each click on passwordImg flips the flag
     * and the transformation together.
     */
    private boolean isShow = false;

    @OnClick(R.id.passwordImg)
    public void showPassword() {
        if (isShow == false) {
            editText2.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
            isShow = true;
        } else {
            isShow = false;
            editText2.setTransformationMethod(PasswordTransformationMethod.getInstance());
        }
    }

    private void initFacebook() {

        List<String> PERMISSIONS_PUBLISH = Arrays.asList("public_profile", "email", "user_friends");
        loginButton = (LoginButton) findViewById(R.id.login_button);
        ViewGroup.LayoutParams params = loginButton.getLayoutParams();
        // LayoutParams sizes are in pixels, so the button is 550 by 550 pixels whatever the screen
        // density.
        params.width = 550;
        params.height = 550;
        loginButton.setLayoutParams(params);
        loginButton.setLayoutParams(params);
        loginButton.setReadPermissions(PERMISSIONS_PUBLISH);
        callbackManager = CallbackManager.Factory.create();
        // This callback fires only because onActivityResult forwards results to callbackManager.
        LoginManager.getInstance().registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

            @Override
            public void onSuccess(LoginResult loginResult) {
                // The token is stored in the field before FbLoginTask runs, so a later terms
                // dialog can reuse it.
                accessToken = loginResult.getAccessToken().getToken();
                FbLoginTask fbLoginTask = new FbLoginTask(LoginActivity.this, accessToken);
                fbLoginTask.setLoginCallBackListener(LoginActivity.this);
                fbLoginTask.execute();
            }

            @Override
            public void onCancel() {

            }

            @Override
            public void onError(FacebookException e) {
            }
        });
        // Logging out right after registering clears any earlier Facebook session, so the button
        // starts a new login instead of reusing the old one.
        LoginManager.getInstance().logOut();
    }

    private void initLayout() {

        Button mRegisterBtn = (Button) findViewById(R.id.Registerbtn);
        mRegisterBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                startActivity(new Intent(LoginActivity.this, RegisterWebViewActivity.class));
            }
        });

    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        callbackManager.onActivityResult(requestCode, resultCode, data);

    }

    @Override
    public void onLoginDone(String accessToken) {
        // Logs only whether a token arrived, never the token itself. A null token is treated the
        // same as wrong credentials.
        Log.d(TAG, "onLoginDone: " + (accessToken != null));
        if (accessToken == null) {
            setMessageDialog("登入失敗,請檢查帳號密碼是否輸入正確！");
        } else {
            Intent i = new Intent();
            Bundle b = new Bundle();
            // The caller reads the token from the "accessToken" extra of the RESULT_OK intent, and
            // the activity closes right after.
            b.putString("accessToken", accessToken);
            i.putExtras(b);
            setResult(Activity.RESULT_OK, i);
            finish();
        }
    }

    @Override
    public void onLoginFail(String errorMessage) {
        // A null message falls back to the same wrong-credentials text that onLoginDone uses.
        if (errorMessage != null) {
            setMessageDialog(errorMessage);

        } else {
            setMessageDialog("登入失敗,請檢查帳號密碼是否輸入正確！");
        }
    }

    @Override
    public void onAcceptTrems(String Agreementversion, String errorMessage) {
        // If both arguments are null, nothing happens. Otherwise the terms dialog opens and the
        // SDK session is logged out, so from here only the stored accessToken field carries the
        // Facebook login.
        if (Agreementversion != null || errorMessage != null) {
            setFbMessgeDilog(Agreementversion, errorMessage);
            LoginManager.getInstance().logOut();

        }
    }

    private void getKeyHash() {
        try {
            PackageInfo info = getPackageManager().getPackageInfo(
                    getPackageName(),
                    PackageManager.GET_SIGNATURES);
            // Logs a base64 SHA-1 digest of each signing certificate, which is the key-hash form
            // Facebook login checks.
            for (Signature signature : info.signatures) {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(signature.toByteArray());
                String hashKey = new String(Base64.encode(md.digest(), 0));
                Log.d(TAG, "printHashKey() Hash Key: " + hashKey);
            }
        } catch (NoSuchAlgorithmException e) {
            Log.d(TAG, "printHashKey()", e);
        } catch (Exception e) {
            Log.d(TAG, "printHashKey()", e);
        }
    }

    @OnClick(R.id.forgetpasswordbtn)
    public void onViewClicked() {
        startActivity(new Intent(LoginActivity.this, ForgetPasswordActivity.class));
    }

    private void setFbMessgeDilog(final String accept, String messge) {
        final Dialog dialog = new Dialog(this, R.style.AppTheme);
        dialog.setContentView(R.layout.fbloginmessage_layout);
        dialog.getWindow().setGravity(Gravity.CENTER);

        Toolbar toolbar = (Toolbar) dialog.findViewById(R.id.toolbar);
        // Installs the dialog's toolbar as this activity's support action bar, replacing the one
        // it had before.
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        getSupportActionBar().setTitle("服務條款");
        toolbar.setTitle("服務條款");
        toolbar.setTitleTextColor(Color.WHITE);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_black);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });


        final TextView message = (TextView) dialog.findViewById(R.id.message);
        Button okButton = ((Button) dialog.findViewById(R.id.positive));
        okButton.setTextColor(Color.BLACK);
        Button cancelButton = ((Button) dialog.findViewById(R.id.negtive));
        okButton.setText("確定");
        cancelButton.setTextColor(Color.BLACK);
        cancelButton.setText("取消");
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        final CheckBox checkBox = (CheckBox) dialog.findViewById(R.id.checkbox);
        // messge is the text shown in the dialog, while accept is passed on to AcceptTermsTask
        // unchanged.
        message.setText(messge);

        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The checkbox must be ticked. The task then gets the stored Facebook token, the
                // accept value and true, and the dialog closes without waiting for the result.
                if (checkBox.isChecked()) {
                    AcceptTermsTask acceptTermsTask = new AcceptTermsTask(LoginActivity.this, accessToken, accept, checkBox.isChecked());
                    acceptTermsTask.setLoginCallBackListener(LoginActivity.this);
                    acceptTermsTask.execute();
                    dialog.dismiss();
                } else {
                    Toast.makeText(LoginActivity.this, "請勾選我同意喔", Toast.LENGTH_SHORT).show();
                }
            }
        });
        dialog.show();
    }

    private void setMessageDialog(String message) {
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(this);
        // A negative button with a null listener simply dismisses the dialog.
        alertDialog.setTitle("錯誤提示")
                .setMessage(message)
                .setNegativeButton("確定", null)
                .show();

    }
}
