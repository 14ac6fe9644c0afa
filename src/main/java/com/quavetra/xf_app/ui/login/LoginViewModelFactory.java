/*
 * Supplies the ViewModelProvider with LoginViewModel instances wired to the LoginRepository
 * obtained for a new LoginDataSource, since LoginViewModel has no no-argument constructor.
 */
package com.quavetra.xf_app.ui.login;

import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import com.quavetra.xf_app.data.LoginDataSource;
import com.quavetra.xf_app.data.LoginRepository;

/**
 * ViewModel provider factory to instantiate LoginViewModel.
 * Required given LoginViewModel has a non-empty constructor
 */

/**
 * 登录界面，传递到对应的VIEWMODEL
 */
public class LoginViewModelFactory implements ViewModelProvider.Factory {

    @Override
    public <T extends ViewModel> T create(Class<T> modelClass) {
        // This is also true when asked for a supertype such as ViewModel itself; any unrelated
        // class is rejected.
        if (modelClass.isAssignableFrom(LoginViewModel.class)) {
            return (T) new LoginViewModel(
                LoginRepository.getInstance(new LoginDataSource())
            );
        } else {
            throw new IllegalArgumentException("Unknown ViewModel class");
        }
    }

}
