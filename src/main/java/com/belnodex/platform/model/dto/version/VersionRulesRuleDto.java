/*
 * Maps one rule: a required version attribute, optional os, device and minos attributes, and an
 * optional action element.
 */
package com.belnodex.platform.model.dto.version;

import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.model.dto.BaseDto;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class VersionRulesRuleDto extends BaseDto {

	@Attribute(name = "os", required = false)
	private AppConstants.Platform os;
	@Attribute(name = "device", required = false)
	private AppConstants.DeviceType device;
	/**
	 * Only version is required, so a rule element without it fails to parse; os, device, minOs and
	 * action may each be null.
	 */
	@Attribute(name = "version")
	private String version;
	@Attribute(name = "minos", required = false)
	private String minOs;
	/**
	 * No name is given, so Simple XML takes the element name from the field, action.
	 */
	@Element(required = false)
	private VersionRulesRuleActionDto action;
	public AppConstants.Platform getOs() { return os; }
	public AppConstants.DeviceType getDevice(){ return device; }
	public String getVersion() {
		return version;
	}
	public VersionRulesRuleActionDto getAction() {
		return action;
	}
	public String getMinOs() {
		return minOs;
	}
}
