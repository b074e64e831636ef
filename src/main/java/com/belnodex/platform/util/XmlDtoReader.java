package com.belnodex.platform.util;

import com.belnodex.platform.model.dto.BaseDto;

import org.simpleframework.xml.core.Persister;

public final class XmlDtoReader {

    /**
     * Read a DTO from an XML String.
     * @param modelClass the model class to use for mapping.
     * @param data the data to parse.
     * @param <T> the model type.
     * @return the model instance.
     * @throws Exception if a parsing exception occurs.
     */
    public static <T extends BaseDto> T parseXml(Class<T> modelClass, String data) throws Exception {
        Persister persister = new Persister();
        // Non-strict mode lets elements and attributes that are absent from the model class be
        // skipped rather than fail the parse.
        boolean STRICT = false;
        return persister.read(modelClass, data, STRICT);
    }

    /**
     * Read a DTO from a byte array.
     * @param modelClass the model class to use for mapping.
     * @param data the byte array to parse.
     * @param <T> the model type.
     * @return the model instance.
     * @throws Exception if a parsing exception occurs.
     */
    public static <T extends BaseDto> T parseXml(Class<T> modelClass, byte[] data) throws Exception {
        // Bytes are decoded with the platform default charset, not with any encoding that the XML
        // declares.
        return parseXml(modelClass, new String(data));
    }

}
