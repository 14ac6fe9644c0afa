package com.quavetra.xf_app.api;

/**
 * Every answer of the API carries a result: API.OK, API.BAD_TOKEN or an error text.
 */
public class CommonResponse {

    private String result;

    public String getResult() {
        return result;
    }

    public void setResult(String result) {
        this.result = result;
    }

    public boolean isOk() {
        return API.OK.equals(result);
    }

    public boolean isTokeInvalid() {
        return API.BAD_TOKEN.equals(result);
    }
}
