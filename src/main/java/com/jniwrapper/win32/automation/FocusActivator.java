/*
 * A window message listener that runs the object's primary verb through the container. It does so
 * when the container's window gets WM_SETFOCUS, the mode is GetFocus, and a live object exists.
 */
package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.Msg;
import com.jniwrapper.win32.ole.impl.IOleObjectImpl;
import com.jniwrapper.win32.ui.WindowMessageListenerEx;

/**
 * Listens to the container's window: in AutoActivateMode.GetFocus, the window getting the focus
 * runs the object's primary verb.
 */
class FocusActivator implements WindowMessageListenerEx
{
    private final OleContainer container;

    FocusActivator(OleContainer container)
    {
        this.container = container;
    }

    public boolean onMessage(Msg msg)
    {
        IOleObjectImpl object = container.getOleObject();
        // The object is read once into a local, so the null and isNull checks and the verb refer
        // to the same object.
        if ((msg.getMessage().getValue() == 7) // WM_SETFOCUS
            && container.getAutoActivateMode().equals(OleContainer.AutoActivateMode.GetFocus)
            && (object != null) && !object.isNull())
        {
            container.doVerb(0); // OLEIVERB_PRIMARY
        }
        // Returning false never consumes the message, so the focus message still reaches its
        // window.
        return false;
    }
}
