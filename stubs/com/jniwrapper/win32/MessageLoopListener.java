// Stand-in for the native-wrapper library's message loop listener.
package com.jniwrapper.win32;

public interface MessageLoopListener
{
    /** @return true when the message is consumed and must not be dispatched */
    boolean onMessage(Msg msg);
}
