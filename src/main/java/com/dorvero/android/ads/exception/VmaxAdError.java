package com.dorvero.android.ads.exception;

import java.util.HashMap;
import java.util.Map;

/**
 * An ad error: a code and its description.
 */
public class VmaxAdError {

	private final int errorCode;
	private String errorDescription;

	public VmaxAdError(int errorCode, String errorDescription) {
		this.errorCode = errorCode;
		this.errorDescription = errorDescription;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public String getErrorDescription() {
		return errorDescription;
	}

	public void setErrorDescription(String errorDescription) {
		this.errorDescription = errorDescription;
	}

	/**
	 * A fresh map of fresh errors by code, so a caller's description changes no shared instance.
	 */
	public static Map<String, VmaxAdError> getErrorList() {
		Map<String, VmaxAdError> errors = new HashMap<String, VmaxAdError>();
		errors.put("1001", new VmaxAdError(1001, "No Ad in Inventory"));
		errors.put("1002", new VmaxAdError(1002, "Network error"));
		errors.put("1010", new VmaxAdError(1010, "Rendering error"));
		return errors;
	}
}
