/*
 * Abstract base for an execution environment that registers itself with the current thread's
 * ThreadContext when constructed. Subclasses keep the datasets registered with them and build hash
 * tables, and listeners are told when the environment closes.
 */
package kd.bos.algo.env;

import java.io.Closeable;
import java.util.ArrayList;

import kd.bos.algo.Algo;
import kd.bos.algo.AlgoConfig;
import kd.bos.algo.DataSet;
import kd.bos.algo.HashTable;
import kd.bos.algo.dataset.AbstractDataSet;

public abstract class Environment extends Algo implements Closeable, AutoCloseable {

	
	
	private AlgoConfig config;
	
	/**
	 * The config must already carry a key, because registration reads it. A second environment
	 * with the same key replaces the first in the context's map.
	 */
	public Environment(AlgoConfig config) {
		this.config = config;
		//任何Environment创建时，都会注册到当前线程中
		ThreadContext.addEnvironment(this);
	}

	public AlgoConfig getConfig() {
		return config;
	}
	
	
	
	/**将dataset转换为哈希表
	 * @param dataSet  待转换输入数据集
	 * @param keyField 转换key字段表达式
	 */
	abstract public HashTable toHashTable(AbstractDataSet dataSet, String keyField);

	
	abstract public void registerDataSet(DataSet dataSet);
	
	abstract public void unregisterDataSet(DataSet dataSet);
	
	
	@Override
	abstract public void close();

	
	
	
	
	private ArrayList<Listener> listeners = new ArrayList<Listener>();
	
	public void addListener(Listener l) {
		listeners.add(l);
	}
	
	/**
	 * Listeners are called in the order they were added.
	 */
	public void fireClosed() {
		for (Listener l : listeners){
			l.closed();
		}
	}


	protected abstract int getDataSetSize();
	

	
	public static interface Listener {
		void closed();
	}
}
