package com.dorvirio.model;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

/**
 * The JSON reply of the SQL API: the time the query took, the number of rows and the rows.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class CartoDBResponse<T> {
	public double time;
	public int total_rows;
	public List<T> rows;
}
