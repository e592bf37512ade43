package kd.bos.algo.dataset;

/**
 * One sort key: the name of a field and its direction.
 */
public class OrderItem {
	private final String name;

	private final boolean desc;

	public OrderItem(String name, boolean desc) {
		this.name = name;
		this.desc = desc;
	}

	public String getName() {
		return name;
	}

	public boolean isDesc() {
		return desc;
	}

	/**
	 * An item per field name; descs may be null, which sorts every field ascending.
	 */
	public static OrderItem[] buildOrderItems(String[] exprs, boolean[] descs) {
		OrderItem[] items = new OrderItem[exprs.length];
		for (int i = 0; i < exprs.length; i++) {
			items[i] = new OrderItem(exprs[i], descs != null && descs[i]);
		}
		return items;
	}
}
