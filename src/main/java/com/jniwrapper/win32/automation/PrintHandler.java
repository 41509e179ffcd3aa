/*
 * Callback contract through which an OleContainer asks its embedding program whether the document
 * is in print preview.
 */
package com.jniwrapper.win32.automation;

/**
 * Implemented by the embedding program: tells an OleContainer whether its document is in print
 * preview.
 */
public interface PrintHandler
{
    void setContainer(OleContainer container);

    boolean isInPrintPreview();
}
