/*
 * Embeds an OLE object in an AWT Canvas and sends most operations on it through an OleMessageLoop:
 * invokeMethod passes a method name and its arguments, together with the helper, to the loop and
 * unwraps COM failures. The AWT lifecycle drives the native side. addNotify subclasses the canvas
 * window and, on later calls, re-parents the child window that removeNotify saved. removeNotify
 * undoes the subclassing and parks that child window. Showing changes add or remove the keyboard
 * listener on the loop. Focus is tracked through focus-manager property events and reported to
 * this class's own listener list only when the focused state changes.
 */
package com.jniwrapper.win32.automation;

import com.jniwrapper.util.EnumItem;
import com.jniwrapper.util.Logger;
import com.jniwrapper.win32.HResult;
import com.jniwrapper.win32.MessageLoopListener;
import com.jniwrapper.win32.Msg;
import com.jniwrapper.win32.Size;
import com.jniwrapper.win32.bb;
import com.jniwrapper.win32.com.ComException;
import com.jniwrapper.win32.com.types.CLSID;
import com.jniwrapper.win32.ole.IOleClientSite;
import com.jniwrapper.win32.ole.IOleInPlaceObject;
import com.jniwrapper.win32.ole.IOleObject;
import com.jniwrapper.win32.ole.impl.IOleInPlaceActiveObjectImpl;
import com.jniwrapper.win32.ole.impl.IOleObjectImpl;
import com.jniwrapper.win32.system.Kernel32;
import com.jniwrapper.win32.ui.User32;
import com.jniwrapper.win32.ui.WindowMessageListenerEx;
import com.jniwrapper.win32.ui.WindowProc;
import com.jniwrapper.win32.ui.Wnd;

import java.awt.Canvas;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ComponentAdapter;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.FocusManager;
import javax.swing.SwingUtilities;

public class OleContainer extends Canvas
{
    private static final Logger        logger = Logger.getInstance(OleContainer.class);

    private PrintHandler               printHandler;
    private FileOperationsHandler      fileOperationsHandler;
    /**
     * Stays false until the first addNotify. It gates doVerb, and it tells later addNotify calls
     * that a child window parked by removeNotify must be re-parented.
     */
    private boolean                    notified = false;
    /**
     * Set in removeNotify to the canvas window's first child, so that the next addNotify can move
     * it back under the new container window.
     */
    private Wnd                        childWnd;
    private AutoActivateMode           autoActivateMode = AutoActivateMode.DoubleClick;
    /**
     * Holds a placeholder until addNotify replaces it with the canvas's own native window.
     * getWindowHandle reads this field, so it only reflects the real window after that.
     */
    private Wnd                        containerWnd = new Wnd();
    private SizeMode                   sizeMode = SizeMode.Clip;
    private MessageLoopListener        loopMessageListener = new OleContainerMessageListener();
    private OleContainerHelper         helper = null;
    /**
     * Last known focus state as computed by the property listener. fireFocusEvent is called only
     * when this value flips, or when focus lands on the canvas itself.
     */
    private boolean                    focused = false;
    /**
     * Updated only from "activeWindow" focus-manager events, and only while an OLE object exists.
     * It is compared by identity in isInActiveWindow.
     */
    private Window                     activeWindow = null;
    /**
     * Listeners registered through the overridden addFocusListener. They are notified only by
     * fireFocusEvent, never by AWT's own focus dispatch.
     */
    private List                       focusListeners = new LinkedList();
    private OleMessageLoop             messageLoop;

    private WindowProc                 windowProc;
    private PropertyChangeListener     propertyListener;
    private WindowMessageListenerEx    windowMessageListener;

    public OleContainer()
    {
        helper = new OleContainerHelper(this);
        initListeners();
    }

    /**
     * A null loop is allowed. getOleMessageLoop then falls back to the shared instance on first
     * use.
     */
    public OleContainer(OleMessageLoop messageLoop)
    {
        this();
        this.messageLoop = messageLoop;
    }

    public OleContainer(Class siteClass)
    {
        this();
        helper.getClientSiteBuilder().a(siteClass);
    }

    public OleContainer(Class siteClass, OleMessageLoop messageLoop)
    {
        this(siteClass);
        this.messageLoop = messageLoop;
    }

