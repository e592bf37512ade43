package kd.bos.algo.dataset;

import kd.bos.algo.Row;

/**
 * A row that holds its own values, so it stays valid after its source moves on.
 */
public interface PersistedRow extends Row {
}
