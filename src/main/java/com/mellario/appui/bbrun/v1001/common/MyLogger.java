/*
 * Wraps android.util.Log: each logger prefixes messages with "[V1001]" plus the given class name
 * and logs them under one shared tag.
 */
package com.mellario.appui.bbrun.v1001.common;

import android.util.Log;

/**
 * 控制logger输出的辅助类
 * 
 */
public class MyLogger {

    private String mClassName = "skymobipay";
    private static final String INFO_TAG = "skymobipay";
    private static final String WARN_TAG = "skymobipay";
    private static final String ERROR_TAG = "skymobipay";

    public MyLogger(String ClassName){
        this.mClassName = "[V1001]" + ClassName;
    }

    public static MyLogger getLogger(String ClassName) {
        return new MyLogger(ClassName);
    }

    public void info(String msg) {
        // The calling thread's id is appended, as in warn and error(String).
        Log.i(INFO_TAG, this.mClassName + msg + "[prcessid="+Thread.currentThread().getId()+"]");
    }
    
    public void warn(String msg) {
        Log.w(WARN_TAG, this.mClassName + msg + "[prcessid="+Thread.currentThread().getId()+"]");
    }
    
    public void error(String msg) { 
        Log.e(ERROR_TAG, this.mClassName + msg + "[prcessid="+Thread.currentThread().getId()+"]");
    }

    /**
     * No thread id here; Log.e gets the throwable and logs its stack trace.
     */
    public void error(String msg, Throwable tr) { 
        Log.e(ERROR_TAG, this.mClassName + msg, tr);
    }
}
