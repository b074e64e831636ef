/*
 * Holds a button label taken from the element's text content.
 */
package com.belnodex.platform.model.dto.version;

import org.simpleframework.xml.Text;

public class VersionRulesButtonLabelDto {

	@Text
	private String value;

	public String getValue() {
		return value;
	}
}
