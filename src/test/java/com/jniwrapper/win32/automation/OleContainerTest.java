/*
 * JUnit tests that show an OleContainer in a Frame before each test and dispose the Frame after
 * it. They exercise creating, opening, inserting, loading and saving objects, as well as verbs,
 * failure results, size modes, drawing, focus, keys and reparenting. Files come from a
 * TemporaryFolder. document() saves the current object to a new file and reads it back as text, so
 * most assertions compare document content. Tests that depend on native timing wait through
 * settle.
 */
package com.jniwrapper.win32.automation;

import static org.junit.Assert.*;

import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.ole.Ole32;
import com.jniwrapper.win32.ole.TextDocument;
import com.jniwrapper.win32.ui.Wnd;

import java.awt.*;
import java.awt.event.*;
import java.awt.image.BufferedImage;
import java.io.*;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class OleContainerTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private final Frame    frame = new Frame();
    /**
     * Not final because ownMessageLoopAndSiteClass replaces it with a container built on its own
     * loop.
     */
    private OleContainer   container = new OleContainer();

    /**
     * The class must be public and static with a public OleContainer constructor, because
     * OleClientSiteBuilder instantiates it through getConstructor.
     */
    public static class Site extends OleClientSiteImpl
    {
        public Site(OleContainer container)
        {
            super(container);
        }
    }

    @Before
    public void show() throws Exception
    {
        frame.add(container);
        frame.setSize(300, 200);
        EventQueue.invokeAndWait(new Runnable()
        {
            public void run()
            {
                frame.setVisible(true);
            }
        });
    }

    @After
    public void tearDown()
    {
        frame.dispose();
    }

    private File file(String text) throws IOException
    {
        // Each call creates a distinct temporary file, so several documents in one test never
        // collide.
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private String document() throws IOException
    {
        File file = folder.newFile();
        container.save(file);
        // new String uses the platform charset, matching getBytes in file(), so ASCII text
        // round-trips unchanged.
        return new String(Files.readAllBytes(file.toPath()));
    }

    private OleClientSiteImpl site()
    {
        return (OleClientSiteImpl)container.getOleClientSite();
    }

    @Test
    public void createsByClsidAndByProgId() throws Exception
    {
        // A ProgID resolves to the same CLSID, so both ways of creating report the same document
        // type.
        container.createObject(TextDocument.CLASS_ID);
        assertEquals(TextDocument.CLASS_ID, container.getCurrentDocumentType());
        container.destroyObject();
        container.createObject(TextDocument.PROG_ID);
        assertEquals(TextDocument.CLASS_ID, container.getCurrentDocumentType());
    }

    @Test
    public void opensFileInPlace() throws Exception
    {
        // Opening a file leaves the object active in place without any explicit verb.
        container.open(file("line one\nline two"));
        assertTrue(container.hasInPlaceObject());
        assertEquals("line one\nline two", document());
    }

    @Test
    public void insertsExistingObject() throws Exception
    {
        container.insertObject(Ole32.oleCreateFromFile(file("inserted")));
        assertEquals(TextDocument.CLASS_ID, container.getCurrentDocumentType());
        assertEquals("inserted", document());
    }

    @Test
    public void verbsActivateAndDeactivate() throws Exception
    {
        container.createObject(TextDocument.CLASS_ID);
        assertFalse(container.hasInPlaceObject());
        container.activate();
        assertTrue(container.hasInPlaceObject());
        // A UI deactivation leaves the site's UI-active reference null while in-place activation
        // continues.
        container.uiDeactivate();
        assertNull(site().f());
        container.uiActivate();
        assertNotNull(site().f());
        // In-place deactivation clears the site's in-place reference, which hasInPlaceObject
        // reflects.
        container.inPlaceDeactivate();
        assertFalse(container.hasInPlaceObject());
        container.doVerb(-5); // OLEIVERB_INPLACEACTIVATE
        assertTrue(container.hasInPlaceObject());
        container.doVerb(-3); // OLEIVERB_HIDE
        assertFalse(container.hasInPlaceObject());
    }

    @Test
    public void destroysObject() throws Exception
    {
        container.open(file("text"));
        container.destroyObject();
        assertNull(container.getOleObject());
        assertNull(container.getCurrentDocumentType());
        assertFalse(container.hasInPlaceObject());
        // The released site reports isNull, because destroy releases it along with the object.
        assertTrue(site().isNull());
    }

    @Test
    public void savesDocumentAndTellsHandler() throws Exception
    {
        final File[] saved = new File[1];
        container.setFileOperationsHandler(new FileOperationsHandler()
        {
            public void setContainer(OleContainer owner)
            {
            }

            public void documentSaved(File file)
            {
                saved[0] = file;
            }
        });
        container.open(file("saved text"));
        File out = new File(folder.getRoot(), "out.txt");
        // An HResult value of 0 marks a successful save, and the handler then receives the same
        // File.
        assertEquals(0, container.save(out).getValue());
        assertEquals("saved text", new String(Files.readAllBytes(out.toPath())));
        assertEquals(out, saved[0]);
        container.destroyObject();
        // With no object, save(File) returns null instead of an HResult.
        assertNull(container.save(out));
    }

    @Test
    public void savesAndLoadsObject() throws Exception
    {
        container.open(file("first"));
        byte[] data = container.save();
        // load replaces whatever object exists, here a freshly created one.
        container.createObject(TextDocument.CLASS_ID);
        container.load(data);
        assertEquals(TextDocument.CLASS_ID, container.getCurrentDocumentType());
        assertEquals("first", document());

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        container.save(stream);
        container.destroyObject();
        // The stream form restores the object even after destroyObject has left none.
        container.load(new ByteArrayInputStream(stream.toByteArray()));
        assertEquals("first", document());
    }

    @Test
    public void printPreviewFollowsHandler() throws Exception
    {
        final boolean[] preview = {true};
        container.setPrintDocumentHandler(new PrintHandler()
        {
            public void setContainer(OleContainer owner)
            {
            }

            public boolean isInPrintPreview()
            {
                return preview[0];
            }
        });
        // Without an object, print preview is reported false even though the handler says true.
        assertFalse(container.isPrintPreview());
        container.createObject(TextDocument.CLASS_ID);
        // Once an object exists, the result follows the handler on every call, as the flip to
        // false shows.
        assertTrue(container.isPrintPreview());
        preview[0] = false;
        assertFalse(container.isPrintPreview());
    }

    @Test
    public void ownMessageLoopAndSiteClass() throws Exception
    {
        OleMessageLoop loop = new OleMessageLoop();
        loop.doStart();
        // The container is built on a private loop and a Site subclass, so show() must run again
        // to place it in the frame.
        container = new OleContainer(Site.class, loop);
        show();
        container.createObject(TextDocument.CLASS_ID);
        assertTrue(container.getOleClientSite() instanceof Site);
        // After doStop, calls from this thread hit the started check in OleMessageLoop.invoke and
        // fail with IllegalStateException.
        loop.doStop();
        try
        {
            container.createObject(TextDocument.CLASS_ID);
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
    }

    @Test
    public void failuresCarryTheirHResult() throws Exception
    {
        try
        {
            container.createObject("No.Such.Document");
            fail();
        }
        catch (ComException e)
        {
            // A failing COM call surfaces as ComException carrying the native HRESULT.
            assertEquals(0x800401F3, e.getHResult()); // CO_E_CLASSSTRING
        }
        try
        {
            container.open(new File(folder.getRoot(), "missing.txt"));
            fail();
        }
        catch (ComException e)
        {
            assertEquals(0x80030002, e.getHResult()); // STG_E_FILENOTFOUND
        }
        container.open(file("kept"));
        try
        {
            // Saving to a directory fails, and the assertion after it shows the open document is
            // kept.
            container.save(folder.getRoot());
            fail();
        }
        catch (ComException e)
        {
            assertEquals(0x8003001D, e.getHResult()); // STG_E_WRITEFAULT
        }
        assertEquals("kept", document());

        // E_FAIL from saving counts as saved
        container.insertObject(new TextDocument()
        {
            public void save(String path)
            {
                throw new ComException(0x80004005);
            }
        });
        assertEquals(0, container.save(folder.newFile()).getValue());
    }

    @Test
    public void missingObjectIsRejected() throws Exception
    {
        // A container that has never been shown ignores doVerb, but once its object is destroyed,
        // doVerb throws IllegalStateException.
        new OleContainer().doVerb(0); // before it is shown: nothing happens
        container.createObject(TextDocument.CLASS_ID);
        Object object = container.getOleObject();
        try
        {
            container.insertObject(null);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        // A rejected null insert leaves the previous object in place.
        assertSame(object, container.getOleObject());
        try
        {
            container.load((byte[])null);
            fail();
        }
        catch (IllegalArgumentException expected)
        {
        }
        container.destroyObject();
        try
        {
            container.doVerb(0);
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
    }

    private Wnd objectWindow()
    {
        // The object's window is taken as the container window's first child.
        return new Wnd(container).getWindow(5); // GW_CHILD
    }

    private void settle() throws Exception
    {
        // A fixed delay, so these tests depend on the machine settling within half a second.
        Thread.sleep(500); // resizes, focus and posted messages take effect later
    }

    @Test
    public void sizeModesFollowViewSize() throws Exception
    {
        frame.setLayout(null);
        // The extent is 4 x 200 by 2 x 400 HIMETRIC, which is 800 x 800. At 96 dpi, side = 800 *
        // 96 / 2540 = 30, and Center places it at ((side + 40 - side) / 2, (side + 20 - side) / 2)
        // = (20, 10).
        container.open(file("abcd\nef")); // 4 x 2 cells of 200 x 400 HIMETRIC: square
        int dpi = Toolkit.getDefaultToolkit().getScreenResolution();
        int side = 800 * dpi / 2540;
        container.setSizeMode(OleContainer.SizeMode.Center);
        container.setSize(side + 40, side + 20);
        settle();
        assertEquals(new Rectangle(20, 10, side, side), objectWindow().getWindowRect());
        container.setSizeMode(OleContainer.SizeMode.Scale);
        // In Scale mode, a 300 x 100 container fits the square view to 100 x 100, centred at x =
        // (300 - 100) / 2 = 100, y = 0.
        container.setSize(300, 100);
        settle();
        assertEquals(new Rectangle(100, 0, 100, 100), objectWindow().getWindowRect());
        container.setSizeMode(OleContainer.SizeMode.AutoSize);
        // AutoSize resizes the container itself to the view size.
        assertEquals(new Dimension(side, side), container.getSize());
        container.setSizeMode(OleContainer.SizeMode.Clip);
        // The new document is opened in Clip mode, so the next switch to AutoSize resizes the
        // container to its 1600 x 800 HIMETRIC extent.
        container.open(file("abcdefgh\nef"));
        container.setSizeMode(OleContainer.SizeMode.AutoSize);
        assertEquals(new Dimension(1600 * dpi / 2540, side), container.getSize());
    }

    private int blackPixels() throws Exception
    {
        container.repaint();
        settle();
        // The capture covers only the container's screen area, so other windows must not overlap
        // it.
        BufferedImage image = new Robot().createScreenCapture(
            new Rectangle(container.getLocationOnScreen(), container.getSize()));
        int black = 0;
        for (int rgb : image.getRGB(0, 0, image.getWidth(), image.getHeight(), null, 0, image.getWidth()))
        {
            // The alpha byte is masked off, so only pure black pixels, such as the drawn text, are
            // counted.
            black += ((rgb & 0xFFFFFF) == 0) ? 1 : 0;
        }
        return black;
    }

    @Test
    public void drawsInactiveObject() throws Exception
    {
        container.open(file("#####\n#####"));
        container.inPlaceDeactivate();
        // An inactive object is drawn by the container, so its '#' text yields black pixels.
        assertTrue(blackPixels() > 0);
        container.activate();
        assertEquals(0, blackPixels()); // left to the object's window
    }

    private void focus(Component component) throws Exception
    {
        component.requestFocus();
        settle();
    }

    @Test
    public void focusAndAutoActivation() throws Exception
    {
        TextField field = new TextField();
        frame.add(field, BorderLayout.NORTH);
        // Manual mode must not activate on focus, which the first focus(container) checks.
        container.setAutoActivateMode(OleContainer.AutoActivateMode.Manual);
        container.createObject(TextDocument.CLASS_ID);
        // The Frame is hidden and shown again.
        frame.setVisible(false); // focus is followed once the Frame is activated with an object
        frame.setVisible(true);
        focus(field); // the Frame settles its focus before the listener counts events
        final int[] events = new int[2];
        FocusListener listener = new FocusListener()
        {
            public void focusGained(FocusEvent e)
            {
                events[0]++;
            }

            public void focusLost(FocusEvent e)
            {
                events[1]++;
            }
        };
        container.addFocusListener(listener);
        // The same listener is registered twice, and the exact focus-lost count of 2 asserted
        // later depends on that.
        container.addFocusListener(listener);
        focus(container);
        assertFalse(container.hasInPlaceObject());
        assertTrue(events[0] > 0);
        focus(field);
        container.setAutoActivateMode(OleContainer.AutoActivateMode.GetFocus);
        focus(container);
        assertTrue(container.hasInPlaceObject());
        // With GetFocus, activation moves keyboard focus into the object's own window.
        assertEquals(objectWindow().getValue(), Wnd.getFocus().getValue());
        focus(field);
        assertEquals(2, events[1]);

        container.setAutoActivateMode(OleContainer.AutoActivateMode.DoubleClick);
        container.inPlaceDeactivate();
        // Only the second click of a double click activates in DoubleClick mode; one click leaves
        // the object inactive.
        for (int clicks = 1; clicks <= 2; clicks++)
        {
            container.dispatchEvent(new MouseEvent(container, MouseEvent.MOUSE_CLICKED, 0, 0, 5, 5, clicks, false,
                MouseEvent.BUTTON1));
            assertEquals(clicks == 2, container.hasInPlaceObject());
        }
    }

    @Test
    public void keysReachListenerAndDocument() throws Exception
    {
        final StringBuffer keys = new StringBuffer();
        container.addKeyListener(new KeyAdapter()
        {
            public void keyPressed(KeyEvent e)
            {
                keys.append(e.getKeyCode()).append(' ');
            }

            public void keyTyped(KeyEvent e)
            {
                keys.append(e.getKeyChar());
            }
        });
        container.open(file(""));
        Wnd object = objectWindow();
        // Messages posted straight to the object's window still reach the container's key
        // listener: 'X' arrives as key code 88, and each character as a typed key.
        object.postMessage(0x100, 'X', 0); // WM_KEYDOWN
        object.postMessage(0x102, 'x', 0); // WM_CHAR
        object.postMessage(0x102, 27, 0);
        object.postMessage(0x102, '!', 0);
        settle();
        // The Escape character reaches the listener, yet the document receives only 'x' and '!'.
        assertEquals("88 x\u001b!", keys.toString());
        assertEquals("x!", document()); // Escape is the object's accelerator
    }

    @Test
    public void objectWindowParkedWhileHidden() throws Exception
    {
        container.open(file(""));
        Wnd object = objectWindow();
        // Removing the container reparents the object window to HWND_MESSAGE instead of destroying
        // it.
        frame.remove(container);
        assertEquals(-3, object.getParent().getValue()); // HWND_MESSAGE
        frame.add(container);
        frame.validate();
        settle();
        // Adding the container back reparents the same window under it, and the object is still
        // active in place.
        assertEquals(new Wnd(container).getValue(), object.getParent().getValue());
        assertTrue(container.hasInPlaceObject());
    }
}
