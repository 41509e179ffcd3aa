/*
 * Runs every OLE call on one daemon thread that also pumps that thread's Win32 message queue.
 * Other threads submit work through invoke: the Call is queued, a WM_NULL is posted to wake
 * GetMessage, and the caller blocks until the loop has run it. The loop drains all queued calls
 * after each message it receives, before handling that message. getInstance shares one started
 * loop, but separate loops can be created and started with doStart. doStop ends a loop by posting
 * WM_QUIT, after which further calls from other threads are rejected.
 */
package com.jniwrapper.win32.automation;

import com.jniwrapper.win32.MessageLoopListener;
import com.jniwrapper.win32.Msg;
import com.jniwrapper.win32.ui.User32;
import com.jniwrapper.win32.ui.Wnd;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.List;

/**
 * The thread that owns every OLE call. It pumps its thread's message queue: each message is offered
 * to the MessageLoopListeners first, and one that none consumes is dispatched to its window.
 */
public class OleMessageLoop
{
    /**
     * Guarded by the class lock in getInstance, so concurrent first callers share a single loop.
     */
    private static OleMessageLoop  instance;

    private final List             listeners = new LinkedList();
    private final List             calls = new LinkedList();
    private Thread                 thread;
    private volatile boolean       started = false;

    public static synchronized OleMessageLoop getInstance()
    {
        if (instance == null)
        {
            instance = new OleMessageLoop();
            instance.doStart();
        }
        return instance;
    }

    public synchronized void doStart()
    {
        if (!started)
        {
            thread = new Thread(new Runnable()
            {
                public void run()
                {
                    pump();
                }
            }, "OleMessageLoop");
            // As a daemon the loop thread never keeps the JVM alive by itself.
            thread.setDaemon(true);
            // started is set before the thread runs, so calls queued right away are accepted.
            started = true;
            thread.start();
        }
    }

    public synchronized void doStop()
    {
        if (started)
        {
            // Clearing started first makes invoke reject new calls from other threads even before
            // the loop has seen WM_QUIT.
            started = false;
            post(0x12); // WM_QUIT
        }
    }

    public boolean isStarted()
    {
        return started;
    }

    private void post(int message)
    {
        // the thread's id is the one that Kernel32.getCurrentThreadId() reports on it
        User32.postThreadMessage((int)thread.getId(), new Msg(new Wnd(), message, 0L, 0L));
    }

    private void pump()
    {
        try
        {
            while (true)
            {
                Msg msg = User32.getMessage();
                // Queued calls are drained on every wake-up, whatever the message, so a WM_NULL
                // posted for one call also runs any others that were queued.
                for (Call call = nextCall(); call != null; call = nextCall())
                {
                    call.run();
                }
                long message = msg.getMessage().getValue();
                // WM_QUIT ends the loop after the queued calls have run. Calls queued later are
                // never run, so their callers keep waiting.
                if (message == 0x12) // WM_QUIT
                {
                    return;
                }
                if ((message != 0) && !offer(msg)) // WM_NULL only wakes the loop
                {
                    User32.dispatchMessage(msg);
                }
            }
        }
        catch (InterruptedException e)
        {
            // the loop ends with its thread
        }
    }

    private Call nextCall()
    {
        synchronized (calls)
        {
            // Removing from the head keeps calls in the order they were submitted.
            return calls.isEmpty() ? null : (Call)calls.remove(0);
        }
    }

    private boolean offer(Msg msg)
    {
        Object[] current;
        synchronized (listeners)
        {
            // The listeners are copied under the lock and then offered outside it, so a listener
            // may add or remove listeners while handling a message.
            current = listeners.toArray();
        }
        for (int i = 0; i < current.length; i++)
        {
            // The first listener to return true consumes the message; later listeners and dispatch
            // are skipped.
            if (((MessageLoopListener)current[i]).onMessage(msg))
            {
                return true;
            }
        }
        return false;
    }

    public void doAddMessageListener(MessageLoopListener listener)
    {
        synchronized (listeners)
        {
            listeners.add(listener);
        }
    }

