package com.db4o;

import com.db4o.config.EmbeddedConfiguration;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for the db4o embedded object database, which no package registry serves. Only the members
 * the app calls: a container keeps its objects in memory and writes them all to its file with Java
 * serialization on commit and close (stored objects must be Serializable). Query by example returns
 * the objects of the example's class whose fields equal every field the example sets (non-null,
 * non-zero, non-false); a plain Object matches everything. Opening creates the file, and throws
 * (as db4o does) when it cannot.
 */
public class Db4oEmbedded {

	public static EmbeddedConfiguration newConfiguration() {
		return new EmbeddedConfiguration() {
		};
	}

	public static ObjectContainer openFile(EmbeddedConfiguration config, String databaseFileName) {
		return new FileContainer(new File(databaseFileName));
	}

	private static class FileContainer implements ObjectContainer {
		private final File file;
		private List<Object> objects = new ArrayList<Object>();

		@SuppressWarnings("unchecked")
		FileContainer(File file) {
			this.file = file;
			try {
				if (!file.createNewFile() && file.length() > 0) {
					try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(file))) {
						objects = (List<Object>) in.readObject();
					}
				}
			} catch (IOException | ClassNotFoundException e) {
				throw new RuntimeException("cannot open " + file, e);
			}
		}

		@Override
		@SuppressWarnings("unchecked")
		public <T> ObjectSet<T> queryByExample(Object template) {
			List<T> result = new ArrayList<T>();
			for (Object o : objects) {
				if (matches(template, o)) {
					result.add((T) o);
				}
			}
			return new ListSet<T>(result);
		}

		private static boolean matches(Object template, Object candidate) {
			if (!template.getClass().isInstance(candidate)) {
				return false;
			}
			try {
				for (Class<?> c = template.getClass(); c != Object.class; c = c.getSuperclass()) {
					for (Field f : c.getDeclaredFields()) {
						if (Modifier.isStatic(f.getModifiers()) || Modifier.isTransient(f.getModifiers())) {
							continue;
						}
						f.setAccessible(true);
						Object value = f.get(template);
						boolean unset = value == null || Boolean.FALSE.equals(value)
								|| (value instanceof Number && ((Number) value).doubleValue() == 0)
								|| Character.valueOf((char) 0).equals(value);
						if (!unset && !value.equals(f.get(candidate))) {
							return false;
						}
					}
				}
			} catch (IllegalAccessException e) {
				throw new RuntimeException(e);
			}
			return true;
		}

		private int indexOf(Object obj) {
			for (int i = 0; i < objects.size(); i++) {
				if (objects.get(i) == obj) {
					return i;
				}
			}
			return -1;
		}

		@Override
		public void store(Object obj) {
			if (indexOf(obj) < 0) {
				objects.add(obj);
			}
		}

		@Override
		public void delete(Object obj) {
			int i = indexOf(obj);
			if (i >= 0) {
				objects.remove(i);
			}
		}

		@Override
		public void commit() {
			try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(file))) {
				out.writeObject(new ArrayList<Object>(objects));
			} catch (IOException e) {
				throw new RuntimeException("cannot write " + file, e);
			}
		}

		@Override
		public boolean close() {
			commit();
			return true;
		}
	}

	private static class ListSet<T> implements ObjectSet<T> {
		private final List<T> list;
		private int next;

		ListSet(List<T> list) {
			this.list = list;
		}

		@Override
		public boolean hasNext() {
			return next < list.size();
		}

		@Override
		public T next() {
			return list.get(next++);
		}

		@Override
		public int size() {
			return list.size();
		}

		@Override
		public T get(int index) {
			return list.get(index);
		}
	}
}
