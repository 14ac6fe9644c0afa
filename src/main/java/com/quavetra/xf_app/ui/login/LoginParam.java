/*
 * Carries a phone and password set by the constructor, plus a token left empty.
 */
package com.quavetra.xf_app.ui.login;

public class LoginParam {
    public String userphone = "";//phone
    public String password = "";
    public String token = "";

    public LoginParam(String userphone, String password) {
        this.userphone = userphone;
        this.password = password;
    }

}
