// Stand-in for the native-wrapper library's CLSID: a GUID read from its string form.
package com.jniwrapper.win32.com.types;

import java.util.UUID;

public class CLSID
{
    private final UUID guid;

    public CLSID(String value)
    {
        guid = UUID.fromString(value.replaceAll("[{}]", ""));
    }

    public boolean equals(Object other)
    {
        return (other instanceof CLSID) && guid.equals(((CLSID)other).guid);
    }

    public int hashCode()
    {
        return guid.hashCode();
    }

    public String toString()
    {
        return "{" + guid.toString().toUpperCase() + "}";
    }
}
