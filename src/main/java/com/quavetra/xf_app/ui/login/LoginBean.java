/*
 * Bean for the login: phone and password are sent, and the name, token, token time, department
 * code and name, and admin flag come back in the answer. Getter and setter pairs let fastjson fill
 * it, as AppTest.login does.
 */
package com.quavetra.xf_app.ui.login;

import java.util.Date;

/**
 * The login sent to login/ (phone, password) and the one it answers, kept by LoginUtil.
 */
public class LoginBean {
    /**
     * The strings start empty, not null, except password; tokenTime stays null until it is set.
     */
    private String phone = "";
    private String password;
    private String name = "";
    private String token = "";
    private Date tokenTime;
    private String dptCode = "";
    private String dptName = "";
    /**
     * false until the login answer sets it.
     */
    private boolean admin;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    public Date getTokenTime() {
        return tokenTime;
    }

    public void setTokenTime(Date tokenTime) {
        this.tokenTime = tokenTime;
    }

    public String getDptCode() {
        return dptCode;
    }

    public void setDptCode(String dptCode) {
        this.dptCode = dptCode;
    }

    public String getDptName() {
        return dptName;
    }

    public void setDptName(String dptName) {
        this.dptName = dptName;
    }

    public boolean isAdmin() {
        return admin;
    }

    public void setAdmin(boolean admin) {
        this.admin = admin;
    }
}
