package com.dalromex.vcall.messages;

import java.util.TreeMap;
import java.util.Vector;

/**
 * Shows several vectors, one per type, as one list: the vector of the lowest type comes first,
 * then the next type's, each in its own order. Setting a type replaces only that type's vector.
 */
public class VectorMerger<T> {

	private final TreeMap<Integer, Vector<T>> mVectors = new TreeMap<Integer, Vector<T>>();

	/**
	 * A null vector removes the type.
	 */
	public synchronized void set(int type, Vector<T> vector) {
		if (vector != null) {
			mVectors.put(type, vector);
		} else {
			mVectors.remove(type);
		}
	}

	public synchronized int size() {
		int size = 0;
		for (Vector<T> vector : mVectors.values()) {
			size += vector.size();
		}
		return size;
	}

	/**
	 * Throws ArrayIndexOutOfBoundsException outside 0..size()-1, as a Vector does.
	 */
	public synchronized T get(int position) {
		int index = position;
		for (Vector<T> vector : mVectors.values()) {
			if (index < vector.size()) {
				return vector.get(index);
			}
			index -= vector.size();
		}
		throw new ArrayIndexOutOfBoundsException(position);
	}

	public synchronized void clear() {
		mVectors.clear();
	}
}
