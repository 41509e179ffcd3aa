// Stand-in for the native-wrapper library's enumeration base: a plain value holder.
package com.jniwrapper.util;

public abstract class EnumItem
{
    private final int value;

    protected EnumItem(int value)
    {
        this.value = value;
    }

    public int getValue()
    {
        return value;
    }
}
