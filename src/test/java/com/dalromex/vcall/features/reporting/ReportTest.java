/*
 * Checks that a Report survives serialise and deserialise with its date kept. Equality and hashing
 * ignore the date: the set finds a report with the same tunnel and address at another date, but
 * not one with another address.
 */
package com.dalromex.vcall.features.reporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class ReportTest {

	@Test
	public void storedFailureIsFoundByTypeAndIpWhateverTheDate() throws Exception {
		Set<Report> stored = new HashSet<Report>();
		stored.add(Report.deserialise(new Report("tunnel1", "10.0.0.1", 1000L).serialise()));

		assertTrue(stored.contains(new Report("tunnel1", "10.0.0.1", 99999L)));
		assertFalse(stored.contains(new Report("tunnel1", "10.0.0.2", 1000L)));
		assertEquals(1000L, stored.iterator().next().getDate());
	}
}
