/*
 * Makes one dataset from all caller inputs. Each input's Object[] values become rows, input after
 * input, all under the first input's RowMeta.
 */
package kd.bos.algo.dataset.input;

import java.util.Arrays;

import com.google.common.collect.Iterators;

import kd.bos.algo.Input;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.dataset.InnerRowIterator;
import kd.bos.algo.dataset.RowFactory;
import kd.bos.algo.env.Environment;

/**
 * The rows of the inputs, one input after another, under the first input's RowMeta.
 */
public class InputDataSet extends AbstractDataSet {
	private final Input[] inputs;

	public InputDataSet(Environment env, Input[] inputs) {
		super("Input", env);
		this.inputs = inputs;
	}

	@Override
	public RowMeta createTargetRowMeta() {
		// An empty inputs array throws ArrayIndexOutOfBoundsException here; the RowMetas of later
		// inputs are not compared.
		return inputs[0].getRowMeta();
	}

	@Override
	public InnerRowIterator createIterator() {
		RowMeta meta = getRowMeta();
		// Guava's transform and concat are lazy, so an input's iterator is requested only when the
		// previous one runs out, and each row is built as it is read.
		return InnerRowIterator.wrapper(Iterators.transform(
				Iterators.concat(Iterators.transform(Arrays.asList(inputs).iterator(), Input::iterator)),
				values -> RowFactory.createRow(meta, values)));
	}
}
