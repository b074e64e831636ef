/*
 * Its constructor accepts a message and discards it, and the class extends no Throwable type.
 */
package com.lansano.config.errors;

public class ConfigException {
    public ConfigException (String m){
    }
}
