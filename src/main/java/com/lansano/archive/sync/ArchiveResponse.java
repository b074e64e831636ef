package com.lansano.archive.sync;

import com.lansano.fileio.TextFileUtil;
import com.lansano.newsstand.XmlParser;
import com.lansano.config.catalog.CatalogLoader;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Map;

/**
 * Parses the archive service response into a list of {@code remoteArchive} entries. Each entry is
 * recorded into the {@code items} ArrayList using a Hashtable, in the order of the response, and
 * indexed by issueName+productName+pageNumber in {@code itemsByKey}.
 */
public class ArchiveResponse implements XmlParser.XmlHandler {
	/** true when the response was parsed successfully */
	public boolean valid = false;
	/** ArrayList<Hashtable<String, String>> with entries of the response. */
	public ArrayList items;
	/** Hashtable<String, Object> indexed by issueName+productName+pageNumber */
	public Hashtable itemsByKey;
	
	/** Parses data bytes; returns true on success. */
	boolean parse2(byte[] data) {
		// Both collections are replaced on every call, so entries from a previous parse never mix
		// with the new ones.
		valid = false;
	
		// reset
		items = new ArrayList();
		itemsByKey = new Hashtable ();
		
		// parse entries
		XmlParser p = new XmlParser(data);
		p.handler = this;
	
		valid = p.parse();
		
		// A body that is not XML but splits into exactly two comma parts with "0" first is
		// accepted, e.g. "0,ok"; "0,a,b" or "0" alone is not.
		if (! valid) {
			// a plain "0,..." reply also counts as success
			String dataText = null;
			try {
				// Any decoding failure leaves dataText null, and the reply then stays invalid.
				dataText = new String (data, "UTF-8");
			}
			catch (Exception ex1) {
			}
			if (dataText != null) {
				String[] parts = dataText.split(",");
				
				if (parts != null && parts.length==2) {
					String firstPart = parts[0];
					if (firstPart.equals("0")) {
						valid = true;
					}
				}
			}
		}
		
		return valid;
	}
	
	@Override
	public void onElement(XmlParser p, String name, String namespace, String type, Map<String, String> attributes) {
		if ( name.equals ("remoteArchive") ) {
			
			if ( items == null ) items = new ArrayList();
			if ( itemsByKey == null ) itemsByKey = new Hashtable();
			
			// process <remoteArchive/> entry
			String key = buildKey(attributes);
			
			// Entries whose names cannot be normalized get no key; they are still appended to
			// items, so items may hold more entries than itemsByKey.
			if ( key != null ) {
				// if key exists then keep first one, discard second one
				if ( itemsByKey.get (key) != null ) {
					// Duplicate keys keep the first entry; the later one is added to neither
					// collection.
					return;
				}
				itemsByKey.put (key, attributes);
			}
			
			// add to items array
			Hashtable obj = new Hashtable (attributes);
			items.add (obj);
		}
	}

	@Override
	public void onEnd(XmlParser p, String name, String namespace, String type) {
		
	}

	/** Returns issueName at index; null if missing. */
	String issueNameAt(int index) {
		if (items != null && index >= 0 && index < items.size()) {
			Hashtable obj = (Hashtable)items.get (index);
			Object value = obj.get ("issueName");
			
			return (String) value;
		}
		
		return null;
	}
		
	/** Returns productName at index; null if missing. */
	String productNameAt(int index) {
		if (items != null && index >= 0 && index < items.size()) {
			Hashtable obj = (Hashtable)items.get (index);
			Object value = obj.get ("productName");
			
			return (String) value;
		}
		
		return null;
	}
	
	/** Returns pageNumber at index ("-1" when the entry has none); null if the index is out of range. */
	String pageNumberAt(int index) {
		// A missing pageNumber reads as "-1", matching the value buildKey uses in the key.
		if (items != null && index >= 0 && index < items.size()) {
			Hashtable obj = (Hashtable)items.get (index);
			Object value = obj.get ("pageNumber");
			
			String pageNumber = null;
			if (value == null)
				pageNumber = "-1";
			else
				pageNumber = (String) value;

			return pageNumber;
		}
		
		return null;
	}
	
	///////////////////////////////////////////////////////////////////////////////////////////
	
	/** Builds key = issueName + productName + pageNumber; writes the normalized names back into dict. */
	public static String buildKey(Map<String, String> dict)  {
		Object tmp = null;
		String issueName = null, productName = null, pageNumber = null;
		
		if ( (tmp = dict.get("issueName")) != null) {
			issueName = (String) tmp;
		}
		
		if ((tmp = dict.get("productName")) != null) {
			productName = (String)tmp;
		}
		if ((tmp = dict.get("pageNumber")) != null) {
			pageNumber = (String)tmp;
		}
		
		// normalize issue date and product name
		issueName = ArchiveResponse.normalizeDate (issueName);
		
		productName = resolveProductName (productName);
		
		// dont allow null values
		if ( pageNumber == null ) {
			pageNumber = TextFileUtil.format ("%d", -1);
		}
		// pageNumber already has a default here, so only a missing date or unresolved product name
		// drops the key.
		if ( issueName == null || productName == null ) return null;
		
		// Writes back into the caller's map, so the attributes passed to onEntry are changed in
		// place.
		dict.put ("issueName", issueName);
		dict.put ("productName", productName);
		
		// build key
		String key = TextFileUtil.format ("%s%s%s", issueName, productName, pageNumber);
		
		return key;
	}

	// Extract leading date (yyyy-MM-dd) and re-write as yyyyMMdd; ignore time.
	static String normalizeDate(String issueDate) {
		
		// Strings shorter than 10 characters are rejected before substring(0, 10).
		if (issueDate != null && issueDate.length() > 9) {
			String csv = issueDate.substring (0, 10);
			
			SimpleDateFormat historyFormat = new SimpleDateFormat("yyyy-MM-dd");
			String date = null;
						
			try {
				Date d = historyFormat.parse (csv);
				SimpleDateFormat df2 = new SimpleDateFormat ("yyyyMMdd");
				date = df2.format (d);
			}
			catch (Exception ex) {
			}
			
			// Unparseable dates yield null, which makes buildKey return null.
			return date;
		}
		
		return null;
	}
	
	// Known product names are kept, otherwise the alias table is consulted.
	static String resolveProductName(String name) {
		// Unknown names map through the alias table, and a missing alias gives null, so the entry
		// gets no key.
		if ( CatalogLoader.productsByName.get(name) == null ) {
			if ( CatalogLoader.aliases != null ) {
				return (String) CatalogLoader.aliases.get (name);
			}
			else {
				name = null;
			}
		}
		else {
			return name;
		}
		
		return name;
	}
	
	
}
