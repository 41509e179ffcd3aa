// Stand-in for a Windows window handle and the window manager behind it: a window for each
// heavyweight AWT component and each create(). The focus follows AWT's focus owner (whose window
// is sent WM_SETFOCUS) and moves to a window that takes it.
package com.jniwrapper.win32.ui;

import com.jniwrapper.win32.Msg;
import com.jniwrapper.win32.system.Kernel32;

import java.awt.Component;
import java.awt.Container;
import java.awt.KeyboardFocusManager;
import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

public class Wnd
{
    private static final Map     windows = new TreeMap();
    private static final Map     components = new HashMap();
    private static long          lastHandle = 0x100;
    private static volatile long focus = 0;

    private final long           value;

    static
    {
        KeyboardFocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener("focusOwner",
            new PropertyChangeListener()
            {
                public void propertyChange(PropertyChangeEvent evt)
                {
                    focus = 0;
                    if (evt.getNewValue() != null)
                    {
                        Wnd wnd = new Wnd((Component)evt.getNewValue());
                        wnd.setFocus();
                        wnd.dispatch(new Msg(wnd, 7, 0L, 0L)); // WM_SETFOCUS
                    }
                }
            });
    }

    public Wnd()
    {
        this(0L);
    }

    public Wnd(long value)
    {
        this.value = value;
    }

    public Wnd(Component component)
    {
        this(handleOf(component));
    }

    private static synchronized long handleOf(Component component)
    {
        while (component.isLightweight() && (component.getParent() != null))
        {
            component = component.getParent();
        }
        Long handle = (Long)components.get(component);
        if (handle == null)
        {
            handle = new Long(register(new State(component, 0L, null)));
            components.put(component, handle);
        }
        return handle.longValue();
    }

    private static synchronized long register(State state)
    {
        windows.put(new Long(++lastHandle), state);
        return lastHandle;
    }

    /** Makes a window, owned by the calling thread, whose messages go to the handler. */
    public static Wnd create(Wnd parent, WindowMessageListenerEx handler)
    {
        return new Wnd(register(new State(null, parent.getValue(), handler)));
    }

    public void destroy()
    {
        synchronized (Wnd.class)
        {
            // Only this entry is removed, whereas DestroyWindow also destroys the child windows
            // and sends WM_DESTROY, and this stub does neither.
            windows.remove(new Long(value));
        }
        if (focus == value)
        {
            focus = 0;
        }
    }

    private State state()
    {
        synchronized (Wnd.class)
        {
            return (State)windows.get(new Long(value));
        }
    }

    public long getValue()
    {
        return value;
    }

    public boolean isNull()
    {
        return value == 0;
    }

    public int getThreadId()
    {
        State state = state();
        return (state == null) ? 0 : state.threadId;
    }

    public Wnd getParent()
    {
        State state = state();
        if (state == null)
        {
            return new Wnd();
        }
        if (state.component != null)
        {
            Container parent = state.component.getParent();
            return (parent == null) ? new Wnd() : new Wnd(parent);
        }
        return new Wnd(state.parent);
    }

    public void setParent(Wnd parent)
    {
        State state = state();
        if (state != null)
        {
            state.parent = parent.getValue();
        }
    }

    public Wnd getWindow(int command)
    {
        // only GW_CHILD (5), the first child, is served
        if (command == 5)
        {
            Object[] handles;
            synchronized (Wnd.class)
            {
                handles = windows.keySet().toArray();
            }
            for (int i = 0; i < handles.length; i++)
            {
                Wnd child = new Wnd(((Long)handles[i]).longValue());
                if (child.getParent().getValue() == value)
                {
                    return child;
                }
            }
        }
        return new Wnd();
    }

    public void postMessage(int message, long wParam, long lParam)
    {
        State state = state();
        // A message to a destroyed window is dropped silently, whereas PostMessage fails and
        // returns zero.
        if (state != null)
        {
            User32.postThreadMessage(state.threadId, new Msg(this, message, wParam, lParam));
        }
    }

    void dispatch(Msg msg)
    {
        State state = state();
        if ((state == null) || ((state.proc != null) && state.proc.handle(msg)))
        {
            return;
        }
        if (state.handler != null)
        {
            state.handler.onMessage(msg);
        }
    }

    void setProc(WindowProc proc)
    {
        State state = state();
        if (state != null)
        {
            state.proc = proc;
        }
    }

    public void setWindowRect(Rectangle rect)
    {
        State state = state();
        if (state != null)
        {
            state.rect = new Rectangle(rect);
        }
    }

    public Rectangle getWindowRect()
    {
        State state = state();
        // A component's window has no rectangle until setWindowRect, so it gives an empty one,
        // unlike GetWindowRect, which gives the window's screen bounds.
        return ((state == null) || (state.rect == null)) ? new Rectangle() : new Rectangle(state.rect);
    }

    public void setFocus()
    {
        // Only the handle is recorded, whereas SetFocus also sends WM_KILLFOCUS to the window
        // losing the focus and WM_SETFOCUS to the one gaining it.
        focus = value;
    }

    public static Wnd getFocus()
    {
        return new Wnd(focus);
    }

    private static class State
    {
        private final Component               component;
        private final WindowMessageListenerEx handler;
        private final int                     threadId = Kernel32.getCurrentThreadId();
        private volatile long                 parent;
        private volatile WindowProc           proc;
        private volatile Rectangle            rect;

        State(Component component, long parent, WindowMessageListenerEx handler)
        {
            this.component = component;
            this.parent = parent;
            this.handler = handler;
        }
    }
}
