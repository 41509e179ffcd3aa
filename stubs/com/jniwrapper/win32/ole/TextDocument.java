// Stand-in for an OLE server: a text document, registered in Ole32, active in place in a child
// window of the site's that takes the focus and appends each WM_CHAR. Escape is its accelerator.
package com.jniwrapper.win32.ole;

import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.Msg;
import com.jniwrapper.win32.Size;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.ole.impl.IOleInPlaceActiveObjectImpl;
import com.jniwrapper.win32.ui.WindowMessageListenerEx;
import com.jniwrapper.win32.ui.Wnd;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class TextDocument extends IOleInPlaceActiveObjectImpl
    implements IOleObject, IOleInPlaceObject, WindowMessageListenerEx
{
    public static final String          PROG_ID = "StandIn.TextDocument";
    public static final CLSID           CLASS_ID = new CLSID("{5D0C7E3A-6B1F-4C2A-9E47-3F8A1B2C4D5E}");

    // one character cell in HIMETRIC: the extent is the longest line by the number of lines
    private static final int            CELL_WIDTH = 200;
    private static final int            CELL_HEIGHT = 400;

    private final StringBuffer          text = new StringBuffer();
    private IOleClientSite              site;
    private Wnd                         window;
    private boolean                     uiActive = false;

    public void setClientSite(IOleClientSite site)
    {
        this.site = site;
    }

    public void doVerb(int verb, IOleClientSite site, Wnd parent, Rectangle position)
    {
        this.site = site;
        if (verb == -3) // OLEIVERB_HIDE
        {
            inPlaceDeactivate();
        }
        // OLEIVERB_PRIMARY, OLEIVERB_SHOW, OLEIVERB_UIACTIVATE, OLEIVERB_INPLACEACTIVATE
        else if ((verb == 0) || (verb == -1) || (verb == -4) || (verb == -5))
        {
            if (window == null)
            {
                window = Wnd.create(site.getWindow(), this);
                window.setWindowRect(position);
                site.onInPlaceActivate(this);
            }
            // OLEIVERB_INPLACEACTIVATE (-5) also UI-activates here, although in OLE it activates
            // in place without the user-interface tools.
            if (!uiActive)
            {
                uiActive = true;
                site.onUIActivate(this);
            }
        }
    }

    public HResult translateAccelerator(Msg msg)
    {
        int message = (int)msg.getMessage().getValue();
        // VK_ESCAPE in WM_KEYDOWN, or the Escape character in WM_CHAR
        boolean escape = (msg.getWParam() == 27) && ((message == 0x100) || (message == 0x102));
        return new HResult(escape ? 0 : 1);
    }

    // the window's messages
    public boolean onMessage(Msg msg)
    {
        int message = (int)msg.getMessage().getValue();
        if (message == 7) // WM_SETFOCUS
        {
            msg.getWnd().setFocus();
        }
        else if (message == 0x102) // WM_CHAR
        {
            text.append((char)msg.getWParam());
        }
        return true;
    }

    public void uiDeactivate()
    {
        if (uiActive)
        {
            uiActive = false;
            site.onUIDeactivate();
        }
    }

    public void inPlaceDeactivate()
    {
        uiDeactivate();
        if (window != null)
        {
            window.destroy();
            window = null;
            site.onInPlaceDeactivate();
        }
    }

    public void setObjectRects(Rectangle position, Rectangle clip)
    {
        if (window != null)
        {
            // The clip rectangle is ignored here, whereas in OLE the object clips its window to
            // it.
            window.setWindowRect(position);
        }
    }

    public Wnd getWindow()
    {
        return window;
    }

    public void close()
    {
        // No save option is taken and the text is never saved on close, whereas IOleObject::Close
        // saves as its save option asks.
        inPlaceDeactivate();
    }

    public CLSID getUserClassID()
    {
        return CLASS_ID;
    }

    private String[] lines()
    {
        return text.toString().split("\n", -1);
    }

    public Size getExtent()
    {
        String[] lines = lines();
        int longest = 0;
        for (int i = 0; i < lines.length; i++)
        {
            longest = Math.max(longest, lines[i].length());
        }
        return new Size(longest * CELL_WIDTH, lines.length * CELL_HEIGHT);
    }

    public void draw(Graphics graphics, Rectangle bounds)
    {
        Graphics g = graphics.create(bounds.x, bounds.y, bounds.width, bounds.height);
        g.setColor(Color.BLACK);
        FontMetrics metrics = g.getFontMetrics();
        String[] lines = lines();
        for (int i = 0; i < lines.length; i++)
        {
            g.drawString(lines[i], 0, i * metrics.getHeight() + metrics.getAscent());
        }
        g.dispose();
    }

    public void save(String path)
    {
        try (OutputStream out = new FileOutputStream(path))
        {
            save(out);
        }
        catch (IOException e)
        {
            throw new ComException(0x8003001D); // STG_E_WRITEFAULT
        }
    }

    public void save(OutputStream stream) throws IOException
    {
        stream.write(text.toString().getBytes("UTF-8"));
    }

    public void load(InputStream stream) throws IOException
    {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = stream.read(buffer)) != -1;)
        {
            data.write(buffer, 0, n);
        }
        text.setLength(0);
        text.append(new String(data.toByteArray(), "UTF-8"));
    }
}
