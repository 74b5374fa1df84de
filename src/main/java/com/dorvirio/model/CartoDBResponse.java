package com.dorvirio.model;

/**
 * Placeholder so that MapManager (and through it InternetFetcher, which the hotspot login needs) compiles
 * before the map work brings the real reply type of the SQL API; that version replaces this one.
 */
public class CartoDBResponse<T> {
}
