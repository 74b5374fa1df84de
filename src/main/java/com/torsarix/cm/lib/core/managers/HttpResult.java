package com.torsarix.cm.lib.core.managers;

/**
 * The body of an HTTP reply and the host that finally answered it (after redirects).
 */
public class HttpResult {

	private final String content;
	private final String targetHost;

	public HttpResult(String content, String targetHost) {
		this.content = content;
		this.targetHost = targetHost;
	}

	public String getContent() {
		return content;
	}

	public String getTargetHost() {
		return targetHost;
	}
}
