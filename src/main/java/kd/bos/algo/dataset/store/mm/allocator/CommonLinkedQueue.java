/*
 * Wraps each added value in a Node held by a ConcurrentLinkedQueue; the caller keeps the Node and
 * calls released() to drop its value, and iteration reads the values of the nodes still queued.
 */
package kd.bos.algo.dataset.store.mm.allocator;

import java.util.Iterator;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A thread-safe list of values in added order; each value leaves it when its node is released.
 */
public class CommonLinkedQueue<T> implements Iterable<T> {
	private final ConcurrentLinkedQueue<Node> nodes = new ConcurrentLinkedQueue<>();

	public Node add(T value) {
		Node node = new Node(value);
		nodes.add(node);
		return node;
	}

	public int size() {
		return nodes.size();
	}

	@Override
	public Iterator<T> iterator() {
		Iterator<Node> iter = nodes.iterator();
		return new Iterator<T>() {
			@Override
			public boolean hasNext() {
				return iter.hasNext();
			}

			@Override
			public T next() {
				return iter.next().value;
			}
		};
	}

	public class Node {
		private final T value;

		private Node(T value) {
			this.value = value;
		}

		public void released() {
			// Removes by identity, as Node does not override equals; a second call finds nothing
			// to remove.
			nodes.remove(this);
		}
	}
}
