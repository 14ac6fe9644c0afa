/*
 * Sends each API call as a JSON POST through Ion and sorts the reply into success, expired login
 * or failure. callApi serializes the request object, adds the logged-in user's phone and token
 * headers and hands the reply to a Callback subclass. Callback.onCompleted checks for a transport
 * error first, then the HTTP status, then parses the body as CommonResponse. Only an accepted body
 * reaches onGood. Every other outcome reaches onFail, except an invalid token. config turns off
 * the default Ion instance's response cache and limits its logging to errors.
 */
package com.quavetra.xf_app.api;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.koushikdutta.async.future.FutureCallback;
import com.koushikdutta.ion.Ion;
import com.koushikdutta.ion.Response;
import com.quavetra.xf_app.MyApplication;
import com.quavetra.xf_app.R;
import com.quavetra.xf_app.ui.login.MyUtil;

public class MyHttp {

    public static void config() {
        Ion.getDefault(MyApplication.getContext())
                .configure()
                .setLogging("http", Log.ERROR)
                .getResponseCache().setCaching(false);
    }

    /**
     * Subclasses supply onGood and onFail; onCompleted decides which one runs, and runs neither
     * for an invalid token.
     */
    public static abstract class Callback implements FutureCallback<Response<String>> {

        @Override
        public void onCompleted(Exception e, Response<String> result) {
            if (e == null) {
                // Only status 200 is parsed; any other code, e.g. 500, goes to onFail as an
                // exception with the message "resp_code: 500".
                if (result.getHeaders().code() == 200) {
                    try {
                        // The body is parsed as CommonResponse only to read its status; onGood
                        // still gets the raw string, so a subclass can parse it into a richer
                        // response type.
                        CommonResponse commonResponse = JSON.parseObject(result.getResult(), CommonResponse.class);
                        if (commonResponse == null) {
                            throw new HttpRespResultError("null");
                        }

                        if (commonResponse.isOk()) {
                            // An exception thrown by onGood is caught below and passed to onFail,
                            // so a subclass's parse error also ends as a failure.
                            onGood(result.getResult());
                            return;
                        } else if (commonResponse.isTokeInvalid()) {
                            MyApplication.showToast(R.string.login_token_expired);
                            MyApplication.logout();
                            MyApplication.openLoginActivity();
                            return;
                        } else {
                            // Any other status becomes an exception whose message is the server's
                            // result text, which the catch below hands to onFail.
                            throw new HttpRespResultError(commonResponse.getResult());
                        }
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        onFail(ex);
                    }
                } else {
                    MyUtil.log.e("http response code: " + result.getHeaders().code());
                    onFail(new Exception("resp_code: " + result.getHeaders().code()));
                }
            } else {
                MyUtil.log.e("http exception: " + e.getMessage() + "\n" + result);
                onFail(e);
            }
        }

        protected abstract void onGood(String result) throws Exception;

        protected abstract void onFail(Exception e);
    }

    /**
     * A null object sends an empty body; when no one is logged in, both the phone and token
     * headers are sent as empty strings.
     */
    public static void callApi(String api, Object object, Callback callback) {
        String param = "";
        if (object != null) {
            param = JSONObject.toJSONString(object);
        }

        Ion.with(MyApplication.getContext())
                .load("POST", API.PREFIX + api)
                .addHeader("phone", MyApplication.getLoginBean() == null ? "" : MyApplication.getLoginBean().getPhone())
                .addHeader("token", MyApplication.getLoginBean() == null ? "" : MyApplication.getLoginBean().getToken())
                .noCache()
                .setTimeout(API.TIMEOUT)
                .setStringBody(param)
                .asString()
                .withResponse()
                .setCallback(callback);
    }

}
