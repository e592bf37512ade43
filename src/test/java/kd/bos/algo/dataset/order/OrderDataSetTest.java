/*
 * Checks that OrderDataSet sorts rows of a JvmEnvironment dataset by one or more fields, ascending
 * or descending, with nulls first when ascending and last when descending. It also checks that
 * small buffers make the sort spill to temp files and merge them. Each test sets its algo.* system
 * properties before it builds the OrderDataSet. cleanUp clears those properties, closes the lazily
 * created environment and clears the thread context, so nothing carries into the next test.
 */
package kd.bos.algo.dataset.order;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Random;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.junit.jupiter.params.ParameterizedTest;
import org.junit.jupiter.params.provider.CsvSource;
import org.junit.jupiter.params.provider.ValueSource;

import kd.bos.algo.AlgoConfig;
import kd.bos.algo.DataType;
import kd.bos.algo.Field;
import kd.bos.algo.RowMeta;
import kd.bos.algo.dataset.AbstractDataSet;
import kd.bos.algo.env.ThreadContext;
import kd.bos.algo.env.jvm.JvmEnvironment;
import kd.bos.algo.exception.AlgoExceedAllowMaxRows4SortException;

public class OrderDataSetTest {
	/**
	 * Two fields in this order, name then num; every pair passed to rows() follows it.
	 */
	private static final RowMeta META = new RowMeta(new Field("name", DataType.StringType),
			new Field("num", DataType.IntegerType));

	/**
	 * Every property a test here sets, so cleanUp can clear them all; a property newly set in a
	 * test must be listed here or it stays set for later tests.
	 */
	private static final String[] PROPS = { "algo.mm.enable", "algo.sort.sortmerge.buffer.size",
			"algo.sort.sortmerge.buffer.number", "algo.heapcache.sortMaxRows", "algo.io.tmp.dirs",
			"algo.sort.sortmerge.merge.threshold", "algo.sort.sortmerge.merge.unit" };

	/**
	 * Created on the first source() call and shared by every dataset of that test, then closed in
	 * cleanUp.
	 */
	private JvmEnvironment env;

	@AfterEach
	void cleanUp() {
		for (String prop : PROPS) {
			System.clearProperty(prop);
		}
		// Stays null when a test never called source().
		if (env != null) {
			env.close();
		}
		ThreadContext.clear();
	}

	private AbstractDataSet source(List<Object[]> rows) {
		if (env == null) {
			env = new JvmEnvironment(new AlgoConfig("key"));
		}
		// Cast because OrderDataSet takes an AbstractDataSet.
		return (AbstractDataSet) env.createDataSet(rows, META);
	}

	private static List<List<Object>> read(AbstractDataSet ds) {
		List<List<Object>> rows = new ArrayList<>();
		while (ds.hasNext()) {
			// Each row's values become a List, so assertEquals compares values element by element
			// rather than array identity.
			rows.add(Arrays.asList(ds.next().values()));
		}
		return rows;
	}

	private static List<Object[]> rows(Object... values) {
		List<Object[]> rows = new ArrayList<>();
		// Values are taken in pairs: rows("c", 3, "a", 1) gives [c, 3] and [a, 1]; an odd count
		// would fail at values[i + 1].
		for (int i = 0; i < values.length; i += 2) {
			rows.add(new Object[] { values[i], values[i + 1] });
		}
		return rows;
	}

	@Test
	void sortsByField() {
		// No direction flags, so num is sorted ascending: 1, 2, 3 gives a, b, c.
		OrderDataSet ds = new OrderDataSet(source(rows("c", 3, "a", 1, "b", 2)), new String[] { "num" });
		assertFalse(ds.isEmpty());
		assertEquals(Arrays.asList(Arrays.asList("a", 1), Arrays.asList("b", 2), Arrays.asList("c", 3)), read(ds));
	}

	@ParameterizedTest
	@ValueSource(booleans = { true, false })
	void ordersTwoFieldsWithNullsBothWaysInBothStores(boolean mm) {
		System.setProperty("algo.mm.enable", String.valueOf(mm));
		// Nulls in both fields and ties on name, so the second sort key decides inside each name
		// group.
		List<Object[]> input = rows("b", 1, null, 5, "a", null, "b", 7, "a", 2, null, null);
		// nulls first ascending, last descending
		assertEquals(Arrays.asList(Arrays.asList(null, 5), Arrays.asList(null, null), Arrays.asList("a", 2),
				Arrays.asList("a", null), Arrays.asList("b", 7), Arrays.asList("b", 1)),
				read(new OrderDataSet(source(input), new String[] { "name", "num" }, new boolean[] { false, true })));
		// "NAME" in upper case must still find the name field; name descending puts nulls last,
		// and num ascending puts the null before 2 within "a".
		assertEquals(Arrays.asList(Arrays.asList("b", 1), Arrays.asList("b", 7), Arrays.asList("a", null),
				Arrays.asList("a", 2), Arrays.asList(null, null), Arrays.asList(null, 5)),
				read(new OrderDataSet(source(input), new String[] { "NAME", "num" }, new boolean[] { true, false })));
	}

