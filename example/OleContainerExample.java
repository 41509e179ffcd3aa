/*
 * Opens the text file named by the first argument in an OleContainer shown in a Frame, then prints
 * the object's type, whether it is active in place, and its view size. It then saves the document
 * to the second path and round-trips the object through a byte array, reporting the type and byte
 * count after reloading. Both arguments are required.
 */
import com.jniwrapper.win32.Size;
import com.jniwrapper.win32.automation.FileOperationsHandler;
import com.jniwrapper.win32.automation.OleContainer;

import java.awt.EventQueue;
import java.awt.Frame;
import java.io.File;

// Usage: OleContainerExample <text file to open> <file to save the document to>
public class OleContainerExample
{
    public static void main(String[] args) throws Exception
    {
        final Frame frame = new Frame("OleContainer example");
        final OleContainer container = new OleContainer();
        // The handler is installed before any save, so documentSaved reports the save to args[1].
        container.setFileOperationsHandler(new FileOperationsHandler()
        {
            public void setContainer(OleContainer owner)
            {
            }

            public void documentSaved(File file)
            {
                System.out.println("FileOperationsHandler: document saved to " + file);
            }
        });
        frame.add(container);
        frame.setSize(400, 300);
        // The frame is made visible on the event thread and the call waits for it, so the
        // container is on screen before the document is opened.
        EventQueue.invokeAndWait(new Runnable()
        {
            public void run()
            {
                frame.setVisible(true);
            }
        });

        container.open(new File(args[0]));
        Size size = container.getOleObjectViewSize();
        System.out.println("opened: type " + container.getCurrentDocumentType() + ", in place "
            + container.hasInPlaceObject() + ", view size " + size.getCx() + "x" + size.getCy());
        System.out.println("saved: HRESULT " + container.save(new File(args[1])).getValue());
        // save() with no argument returns the object's serialized bytes, which load rebuilds into
        // a new object.
        byte[] data = container.save();
        container.load(data);
        System.out.println("object saved as " + data.length + " bytes and loaded: type "
            + container.getCurrentDocumentType() + ", " + container.save().length + " bytes");
        // The program exits explicitly because the visible Frame would otherwise keep it running.
        System.exit(0);
    }
}
