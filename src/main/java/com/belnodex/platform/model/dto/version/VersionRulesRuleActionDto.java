/*
 * Reads a rule's action from optional element text as a DialogAction; the value is null when the
 * text is absent.
 */
package com.belnodex.platform.model.dto.version;

import com.belnodex.platform.conf.AppConstants;

import org.simpleframework.xml.Text;

public class VersionRulesRuleActionDto {

   @Text(required = false)
   private AppConstants.DialogAction value;

   public AppConstants.DialogAction getValue() {
      return value;
   }
}
