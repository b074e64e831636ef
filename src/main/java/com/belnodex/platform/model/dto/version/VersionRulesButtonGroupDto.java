/*
 * Maps a group of buttons that share one dialog action. The action comes from the required action
 * attribute, and the buttons come from repeated button entries.
 */
package com.belnodex.platform.model.dto.version;

import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.model.dto.BaseDto;

import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;

public class VersionRulesButtonGroupDto extends BaseDto {

	/**
	 * Inline means the button entries sit directly inside this element, with no wrapping list
	 * element around them.
	 */
	@ElementList(entry = "button", inline = true, name = "button")
	private List<VersionRulesButtonDto> buttons;
	@Attribute(name = "action")
	private AppConstants.DialogAction action;

	public List<VersionRulesButtonDto> getButtons() {
		return buttons;
	}

	public AppConstants.DialogAction getAction() {
		return action;
	}
}
