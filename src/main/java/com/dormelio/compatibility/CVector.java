/*
 * Each constructor passes straight to Vector, so a CVector stores, grows and synchronizes just as
 * a Vector does.
 */
package com.dormelio.compatibility;

import java.util.Collection;
import java.util.Vector;

public class CVector extends Vector {
	
	public CVector() {
		super();
	}
	
	public CVector(int initialCapacity, int capacityIncrement) {
		super(initialCapacity, capacityIncrement);
	}

	public CVector(int initialCapacity) {
		super(initialCapacity);
	}

	public CVector(Collection c) {
		super(c);
	}
	
}
