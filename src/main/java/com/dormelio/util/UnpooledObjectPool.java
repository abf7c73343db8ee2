/*
 * Hands out a new instance of the given class on every alloc, through its no-argument constructor,
 * with no reuse.
 */
package com.dormelio.util;

import com.dormelio.util.log.LogSupport;

public class UnpooledObjectPool extends ObjectPool
{
    private Class cls;

    public UnpooledObjectPool(Class cls)
    {
        this.cls=checkClass(cls);
    }

    public PooledObject alloc()
    {
        try
        {
            return (PooledObject)cls.newInstance();
        }
        catch (RuntimeException rtx)
        {
            throw rtx;
        }
        catch (Throwable t)
        {
            LogSupport.exception(this,"alloc",t,true);
            return null;
        }
    }
}
