/*
 * Maps one message entry, which has a required action attribute and an optional text child
 * element.
 */
package com.belnodex.platform.model.dto.version;

import com.belnodex.platform.conf.AppConstants;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class VersionRulesMessageDto {
   /**
    * This stays null when the XML has no text element, so getText may return null.
    */
   @Element(name = "text", required = false)
   private VersionRulesMessageTextDto text;
   
   @Attribute(name = "action")
   private AppConstants.DialogAction action;
   
   public VersionRulesMessageTextDto getText() {
      return text;
   }
   
   public AppConstants.DialogAction getAction() {
      return action;
   }
}