    /**
     * Lazily resolves the loop. Every invokeMethod, setFocusToObject and inPlaceDeactivate call
     * goes through here, so a loop passed to a constructor must be set before those run.
     */
    public OleMessageLoop getOleMessageLoop()
    {
        if (messageLoop == null)
        {
            messageLoop = OleMessageLoop.getInstance();
        }
        return messageLoop;
    }

    /**
     * Public API based on AutoActivate modes
     *
     * @param mode - selected AutoActivateMode (Manual, GetFocus or DoubleClick)
     * DoubleClick is default option.
     * */
    public void setAutoActivateMode(AutoActivateMode mode)
    {
        autoActivateMode = mode;
    }

    public AutoActivateMode getAutoActivateMode()
    {
        return autoActivateMode;
    }

    /**
     * @return true if focus lies inside this OLE-object window
     */
    private boolean isFocusInside()
    {
        if (hasFocus())
            return true;

        Wnd objectWnd = getObjectWindow();
        if (objectWnd == null || objectWnd.isNull())
            return false;
        
        // A zero thread id means the object window's owning thread could not be determined, so it
        // is reported as not focused.
        int threadId = objectWnd.getThreadId();
        if (threadId == 0)
            return false;
             
        // Attaching input to the object window's thread is needed because GetFocus only reports
        // focus for the calling thread's input queue. The detach in finally always undoes it.
        User32.attachThreadInput(threadId, Kernel32.getCurrentThreadId());
        try
        {
            Wnd wnd = Wnd.getFocus();
            for (; (wnd.getValue() != 0) && (wnd.getValue() != objectWnd.getValue()); wnd = wnd.getParent());
            return (wnd.getValue() == objectWnd.getValue());
        }
        finally
        {
            User32.detachThreadInput(threadId, Kernel32.getCurrentThreadId());
        }
    }

    /**
     * Identity check against the window ancestor. If the canvas has no window ancestor and no
     * active window has been recorded yet, both are null and this returns true.
     */
    public boolean isInActiveWindow()
    {
        return activeWindow == SwingUtilities.getWindowAncestor(this);
    }

    public void processKeyEvent(KeyEvent e)
    {
        // an Escape key event without a timestamp is not processed by this component
        if ((e.getWhen() == -1) && (e.getKeyCode() == KeyEvent.VK_ESCAPE))
        {
            return;
        }
        super.processKeyEvent(e);
    }