    public void doRemoveMessageListener(MessageLoopListener listener)
    {
        synchronized (listeners)
        {
            listeners.remove(listener);
        }
    }

    /**
     * Any exception from the action reaches the caller wrapped once in InvocationTargetException.
     */
    public void doInvokeAndWait(final Runnable action) throws InterruptedException, InvocationTargetException
    {
        invoke(new Call()
        {
            Object call()
            {
                action.run();
                return null;
            }
        });
    }

    /**
     * Calls the target's method whose parameters take the arguments. Its own exception arrives as
     * InvocationTargetException(InvocationTargetException(exception)).
     */
    public Object doInvokeMethod(final Object target, String name, Object[] args)
        throws InterruptedException, InvocationTargetException
    {
        // A null argument array is treated as an empty one, so it matches only parameterless
        // methods.
        final Object[] arguments = (args == null) ? new Object[0] : args;
        // getMethods lists only public methods, including inherited ones, in no fixed order. If
        // several overloads accept the arguments, whichever is found first is called. For example,
        // a lone null argument matches every one-parameter overload of that name.
        Method[] methods = target.getClass().getMethods();
        for (int i = 0; i < methods.length; i++)
        {
            final Method method = methods[i];
            if (method.getName().equals(name) && accepts(method.getParameterTypes(), arguments))
            {
                // Making the method accessible lets a public method declared in a non-public
                // class, such as OleContainerHelper, be invoked reflectively.
                method.setAccessible(true);
                return invoke(new Call()
                {
                    Object call() throws Exception
                    {
                        return method.invoke(target, arguments);
                    }
                });
            }
        }
        // This is thrown on the calling thread, before anything is queued.
        throw new IllegalArgumentException("No method " + name + " takes these arguments");
    }

    private static boolean accepts(Class[] types, Object[] arguments)
    {
        // The argument count must equal the parameter count exactly.
        boolean accepted = (types.length == arguments.length);
        for (int i = 0; accepted && (i < types.length); i++)
        {
            // isInstance is false for primitive parameter types, so a method taking int never
            // matches; callers pass wrappers to methods declared with wrapper types, as
            // doVerb(Integer) is.
            accepted = (arguments[i] == null) || types[i].isInstance(arguments[i]);
        }
        return accepted;
    }

    // Runs the call on the loop thread and waits for it; on the loop thread itself it runs at once.
    private Object invoke(Call call) throws InterruptedException, InvocationTargetException
    {
        // Running inline on the loop thread avoids the thread queueing a call and then waiting for
        // itself forever.
        if (Thread.currentThread() == thread)
        {
            call.run();
        }
        else
        {
            // The started check covers only other threads, so a stopped loop can still run calls
            // made from its own thread.
            if (!started)
            {
                throw new IllegalStateException("MessageLoop is not started");
            }
            synchronized (calls)
            {
                calls.add(call);
            }
            // Message 0 only wakes GetMessage; pump skips it instead of offering or dispatching
            // it.
            post(0); // WM_NULL
            call.waitDone();
        }
        if (call.error != null)
        {
            // The call's own failure is wrapped once more here, so a method's exception from
            // Method.invoke arrives nested two levels deep.
            throw new InvocationTargetException(call.error);
        }
        return call.result;
    }

    private abstract static class Call
    {
        private Object    result;
        private Throwable error;
        private boolean   done = false;

        abstract Object call() throws Exception;

        /**
         * Synchronized with waitDone, so result and error are visible to the waiting thread once
         * done is set.
         */
        synchronized void run()
        {
            try
            {
                result = call();
            }
            catch (Throwable t)
            {
                // Every Throwable, including errors, is stored and rethrown to the caller rather
                // than ending the loop thread.
                error = t;
            }
            done = true;
            notifyAll();
        }

        synchronized void waitDone() throws InterruptedException
        {
            // The loop guards against spurious wake-ups, so only done ends the wait.
            while (!done)
            {
                wait();
            }
        }
    }
}
