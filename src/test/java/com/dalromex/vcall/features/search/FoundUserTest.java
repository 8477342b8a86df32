/*
 * Checks how FoundUser reads one row of a search answer keyed by short JSON names: l as a numeric
 * login; fn, ln, pn, un and co as strings; fe as a file flag true for "1" and false for "0". A row
 * without l gives login -1, and a string field that is null or absent reads as null.
 */
package com.dalromex.vcall.features.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

public class FoundUserTest {

	@Test
	public void readsASearchAnswerRow() throws Exception {
		FoundUser user = new FoundUser(new JSONObject("{\"l\": 1234, \"fn\": \"Jan\", \"ln\": \"Kowal\","
				+ " \"em\": \"jan@mail.example\", \"pn\": \"48600100200\", \"un\": \"jank\", \"os\": \"and\","
				+ " \"co\": \"PL\", \"ci\": \"Krakow\", \"fe\": \"1\", \"ts\": \"2012-01-01T10:00:00\"}"));
		assertEquals(1234L, user.getLogin());
		assertEquals("Jan", user.getFirstName());
		assertEquals("Kowal", user.getLastName());
		assertEquals("48600100200", user.getPhoneNumber());
		assertEquals("jank", user.getUserName());
		assertEquals("PL", user.getCountry());
		assertTrue(user.isFileExist());
	}

	@Test
	public void missingFieldsReadAsNoneAndNoFile() throws Exception {
		FoundUser user = new FoundUser(new JSONObject("{\"fn\": null, \"fe\": \"0\"}"));
		assertEquals(-1L, user.getLogin());
		assertNull(user.getFirstName());
		assertNull(user.getEmail());
		assertFalse(user.isFileExist());
	}
}
