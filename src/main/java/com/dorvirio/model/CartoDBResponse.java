package com.dorvirio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The JSON reply of the SQL API: its rows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CartoDBResponse<T> {
	public List<T> rows;
}
