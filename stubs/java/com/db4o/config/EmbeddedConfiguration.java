package com.db4o.config;

/**
 * Stand-in for db4o's embedded configuration (see com.db4o.Db4oEmbedded): the stand-in has no settings.
 */
public interface EmbeddedConfiguration {
}
