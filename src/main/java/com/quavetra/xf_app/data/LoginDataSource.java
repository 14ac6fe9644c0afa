package com.quavetra.xf_app.data;

/**
 * Where the login comes from; the request itself goes through MyHttp in LoginViewModel.login.
 */
public class LoginDataSource {
}
