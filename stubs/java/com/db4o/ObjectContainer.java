package com.db4o;

/**
 * Stand-in for db4o's object container (see Db4oEmbedded): only the members the app calls.
 */
public interface ObjectContainer {

	/** The stored objects of the example's class whose fields equal the example's non-default fields. */
	<T> ObjectSet<T> queryByExample(Object template);

	/** Stores a new object, or updates one already stored (the same instance). */
	void store(Object obj);

	void delete(Object obj);

	/** Writes the stored objects to the file. */
	void commit();

	/** Commits and closes. */
	boolean close();
}
