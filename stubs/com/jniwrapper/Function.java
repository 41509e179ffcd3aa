// Stand-in for the native-wrapper library's handle of a native function: here a Java body.
package com.jniwrapper;

public abstract class Function
{
    public abstract Object invoke(Object returnValue, Object first, Object second);
}
