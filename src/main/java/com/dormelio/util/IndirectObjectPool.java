package com.dormelio.util;

/**
 * <CODE>IndirectObjectPool</CODE> works like <CODE>ObjectPool</CODE>,
 * with one additional feature. Instead of allocating instances of some
 * particular class, it creates <CODE>IndirectPoolProxy</CODE> records,
 * each of which points to an instance of a target class. For those
 * situations where the cost of allocating instances of the target class
 * is sufficiently high that they should get pooled rather than
 * discarded, this class helps make that possible.
 */
public class IndirectObjectPool {
	private ObjectPool pool = null;
	private Class type = null;

	static Class proxyClass = null;
	static Class pooledObjectClass = null;

	/**
	 * Creates an <CODE>IndirectObjectPool</CODE> for objects of a
	 * particular target class.
	 *
	 * @param cls the target class used in indirection
	 */
	public IndirectObjectPool(
		Class cls
	) {
		this(cls, 300000);
	}

	/**
	 * Creates an <CODE>IndirectObjectPool</CODE> for objects of a
	 * particular target class.
	 *
	 * @param cls the class to which the pool's targets belong
	 * @param scavP the scavenge interval in milliseconds; see
	 * {@link ObjectPool#ObjectPool(Class, long)}.
	 */
	public IndirectObjectPool(
		Class cls,
		long  scavP
	) {
		// Both classes are loaded by name once and kept in static fields shared by all pools.
		if (pooledObjectClass == null) {
			pooledObjectClass = loadClass("com.dormelio.util.IndirectPooledObject");
		}
		if (!pooledObjectClass.isAssignableFrom(cls)) {
			throw new IllegalArgumentException(
				"Class " + cls.getName() + " does not implement IndirectPooledObject.");
		}
		if (proxyClass == null) {
			proxyClass = loadClass("com.dormelio.util.IndirectPoolProxy");
		}
		pool = new ObjectPool(
				proxyClass, scavP);
		type = cls;

		// Trial construction, so that a class without an accessible no-argument constructor is
		// rejected here rather than in alloc(). The instance is discarded.
		try {
			cls.newInstance();
		} catch (Throwable t) {
			throw new IllegalArgumentException(
				"Unable to instantiate class " + cls.getName());
		}
	}

	/**
	 * Allocate a pooled object of the target class. Whenever a target
	 * object is returned, its <CODE>poInit()</CODE> method is called.
	 * If necessary, a new target object is allocated.
	 *
	 * @return an object of the target class, or <CODE>null</CODE> if a
	 * new target object was required and its construction failed.
	 */
	public IndirectPooledObject alloc() {
		IndirectPoolProxy proxy = (IndirectPoolProxy)pool.alloc();
		IndirectPooledObject obj = proxy.getTarget();

		// A proxy keeps its target when it goes back to the pool, so a target is built only the
		// first time its proxy is handed out. poInit() then runs on every alloc, new or reused.
		if (obj == null) {
			try {
				obj = (IndirectPooledObject)type.newInstance();
			} catch (Throwable t) {
				Debug.exception(this, "alloc", t, true, " while allocating " + type.getName());

				return null;
			}

			/*
			 * The pooled object needs to point to the proxy so
			 * that it can be re-pooled.
			 */
			obj.poSetProxy(proxy);
			proxy.setTarget(obj);
		}

		/*
		 * Call the new object's initialize method so that it may
		 * prepare itself for use.
		 */
		obj.poInit();

		return (obj);
	}

	static Class loadClass(String className) {
		try {
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			// Turns the checked exception into an error, so callers need no throws clause.
			throw new NoClassDefFoundError(
				e.getMessage());
		}
	}
}
