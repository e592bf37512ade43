/*
 * Per-thread registry of environments, closeables and string properties, with nested contexts for
 * nested execution. The thread-local holds a root context whose current field points at the
 * innermost open child, and getCurrent and the add and remove helpers act on that current context.
 * newChild pushes a level and close pops it: close shuts its own child first, then its
 * environments, then its closeables, and then hands current back to the parent.
 */
package kd.bos.algo.env;

import java.io.Closeable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.AlgoException;
import kd.bos.algo.dataset.store.Store;
import kd.bos.util.ThreadLocals;

import org.apache.log4j.Logger;

public class ThreadContext implements Closeable, AutoCloseable {

	private static Logger logger = Logger.getLogger(ThreadContext.class); 
	//TODO 看下能不能不使用ThreadLocal
	private static ThreadLocal<ThreadContext> tlContext = ThreadLocals.create(() -> new ThreadContext());
	private HashMap<String, Environment> envMap = new HashMap<String, Environment>();
	
	private Set<Closeable> allCloseable = new HashSet<>();
	private HashMap<String, String> props = new HashMap<>();
	//嵌套执行的支持
	private ThreadContext root, parent, child;
	/**
	 * This field is read only on the root. Example: root R creates C1, then C1 creates C2, so
	 * R.current becomes C1 and then C2; closing C2 sets it back to C1.
	 */
	private ThreadContext current = this; //only root context has this property
	
	
	ThreadContext newChild() {
		// A context has at most one open child, so nesting forms a chain rather than a tree.
		if (child != null) throw new AlgoException("can't create multiple child context.");
		ThreadContext context = new ThreadContext();
		context.parent = this;
		if (root != null) {
			context.root = root;
		} else {
			context.root = this;
		}
		context.root.current = context;
		this.child = context;
		return context;
	}
	
	public void setProperty(String key, String value) {
		props.put(key, value);
	}
	
	public String getProperty(String key) {
		return props.get(key);
	}
	
	public void addEnv(Environment env) {
		envMap.put(env.getConfig().getKey(), env);
	}
	
	private void removeEnv(Environment env) {
		envMap.remove(env.getConfig().getKey());
	}
	
	@Override
	public void close() {
		if (child != null) {
			child.close();
		}
		//关闭所有的Closeable资源
		ArrayList<Environment> list = new ArrayList<>(envMap.size());
		// The loop runs over a copy, so changes made to envMap while an environment closes do not
		// disturb it. A close that fails is logged and the remaining closes still run.
		list.addAll(envMap.values());
		for (Environment env : list) {
			try {
				env.close();
			}
			catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
		envMap.clear();
		
		ArrayList<Closeable> toRemove = new ArrayList<>();
		toRemove.addAll(allCloseable);
		for (Closeable c : toRemove) {
			try {
				c.close();
			} catch (Throwable e) {
				logger.error(e.getMessage(), e);
			}
		}
		if (parent != null) {
			parent.child = null;
			root.current = this.parent;
		}
	}
	
	public Environment getEnv(String key) {
		return envMap.get(key);
	}
	
	public void addStore(Store store) {
		allCloseable.add(store);
	}
	
	public void removeStore(Store store) {
		boolean remove = allCloseable.remove(store);
		// A store not held here is looked for in the parent, and so on up to the root, so a store
		// added at an outer level can be removed from an inner one.
		if (!remove && parent != null) parent.removeStore(store);
	}
	
	public void addCloseable(Closeable closeable) {
		allCloseable.add(closeable);
	}
	public void removeCloseable(Closeable closeable) {
		boolean remove = allCloseable.remove(closeable);
		if (!remove && parent != null) parent.removeCloseable(closeable);
	}
	
	
	public static ThreadContext getCurrent() {
		return tlContext.get().current;
	}
	
	public static void addEnvironment(Environment env) {
		tlContext.get().current.addEnv(env);
	}
	
	public static void removeEnvironment(Environment env) {
		tlContext.get().current.removeEnv(env);
	}
	
	public static void clear() {
		// tlContext holds the root, so this closes the whole chain from the innermost child
		// outward. Removing the thread-local then makes the next get create a fresh root.
		tlContext.get().close();
		tlContext.remove();
	}
	
	/**
	 * 从TL获取当前线程的Dataset个数及配置
	 */
	public static Map<String, Integer> getCurrentThreadDataSetSize() {
		// Only the current context's environments are counted, keyed by their config keys.
		ThreadContext current = ThreadContext.getCurrent();
		HashMap<String, Environment> envMap = current.envMap;
		Iterator<Map.Entry<String, Environment>> iterator = envMap.entrySet().iterator();
		Map<String, Integer> sizeMap = new HashMap<>(envMap.size());
		while(iterator.hasNext()) {
			Map.Entry<String, Environment> next = iterator.next();
			Environment value = next.getValue();
			sizeMap.put(next.getKey(), value.getDataSetSize());
		}
		return sizeMap;
	}
	
}
