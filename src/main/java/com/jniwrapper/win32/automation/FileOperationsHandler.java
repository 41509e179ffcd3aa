/*
 * Callback contract through which an OleContainer reports its owner and each document it saves to
 * a file.
 */
package com.jniwrapper.win32.automation;

import java.io.File;

/**
 * Implemented by the embedding program: told when an OleContainer has saved its document.
 */
public interface FileOperationsHandler
{
    void setContainer(OleContainer container);

    void documentSaved(File file);
}
