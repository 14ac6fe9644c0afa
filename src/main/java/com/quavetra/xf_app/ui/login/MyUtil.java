/*
 * Shares the jLog logger as static field log for other classes.
 */
package com.quavetra.xf_app.ui.login;

public class MyUtil {
    static public MyLogger log = MyLogger.jLog();
}
