package com.db4o;

/**
 * Stand-in for db4o's query result (see Db4oEmbedded): the objects in the order they were first stored.
 */
public interface ObjectSet<T> {

	boolean hasNext();

	T next();

	int size();

	T get(int index);
}
