/*
 * Parses a catalog XML document from a URL into public fields that callers read after parse
 * returns. parse creates a fresh product list and prodExtra table, then registers itself as the
 * XmlParser handler. Each start-element callback copies the attributes of a known element into the
 * matching field, while product elements pile up in document order in products. Any other known
 * element overwrites its field, so its last occurrence wins, and fields other than products and
 * prodExtra keep values from an earlier parse.
 */
package com.lansano.newsstand;

import com.lansano.newsstand.XmlParser.XmlHandler;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Map;

public class CatalogReader implements XmlHandler
{
	public Hashtable prodExtra;
	public Hashtable arrangement;
	public Hashtable demo;
	public Hashtable appNativeLog;
	public Hashtable devTokenRegistry;
	public Hashtable adv;
	public Hashtable	icons;
	public ArrayList<Map<String, String>> products;
	
	public String url;

	public CatalogReader(String url)
	{
		// A null url leaves the field null, and parse then hands that null to XmlParser.
		if(url != null)
			this.url = new String(url);
	}
	
	public boolean parse()
	{
		products = new ArrayList<Map<String, String>>();
		prodExtra = new Hashtable();
		XmlParser parser = new XmlParser(url);
		parser.handler = this;
		boolean result = parser.parse();
		
		return result;
	}
	
	@Override
	public void onElement(XmlParser parser, String elementName, String aNamespace,
			String qualifiedName, Map<String, String> attrs) 
	{

		if(elementName.equals("product"))
		{
			// The product's attribute map is added as the same object, while every other element
			// is wrapped in a new Hashtable.
			products.add(attrs);
			return;
		}
		if(elementName.equals("prodextra"))
		{
			prodExtra = new Hashtable(attrs);
			return;
		}
		if(elementName.equals("arrangement"))
		{
			arrangement = new Hashtable(attrs);
			return;
		}
		if(elementName.equals("news"))
		{
			return;
		}
		if(elementName.equals("demo"))
		{
			demo = new Hashtable(attrs);;
			return;
		}
		if(elementName.equals("appnativelog"))
		{
			appNativeLog = new Hashtable(attrs);
			return;
		}
		if(elementName.equals("devTokenRegService"))
		{
			devTokenRegistry = new Hashtable(attrs);
			return;
		}
		if(elementName.equals("boxes"))
		{
			return;
		}
		
		if(elementName.equals("adv"))
		{
			adv = new Hashtable(attrs);
			return;
		}
		if(elementName.equals("icons"))
		{
			icons = new Hashtable(attrs);
			return;
		}
	}

	@Override
	public void onEnd(XmlParser parser, String elementName, String aNamespace,
			String qualifiedName) 
	{
		
	}
	
	// access
	
	public String getProductField(int index, String field)
	{
		// Positions follow document order, so index 0 is the first product element; out-of-range
		// positions and missing fields give null.
		if(index < 0 || index >= products.size())
			return null;
		
		Map<String, String> dict;
		
		dict = (Map<String, String>)products.get(index);
		if(dict == null)
			return null;
		
		String value = dict.get(field);
		if(value == null)
			return null;
		
		return new String(value);
	}

	
}
