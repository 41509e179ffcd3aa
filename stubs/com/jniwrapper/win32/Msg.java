// Stand-in for the Windows MSG structure.
package com.jniwrapper.win32;

import com.jniwrapper.UInt;
import com.jniwrapper.win32.ui.Wnd;

public class Msg
{
    private final Wnd  wnd;
    private final UInt message;
    private final long wParam;
    private final long lParam;
    /**
     * Wall-clock time taken at construction here; the Windows MSG time counts from system start.
     */
    private final long time = System.currentTimeMillis();

    public Msg(Wnd wnd, int message, long wParam, long lParam)
    {
        this.wnd = wnd;
        this.message = new UInt(message);
        this.wParam = wParam;
        this.lParam = lParam;
    }

    public Wnd getWnd()
    {
        return wnd;
    }

    public UInt getMessage()
    {
        return message;
    }

    public long getWParam()
    {
        return wParam;
    }

    public long getTime()
    {
        return time;
    }
}
