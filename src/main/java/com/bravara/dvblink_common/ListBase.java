package com.bravara.dvblink_common;

import java.util.ArrayList;

/**
 * Base of the list classes: a live ArrayList whose items are written straight under the list's
 * element, each named after its class (a ChannelsList holds channel elements, a String list
 * string elements).
 */
public class ListBase<T> extends Serializer {
	ArrayList<T> items = new ArrayList<T>();

	public void add(T item) {
		items.add(item);
	}

	public T get(int index) {
		return items.get(index);
	}

	public int size() {
		return items.size();
	}

	public T remove(int index) {
		return items.remove(index);
	}

	public void clear() {
		items.clear();
	}

	/** The backing list itself: changes to it change this object. */
	public ArrayList<T> list() {
		return items;
	}
}
