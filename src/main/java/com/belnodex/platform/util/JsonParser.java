package com.belnodex.platform.util;

import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * Shared Jackson mapper, configured once in the static initializer; parse only reads it after
 * that.
 */
public class JsonParser {

    // statics ------------------------------------------
    private static ObjectMapper mapper;

    static {
        mapper = new ObjectMapper();
        // se Json contiene chiave inesistente nel modello java
        // non fallisce parsing
        mapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
    }

    // public methods ------------------------------------------
    public static <T> T parse(String json, Class<T> modelClass) throws IOException {
        // Unknown JSON keys are ignored because of the static configuration; malformed input still
        // throws IOException.
        return mapper.readValue(json, modelClass);
    }

}
