/*
 * Does a k-way merge: each call to iterator() opens every source and puts each non-empty one, as a
 * Head holding its current row, into a priority queue. Each next() polls the smallest head,
 * returns its row, and puts the head back after reading one more row from its source.
 */
package kd.bos.algo.dataset.store.sort;

import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;
import java.util.PriorityQueue;

import kd.bos.algo.Row;

/**
 * Merges iterables that are each sorted by the comparator into one sorted sequence. When stable,
 * equal rows come in the order of their iterables in the list.
 */
public class MergeIterable implements Iterable<Row> {
	private final List<Iterable<Row>> iterables;

	private final Comparator<Row> comparator;

	private final boolean stable;

	public MergeIterable(List<Iterable<Row>> iterables, Comparator<Row> comparator, boolean stable) {
		this.iterables = iterables;
		this.comparator = comparator;
		this.stable = stable;
	}

	@Override
	public Iterator<Row> iterator() {
		// With stable set, ties fall back to the list index, so for equal rows the row from list 0
		// comes before the one from list 1. The capacity is at least 1 because PriorityQueue
		// refuses 0.
		PriorityQueue<Head> heads = new PriorityQueue<>(Math.max(1, iterables.size()), (a, b) -> {
			int c = comparator.compare(a.row, b.row);
			return c == 0 && stable ? Integer.compare(a.index, b.index) : c;
		});
		for (int i = 0; i < iterables.size(); i++) {
			Iterator<Row> iter = iterables.get(i).iterator();
			if (iter.hasNext()) {
				heads.add(new Head(i, iter));
			}
		}
		return new Iterator<Row>() {
			@Override
			public boolean hasNext() {
				return !heads.isEmpty();
			}

			@Override
			public Row next() {
				Head head = heads.poll();
				if (head == null) {
					throw new NoSuchElementException();
				}
				Row row = head.row;
				// A source that runs dry is not put back, so the merge ends when the queue is
				// empty.
				if (head.iter.hasNext()) {
					head.row = head.iter.next();
					heads.add(head);
				}
				return row;
			}
		};
	}

	private static class Head {
		private final int index;

		private final Iterator<Row> iter;

		private Row row;

		Head(int index, Iterator<Row> iter) {
			this.index = index;
			this.iter = iter;
			this.row = iter.next();
		}
	}
}
