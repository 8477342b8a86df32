/*
 * A Vector that also keeps a typed array copy of its contents, built lazily through the subclass's
 * createArray. Each method that adds or removes elements clears the cached copy, and getArray
 * rebuilds it on the next call. set and setElementAt instead write the one changed slot into the
 * copy. Removal through the iterator also clears the copy. The mutators and getArray are
 * synchronized on the vector, so a rebuild cannot run during a change.
 */
package com.dalromex.vcall.util;

import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

public abstract class ArrayVector<T> extends Vector<T> {
	/**
	 * Null means the copy is stale. Otherwise getArray hands out this same array object until the
	 * next change.
	 */
	private T[] mArray;
	
	/**
	 * Forwards to the Vector iterator, and clears the cached copy when an element is removed
	 * through it.
	 */
	private class ArrayVectorIterator implements Iterator<T> {
		private Iterator<T> mIterator;

		public ArrayVectorIterator(Iterator<T> iterator) {
			mIterator = iterator;
		}
		
		public boolean hasNext() {
			return mIterator.hasNext();
		}

		public T next() {
			return mIterator.next();
		}

		public void remove() {
			mIterator.remove();
			invalidateArray();
		}
	}
	
	/**
	 * Must return an array of exactly the given length. recreateArray passes size(), so toArray
	 * fills that array in place.
	 */
	public abstract T[] createArray(int size);
	
	public synchronized T[] getArray() {
		recreateArrayIfInvalidated();
		return mArray;
	}
	
	private void invalidateArray() {
		mArray = null;
	}
	
	private void recreateArrayIfInvalidated() {
		if (mArray == null) {
			recreateArray();
		}
	}

	/**
	 * Because the array length equals size(), toArray writes into it rather than allocating a new
	 * one, so its return value can be ignored.
	 */
	private void recreateArray() {
		T[] array = createArray(size());
		toArray(array);
		mArray = array;
	}
	
	/**
	 * Rebuilds first when the copy is stale. The copy is taken after super.set, so it already
	 * holds the new item and the write repeats it.
	 */
	private void setArrayItem(int index, T item) {
		recreateArrayIfInvalidated();
		mArray[index] = item;
	}

	/**
	 * Every constructor leaves the copy empty, so the first getArray call builds it.
	 */
	public ArrayVector() {
		super();
		invalidateArray();
	}

	public ArrayVector(Collection<? extends T> collection) {
		super(collection);
		invalidateArray();
	}

	public ArrayVector(int capacity, int capacityIncrement) {
		super(capacity, capacityIncrement);
		invalidateArray();
	}

	public ArrayVector(int capacity) {
		super(capacity);
		invalidateArray();
	}

	@Override
	public synchronized void add(int location, T object) {
		super.add(location, object);
		invalidateArray();
	}

	@Override
	public synchronized boolean add(T object) {
		boolean result = super.add(object);
		// Clears the copy only when the contents changed. The other boolean mutators follow the
		// same rule.
		if (result) {
			invalidateArray();
		}
		return result;
	}

	@Override
	public synchronized boolean addAll(Collection<? extends T> collection) {
		boolean result = super.addAll(collection);
		if (result) {
			invalidateArray();
		}
		return result;
	}

	@Override
	public synchronized boolean addAll(int location,
			Collection<? extends T> collection) {
		boolean result = super.addAll(location, collection);
		if (result) {
			invalidateArray();
		}
		return result;
	}

	@Override
	public synchronized void addElement(T object) {
		super.addElement(object);
		invalidateArray();
	}

	@Override
	public synchronized void clear() {
		super.clear();
		invalidateArray();
	}

	@Override
	public synchronized void insertElementAt(T object, int location) {
		super.insertElementAt(object, location);
		invalidateArray();
	}

	@Override
	public synchronized T remove(int location) {
		T item = super.remove(location);
		invalidateArray();
		return item;
	}

	@Override
	public synchronized boolean remove(Object object) {
		boolean result = super.remove(object);
		if (result) {
			invalidateArray();
		}
		return result;
	}

	@Override
	public synchronized boolean removeAll(Collection<?> collection) {
		boolean result = super.removeAll(collection);
		if (result) {
			invalidateArray();
		}
		return result;
	}

	@Override
	public synchronized void removeAllElements() {
		super.removeAllElements();
		invalidateArray();
	}

	@Override
	public synchronized boolean removeElement(Object object) {
		boolean result = super.removeElement(object);
		if (result) {
			invalidateArray();
		}
		return result;
	}

	@Override
	public synchronized void removeElementAt(int location) {
		super.removeElementAt(location);
		invalidateArray();
	}

	@Override
	protected synchronized void removeRange(int start, int end) {
		super.removeRange(start, end);
		invalidateArray();
	}

	/**
	 * super.set throws on a bad index before the cache is touched. Otherwise the single slot is
	 * patched rather than the whole array rebuilt.
	 */
	@Override
	public synchronized T set(int location, T object) {
		T oldObject = super.set(location, object);
		setArrayItem(location, object);
		return oldObject;
	}

	@Override
	public synchronized void setElementAt(T object, int location) {
		super.setElementAt(object, location);
		setArrayItem(location, object);
	}

	@Override
	public Iterator<T> iterator() {
		// Not synchronized. The wrapper only adds cache clearing to remove.
		return new ArrayVectorIterator(super.iterator());
	}

	@Override
	public synchronized boolean equals(Object object) {
		return super.equals(object);
	}

	@Override
	public synchronized int hashCode() {
		return super.hashCode();
	}
}
