// Stand-in for the OLE in-place object interface.
package com.jniwrapper.win32.ole;

import com.jniwrapper.win32.ui.Wnd;

import java.awt.Rectangle;

public interface IOleInPlaceObject
{
    boolean isNull();

    void inPlaceDeactivate();

    void uiDeactivate();

    void setObjectRects(Rectangle position, Rectangle clip);

    Wnd getWindow();
}
