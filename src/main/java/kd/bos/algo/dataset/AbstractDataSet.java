package kd.bos.algo.dataset;

import kd.bos.algo.AlgoException;
import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.store.Store;
import kd.bos.algo.env.Environment;
import kd.bos.algo.util.resource.ResourceHolder;

/**
 * Base of the datasets. A source dataset is made in an environment; a derived one takes the
 * environment of its inputs and counts as an output of each. Both register with the environment
 * when made and unregister when closed.
 */
public abstract class AbstractDataSet implements DataSet, ResourceHolder {
	private static final AbstractDataSet[] NO_INPUTS = new AbstractDataSet[0];

	private final String name;
	private final Environment env;
	private AbstractDataSet[] inputs = NO_INPUTS;
	private int outputCount;
	private InnerRowIterator iterator;
	private boolean closed;

	protected RowMeta rowMeta;
	protected Store store;

	protected AbstractDataSet(String name, Environment env) {
		this.name = name;
		this.env = env;
		env.registerDataSet(this);
	}

	protected AbstractDataSet(String name, AbstractDataSet... inputs) {
		this(name, inputs[0].env);
		this.inputs = inputs;
		for (AbstractDataSet input : inputs) {
			input.outputCount++;
		}
	}

	public abstract RowMeta createTargetRowMeta();

	public abstract InnerRowIterator createIterator();

	@Override
	public RowMeta getRowMeta() {
		if (rowMeta == null) {
			rowMeta = createTargetRowMeta();
		}
		return rowMeta;
	}

	/**
	 * The rows of this dataset, made once from createIterator.
	 */
	public InnerRowIterator innerIterator() {
		if (iterator == null) {
			iterator = createIterator();
		}
		return iterator;
	}

	@Override
	public boolean hasNext() {
		checkClosed();
		return innerIterator().hasNext();
	}

	@Override
	public Row next() {
		checkClosed();
		return innerIterator().next();
	}

	public boolean isEmpty() {
		return !hasNext();
	}

	public AbstractDataSet getInput(int index) {
		return inputs[index];
	}

	/**
	 * How many datasets read this one.
	 */
	public int getOutputCount() {
		return outputCount;
	}

	/**
	 * Lets go of the inputs; with closeInputs, an input that no other dataset reads is closed.
	 */
	public void detachInputs(boolean closeInputs) {
		AbstractDataSet[] detached = inputs;
		inputs = NO_INPUTS;
		for (AbstractDataSet input : detached) {
			if (--input.outputCount == 0 && closeInputs) {
				input.close();
			}
		}
	}

	public void checkClosed() {
		if (closed) {
			throw new AlgoException("DataSet " + name + " is closed.");
		}
	}

	public boolean isClosed() {
		return closed;
	}

	/**
	 * What a dataset frees of its own when closed, besides its store and inputs.
	 */
	public void realClose() {
	}

	@Override
	public void close() {
		if (!closed) {
			forceClose();
		}
	}

	/**
	 * Closes even a dataset already marked closed.
	 */
	public void forceClose() {
		closed = true;
		try {
			realClose();
		} finally {
			closeAllResources();
			detachInputs(true);
			env.unregisterDataSet(this);
		}
	}

	@Override
	public void closeAllResources() {
		if (store != null) {
			store.close();
		}
	}

	@Override
	public void closeAllSubResources() {
		for (AbstractDataSet input : inputs) {
			input.closeAllResources();
		}
	}
}
