package kd.bos.algo.util.memory;

/**
 * A segment of memory that a reader may fill next; a parameter type only here.
 */
public class MemorySegment {
}
