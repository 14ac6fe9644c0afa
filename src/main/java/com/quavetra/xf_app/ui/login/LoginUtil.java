/*
 * Stores the logged-in user's details in the private "user" SharedPreferences file and reads them
 * back. Saving writes each field plus the current day as token_time, and loading rebuilds a
 * LoginBean from those keys. checkLogined accepts a saved session only when phone and token are
 * present and token_time is within 31 days. It then copies the values into the caller's bean and
 * marks MyApplication as logged in.
 */
package com.quavetra.xf_app.ui.login;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;

import com.quavetra.xf_app.MyApplication;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LoginUtil {
    private static final String TAG = "LoginUtil";

    public static void saveLoginInfo(LoginBean bean) {
        SharedPreferences userinfo = MyApplication.getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userinfo.edit();
        editor.putString("phone", bean.getPhone());
        editor.putString("name", bean.getName());
        editor.putString("token", bean.getToken());
        // Only the calendar day is kept, so loadLoginInfo parses it back as midnight of that day
        // in the default time zone, and checkLogined measures the session's age from there.
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        editor.putString("token_time", df.format(new Date()));
        editor.putString("dptCode", bean.getDptCode());
        editor.putString("dptName", bean.getDptName());
        editor.putBoolean("isAdmin", bean.isAdmin());
        editor.commit();
    }
    public static void saveMyName(String name) {
        SharedPreferences userinfo = MyApplication.getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userinfo.edit();
        editor.putString("name", name);
        editor.commit();
    }

    public static void clearLoginInfo() {
        SharedPreferences userinfo = MyApplication.getContext().getSharedPreferences("user", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = userinfo.edit();
        editor.clear();
        editor.commit();
    }

    public static LoginBean loadLoginInfo(Context context) {
        LoginBean bean = new LoginBean();
        try {
            SharedPreferences userinfo = context.getSharedPreferences("user", Context.MODE_PRIVATE);
            bean.setPhone(userinfo.getString("phone", ""));
            bean.setName(userinfo.getString("name", ""));
            bean.setToken(userinfo.getString("token", ""));
            bean.setDptCode(userinfo.getString("dptCode", ""));
            bean.setDptName(userinfo.getString("dptName", ""));
            bean.setAdmin(userinfo.getBoolean("isAdmin", false));

            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
            // A missing token_time falls back to a day long past, so checkLogined rejects such a
            // session as expired even when phone and token exist.
            Date date = df.parse(userinfo.getString("token_time", "2000-01-01"));
            bean.setTokenTime(date);

            MyUtil.log.v("load login info: " + bean);
            if (!TextUtils.isEmpty(bean.getPhone()) && !TextUtils.isEmpty(bean.getToken())) {
            }

        } catch (Exception e) {
            e.printStackTrace();
            // Any failure, such as an unparsable token_time, discards the partly filled bean and
            // returns a freshly constructed one.
            bean = new LoginBean();
        }
        return bean;
    }

    public static boolean checkLogined(LoginBean bean) {
        LoginBean load_info = loadLoginInfo(MyApplication.getContext());
        if (TextUtils.isEmpty(load_info.getPhone()) || TextUtils.isEmpty(load_info.getToken())) {
            return false;
        } else {
            Date cur_date = new Date();
            // 31 days in milliseconds: 31 × 24 × 3600 × 1000 = 2,678,400,000, which is above the
            // int maximum, so the L suffix is needed to keep the product in long arithmetic.
            long interval = 31L * 24 * 3600 * 1000;
            if (cur_date.getTime() - load_info.getTokenTime().getTime() > interval) {
                MyApplication.showToast("超过一个月未输入密码，请重新登录");
                return false;
            }

            bean.setPhone(load_info.getPhone());
            bean.setName(load_info.getName());
            bean.setToken(load_info.getToken());
            bean.setDptCode(load_info.getDptCode());
            bean.setDptName(load_info.getDptName());
            bean.setTokenTime(load_info.getTokenTime());
            bean.setAdmin(load_info.isAdmin());

            // MyApplication receives load_info itself, while the caller's bean only gets a
            // field-by-field copy.
            MyApplication.setLoginBean(load_info);
            MyApplication.setLogined(true);

            Log.d("xxx","load login info ok: "+load_info.toString());
            return true;
        }
    }
}
