package com.torsarix.cm.lib.core.managers;

/**
 * Reads the first reply of a two-phase WISPr login: ResponseCode 201 (pending) with the
 * LoginResultsURL to poll for the result, and the LogoffURL.
 */
public class Phase2WISPrResponseHandler extends WISPrResponseHandler {

	private String loginResults;

	@Override
	protected void element(String name, String value) {
		if ("LoginResultsURL".equals(name)) {
			loginResults = value;
		} else {
			super.element(name, value);
		}
	}

	public String getLoginResults() {
		return loginResults;
	}
}
