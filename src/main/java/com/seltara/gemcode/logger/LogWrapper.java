package com.seltara.gemcode.logger;

/**
 * Prints each message to android.util.Log, then hands it on to the next node.
 */
public class LogWrapper implements LogNode {

    private LogNode mNext;

    public void setNext(LogNode node) {
        mNext = node;
    }

    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        String useMsg = msg == null ? "" : msg;
        if (tr != null) {
            useMsg += "\n" + android.util.Log.getStackTraceString(tr);
        }
        android.util.Log.println(priority, tag, useMsg);

        if (mNext != null) {
            mNext.println(priority, tag, msg, tr);
        }
    }
}
