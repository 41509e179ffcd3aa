// Stand-in for the native-wrapper library's reference to an OLE object: it hands each call on to
// the object until it is released.
package com.jniwrapper.win32.ole.impl;

import com.jniwrapper.win32.Size;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.ole.IOleClientSite;
import com.jniwrapper.win32.ole.IOleObject;
import com.jniwrapper.win32.ui.Wnd;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class IOleObjectImpl implements IOleObject
{
    private volatile IOleObject object;

    public IOleObjectImpl(IOleObject object)
    {
        this.object = object;
    }

    public boolean isNull()
    {
        return (object == null) || object.isNull();
    }

    public void release()
    {
        // Only the reference is dropped here, while the real release calls IUnknown::Release;
        // later calls on this stub throw NullPointerException.
        object = null;
    }

    public void setClientSite(IOleClientSite site)
    {
        object.setClientSite(site);
    }

    public void doVerb(int verb, IOleClientSite site, Wnd parent, Rectangle position)
    {
        object.doVerb(verb, site, parent, position);
    }

    public void close()
    {
        object.close();
    }

    public CLSID getUserClassID()
    {
        return object.getUserClassID();
    }

    public Size getExtent()
    {
        return object.getExtent();
    }

    public void draw(Graphics graphics, Rectangle bounds)
    {
        object.draw(graphics, bounds);
    }

    public void save(String path)
    {
        object.save(path);
    }

    public void save(OutputStream stream) throws IOException
    {
        object.save(stream);
    }

    public void load(InputStream stream) throws IOException
    {
        object.load(stream);
    }
}
