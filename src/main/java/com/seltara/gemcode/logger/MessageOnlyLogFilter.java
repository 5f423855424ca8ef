package com.seltara.gemcode.logger;

/**
 * Strips priority, tag and throwable, and hands the message text alone on to the next node.
 */
public class MessageOnlyLogFilter implements LogNode {

    private LogNode mNext;

    public void setNext(LogNode node) {
        mNext = node;
    }

    @Override
    public void println(int priority, String tag, String msg, Throwable tr) {
        if (mNext != null) {
            mNext.println(Log.INFO, null, msg, null);
        }
    }
}
