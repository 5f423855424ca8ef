/*
 * Declares a single log sink taking a priority, tag, message and throwable.
 */
package com.seltara.gemcode.logger;

public interface LogNode {
    public void println(int priority, String tag, String msg, Throwable tr);
}
