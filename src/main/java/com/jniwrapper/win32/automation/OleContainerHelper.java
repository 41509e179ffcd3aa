/*
 * Performs a container's object lifecycle: creating, inserting, loading, saving, activating,
 * drawing and destroying the OLE object. The current object lives in f and its class in e. The
 * client site comes from clientSiteBuilder, and its in-place reference tells whether the object is
 * active in place. Every placement is computed by getObjectRect from the container's bounds, size
 * mode and the object's extent converted to pixels. The public methods are found and invoked by
 * name, so renaming them or changing their parameter types breaks those callers.
 */
package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.Size;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.ole.IOleClientSite;
import com.jniwrapper.win32.ole.IOleInPlaceObject;
import com.jniwrapper.win32.ole.IOleObject;
import com.jniwrapper.win32.ole.Ole32;
import com.jniwrapper.win32.ole.impl.IOleObjectImpl;
import com.jniwrapper.win32.ui.Wnd;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Does the OLE work of one container. Its public methods are called by name on the container's
 * message loop thread.
 */
class OleContainerHelper
{
    /**
     * HIMETRIC units are hundredths of a millimetre, so an inch is 2540 of them.
     */
    private static final int             HIMETRIC_PER_INCH = 2540;

    /** the path that saveCurrentDocument saves to */
    String                               b;
    /** the class of the current document */
    volatile CLSID                       e;
    /** the current object */
    volatile IOleObjectImpl              f;

    private final OleContainer           container;
    private final OleClientSiteBuilder   clientSiteBuilder;

    OleContainerHelper(OleContainer container)
    {
        this.container = container;
        clientSiteBuilder = new OleClientSiteBuilder(container);
    }

    OleClientSiteBuilder getClientSiteBuilder()
    {
        return clientSiteBuilder;
    }

    IOleClientSite getOleClientSite()
    {
        return clientSiteBuilder.i();
    }

    /** @return true while an object exists that is not active in place */
    boolean g()
    {
        IOleObjectImpl object = f;
        return (object != null) && !object.isNull() && (getInPlaceObject() == null);
    }

    private IOleInPlaceObject getInPlaceObject()
    {
        OleClientSiteImpl site = clientSiteBuilder.i();
        return (site == null) ? null : site.h();
    }

    public void createClientSiteInstance() throws Exception
    {
        // The builder keeps the new site, so getOleClientSite returns it from then on.
        clientSiteBuilder.createInstance();
    }

    public void create(CLSID clsid)
    {
        // setObject is applied to the created object without destroying any current one first.
        setObject(Ole32.oleCreate(clsid));
    }

    public void create(String progId)
    {
        create(Ole32.clsidFromProgID(progId));
    }

    public void create(File file)
    {
        setObject(Ole32.oleCreateFromFile(file));
    }

    public void insert(IOleObject object)
    {
        setObject(new IOleObjectImpl(object));
    }

    public void load(InputStream stream) throws Exception
    {
        // The new object is loaded before the old one is destroyed, so a stream that fails to load
        // leaves the current object and site untouched.
        IOleObjectImpl object = Ole32.oleLoadFromStream(stream);
        destroy();
        // destroy released the old site, so a fresh one is created before the object is given its
        // client site.
        createClientSiteInstance();
        setObject(object);
    }

    private void setObject(IOleObjectImpl object)
    {
        // The site is attached before the object is published in f, so readers never see the new
        // object without it.
        object.setClientSite(getOleClientSite());
        f = object;
        e = object.getUserClassID();
        container.repaint();
    }

    public void destroy()
    {
        IOleObjectImpl object = f;
        if (object == null)
        {
            return;
        }
        // The fields are cleared before close and release, so other threads see no object while it
        // shuts down.
        f = null;
        e = null;
        object.close();
        object.release();
        OleClientSiteImpl site = clientSiteBuilder.i();
        if (site != null)
        {
            // Releasing the site drops its in-place reference, so getInPlaceObject and
            // getObjectWindow return null afterwards.
            site.release();
        }
        container.repaint();
    }

    public void doVerb(Integer verb)
    {
        // The verb gets the rectangle from getObjectRect, so the size mode decides where the
        // object activates.
        f.doVerb(verb.intValue(), getOleClientSite(), new Wnd(container.getWindowHandle()), getObjectRect());
    }

    public void uiActivate()
    {
        doVerb(new Integer(-4)); // OLEIVERB_UIACTIVATE
    }

    public void uiDeactivate()
    {
        IOleInPlaceObject inPlaceObject = getInPlaceObject();
        if (inPlaceObject != null)
        {
            inPlaceObject.uiDeactivate();
        }
    }

    public HResult saveCurrentDocument()
    {
        // The result is 0 whenever save returns; an exception from save propagates instead.
        f.save(b);
        return new HResult(0);
    }

    public void save(OutputStream stream)
    {
        Ole32.oleSaveToStream(f, stream);
    }

    /** @return the object's extent in pixels at the screen's resolution */
    public Size getOleObjectViewSize()
    {
        // Worked example: an extent of 800 x 800 HIMETRIC at 96 dpi gives 800 * 96 / 2540 = 30
        // pixels each way, since integer division truncates.
        Size extent = f.getExtent();
        int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
        return new Size(extent.getCx() * dpi / HIMETRIC_PER_INCH, extent.getCy() * dpi / HIMETRIC_PER_INCH);
    }

    private Rectangle getObjectRect()
    {
        // The rectangle is relative to the container. Stretch and AutoSize fill the bounds, and
        // Clip places the view size at the origin. Scale fits the view inside the bounds, and any
        // other mode centres the unscaled view.
        Rectangle bounds = container.getContainerBounds();
        OleContainer.SizeMode mode = container.getSizeMode();
        if (mode.equals(OleContainer.SizeMode.Stretch) || mode.equals(OleContainer.SizeMode.AutoSize))
        {
            return bounds;
        }
        Size size = getOleObjectViewSize();
        int width = size.getCx();
        int height = size.getCy();
        if (mode.equals(OleContainer.SizeMode.Clip))
        {
            return new Rectangle(0, 0, width, height);
        }
        if (mode.equals(OleContainer.SizeMode.Scale))
        {
            // fitted inside the bounds, keeping the object's aspect
            double scale = Math.min(bounds.width / (double)width, bounds.height / (double)height);
            width = (int)(width * scale);
            height = (int)(height * scale);
        }
        // Worked example: a 30 x 30 view in 70 x 50 bounds is placed at (20, 10). A view larger
        // than the bounds gets negative offsets, so it overhangs on both sides.
        return new Rectangle((bounds.width - width) / 2, (bounds.height - height) / 2, width, height);
    }

    public void updateClientSide()
    {
        IOleInPlaceObject inPlaceObject = getInPlaceObject();
        if (inPlaceObject != null)
        {
            Rectangle rect = getObjectRect();
            // Only an in-place active object is moved. It gets the same rectangle for its position
            // and its clipping.
            inPlaceObject.setObjectRects(rect, rect);
        }
    }

    public void oleDraw()
    {
        // getGraphics is called only when an object exists, and a null result means nothing is
        // drawn. The graphics are disposed after each draw.
        Graphics graphics = (f == null) ? null : container.getGraphics();
        if (graphics != null)
        {
            f.draw(graphics, getObjectRect());
            graphics.dispose();
        }
    }

    public Wnd getObjectWindow()
    {
        IOleInPlaceObject inPlaceObject = getInPlaceObject();
        return (inPlaceObject == null) ? null : inPlaceObject.getWindow();
    }
}
