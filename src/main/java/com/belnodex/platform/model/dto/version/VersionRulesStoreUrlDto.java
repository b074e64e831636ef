/*
 * Maps one store URL entry. The element text is kept in value, and it is qualified by optional os
 * and device attributes that may each be null.
 */
package com.belnodex.platform.model.dto.version;

import com.belnodex.platform.conf.AppConstants;
import com.belnodex.platform.model.dto.BaseDto;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Text;

public class VersionRulesStoreUrlDto extends BaseDto {

   @Attribute(name = "os", required = false)
   private AppConstants.Platform os;
   @Attribute(name = "device", required = false)
   private AppConstants.DeviceType device;
   @Text
   private String value;
	
	public AppConstants.Platform getOs() {
		return os;
	}

	public AppConstants.DeviceType getDevice() {
		return device;
	}

	public String getValue() {
		return value;
	}

}
