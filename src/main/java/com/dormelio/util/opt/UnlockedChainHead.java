package com.dormelio.util.opt;

import com.dormelio.util.ChainHead;
import com.dormelio.util.Chained;
import com.dormelio.util.Debug;
import com.dormelio.util.UtilDebug;
import com.dormelio.util.UtilTuning;

import java.util.Iterator;

/**
 * An implementation of {@link ChainHead} that provides unlocked insertion
 * and removal operations using compareAndSet() and a fixed pool of auxiliary
 * objects.
 */
public abstract
class UnlockedChainHead extends ChainHead
{
    /**
     * A special pool index used to indicate that the list head I am 
     * currently scavenging.
     */
    public static final int SCAVENGE_INDEX = -2;

    /**
     * A special pool index used to indicate either a null list or 
     * end-of-list.
     */
    public static final int NULL_INDEX = -1;
    
    /*---------------------------------------------------------------------*/

	/**
	 * Indirect storage box for contained objects.  This is where the real
	 * work of a chain is done.
	 */
	protected static class Indirect
    {
		/**
		 * A box is on exactly one list at a time, either the pool's free list or a chain. next is
		 * the pool index of the following box.
		 */
		volatile Chained ref = null;
		volatile  int next;

		public Indirect (int nxt)
		{
			next = nxt;
		}
	}

    /**
     * Iterator implementation used to scavenge a chain.
     */
    protected final class ScavengeIterator implements Iterator
	{
		private int head = NULL_INDEX;
		private int curr = NULL_INDEX;
		private int prev = NULL_INDEX;
		private int next = NULL_INDEX;
		
        /**
         * Creates, but does not initialize, a new instance of 
         * ScavengeIterator.
         */
        ScavengeIterator ()
            {}

		/**
		 * Resets the iterator to scan a new list.
		 *
		 * @param  head  index into the pool to start scanning at
		 */
		void reset (final int head)
		{
			// A head at or past the pool length, such as a masked empty marker, is treated as an
			// empty chain.
			this.head = ( head < pool.length ) ? head : NULL_INDEX;
			this.curr = NULL_INDEX;
			this.prev = NULL_INDEX;
			this.next = this.head;
		}

		/**
		 * Returns the current head of the chain under scavenge.
		 *
		 * @return  the current chain head
		 */
		int getHead ()
		{
			return head;
		}

		/**
		 * @see  java.util.Iterator#hasNext()
		 */
		public boolean hasNext ()
		{
			return ( next >= 0 );
		}

		/**
		 * @see  java.util.Iterator#next()
		 */
		public Object next ()
		{
			prev = curr;
			curr = next;
			next = ( curr >= 0 ) ? pool[curr].next : NULL_INDEX;

			// Successor indices at or past poolSize are end markers, so the walk stops there.
			if ( next >= poolSize )
			{
				next = NULL_INDEX;
			}

			return ( ( curr >= 0 ) && ( curr < poolSize ) )
				? pool[curr].ref
				: null;
		}

		/**
		 * @see  java.util.Iterator#remove()
		 */
		public void remove ()
		{
			// When the removed box was the first one, the new head is kept here for endScavenge to
			// publish. Setting curr back to prev lets the next call to next() continue from the
			// removed box's successor.
			if ( prev < 0 )
			{
				head = next;
			}
			else
			{
				pool[prev].next = next;
			}

			pool[curr].ref = null;
			// The box is cleared before it goes back to the free list, so the pool never keeps the
			// object reachable.
			free ( curr, nextStamp () );
			curr = prev;
		}
	}

	/*---------------------------------------------------------------------*/

	/**
	 * A shared array of storage boxes.  Shared array shared across all 
	 * chains, so that costly {@link Indirect} instances can be re-used.
	 */
	protected static Object sharedPoolLock = new Object ();
	/**
	 * Pool shared by every chain built with a negative size. sharedPoolLock guards its setup.
	 */
	protected static Indirect[] sharedPool = null;

	/* The maximum size of my storage pool. */
	protected int poolSize;

	/* My private reference to the shared storage pool.  
	 * May or may not be in use. */
	protected Indirect[] pool = null;
	
	/**
	 * Iterator-based scavenger that avoids new object creation. 
	 */
	protected ScavengeIterator iterator = new ScavengeIterator ();

	/*---------------------------------------------------------------------*/

	/**
	 * Returns a new instance of UnlockedChainHead initialized with the given 
     * storage pool size.  If the given size is less than 0, the default 
     * size from {@link UtilTuning} is used and the new chain head will attempt 
     * to share an existing pool that also originally used the default size.
     *
	 * @param  size  the maximum number of {@link Chained} objects 
     *               storeable in the object pool for this chain; -or-
     *               A value less than zero to use the default size configured
     *               by the tuning parameter.
     *
     * @return the desired {@link UnlockedChainHead} instance.
	 */
	public static UnlockedChainHead getInstance (int size)
	{
		// The subclass is chosen by the effective size n, but the original size is passed on, so a
		// negative size still selects the shared default pool. For example, size -1 with a tuned
		// size of 1000 yields UnlockedChainHead32(-1).
		int n = size;

		if ( size < 0 )
		{
			n = UtilTuning.ObjectPoolSize.getIntValue ();
		}

		return 
		(
			( n <= UnlockedChainHead32.getMaxSize () ) 
			? new UnlockedChainHead32 (size) 
			: new UnlockedChainHead64 (size) 
		);
	}

