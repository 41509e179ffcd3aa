package com.jniwrapper.win32.automation;

import static org.junit.Assert.*;

import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.ole.Ole32;
import com.jniwrapper.win32.ole.TextDocument;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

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
    private OleContainer   container = new OleContainer();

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
        File file = folder.newFile();
        Files.write(file.toPath(), text.getBytes());
        return file;
    }

    private String document() throws IOException
    {
        File file = folder.newFile();
        container.save(file);
        return new String(Files.readAllBytes(file.toPath()));
    }

    private OleClientSiteImpl site()
    {
        return (OleClientSiteImpl)container.getOleClientSite();
    }

    @Test
    public void createsByClsidAndByProgId() throws Exception
    {
        container.createObject(TextDocument.CLASS_ID);
        assertEquals(TextDocument.CLASS_ID, container.getCurrentDocumentType());
        container.destroyObject();
        container.createObject(TextDocument.PROG_ID);
        assertEquals(TextDocument.CLASS_ID, container.getCurrentDocumentType());
    }

    @Test
    public void opensFileInPlace() throws Exception
    {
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
        container.uiDeactivate();
        assertNull(site().f());
        container.uiActivate();
        assertNotNull(site().f());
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
        assertTrue(site().isNull());
    }

    @Test
    public void savesDocumentAndTellsHandler() throws Exception
    {
        final List saved = new ArrayList();
        container.setFileOperationsHandler(new FileOperationsHandler()
        {
            public void setContainer(OleContainer owner)
            {
            }

            public void documentSaved(File file)
            {
                saved.add(file);
            }
        });
        container.open(file("saved text"));
        File out = new File(folder.getRoot(), "out.txt");
        assertEquals(0, container.save(out).getValue());
        assertEquals("saved text", new String(Files.readAllBytes(out.toPath())));
        assertEquals(out, saved.get(0));
    }

    @Test
    public void savesAndLoadsObject() throws Exception
    {
        container.open(file("first"));
        byte[] data = container.save();
        container.createObject(TextDocument.CLASS_ID);
        container.load(data);
        assertEquals(TextDocument.CLASS_ID, container.getCurrentDocumentType());
        assertEquals("first", document());

        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        container.save(stream);
        container.destroyObject();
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
        assertFalse(container.isPrintPreview());
        container.createObject(TextDocument.CLASS_ID);
        assertTrue(container.isPrintPreview());
        preview[0] = false;
        assertFalse(container.isPrintPreview());
    }

    @Test
    public void ownMessageLoopAndSiteClass() throws Exception
    {
        OleMessageLoop loop = new OleMessageLoop();
        loop.doStart();
        container = new OleContainer(Site.class, loop);
        show();
        container.createObject(TextDocument.CLASS_ID);
        assertTrue(container.getOleClientSite() instanceof Site);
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
            container.save(folder.getRoot());
            fail();
        }
        catch (ComException e)
        {
            assertEquals(0x8003001D, e.getHResult()); // STG_E_WRITEFAULT
        }
        try
        {
            container.load(new byte[]{1, 2, 3});
            fail();
        }
        catch (ComException e)
        {
            assertEquals(0x800300FB, e.getHResult()); // STG_E_INVALIDHEADER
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
}
