/*
 * Mutable description of one HTTP call, with URL, method, headers, cookies, form fields, body and
 * connection settings filled in through setters. Its priority is fixed at construction and is
 * exposed through Prioritized, so a priority-ordered queue can rank it.
 */
package com.belnodex.platform.net;

import android.support.v4.util.Pair;

import com.belnodex.platform.net.http.ConnectionSettings;

import java.util.List;
import java.util.Map;

public class HttpRequest implements Prioritized {

	public enum HttpMethod {
		GET, POST;
	}

	private String url;
	private HttpMethod method;
	private Map<String, String> headers;
	private Map<String, String> cookies;
	/**
	 * This is a list of pairs rather than a map, so the same field name can appear more than once
	 * and the order is kept.
	 */
	private List<Pair<String, String>> formFields;
	private String body;
	private ConnectionSettings handler;
	private boolean enabled = true;
	/**
	 * Set only in a constructor, so it cannot change after the request is created.
	 */
	private int priority;

	/**
	 * Uses priority 2 when the caller gives none.
	 */
	public HttpRequest() {
		this(2);
	}

	public HttpRequest(int priority) {
		this.priority = priority;
	}

	@Override
	public int getPriority() {
		return this.priority;
	}

	public String getBody() {
		return body;
	}

	public void setBody(String body) {
		this.body = body;
	}

	public HttpMethod getMethod() {
		return method;
	}

	public void setMethod(HttpMethod method) {
		this.method = method;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public Map<String, String> getHeaders() {
		return headers;
	}

	public void setHeaders(Map<String, String> headers) {
		this.headers = headers;
	}

	public List<Pair<String, String>> getFormFields() {
		return formFields;
	}

	public void setFormFields(List<Pair<String, String>> formFields) {
		this.formFields = formFields;
	}

	public Map<String, String> getCookies() {
		return cookies;
	}

	public void setCookies(Map<String, String> cookies) {
		this.cookies = cookies;
	}

	public ConnectionSettings getHandler() {
		return handler;
	}

	public void setHandler(ConnectionSettings handler) {
		this.handler = handler;
	}

	public boolean isEnabled() {
		return enabled;
	}
}
