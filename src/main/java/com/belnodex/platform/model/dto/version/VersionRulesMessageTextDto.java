/*
 * Holds the message text; value stays null when the element has no text.
 */
package com.belnodex.platform.model.dto.version;

import org.simpleframework.xml.Text;

public class VersionRulesMessageTextDto {
   @Text(required = false)
   private String value;
   
   public String getValue() {
      return value;
   }
}
