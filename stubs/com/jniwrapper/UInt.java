// Stand-in for the native-wrapper library's unsigned int parameter: a plain value holder.
package com.jniwrapper;

public class UInt
{
    private final long value;

    public UInt(long value)
    {
        this.value = value;
    }

    public long getValue()
    {
        return value;
    }
}
