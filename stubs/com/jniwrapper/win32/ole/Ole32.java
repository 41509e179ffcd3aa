// Stand-in for the OLE runtime of ole32; TextDocument is its one class. A saved object is its
// class id (writeUTF), its data's length and its data.
package com.jniwrapper.win32.ole;

import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.ole.impl.IOleObjectImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class Ole32
{
    public static CLSID clsidFromProgID(String progId)
    {
        if (!TextDocument.PROG_ID.equals(progId))
        {
            throw new ComException(0x800401F3); // CO_E_CLASSSTRING
        }
        return TextDocument.CLASS_ID;
    }

    public static IOleObjectImpl oleCreate(CLSID clsid)
    {
        if (!TextDocument.CLASS_ID.equals(clsid))
        {
            throw new ComException(0x80040154); // REGDB_E_CLASSNOTREG
        }
        return new IOleObjectImpl(new TextDocument());
    }

    public static IOleObjectImpl oleCreateFromFile(File file)
    {
        // This stub always makes a TextDocument, whereas OleCreateFromFile picks the class from
        // the file's type.
        IOleObjectImpl object = oleCreate(TextDocument.CLASS_ID);
        try (InputStream in = new FileInputStream(file))
        {
            object.load(in);
        }
        catch (FileNotFoundException e)
        {
            throw new ComException(0x80030002); // STG_E_FILENOTFOUND
        }
        catch (IOException e)
        {
            throw new ComException(0x8003001E); // STG_E_READFAULT
        }
        return object;
    }

    public static void oleSaveToStream(IOleObject object, OutputStream stream)
    {
        try
        {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            object.save(data);
            DataOutputStream out = new DataOutputStream(stream);
            // The class id is written as a string here, whereas OleSaveToStream writes the binary
            // 16-byte CLSID instead.
            out.writeUTF(object.getUserClassID().toString());
            out.writeInt(data.size());
            data.writeTo(out);
            out.flush();
        }
        catch (IOException e)
        {
            throw new ComException(0x8003001D); // STG_E_WRITEFAULT
        }
    }

    public static IOleObjectImpl oleLoadFromStream(InputStream stream)
    {
        try
        {
            DataInputStream in = new DataInputStream(stream);
            CLSID clsid = new CLSID(in.readUTF());
            byte[] data = new byte[in.readInt()];
            in.readFully(data);
            IOleObjectImpl object = oleCreate(clsid);
            object.load(new ByteArrayInputStream(data));
            return object;
        }
        catch (ComException e)
        {
            throw e;
        }
        catch (Exception e)
        {
            throw new ComException(0x800300FB); // STG_E_INVALIDHEADER
        }
    }
}
