// Stand-in for the OLE client site interfaces, IOleClientSite with IOleInPlaceSite merged in.
package com.jniwrapper.win32.ole;

import com.jniwrapper.win32.ole.impl.IOleInPlaceActiveObjectImpl;
import com.jniwrapper.win32.ui.Wnd;

public interface IOleClientSite
{
    Wnd getWindow();

    void onInPlaceActivate(IOleInPlaceObject inPlaceObject);

    void onUIActivate(IOleInPlaceActiveObjectImpl activeObject);

    void onUIDeactivate();

    void onInPlaceDeactivate();
}