	/*---------------------------------------------------------------------*/

	/**
	 * Atomically allocates a pool storage box and marks it with the given 
	 * operation stamp.
	 * 
     * @param stamp the operation stamp to mark the new storage box with.
     *
     * @return the index of the allocated box, or {@value NULL_INDEX} if no 
     *  boxes are free.
	 */
	protected abstract int alloc (final long stamp);
	
	/**
	 * Atomically frees a pool storage box and marks it with the given 
	 * operation stamp.
	 * 
     * @param index the index of the storage box to free.
     * @param stamp the operation stamp to mark the new storage box with.
	 */
	protected abstract void free (final int index, final long stamp);

	/**
	 * Atomically adds a storage box to the list and marks it with 
	 * the given operation stamp.
	 * 
     * @param index the index of the storage box to add to the list.
     * @param stamp the operation stamp to mark the new storage box with.
	 */
	protected abstract void listInsert (
        final int index,
        final long stamp);

	/**
	 * Atomically removes a storage box from the list and marks it with 
	 * the given operation stamp.
	 * 
	 * @param stamp the operation stamp to mark the new storage box with.
     *
     * @return the index of the removed box, or {@value NULL_INDEX} if the 
     *  list is empty.
	 */
	protected abstract int listRemove (final long stamp);
	
	/**
	 * Each call yields a new stamp that is ORed into head values. A head that comes back to the
	 * same index then still differs, so a stale compareAndSet fails.
	 */
	protected abstract long nextStamp ();
	
	/*---------------------------------------------------------------------*/
	
	/**
	 * Creates the storage pool with the given size, linking all of its
     * boxes into the free list.
     *
     * @param size  the maximum size of the storage pool desired for this 
     *   chain.
	 */
	protected void createPool (final int size)
	{
        // Box i links to i+1, so the free list starts as 0, 1, ..., size-1, which matches pool
        // heads starting at 0. size must be at least 1, because the final fix-up indexes size-1.
        poolSize = size;
        pool = new Indirect [poolSize];

        // Link all storage boxes into the initial pool list.
        for ( int i = 0; i < poolSize; i++ )
        {
            pool[i] = new Indirect (i + 1);
        }

        // Fix up last list item to show it is the last one.
        pool[poolSize - 1].next = NULL_INDEX;
	}
	
	/**
	 * Initiates a scavenge of the chain, atomically clearing the list head to 
	 * indicate that I am scavenging the chain.
	 *
	 * @return  an iterator beginning at the base of the chain; the iterator
	 *          may be used to remove objects from the chain.
	 *
	 * @throws  RuntimeException  if a scavenge is already under way
	 */
    public abstract Iterator beginScavenge ();

	/**
	 * Completes a chain scavenge, using the {@link Iterator} returned by 
     * {@link #beginScavenge()} to recreate the list.
	 */
	public abstract void endScavenge ();

	/*---------------------------------------------------------------------*/
	
	/**
	 * Inserts an object at the head of the chain.  No lock needs to be held 
     * on the chain when calling this method.
	 *
	 * @param  c  the object to insert - must not be null
	 */
    @Override
	public final void insert (final Chained c)
	{
		// The box is filled before it is linked, so a concurrent remove() that takes it already
		// sees ref set. When the pool is exhausted the object is dropped, and only the debug
		// output records it.
		long stamp = nextStamp ();
		
		// Atomically allocate a storage box from the free pool.
		int box = alloc (stamp);
		
		if (box < 0)
		{
			if ( UtilDebug.OBJECT_POOL.show () )
			{
				Debug.message (
					this,
					"insert",
					"Dropped " + c.getClass ().getName ()
				);
			}
			
			return;
		}
				
		// Set the storage pool box contents.
		pool[box].ref = c;
		
		// Atomically insert the populated box into the list as the
		// new head.
		listInsert (box, stamp);
	}

	/**
	 * Removes and returns an object from the chain, or 
     * null if the chain is empty.  No lock needs to be held 
     * on the chain when calling this method.
	 */
    @Override
	public final Chained remove ()
	{
		// The same stamp marks both the list removal and the freeing of the box.
		long stamp = nextStamp ();
		
		// Atomically remove a box from the list.
		int box = listRemove (stamp);

		// A negative index means the chain was empty.
		if ( box < 0 )
		{
			return null;
		}
		
		// Pick up the box content.
		Chained c = pool[box].ref;

		// Free up the storage pool box.
		pool[box].ref = null;
		free (box, stamp);
		
		return c;
	}
}
