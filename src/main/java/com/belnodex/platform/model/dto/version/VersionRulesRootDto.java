/*
 * Top of the version rules document. It holds four optional lists, one each for store URLs,
 * messages, button groups and rules, and each list is read from its own wrapping element.
 */
package com.belnodex.platform.model.dto.version;

import com.belnodex.platform.model.dto.BaseDto;

import java.util.List;

import org.simpleframework.xml.ElementList;

public class VersionRulesRootDto extends BaseDto {

	/**
	 * A list is null rather than empty when its wrapping element is missing, because all four
	 * lists are marked as not required.
	 */
	@ElementList(name = "store_urls",required = false)
	private List<VersionRulesStoreUrlDto> storeUrls;
	@ElementList(name = "messages",required = false)
	private List<VersionRulesMessageDto> messages;
	@ElementList(name = "buttons",required = false)
	private List<VersionRulesButtonGroupDto> buttons;
	@ElementList(name = "rules",required = false)
	private List<VersionRulesRuleDto> rules;

	public List<VersionRulesStoreUrlDto> getStoreUrls() {
		return storeUrls;
	}

	public List<VersionRulesMessageDto> getMessages() {
		return messages;
	}

	public List<VersionRulesButtonGroupDto> getButtons() {
		return buttons;
	}

	public List<VersionRulesRuleDto> getRules() {
		return rules;
	}
}
