package com.belnodex.platform.model.dto;

/**
 * Classe parent usata per leggere/serializzare dati in oggetto Java.
 */
public abstract class BaseDto {
}
