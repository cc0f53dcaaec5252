/*
 * Stand-in for the de.dfki.inquisition library, which no registry serves: only the members the
 * platform calls. A sorted map that keeps several values per key in a collection of the given class.
 */
package de.dfki.inquisition.collections;

import java.util.Collection;
import java.util.LinkedList;
import java.util.TreeMap;

public class MultiValueTreeMap<K, V> {
	TreeMap<K, Collection<V>> m_hsKey2Values = new TreeMap<K, Collection<V>>();
	Class<? extends Collection> m_collectionClass;

	public MultiValueTreeMap(Class<? extends Collection> collectionClass) {
		m_collectionClass = collectionClass;
	}

	@SuppressWarnings("unchecked")
	public void add(K key, V value) {
		m_hsKey2Values.computeIfAbsent(key, k -> {
			try {
				return m_collectionClass.getDeclaredConstructor().newInstance();
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}).add(value);
	}

	public Collection<V> get(K key) {
		return m_hsKey2Values.get(key);
	}

	public Collection<V> remove(K key) {
		return m_hsKey2Values.remove(key);
	}

	public Collection<V> values() {
		LinkedList<V> llValues = new LinkedList<V>();
		for(Collection<V> values : m_hsKey2Values.values())
			llValues.addAll(values);
		return llValues;
	}
}
