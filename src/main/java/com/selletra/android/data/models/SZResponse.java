/*
 * Starts with code 0 and a null body. The one-argument constructor gives a bare code with no body,
 * and the setters fill both once a reply arrives.
 */
package com.selletra.android.data.models;

/**
 * Result of one server call: the HTTP status (or one of the app's own codes) and the whole body
 * as text.
 */
public class SZResponse {

	private int responseCode = 0;
	private String responseResult = null;

	public SZResponse(){
	}

	public SZResponse(int responseCode){
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}

	public void setResponseCode(int responseCode) {
		this.responseCode = responseCode;
	}

	public String getResponseResult() {
		return responseResult;
	}

	public void setResponseResult(String responseResult) {
		this.responseResult = responseResult;
	}
}
