/*
 * Keeps references in a fixed pool of nodes linked by index, using two lock-free stacks: a free
 * list under poolHead and a used list under listHead. Each head is an AtomicInteger holding a
 * stamp in bits 16–30 and a node index in bits 0–15. insert moves a node from the free list to the
 * used list, and remove moves one back, so the used list returns the newest insert first.
 * beginScavenge parks listHead at SCAVENGE_INDEX while the iterator walks and unlinks nodes, and
 * endScavenge must follow to restore the head.
 */
package com.dormelio.util;

import java.util.Iterator;
import java.util.concurrent.atomic.AtomicInteger;

public class UnlockedChainHead extends ChainHead
{
	/**
	 * Indexes stay below 32768, so the masked value 0xFFFF (65535) is never a real node and stands
	 * for an empty list.
	 */
	public static int POOL_SIZE = 0x00008000;
	public static int STAMP_DELTA = 0x00010000;

	public static int INDEX_MASK = 0x0000FFFF;
	public static int STAMP_MASK = 0x7FFF0000;

	/**
	 * Stored whole in listHead during a scavenge; being negative, no stamped head can equal it.
	 */
	public static int SCAVENGE_INDEX = -2;

	static class Indirect
	{
		volatile Chained ref = null;
		volatile int next;

		public Indirect(int next)
		{
			this.next = next;
		}
	}

	/**
	 * Walks the used list from the head taken at beginScavenge, tracking prev so remove can unlink
	 * the current node.
	 */
	class ScavengeIterator implements Iterator
	{
		private int head = -1;
		private int curr = -1;
		private int prev = -1;
		private int next = -1;

		void reset(int head)
		{
			// An empty list arrives as 0xFFFF, which is at least poolSize, so it becomes -1 and
			// hasNext is false.
			if (head >= poolSize)
			{
				head = -1;
			}

			this.head = head;
			this.curr = -1;
			this.prev = -1;
			this.next = head;
		}

		int getHead()
		{
			return head;
		}

		public boolean hasNext()
		{
			return next >= 0;
		}

		public Object next()
		{
			prev = curr;
			curr = next;

			if (curr >= 0)
			{
				next = pool[curr].next;

				if (next >= poolSize)
				{
					next = -1;
				}
			}

			else
			{
				next = -1;
			}

			if (curr >= 0 && curr < poolSize)
			{
				return pool[curr].ref;
			}

			else
			{
				return null;
			}
		}

		public void remove()
		{
			if (prev < 0)
			{
				head = next;
			}

			else
			{
				pool[prev].next = next;
			}

			pool[curr].ref = null;
			listInsert(poolHead, curr, nextStamp());
			// Moving curr back to prev means a later remove still links from the last node kept.
			curr = prev;
		}
	}

	private int poolSize;
	private Indirect[] pool = null;

	private AtomicInteger poolHead;
	private AtomicInteger listHead;
	private AtomicInteger stamp;

	private ScavengeIterator iterator = new ScavengeIterator();

	public UnlockedChainHead()
	{
		poolSize = Math.min(POOL_SIZE, ChainHead.getPoolSize());
		pool = new Indirect[poolSize];

		for (int i = 0; i < poolSize; i++)
		{
			pool[i] = new Indirect(i + 1);
		}

		// Every node starts on the free list, and this -1 marks its end.
		pool[poolSize - 1].next = -1;

		poolHead = new AtomicInteger(0);
		listHead = new AtomicInteger(-1);
		stamp = new AtomicInteger(0);
	}

	@Override
	public Iterator beginScavenge()
	{
		int head = listHead.get();

		while (! listHead.compareAndSet(head, SCAVENGE_INDEX))
		{
			head = listHead.get();
		}

		if (head == SCAVENGE_INDEX)
		{
			throw new RuntimeException("beginScavenge while scavenging.");
		}

		iterator.reset(head & INDEX_MASK);

		return iterator;
	}

	@Override
	public void endScavenge()
	{
		int head = iterator.getHead();
		// A fresh stamp stops a pre-scavenge head value from matching later compareAndSet calls.
		int newHead = nextStamp() | (head & INDEX_MASK);

		if (! listHead.compareAndSet(SCAVENGE_INDEX, newHead))
		{
			throw new RuntimeException("endScavenge when not scavenging.");
		}
	}

	@Override
	public void insert(Chained ref)
	{
		int nextStamp = nextStamp();
		int listRemove = listRemove(poolHead, nextStamp);

		// When no free node is left, the ref is not stored.
		if (listRemove < 0)
		{
			return;
		}

		pool[listRemove].ref = ref;
		listInsert(listHead, listRemove, nextStamp);
	}

	@Override
	public Chained remove()
	{
		int nextStamp = nextStamp();
		int listRemove = listRemove(listHead, nextStamp);

		if (listRemove < 0)
		{
			return null;
		}

		Chained ref = pool[listRemove].ref;

		pool[listRemove].ref = null;
		listInsert(poolHead, listRemove, nextStamp);

		return ref;
	}

	private int nextStamp()
	{
		int current = stamp.get();
		// Adding 0x10000 and masking wraps after 32767 steps and keeps the sign bit clear.
		int next = (current + STAMP_DELTA) & STAMP_MASK;

		while (! stamp.compareAndSet(current, next))
		{
			current = stamp.get();
			next = (current + STAMP_DELTA) & STAMP_MASK;
		}

		return next;
	}

	private int listRemove(AtomicInteger list, int newStamp)
	{
		while (true)
		{
			int current = list.get();

			if (current == SCAVENGE_INDEX)
			{
				synchronized (this)
				{
					// spin until the scavenge ends
				}

				continue;
			}

			int index = current & INDEX_MASK;

			// An empty head yields index 0xFFFF, so this returns -1.
			if (index < 0 || index >= poolSize)
			{
				return -1;
			}

			// Pops the node by pointing the head at its successor; a stamp change since the read
			// makes this fail and retry.
			if (list.compareAndSet(current, newStamp | (pool[index].next & INDEX_MASK)))
			{
				return index;
			}
		}
	}

	private void listInsert(AtomicInteger list, int index, int newStamp)
	{
		while (true)
		{
			int current = list.get();

			if (current == SCAVENGE_INDEX)
			{
				synchronized (this)
				{
					// spin until the scavenge ends
				}

				continue;
			}

			int nextIndex = current & INDEX_MASK;

			pool[index].next = nextIndex;

			if (list.compareAndSet(current, newStamp | index))
			{
				return;
			}
		}
	}
}
