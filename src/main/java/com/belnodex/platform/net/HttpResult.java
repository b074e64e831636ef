/*
 * Holds the outcome of one HTTP call: status code, raw body bytes, URL, any error, and the OkHttp
 * Response, content type and message, all filled in through setters.
 */
package com.belnodex.platform.net;

import okhttp3.Response;

public class HttpResult {

	private Throwable error;
	/**
	 * Defaults to 0 when never set.
	 */
	private int statusCode;
	private Response response;
	/**
	 * Raw bytes with no charset applied; decoding is left to the caller.
	 */
	private byte[] body;
	private String url;
	private String contentType;
	private String message;

	public void setContentType(String contentType) {
		this.contentType = contentType;
	}

	public byte[] getBody() {
		return body;
	}

	public void setBody(byte[] body) {
		this.body = body;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public int getStatusCode() {
		return statusCode;
	}

	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Throwable getError() {
		return error;
	}

	public void setError(Throwable error) {
		this.error = error;
	}

	public void setResponse(Response response) {
		this.response = response;
	}
}
