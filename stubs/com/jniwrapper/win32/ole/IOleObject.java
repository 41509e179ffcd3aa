// Stand-in for the OLE document object interface. The calls of IPersistFile, IPersistStream and
// IViewObject that a container makes are merged into it; the extent is in HIMETRIC (0.01 mm).
package com.jniwrapper.win32.ole;

import com.jniwrapper.win32.Size;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.ui.Wnd;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public interface IOleObject
{
    boolean isNull();

    void setClientSite(IOleClientSite site);

    void doVerb(int verb, IOleClientSite site, Wnd parent, Rectangle position);

    void close();

    CLSID getUserClassID();

    Size getExtent();

    void draw(Graphics graphics, Rectangle bounds);

    void save(String path);

    void save(OutputStream stream) throws IOException;

    void load(InputStream stream) throws IOException;
}
