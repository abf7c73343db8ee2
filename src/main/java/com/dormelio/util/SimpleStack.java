/*
 * Keeps up to a fixed number of objects in last-in, first-out order in an array sized at
 * construction. Push and pop both lock the array, so the position and slot updates happen
 * together. Pushes beyond capacity are dropped rather than growing the array.
 */
package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

/** A very simple, bounded stack implementation using an array. */
public class SimpleStack
{
    private volatile Object[] stack;
    private int stacksize;
    private volatile int position = 0;

    public SimpleStack(int theStackSize)
    {
        stacksize = theStackSize;
        stack = new Object[stacksize];
    }

    public void push(Object packet)
    {
        // Null packets are ignored and never stored.
        if (packet == null) return;
        synchronized(stack)
        {
            {
                try
                {
                    // When full, the packet is dropped without error; e.g. with size 2 and two
                    // items pushed, position is 2, so a third push returns here.
                    if (position >= stacksize) return;

                    stack[position] = packet;
                    position += 1;
                }
                catch (Exception ex)
                {
                    LogSupport.exception(this, "push", ex, true);
                }
            }
        }
    }

    public Object pop()
    {

        synchronized(stack)
        {
            try
            {
                // An empty stack returns null rather than throwing.
                if (position == 0) return null;

                position -= 1;
                Object obj = stack[position];

                // Clearing the vacated slot drops the array's reference, so the popped object is
                // not kept alive by the stack.
                stack[position] = null;
                
                if (obj != null)
                {

                    return obj;
                }

                LogSupport.message(this, "pop", "object POP IS NULL at the stack position = " + position);
                return null;
            }
            catch (Exception ex)
            {
                LogSupport.exception(this, "pop", ex, true);
                return null;
            }
        }
    }
}
