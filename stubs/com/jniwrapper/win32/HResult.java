// Stand-in for the native-wrapper library's HRESULT value.
package com.jniwrapper.win32;

public class HResult
{
    private final int value;

    public HResult(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