    /**
     * Wires up focus tracking, resize, showing-state and double-click handling. Nothing here
     * touches native windows; that waits for addNotify.
     */
    private void initListeners()
    {
        try
        {
            setFocusable(true);
        }
        catch (NoSuchMethodError e)
        {
            // older runtimes have no setFocusable
        }

        // Kept in a field because addNotify attaches it to the subclassed window procedure and
        // removeNotify detaches it again.
        windowMessageListener = new FocusActivator(this);

        propertyListener = new PropertyChangeListener()
        {
            public void propertyChange(PropertyChangeEvent evt)
            {
                IOleObjectImpl object = getOleObject();
                // All focus events are ignored while no OLE object exists, so activeWindow and
                // focused can lag until one is created.
                if ((object == null) || object.isNull())
                {
                    return;
                }
                String name = evt.getPropertyName();

                if (name.equals("activeWindow"))
                {
                    activeWindow = (Window)evt.getNewValue();
                    // If the canvas was focused when its window became active again, focus is
                    // handed straight back to the embedded object window.
                    if (focused && isInActiveWindow())
                    {
                        setFocusToObject();
                    }
                }
                if (isInActiveWindow() && (name.equals("permanentFocusOwner") || name.equals("focusOwner")))
                {
                    if (evt.getNewValue() == OleContainer.this)
                    {
                        // passes the focus on to the embedded object window
                        setFocusToObject();
                        focused = true;
                        fireFocusEvent(true);
                    }
                    else
                    {
                        // Focus moved to some other component. The native focus check decides
                        // whether it is still inside the object window, for example in one of its
                        // child windows. Example: with focused true and focus now on a sibling
                        // Swing field, isFocusInside returns false, focusLost is fired and focused
                        // becomes false.
                        boolean newState = isFocusInside();
                        if (newState && !focused)
                        {
                            fireFocusEvent(true);
                        }
                        else if (!newState && focused)
                        {
                            fireFocusEvent(false);
                        }
                        focused = newState;
                    }
                }
            }
        };

        addComponentListener(new ComponentAdapter()
        {
            public void componentResized(ComponentEvent event)
            {
                // Each resize schedules the object to resync its client area. updateClientSide
                // defers the work to the event thread.
                updateClientSide();
            }
        });

        addHierarchyListener(new HierarchyListener()
        {
            public void hierarchyChanged(HierarchyEvent e)
            {
                if ((e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0)
                {
                    // the message loop listener is registered only while the component is shown
                    setMessageLoopListening(isShowing());
                }
            }
        });

        addMouseListener(new MouseAdapter()
        {
            public boolean isDoubleClick(MouseEvent event)
            {
                // Requires exactly two clicks, so a third click of a triple-click does not
                // activate again.
                boolean doubleClick = (event.getClickCount() == 2);

                try
                {
                    // check left mouse button
                    return ((event.getButton() == MouseEvent.BUTTON1) && doubleClick);
                }
                catch (NoSuchMethodError ex)
                {
                    // check left mouse button on runtimes without getButton
                    return ((event.getModifiers() == MouseEvent.BUTTON1_MASK) && doubleClick);
                }
            }

            public void mouseClicked(MouseEvent e)
            {
                if (isDoubleClick(e))
                {
                    // Only the DoubleClick mode is acted on anywhere in this class; Manual and
                    // GetFocus trigger nothing here.
                    if (autoActivateMode.equals(AutoActivateMode.DoubleClick))
                    {
                        doVerb(0); // OLEIVERB_PRIMARY
                    }
                }
            }
        });
    }

    /**
     * Prefers the global focus manager's property events. If that method is missing, the listener
     * is attached to this component instead, and then only sees this component's own property
     * changes.
     */
    private void setFocusMonitoring(boolean on)
    {
        try
        {
            if (on)
            {
                FocusManager.getCurrentManager().addPropertyChangeListener(propertyListener);
            }
            else
            {
                FocusManager.getCurrentManager().removePropertyChangeListener(propertyListener);
            }
        }
        catch (NoSuchMethodError e)// when the focus manager has no property listeners
        {
            if (on)
            {
                addPropertyChangeListener(propertyListener);
            }
            else
            {
                removePropertyChangeListener(propertyListener);
            }

        }
    }

    /**
     * Adding and removing go through the same loop instance. The messageLoop field should
     * therefore not change while the component is showing, or the listener would be left on the
     * old loop.
     */
    private void setMessageLoopListening(boolean on)
    {
        if (on)
        {
            getOleMessageLoop().doAddMessageListener(loopMessageListener);
        }
        else
        {
            getOleMessageLoop().doRemoveMessageListener(loopMessageListener);
        }
    }

    public CLSID getCurrentDocumentType()
    {
        return helper.e;
    }

    /**
     * Creates the object from the file and then shows it. createObject replaces any previously
     * created object first.
     */
    public void open(File file)
    {
        createObject(file);
        activate();
    }

    private Object invokeMethod(String name)
    {
        return invokeMethod(name, null);
    }

    /**
     * Throws IllegalStateException when the loop is not running; that exception is not caught
     * here. An InterruptedException, or a target failure whose cause is not a ComException, is
     * only logged, and the method then returns null. Callers that cast the result must therefore
     * handle null.
     */
    private Object invokeMethod(String name, Object[] args)
    {
        try
        {
            OleMessageLoop messageLoop = getOleMessageLoop();
            if (messageLoop.isStarted())
            {
                return messageLoop.doInvokeMethod(helper, name, args);
            }
            throw new IllegalStateException("MessageLoop is already stopped");
        }
        catch (InterruptedException e)
        {
            logger.error("Failed to invoke method: " + name, e);
        }
        catch (InvocationTargetException e)
        {
            logger.error("Failed to invoke method: " + name, e);
            // The cause is taken one level below the target exception, so a ComException is only
            // found when it was wrapped once inside the invoked method.
            Throwable targetException = e.getTargetException().getCause();
            if (targetException instanceof ComException)
            {
                ComException ce = (ComException)targetException;
                // E_FAIL on saving is logged and treated as success
                if (name.equals("saveCurrentDocument") && ce.getHResult() == -2147467259)
                {
                    logger.error("saveCurrentDocument method raises exception. ", ce);
                    return new HResult(0);
                }
                else
                {
                    // Rethrown as a new ComException carrying only the HResult, so callers can
                    // test the code but lose the original stack trace.
                    throw new ComException(ce.getHResult());
                }
            }
        }
        return null;
    }

    public HResult save(File file)
    {
        // The absolute path is stored on the helper before the save is invoked. The named method
        // takes no arguments, so the path has to be set in advance.
        helper.b = file.getAbsolutePath();
        HResult result = (HResult)invokeMethod("saveCurrentDocument");
        // Handlers are notified only on HResult 0. This includes the E_FAIL case that invokeMethod
        // maps to 0, but excludes a null result from a logged failure.
        if ((result != null) && (result.getValue() == 0L))
        {
            fireDocumentSaved(file);
        }
        return result;
    }

    private void fireDocumentSaved(File file)
    {
        if (fileOperationsHandler != null)
        {
            fileOperationsHandler.documentSaved(file);
        }
    }

    /**
     * Shows and activates the OLE object.
     */
    public void activate()
    {
        doVerb(-1); // OLEIVERB_SHOW
    }

    /**
     * super.addNotify must run first so that the native peer exists before its window is wrapped
     * and subclassed.
     */
    public void addNotify()
    {
        super.addNotify();
        setFocusMonitoring(true);

        // The window procedure is replaced on the event dispatch thread. Called from any other
        // thread, the work is queued, so containerWnd stays a placeholder until the queued
        // runnable runs.
        if (SwingUtilities.isEventDispatchThread())
        {
            containerWnd = new Wnd(this);
            windowProc = new WindowProc(containerWnd);
            windowProc.addMessageListener(windowMessageListener);
            windowProc.substitute();
        }
        else
        {
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    containerWnd = new Wnd(OleContainer.this);
                    windowProc = new WindowProc(containerWnd);
                    windowProc.addMessageListener(windowMessageListener);
                    windowProc.substitute();
                }
            });

        }
        if (notified)
        {
            // Re-parenting is queued with invokeLater so that it runs after any queued block above
            // has replaced containerWnd with the new peer window.
            SwingUtilities.invokeLater(new Runnable()
            {
                public void run()
                {
                    User32.getInstance().getFunction("SetParent").invoke(null, childWnd, containerWnd);
                }
            });
        }
        else
        {
            notified = true;
        }
    }

    public void paint(Graphics g)
    {
        super.paint(g);
        // oleDraw is requested only when the helper's g() check passes; otherwise only the canvas
        // background is painted.
        if (helper.g())
        {
            invokeMethod("oleDraw");
        }
    }

    private Wnd getObjectWindow()
    {
        // Can return null when invokeMethod logged a failure, so callers check for null as well as
        // isNull.
        return (Wnd)invokeMethod("getObjectWindow");
    }

    public void setFocusToObject()
    {
        // Runs on the message loop thread and waits for it to finish. The focus message is posted
        // to the object window rather than sent, so delivery happens on that window's own thread.
        Runnable setFocusAction = new Runnable()
        {
            public void run()
            {
                Wnd wnd = getObjectWindow();

                if (wnd != null && !wnd.isNull())
                {
                    int threadId = wnd.getThreadId();
                    int currentThreadId = Kernel32.getCurrentThreadId();
                    boolean inSameThread = (threadId == currentThreadId);
                    // Input is attached only across different threads, since AttachThreadInput
                    // fails when both ids name the same thread.
                    if (!inSameThread)
                    {
                        User32.attachThreadInput(threadId, currentThreadId);
                    }
                    try
                    {
                        wnd.postMessage(7, 0L, 0L); // WM_SETFOCUS
                    }
                    finally
                    {
                        if (!inSameThread)
                        {
                            User32.detachThreadInput(threadId, Kernel32.getCurrentThreadId());
                        }
                    }
                }
            }
        };
        try
        {
            getOleMessageLoop().doInvokeAndWait(setFocusAction);
        }
        catch (InterruptedException e)
        {
            logger.error("", e);
        }
        catch (InvocationTargetException e)
        {
            logger.error("", e);
        }
    }

    /**
     * The order matters: the window procedure is restored and the child window parked before
     * super.removeNotify destroys the peer window. Destroying a parent window also destroys its
     * children, so without parking them the OLE object's window would be lost.
     */
    public void removeNotify()
    {
        setFocusMonitoring(false);

        if (windowProc != null)
        {
            windowProc.removeMessageListener(windowMessageListener);
            windowProc.restoreNative();
            windowProc.dispose();
            windowProc = null;
        }
        childWnd = new Wnd(this).getWindow(5); // GW_CHILD
        if (childWnd.getValue() != 0)
        {
            // moves the child window to HWND_MESSAGE until the container is shown again
            childWnd.setParent(new Wnd(-3L));
        }
        super.removeNotify();

    }

    /**
     * Deferred to the event thread and not waited on. Several resizes in a row each queue their
     * own update.
     */
    public void updateClientSide()
    {
        SwingUtilities.invokeLater(new Runnable()
        {
            public void run()
            {
                invokeMethod("updateClientSide");
            }
        });
    }

    private void createClientSiteInstance()
    {
        invokeMethod("createClientSiteInstance");
    }

    /**
     * Each overload first destroys the current object and builds a fresh client site before the
     * create call. Being synchronized, concurrent replacements cannot interleave those three
     * steps.
     */
    public synchronized void createObject(CLSID clsid) throws ComException
    {
        destroyObject();
        createClientSiteInstance();
        invokeMethod("create", new Object[]{clsid});
    }

    public synchronized void createObject(String objectName) throws ComException
    {
        destroyObject();
        createClientSiteInstance();
        invokeMethod("create", new Object[]{objectName});
    }

    public synchronized void createObject(File data) throws ComException
    {
        destroyObject();
        createClientSiteInstance();
        invokeMethod("create", new Object[]{data});
    }

    public void insertObject(IOleObject object)
    {
        // The argument is validated before anything is destroyed, so an invalid object leaves the
        // current one in place.
        checkObject(object);
        destroyObject();
        createClientSiteInstance();
        invokeMethod("insert", new Object[]{object});
    }

    private void checkObject(IOleObject object)
    {
        if (object == null || object.isNull())
        {
            throw new IllegalArgumentException("OleObject is null");
        }
    }

    public synchronized void destroyObject()
    {
        // invalidate marks the canvas layout as stale after the object is gone.
        invokeMethod("destroy");
        invalidate();
    }

    public IOleObjectImpl getOleObject()
    {
        return helper.f;
    }

    public IOleClientSite getOleClientSite()
    {
        return helper.getOleClientSite();
    }

    /**
     * Does nothing at all before the first addNotify. After that it throws if no object exists.
     * Then the verb runs, layout is validated and a client-area resync is queued. activate passes
     * -1 and a double-click passes 0.
     */
    public synchronized void doVerb(int verbId)
    {
        if (notified)
        {
            IOleObjectImpl object = getOleObject();
            if ((object == null) || object.isNull())
            {
                throw new IllegalStateException("OleObject is not created.");
            }
            invokeMethod("doVerb", new Object[]{new Integer(verbId)});
            validate();
            updateClientSide();
        }
    }

    public synchronized void uiDeactivate()
    {
        invokeMethod("uiDeactivate");
    }

    public synchronized void uiActivate()
    {
        invokeMethod("uiActivate");
    }

    public int getWindowHandle()
    {
        return (int) containerWnd.getValue();
    }

    /**
     * True only when an object exists, a print handler is set, and that handler reports print
     * preview.
     */
    public boolean isPrintPreview()
    {
        IOleObjectImpl object = getOleObject();
        return (object != null)
            && !object.isNull()
            && printHandler != null
            && printHandler.isInPrintPreview();
    }

    /**
     * True only when the builder yields a client site and that site's h() result is present and
     * not null.
     */
    public boolean hasInPlaceObject()
    {
        OleClientSiteImpl clientSite = helper.getClientSiteBuilder().i();
        return (clientSite != null)
            && (clientSite.h() != null)
            && (!clientSite.h().isNull());
    }

    public void inPlaceDeactivate()
    {
        // Executed on the message loop thread; the caller blocks until it finishes. Failures are
        // logged, not thrown.
        Runnable deactivation = new Runnable()
        {
            public void run()
            {
                OleClientSiteImpl clientSite = helper.getClientSiteBuilder().i();
                if (clientSite == null)
                {
                    return;
                }
                IOleInPlaceObject inPlaceObject = clientSite.h();
                if ((inPlaceObject != null) && !inPlaceObject.isNull())
                {
                    inPlaceObject.inPlaceDeactivate();
                }
            }
        };
        try
        {
            getOleMessageLoop().doInvokeAndWait(deactivation);
        }
        catch (InterruptedException e)
        {
            logger.error("", e);
        }
        catch (InvocationTargetException e)
        {
            logger.error("", e);
        }
    }

    public Rectangle getContainerBounds()
    {
        // A zero width or height falls back to 300 by 200. The location is always reset to the
        // origin. Example: bounds (10,20,0,50) give (0,0,300,200), and (10,20,400,300) give
        // (0,0,400,300).
        Rectangle bounds = getBounds();
        if ((bounds.getHeight() == 0) || (bounds.getWidth() == 0))
        {
            bounds = new Rectangle(300, 200);
        }
        bounds.setLocation(0, 0);
        return bounds;
    }

    /**
     * Unlike getLocalBounds, this keeps the position within the parent.
     */
    public Rectangle getLocationBounds()
    {
        Point loc = getLocation();
        Dimension size = getSize();
        return new Rectangle(loc.x, loc.y, size.width, size.height);
    }

    public Rectangle getLocalBounds()
    {
        Dimension size = getSize();
        return new Rectangle(0, 0, size.width, size.height);
    }

    public Size getOleObjectViewSize()
    {
        return (Size)invokeMethod("getOleObjectViewSize");
    }

    /**
     * Loads ole object from the specified stream.
     */
    public void load(InputStream stream) throws IOException
    {
        invokeMethod("load", new Object[]{stream});
    }

    /**
     * Loads ole object from the specified byte array.
     */
    public void load(byte[] input)
    {
        if (input == null)
        {
            throw new IllegalArgumentException("The input byte array is null.");
        }
        ByteArrayInputStream data = new ByteArrayInputStream(input);
        try
        {
            load(data);
        }
        catch (IOException e)
        {
            logger.error("", e);
        }
    }

    public void save(OutputStream stream) throws IOException
    {
        invokeMethod("save", new Object[]{stream});
    }

    /**
     * Returns whatever bytes were written before any logged IOException. The result is empty when
     * nothing was written.
     */
    public byte[] save()
    {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        try
        {
            save(stream);
        }
        catch (IOException e)
        {
            logger.error("", e);
        }
        return stream.toByteArray();
    }

    public PrintHandler getPrintDocumentHandler()
    {
        return printHandler;
    }

    /**
     * The previous handler is detached before the new one is attached, so at most one handler
     * points at this container. The new handler must not be null, because setContainer is called
     * on it.
     */
    public void setPrintDocumentHandler(PrintHandler printHandler)
    {
        if (this.printHandler != null)
        {
            this.printHandler.setContainer(null);
        }
        this.printHandler = printHandler;
        this.printHandler.setContainer(this);
    }

    public FileOperationsHandler getFileOperationsHandler()
    {
        return fileOperationsHandler;
    }

    /**
     * Same two-way attach and detach as the print handler, with the same non-null requirement.
     */
    public void setFileOperationsHandler(FileOperationsHandler handler)
    {
        if (fileOperationsHandler != null)
        {
            fileOperationsHandler.setContainer(null);
        }
        this.fileOperationsHandler = handler;
        this.fileOperationsHandler.setContainer(this);
    }

    public void setSizeMode(SizeMode sizeMode)
    {
        // Re-layout runs only when the mode actually changes. updateBounds acts only in AutoSize
        // mode.
        if (!this.sizeMode.equals(sizeMode))
        {
            this.sizeMode = sizeMode;
            updateBounds();
            invalidate();
        }
    }

    public SizeMode getSizeMode()
    {
        return sizeMode;
    }

    /**
     * Registers a focus listener unless it is already registered.
     */
    public synchronized void addFocusListener(FocusListener listener)
    {
        if (!focusListeners.contains(listener))
        {
            focusListeners.add(listener);
        }
    }

    public synchronized void removeFocusListener(FocusListener listener)
    {
        focusListeners.remove(listener);
    }

    /**
     * This method creates FocusEvent object and fires
     * it to all listening FocusListeners.
     */
    private synchronized void fireFocusEvent(boolean gained)
    {
        FocusEvent event = new FocusEvent(this,
            (gained) ? FocusEvent.FOCUS_GAINED : FocusEvent.FOCUS_LOST);
        for (Iterator it = new LinkedList(focusListeners).iterator(); it.hasNext();)
        {
            FocusListener listener = (FocusListener)it.next();
            if (gained)
            {
                listener.focusGained(event);
            }
            else
            {
                listener.focusLost(event);
            }
        }
    }

    private void updateBounds()
    {
        IOleObjectImpl oleObject = getOleObject();
        // Returns early unless an object exists and the mode is AutoSize. It is the only SizeMode
        // value acted on in this class.
        if (((oleObject == null) || (oleObject.isNull())) || !sizeMode.equals(SizeMode.AutoSize))
        {
            return;
        }
        Point location = getLocation();
        Size size = getOleObjectViewSize();
        // Keeps the current location and takes the width and height from the object's view size.
        setBounds(location.x, location.y, size.getCx(), size.getCy());
    }

    /**
     * Type-safe constants built on EnumItem, with values 0 to 2. The private constructor keeps the
     * set closed.
     */
    public static class AutoActivateMode extends EnumItem
    {
        private AutoActivateMode(int value)
        {
            super(value);
        }

        public static AutoActivateMode Manual = new AutoActivateMode(0);
        public static AutoActivateMode GetFocus = new AutoActivateMode(1);
        public static AutoActivateMode DoubleClick = new AutoActivateMode(2);
    }

    /**
     * Size policy constants with values 0 to 4. The private constructor keeps the set closed.
     */
    public static class SizeMode extends EnumItem
    {
        private SizeMode(int value)
        {
            super(value);
        }

        public static SizeMode Clip = new SizeMode(0);
        public static SizeMode Center = new SizeMode(1);
        public static SizeMode Scale = new SizeMode(2);
        public static SizeMode Stretch = new SizeMode(3);
        public static SizeMode AutoSize = new SizeMode(4);
    }

    /**
     * Registered with the loop only while the component is showing. It handles only keyboard
     * messages; every other message returns false.
     */
    private class OleContainerMessageListener implements MessageLoopListener
    {
        public boolean onMessage(Msg wMsg)
        {
            OleClientSiteImpl clientSite = helper.getClientSiteBuilder().i();
            // Without a client site there is no object to offer the message to, so it is passed on
            // unhandled.
            if (clientSite == null)
            {
                return false;
            }
            int type = (int)wMsg.getMessage().getValue();
            // WM_KEYFIRST..WM_KEYLAST
            boolean isKeyEvent = (type >= 256) && (type <= 264);
            if (isKeyEvent)
            {
                KeyEvent e = bb.a(OleContainer.this, wMsg);
                try
                {
                    // The message is first run through this component's AWT key handling. It is
                    // then offered to the in-place active object.
                    processKeyEvent(e);
                    IOleInPlaceActiveObjectImpl inPlaceActiveObject = clientSite.f();
                    if ((inPlaceActiveObject == null) || inPlaceActiveObject.isNull())
                    {
                        return false;
                    }
                    else
                    {
                        try
                        {
                            // passes message to top-most in-place object at ole-container
                            HResult r = inPlaceActiveObject.translateAccelerator(wMsg);
                            // Reports the message as handled only when translateAccelerator
                            // returns 0. Any other HResult, or a ComException, leads to false.
                            return (r.getValue() == 0L);
                        }
                        catch (ComException e1)
                        {
                            logger.error("", e1);
                        }
                    }
                }
                catch (RuntimeException e1)
                {
                    logger.debug("KeyListener has rejected event: " + e, e1);
                }
                return false;
            }
            return false;
        }
    }
}
