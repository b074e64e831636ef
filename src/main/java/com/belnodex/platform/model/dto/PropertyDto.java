/*
 * Empty serializable BaseDto subtype with no fields of its own.
 */
package com.belnodex.platform.model.dto;

import java.io.Serializable;

public class PropertyDto extends BaseDto implements Serializable {
}
