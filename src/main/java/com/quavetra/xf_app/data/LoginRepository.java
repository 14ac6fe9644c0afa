/*
 * Creates one LoginRepository lazily, with the data source of the first getInstance call; later
 * calls return the same instance and ignore their argument.
 */
package com.quavetra.xf_app.data;

/**
 * Single instance that holds the login data source.
 */
public class LoginRepository {

    private static volatile LoginRepository instance;

    private LoginDataSource dataSource;

    private LoginRepository(LoginDataSource dataSource) {
        this.dataSource = dataSource;
    }

    public static LoginRepository getInstance(LoginDataSource dataSource) {
        if (instance == null) {
            instance = new LoginRepository(dataSource);
        }
        return instance;
    }
}
