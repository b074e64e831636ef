/*
 * Maps one button element with Simple XML, holding its type and label child elements as small
 * value objects read through getters.
 */
package com.belnodex.platform.model.dto.version;

import com.belnodex.platform.model.dto.BaseDto;

import org.simpleframework.xml.Element;

public class VersionRulesButtonDto extends BaseDto {

	@Element(name = "type")
	private VersionRulesButtonTypeDto type;
	@Element(name = "label")
	private VersionRulesButtonLabelDto label;

	public VersionRulesButtonTypeDto getType() {
		return type;
	}

	public VersionRulesButtonLabelDto getLabel() {
		return label;
	}
}
