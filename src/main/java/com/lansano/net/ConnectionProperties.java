/*
 * Holds settings for one connection as a key/value map plus a list of cookies, each cookie being a
 * map of the fields it was given. addCookie creates the cookie list on first use and stores it in
 * the map under "cookieProperties", so getProperty with that key returns the same list the cookie
 * methods change. Errors in the accessors are logged through DebugLog and turned into null or
 * no-op results.
 */
package com.lansano.net;

import java.util.HashMap;
import java.util.Vector;

public class ConnectionProperties {
	
	private Vector<HashMap<String,Object>> cookies;
	/**
	 * Set by addCookie: true after a successful add, false if the add threw; clearCookies and
	 * clear leave it unchanged.
	 */
	public  boolean cookieSet;
	private HashMap<String, Object> properties = new HashMap<String, Object>();
	
	/**
	 * Returns true if the last cookie was added successfully
	 * 
	 * @return boolean
	 */
	public boolean isCookieSet(){
		return cookieSet;
	}
	
	/**
	 * Returns the number of cookies
	 * 
	 * @return int
	 */
	public int getCookieCount(){
		return (cookies == null ? 0 : cookies.size());
	}
	
	
	/**
	 * Leaves an empty list in every case, so getCookieCount then returns 0; a newly created list
	 * enters the property map only when addCookie runs.
	 */
	public void clearCookies() {
		if (cookies != null)
			cookies.clear();
		else 
			cookies = new Vector<HashMap<String,Object>> ();
	}
	
	
	
	public void addCookie(final String name, final String value, final String domain, 
			final String path, final Integer version, final Boolean secure){
		
		// Only non-null arguments are stored, so a cookie added without a domain has no
		// "cookieDomain" key and getCookieProperty returns null for it.
		HashMap<String,Object> cookiePropers = new HashMap<String, Object>();
		try{
			if (name != null) cookiePropers.put("cookieName", name);
			if (value != null) cookiePropers.put("cookieValue", value);
			if (domain != null) cookiePropers.put("cookieDomain", domain);
			if (path != null) cookiePropers.put("cookiePath", path);
			if (version != null) cookiePropers.put("cookieVersion", version);
			if (secure != null) cookiePropers.put("cookieSecure", secure);
			
			if (cookies == null) cookies = new Vector<HashMap<String,Object>> ();
			cookies.add(cookiePropers);
			properties.put("cookieProperties", cookies);
			cookieSet = true;
		} catch (Throwable th){
			DebugLog.logError("ConnectionProperties.setCoockiesValue", 2, th);
			cookieSet = false;
		}
	}
	
	/**
	 * Returns null, after logging, when no cookie list exists or position is out of range.
	 */
	public Object getCookieProperty(final int position, final String key){
		try{
			return cookies.elementAt(position).get(key);
		}catch(Throwable th) {
			DebugLog.logError("ConnectionProperties.getCoockiesProperty", 2, th);
			return null;
		}
	}
	
	public void addProperty(String key, Object value){
		try {
			properties.put(key, value);
		}catch(Throwable th) {
			DebugLog.logError("ConnectionProperties.addProperty", 2, th);
		}
	}
	
	public Object getProperty(String key){
		try{
			return properties.get(key);
		}catch(Throwable th) {
			DebugLog.logError("ConnectionProperties.getProperty", 2, th);
			return null;
		}
	}
	
	/**
	 * Empties both the property map, including its "cookieProperties" entry, and the cookie list,
	 * which stays the same object for later adds.
	 */
	public void clear() {
		try {
			properties.clear();
			cookies.clear();	
		}catch(Throwable th) {
			DebugLog.logError("ConnectionProperties.clear", 2, th);
		}
	}
}
