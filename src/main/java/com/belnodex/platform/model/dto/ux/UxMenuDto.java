package com.belnodex.platform.model.dto.ux;

import com.belnodex.platform.model.dto.BaseDto;

import java.io.Serializable;

/**
 * Represents the menu mapping
 */
public class UxMenuDto extends BaseDto implements Serializable {
}
