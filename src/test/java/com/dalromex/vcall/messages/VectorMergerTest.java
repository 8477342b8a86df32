/*
 * Checks that VectorMerger shows vectors keyed by an int type as one list, with lower types first,
 * and that setting a type again replaces only that vector. Reading past the combined size throws.
 */
package com.dalromex.vcall.messages;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.Vector;

import org.junit.Test;

public class VectorMergerTest {

	@Test
	public void listsTheLowerTypeFirstAndReplacesOnlyTheSetType() {
		VectorMerger<String> merger = new VectorMerger<String>();
		merger.set(1, new Vector<String>(Arrays.asList("x1")));
		merger.set(0, new Vector<String>(Arrays.asList("s1", "s2")));
		assertEquals(3, merger.size());
		assertEquals("s1", merger.get(0));
		assertEquals("x1", merger.get(2));

		// Replacing type 0's two items with a single one drops the size from 3 to 2 and moves x1
		// from index 2 to index 1.
		merger.set(0, new Vector<String>(Arrays.asList("s3")));
		assertEquals(2, merger.size());
		assertEquals("s3", merger.get(0));
		assertEquals("x1", merger.get(1));
	}

	@Test(expected = ArrayIndexOutOfBoundsException.class)
	public void failsPastTheEnd() {
		VectorMerger<String> merger = new VectorMerger<String>();
		merger.set(0, new Vector<String>(Arrays.asList("s1")));
		merger.get(1);
	}
}
