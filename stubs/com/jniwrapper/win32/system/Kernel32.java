// Stand-in for kernel32: a thread's id is its Java thread id.
package com.jniwrapper.win32.system;

public class Kernel32
{
    public static int getCurrentThreadId()
    {
        return (int)Thread.currentThread().getId();
    }
}
