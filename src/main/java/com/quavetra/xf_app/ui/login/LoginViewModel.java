/*
 * Drives the login screen through two LiveData streams: loginFormState reports input validation as
 * the user types, and loginResult reports the outcome of the login request. login sends the phone
 * and password through MyHttp. On success it saves the returned user with LoginUtil before
 * publishing the display name, and failures map to one of two error strings.
 */
package com.quavetra.xf_app.ui.login;

import android.util.Patterns;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.alibaba.fastjson.JSON;
import com.quavetra.xf_app.R;
import com.quavetra.xf_app.api.API;
import com.quavetra.xf_app.api.HttpRespResultError;
import com.quavetra.xf_app.api.MyHttp;
import com.quavetra.xf_app.data.LoginRepository;
import com.quavetra.xf_app.data.model.LoggedInUser;

/**
 * 登录功能中，View与数据交互的类
 */
public class LoginViewModel extends ViewModel {

    private MutableLiveData<LoginFormState> loginFormState = new MutableLiveData<>();
    private MutableLiveData<LoginResult> loginResult = new MutableLiveData<>();
    private LoginRepository loginRepository;

    LoginViewModel(LoginRepository loginRepository) {
        this.loginRepository = loginRepository;
    }

    LiveData<LoginFormState> getLoginFormState() {
        return loginFormState;
    }

    LiveData<LoginResult> getLoginResult() {
        return loginResult;
    }

    public void login(String userphone, String password) {
        LoginBean loginParam = new LoginBean();
        loginParam.setPhone(userphone);
        loginParam.setPassword(password);

        MyHttp.callApi(API.URL_LOGIN, loginParam, new MyHttp.Callback() {
            @Override
            protected void onGood(String resp) {
                // The response body is parsed as a LoginBean, and that parsed bean is what gets
                // persisted and turned into the display name.
                final LoginBean loginResp = JSON.parseObject(resp, LoginBean.class);
                // 保存登录信息到本地
                LoginUtil.saveLoginInfo(loginResp);

                LoggedInUser user = new LoggedInUser(loginResp.getPhone(), loginResp.getName());
                loginResult.setValue(new LoginResult(new LoggedInUserView(user.getDisplayName())));
            }

            @Override
            protected void onFail(Exception e) {
                // An HttpRespResultError is reported as a wrong password; any other exception gets
                // the generic login_exception message.
                if (e instanceof HttpRespResultError) {
                    loginResult.setValue(new LoginResult(R.string.login_wrong_pass));
                }
                else {
                    loginResult.setValue(new LoginResult(R.string.login_exception));
                }
            }
        });

    }

    public void loginDataChanged(String username, String password) {
        // The username is checked first, so when both fields are bad only the username error is
        // shown.
        if (!isUserNameValid(username)) {
            loginFormState.setValue(new LoginFormState(R.string.invalid_username, null));
        } else if (!isPasswordValid(password)) {
            loginFormState.setValue(new LoginFormState(null, R.string.invalid_password));
        } else {
            loginFormState.setValue(new LoginFormState(true));
        }
    }

    // A placeholder username validation check
    private boolean isUserNameValid(String username) {
        if (username == null) {
            return false;
        }
        // Without an "@", any non-blank text passes, such as a phone number; with one, the whole
        // string must match the email pattern.
        if (username.contains("@")) {
            return Patterns.EMAIL_ADDRESS.matcher(username).matches();
        } else {
            return !username.trim().isEmpty();
        }
    }

    // A placeholder password validation check
    private boolean isPasswordValid(String password) {
        // At least six characters are needed after trimming: " abcde " trims to five and fails,
        // while "abcdef" passes.
        return password != null && password.trim().length() > 5;
    }
}
