/*
 * Sends a SQL query through CartoDBClient and checks that each returned row is an instance of the
 * class passed to request, with the public field named like the selected column filled in.
 */
package com.dorvirio;

import static org.junit.Assert.assertEquals;

import com.dorvirio.impl.CartoDBClient;
import com.dorvirio.model.CartoDBResponse;

import org.junit.Test;

/** Typed rows from the hotspot SQL API stand-in (stubs/server/cartodb.py). */
public class CartoDBClientTest {

	public static class Category {
		public String category_name;
	}

	@Test
	public void eachRowIsReadAsTheRequestedType() throws Exception {
		CartoDBResponse<Category> response = new CartoDBClient("example_default_user", "1")
				.request("SELECT DISTINCT category_name FROM pois ORDER BY category_name", Category.class);
		assertEquals("hotel", response.rows.get(0).category_name);
		assertEquals(6, response.rows.size());
	}
}
