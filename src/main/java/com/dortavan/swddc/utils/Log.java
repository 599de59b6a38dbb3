/*
 * Wraps android.util.Log under one fixed tag and prefixes each message with the calling class and
 * method, giving text such as "Foo.bar(): msg". Each level has a plain form and a form that also
 * logs a throwable.
 */
package com.dortavan.swddc.utils;

public class Log
{
    protected static final String TAG = "drivermate";
    
    protected static String buildMessage(String msg)
    {
        // Index 2 skips buildMessage and the one-level wrapper below it and lands on that
        // wrapper's caller; calling buildMessage from any other call depth reports the wrong
        // frame.
        StackTraceElement caller = new Throwable().fillInStackTrace().getStackTrace()[2];
        
        return caller.getClassName() + "." + caller.getMethodName() + "(): " + msg;
    }
    
    public static void d(String msg)
    {
        android.util.Log.d(TAG, buildMessage(msg));
    }
    
    public static void d(String msg, Throwable t)
    {
        android.util.Log.d(TAG, buildMessage(msg), t);
    }
    
    public static void e(String msg)
    {
        android.util.Log.e(TAG, buildMessage(msg));
    }
    
    public static void e(String msg, Throwable t)
    {
        android.util.Log.e(TAG, buildMessage(msg), t);
    }
    
    public static void i(String msg)
    {
        android.util.Log.i(TAG, buildMessage(msg));
    }
    
    public static void i(String msg, Throwable t)
    {
        android.util.Log.i(TAG, buildMessage(msg), t);
    }
    
    public static void v(String msg)
    {
        android.util.Log.v(TAG, buildMessage(msg));
    }
    
    public static void v(String msg, Throwable t)
    {
        android.util.Log.v(TAG, buildMessage(msg), t);
    }
    
    public static void w(String msg)
    {
        android.util.Log.w(TAG, buildMessage(msg));
    }
    
    public static void w(String msg, Throwable t)
    {
        android.util.Log.w(TAG, buildMessage(msg), t);
    }
    
    public static void w(Throwable t)
    {
        // Logs only the caller prefix together with the throwable.
        android.util.Log.w(TAG, buildMessage(""), t);
    }
}
