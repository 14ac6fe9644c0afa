/*
 * Login screen. Each edit of either field sends both texts to loginDataChanged. The form-state
 * LiveData enables the button and shows field errors. A click disables the button and calls login.
 * The result LiveData enables the button again, shows a toast for an error, and on success hands
 * the saved login to LoginUtil, opens MainActivity and closes this screen.
 */
package com.quavetra.xf_app.ui.login;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;
import androidx.lifecycle.Observer;
import androidx.lifecycle.ViewModelProvider;

import com.quavetra.xf_app.MainActivity;
import com.quavetra.xf_app.MyApplication;
import com.quavetra.xf_app.R;

/**
 * 登录界面：手机号和密码
 */
public class LoginActivity extends AppCompatActivity {

    private LoginViewModel loginViewModel;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);
        // ViewModelProvider keeps the view model across configuration changes, so the observers
        // below receive its latest values again after a rotation.
        loginViewModel = new ViewModelProvider(this, new LoginViewModelFactory()).get(LoginViewModel.class);

        final EditText usernameEditText = findViewById(R.id.username);
        final EditText passwordEditText = findViewById(R.id.password);
        final Button loginButton = findViewById(R.id.login);

        loginViewModel.getLoginFormState().observe(this, new Observer<LoginFormState>() {
            @Override
            public void onChanged(LoginFormState loginFormState) {
                // Errors are string resource ids; getString turns them into text. The button is
                // enabled only while the state says the data is valid.
                loginButton.setEnabled(loginFormState.isDataValid());
                if (loginFormState.getUsernameError() != null) {
                    usernameEditText.setError(getString(loginFormState.getUsernameError()));
                }
                if (loginFormState.getPasswordError() != null) {
                    passwordEditText.setError(getString(loginFormState.getPasswordError()));
                }
            }
        });

        loginViewModel.getLoginResult().observe(this, new Observer<LoginResult>() {
            @Override
            public void onChanged(LoginResult loginResult) {
                // Enabled again on every result, so a failed attempt can be retried.
                loginButton.setEnabled(true);
                if (loginResult.getError() != null) {
                    MyApplication.showToast(loginResult.getError());
                }
                if (loginResult.getSuccess() != null) {
                    // login() has saved the login: take it as the app's login and open the main screen
                    LoginUtil.checkLogined(new LoginBean());
                    startActivity(new Intent(LoginActivity.this, MainActivity.class));
                    finish();
                }
            }
        });

        // Only afterTextChanged does work. Both fields share this watcher, so each edit checks the
        // two texts together.
        TextWatcher afterTextChangedListener = new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                loginViewModel.loginDataChanged(usernameEditText.getText().toString(),
                        passwordEditText.getText().toString());
            }
        };
        usernameEditText.addTextChangedListener(afterTextChangedListener);
        passwordEditText.addTextChangedListener(afterTextChangedListener);

        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Disabled before the request, so a second tap cannot send another one before the
                // result arrives.
                loginButton.setEnabled(false);
                loginViewModel.login(usernameEditText.getText().toString(),
                        passwordEditText.getText().toString());
            }
        });
    }
}
