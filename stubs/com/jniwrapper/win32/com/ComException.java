// Stand-in for the native-wrapper library's COM error: a failed HRESULT.
package com.jniwrapper.win32.com;

public class ComException extends RuntimeException
{
    private final int hresult;

    public ComException(int hresult)
    {
        super("COM error 0x" + Integer.toHexString(hresult));
        this.hresult = hresult;
    }

    public int getHResult()
    {
        return hresult;
    }
}
