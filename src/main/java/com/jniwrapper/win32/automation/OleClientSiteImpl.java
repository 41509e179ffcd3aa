/*
 * A client site that gives an OLE object the container's window as parent. It records the in-place
 * and UI-active objects the object reports and clears them as the object deactivates. Both
 * references are volatile because the loop thread writes them while other threads read them.
 * release marks the site dead, which isNull then reports, and drops both references.
 */
package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.ole.IOleClientSite;
import com.jniwrapper.win32.ole.IOleInPlaceObject;
import com.jniwrapper.win32.ole.impl.IOleInPlaceActiveObjectImpl;
import com.jniwrapper.win32.ui.Wnd;

/**
 * The container's client site: gives the object its parent window and keeps what the object
 * reports as it activates in place, becomes UI-active and deactivates.
 */
public class OleClientSiteImpl implements IOleClientSite
{
    private final OleContainer                   container;
    private volatile IOleInPlaceObject           inPlaceObject;
    private volatile IOleInPlaceActiveObjectImpl activeObject;
    private volatile boolean                     released = false;

    public OleClientSiteImpl(OleContainer container)
    {
        this.container = container;
    }

    public Wnd getWindow()
    {
        // A new Wnd is built from the container's current handle on every call, so a recreated
        // window is picked up.
        return new Wnd(container.getWindowHandle());
    }

    public void onInPlaceActivate(IOleInPlaceObject inPlaceObject)
    {
        this.inPlaceObject = inPlaceObject;
    }

    public void onUIActivate(IOleInPlaceActiveObjectImpl activeObject)
    {
        this.activeObject = activeObject;
    }

    public void onUIDeactivate()
    {
        activeObject = null;
    }

    public void onInPlaceDeactivate()
    {
        // Leaving in-place activation also ends UI activation, so both references are cleared, not
        // just the in-place one.
        inPlaceObject = null;
        activeObject = null;
    }

    /** @return the in-place object while the object is active in place, else null */
    public IOleInPlaceObject h()
    {
        return inPlaceObject;
    }

    /** @return the in-place active object while the object is UI-active, else null */
    public IOleInPlaceActiveObjectImpl f()
    {
        return activeObject;
    }

    public boolean isNull()
    {
        return released;
    }

    public void release()
    {
        // The flag is set before the references are dropped, so isNull already reports true while
        // they are cleared.
        released = true;
        onInPlaceDeactivate();
    }
}
