/*
 * Reads a button's type from the element text, which Simple XML converts into an ExitAction
 * constant.
 */
package com.belnodex.platform.model.dto.version;

import com.belnodex.platform.conf.AppConstants;

import org.simpleframework.xml.Text;

public class VersionRulesButtonTypeDto {

	@Text
	private AppConstants.ExitAction value;

	public AppConstants.ExitAction getValue() {
		return value;
	}
}
