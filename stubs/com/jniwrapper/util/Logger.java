// Stand-in for the native-wrapper library's logger: hands on to java.util.logging.
package com.jniwrapper.util;

import java.util.logging.Level;

public class Logger
{
    private final java.util.logging.Logger log;

    private Logger(java.util.logging.Logger log)
    {
        this.log = log;
    }

    public static Logger getInstance(Class owner)
    {
        return new Logger(java.util.logging.Logger.getLogger(owner.getName()));
    }

    public void error(String message, Throwable t)
    {
        log.log(Level.SEVERE, message, t);
    }

    public void debug(String message, Throwable t)
    {
        log.log(Level.FINE, message, t);
    }
}
