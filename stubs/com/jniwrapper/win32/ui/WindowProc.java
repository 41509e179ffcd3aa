// Stand-in for a substituted window procedure: while substituted, the window's messages reach its
// listeners before the window's own handling.
package com.jniwrapper.win32.ui;

import com.jniwrapper.win32.Msg;

import java.util.ArrayList;
import java.util.List;

public class WindowProc
{
    private final Wnd  wnd;
    private final List listeners = new ArrayList();

    public WindowProc(Wnd wnd)
    {
        this.wnd = wnd;
    }

    public synchronized void addMessageListener(WindowMessageListenerEx listener)
    {
        listeners.add(listener);
    }

    public synchronized void removeMessageListener(WindowMessageListenerEx listener)
    {
        listeners.remove(listener);
    }

    public void substitute()
    {
        wnd.setProc(this);
    }

    public void restoreNative()
    {
        wnd.setProc(null);
    }

    public synchronized void dispose()
    {
        listeners.clear();
    }

    boolean handle(Msg msg)
    {
        Object[] current;
        synchronized (this)
        {
            current = listeners.toArray();
        }
        for (int i = 0; i < current.length; i++)
        {
            if (((WindowMessageListenerEx)current[i]).onMessage(msg))
            {
                return true;
            }
        }
        return false;
    }
}
