// Stand-in for user32: the thread message queues, message dispatch, SetParent, and thread input
// (the stand-in has one input state, so attaching and detaching change nothing).
package com.jniwrapper.win32.ui;

import com.jniwrapper.Function;
import com.jniwrapper.win32.Msg;
import com.jniwrapper.win32.system.Kernel32;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

public class User32
{
    private static final User32 instance = new User32();
    private static final Map    queues = new HashMap();

    public static User32 getInstance()
    {
        return instance;
    }

    public Function getFunction(String name)
    {
        if (!name.equals("SetParent"))
        {
            throw new IllegalArgumentException("No such function: " + name);
        }
        return new Function()
        {
            public Object invoke(Object returnValue, Object child, Object parent)
            {
                ((Wnd)child).setParent((Wnd)parent);
                // This gives null and leaves returnValue as it was, whereas SetParent returns the
                // previous parent's handle.
                return null;
            }
        };
    }

    public static void attachThreadInput(int attachedThreadId, int threadId)
    {
    }

    public static void detachThreadInput(int attachedThreadId, int threadId)
    {
    }

    private static LinkedList queue(int threadId)
    {
        synchronized (queues)
        {
            LinkedList queue = (LinkedList)queues.get(new Integer(threadId));
            if (queue == null)
            {
                queue = new LinkedList();
                queues.put(new Integer(threadId), queue);
            }
            return queue;
        }
    }

    public static void postThreadMessage(int threadId, Msg msg)
    {
        // A queue is made for any thread id, whereas PostThreadMessage fails for a thread without
        // a message queue.
        LinkedList queue = queue(threadId);
        synchronized (queue)
        {
            queue.addLast(msg);
            queue.notifyAll();
        }
    }

    /** Waits for the next message of the calling thread's queue. */
    public static Msg getMessage() throws InterruptedException
    {
        LinkedList queue = queue(Kernel32.getCurrentThreadId());
        synchronized (queue)
        {
            while (queue.isEmpty())
            {
                queue.wait();
            }
            return (Msg)queue.removeFirst();
        }
    }

    public static void dispatchMessage(Msg msg)
    {
        msg.getWnd().dispatch(msg);
    }
}
