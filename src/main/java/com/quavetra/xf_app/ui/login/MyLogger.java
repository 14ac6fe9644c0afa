/*
 * Wraps android.util.Log so every message goes out under the "[xf]" tag, prefixed with the calling
 * thread, file, line and method. Instances differ only in the prefix string held in mClassName,
 * and kLog and jLog lazily create one instance each. Each logging method asks getFunctionName for
 * the caller's location and falls back to the bare message when none is found.
 */
package com.quavetra.xf_app.ui.login;

import android.util.Log;

import java.util.Hashtable;

public class MyLogger {
    private static final int logLevel = 2;
    private static final boolean logFlag = true;
    public static final String tag = "[xf]";
    private final static String QHB = "@xf@ ";
    private final static String Another = "@another@ ";

    private String mClassName = "";
    private static MyLogger klog = null;
    private static MyLogger jlog = null;
    private static Hashtable<String, MyLogger> sLoggerTable = new Hashtable<String, MyLogger>();

    private MyLogger(String className) {
        mClassName = className;
    }

    /**
     * Returns one cached instance per name from sLoggerTable, creating and storing it on first
     * request.
     */
    private static MyLogger getLogger(String className) {
        MyLogger logger = sLoggerTable.get(className);
        if (logger == null) {
            logger = new MyLogger(className);
            sLoggerTable.put(className, logger);
        }
        return logger;
    }

    public static MyLogger kLog() {
        if (klog == null) {
            klog = new MyLogger(Another);
        }
        return klog;
    }

    public static MyLogger jLog() {
        if (jlog == null) {
            jlog = new MyLogger(QHB);
        }
        return jlog;
    }

    private String getFunctionName() {
        // Native frames, java.lang.Thread frames from getStackTrace itself, and this class's own
        // frames are skipped, so the first remaining frame belongs to the logger's caller.
        StackTraceElement[] sts = Thread.currentThread().getStackTrace();
        if (sts == null) {
            return null;
        }
        for (StackTraceElement st : sts) {
            if (st.isNativeMethod()) {
                continue;
            }
            if (st.getClassName().equals(Thread.class.getName())) {
                continue;
            }
            if (st.getClassName().equals(getClass().getName())) {
                continue;
            }
            // For example, a jLog call from loadLoginInfo on the main thread yields "@xf@ [ main:
            // LoginUtil.java:N loadLoginInfo ]".
            return mClassName + "[ " + Thread.currentThread().getName() + ": "
                    + st.getFileName() + ":" + st.getLineNumber() + " "
                    + st.getMethodName() + " ]";
        }
        return null;
    }

    public void i(Object obj) {
        String func = getFunctionName();
        if (func != null) {
            Log.i(tag, func + " - " + obj);
        } else {
            Log.i(tag, obj.toString());
        }
    }

    public void d(Object obj) {
        String func = getFunctionName();
        if (func != null) {
            Log.d(tag, func + " - " + obj);
        } else {
            Log.d(tag, obj.toString());
        }
    }

    public void v(Object obj) {
        String func = getFunctionName();
        if (func != null) {
            Log.v(tag, func + " - " + obj);
        } else {
            Log.v(tag, obj.toString());
        }
    }

    public void w(Object obj) {
        String func = getFunctionName();
        if (func != null) {
            Log.w(tag, func + " - " + obj);
        } else {
            Log.w(tag, obj.toString());
        }
    }

    public void e(Object obj) {
        String func = getFunctionName();
        if (func != null) {
            Log.e(tag, func + " - " + obj);
        } else {
            Log.e(tag, obj.toString());
        }
    }
    /**
     * Logs the exception with its stack trace but without the caller location.
     */
    public void e(Exception e) {
        Log.e(tag, "error", e);
    }



    public void e(String msg, Throwable tr) {
        {
            String func = getFunctionName();
            // The thread name, prefix and caller location are embedded in the message, and Log.e
            // appends tr's stack trace.
            Log.e(tag, "{Thread:" + Thread.currentThread().getName() + "}"
                    + "[" + mClassName + func + ":] " + msg + "\n", tr);
        }
    }
}
