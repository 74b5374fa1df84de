package com.dorvirio;

import com.dorvirio.model.CartoDBResponse;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Runs SQL through the subclass's executeQuery and maps the JSON reply onto a CartoDBResponse.
 */
public abstract class CartoDBClientIF {
	ObjectMapper jsonMapper = new ObjectMapper();
	/**
	 * Each row is read as a rowType. Any failure while reading the reply is rethrown as
	 * CartoDBException, carrying only the original message.
	 */
	public <T> CartoDBResponse<T> request(final String sqlQuery, final Class<T> rowType) throws CartoDBException {
		final String json = executeQuery(sqlQuery);
		try {
			return jsonMapper.readValue(json, jsonMapper.getTypeFactory().constructParametricType(CartoDBResponse.class, rowType));
		} catch (Exception e) {
			throw new CartoDBException(e.getMessage());
		}

	}

	abstract public String executeQuery(final String sqlQuery) throws CartoDBException;
}
