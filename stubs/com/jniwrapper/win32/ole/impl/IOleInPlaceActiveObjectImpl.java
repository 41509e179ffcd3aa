// Stand-in for the native-wrapper library's reference to an in-place active OLE object; a stand-in
// server object is its own.
package com.jniwrapper.win32.ole.impl;

import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.Msg;

public abstract class IOleInPlaceActiveObjectImpl
{
    public boolean isNull()
    {
        // Always false in this stub, whereas a real reference reports whether its interface
        // pointer is null.
        return false;
    }

    /** @return S_OK (0) when the message is one of the object's accelerators, else S_FALSE (1) */
    public abstract HResult translateAccelerator(Msg msg);
}
