// Stand-in for the native-wrapper library's listener of a window's messages.
package com.jniwrapper.win32.ui;

import com.jniwrapper.win32.Msg;

public interface WindowMessageListenerEx
{
    /** @return true when the message is handled and goes no further */
    boolean onMessage(Msg msg);
}
