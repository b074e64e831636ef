/*
 * Holds one issue entry from an issue index: its attribute map and an ordered list of page
 * attribute maps, which a parser fills by setting attributes and appending to pages. The static
 * strings name the XML elements and attribute keys it reads. getDecodedId Base64-decodes the id
 * attribute into a string using the platform charset.
 */
package com.lansano.newsstand.kiosk.issue;

import android.util.Base64;

import java.util.ArrayList;
import java.util.Map;

// a document is a bunch of pages plus some attributes

public class IssueDocument
{
	public static String ISSUE_TAG = "issue";
	public static String DOCUMENT_TAG = "document";

	public static String NAME_KEY = "name";
	public static String TITLE_KEY = "title";
	public static String PREFIX_KEY = "prefix";
	public static String ID_KEY = "id";
	public static String DOC_WIDTH_KEY = "documentW";
	public static String DOC_HEIGHT_KEY = "documentH";
	public static String TOTAL_BYTES_KEY = "totalbytes";
	public static String TOTAL_BYTES_2X_KEY = "totalbytes_2x";
	
	public ArrayList<Map<String, String>> pages = null; // each page is represented by a dictionary
	public Map<String, String> attributes = null;
	
	public IssueDocument()
	{
		pages = new ArrayList<Map<String, String>>();
	}
	
	public int pageCount()
	{
		if(pages != null)
			return pages.size();
		
		return 0;
	}
	/**
	 * attributes must have been set before this call, since it is null after construction.
	 */
	public String getPrefix()
	{
		return attributes.get(PREFIX_KEY);
	}
	public String getDecodedId()
	{
		String id = attributes.get(ID_KEY);	
		if(id != null)
		{
			byte[] data = Base64.decode(id, Base64.NO_WRAP);
			id = new String(data);
		}
		return id;
	}
};
