/*
 * Declares an empty serializable DTO with no mapped fields of its own.
 */
package com.belnodex.platform.model.dto.structure;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;

public class PdeipDto extends BaseDto implements Serializable {
}