	private static int fileCount(File dir) {
		String[] names = dir.list();
		// File.list gives null when the spill folder was never created, which counts as no files.
		return names == null ? 0 : names.length;
	}

	// MMOrderStore spills past the buffer size; TashaOrderStore only past sortMaxRows
	@ParameterizedTest
	@CsvSource({ "true,", "false,10", "false," })
	void spillsAndMergesPastSmallBuffers(boolean mm, Integer sortMaxRows, @TempDir Path dir) {
		System.setProperty("algo.mm.enable", String.valueOf(mm));
		// The buffer settings are kept tiny so 300 rows overflow them; sortMaxRows is set only
		// when the CSV row gives it, an empty column arriving as null.
		System.setProperty("algo.sort.sortmerge.buffer.size", "7");
		System.setProperty("algo.sort.sortmerge.buffer.number", "2");
		if (sortMaxRows != null) {
			System.setProperty("algo.heapcache.sortMaxRows", sortMaxRows.toString());
		}
		// The spill folder is not created up front, so fileCount reads 0 until something spills.
		File tmp = new File(dir.toFile(), "spill");
		System.setProperty("algo.io.tmp.dirs", tmp.getPath());
		// The fixed seed makes the input repeatable; every 13th name and every 11th num is null,
		// and row 0 has both null.
		Random random = new Random(7);
		List<Object[]> input = new ArrayList<>();
		for (int i = 0; i < 300; i++) {
			input.add(new Object[] { i % 13 == 0 ? null : "k" + random.nextInt(20),
					i % 11 == 0 ? null : random.nextInt(50) });
		}
		List<List<Object>> expected = new ArrayList<>();
		for (Object[] row : input) {
			expected.add(Arrays.asList(row.clone()));
		}
		Comparator<Object> name = Comparator.nullsFirst(Comparator.comparing(String.class::cast));
		// nullsLast wraps the reversed comparator, so nulls stay last while numbers go high to
		// low, matching the true flag on num.
		Comparator<Object> num = Comparator.nullsLast(Comparator.comparing(Integer.class::cast).reversed());
		expected.sort(Comparator.<List<Object>, Object>comparing(r -> r.get(0), name).thenComparing(r -> r.get(1), num));

		OrderDataSet ds = new OrderDataSet(source(input), new String[] { "name", "num" }, new boolean[] { false, true });
		List<List<Object>> actual = new ArrayList<>();
		// Reading one row first makes the sort run, so any spill files exist while the rest is
		// still unread.
		actual.add(Arrays.asList(ds.next().values()));
		// merged rows are read from spill files, which are gone once every row is read
		assertEquals(mm || sortMaxRows != null, fileCount(tmp) > 1);
		actual.addAll(read(ds));
		assertEquals(expected, actual);
		// Draining every row must leave the spill folder empty.
		assertEquals(0, fileCount(tmp));
	}

	@Test
	void tooManySpillFilesThrows(@TempDir Path dir) {
		System.setProperty("algo.io.tmp.dirs", dir.toString());
		// The buffer, merge threshold and merge unit are all set to 2, so 100 rows exceed what the
		// sort allows.
		System.setProperty("algo.sort.sortmerge.buffer.size", "2");
		System.setProperty("algo.sort.sortmerge.merge.threshold", "2");
		System.setProperty("algo.sort.sortmerge.merge.unit", "2");
		List<Object[]> input = new ArrayList<>();
		for (int i = 0; i < 100; i++) {
			// num runs from 100 down to 1, the reverse of the ascending order asked for.
			input.add(new Object[] { "n", 100 - i });
		}
		OrderDataSet ds = new OrderDataSet(source(input), new String[] { "num" });
		// The constructor does not throw; the limit is hit on the first hasNext, when the sort
		// actually runs.
		AlgoExceedAllowMaxRows4SortException e = assertThrows(AlgoExceedAllowMaxRows4SortException.class, ds::hasNext);
		// The exception must report a limit of 16, well below the 100 rows given.
		assertEquals(2 * 2 * 2 * 2, e.getMaxRows());
	}
}
