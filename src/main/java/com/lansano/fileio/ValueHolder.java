/*
 * A mutable box around one value, with toString, equals and hashCode delegating to it.
 */
package com.lansano.fileio;

public class ValueHolder<T> {
    private T value;

    public ValueHolder(T value) {
        this.value = value;
    }

    public T get() {
        return this.value;
    }

    public void set(T value) {
        this.value = value;
    }

    public String toString() {
        return this.value != null ? this.value.toString() : "null";
    }

    /**
     * Compares the held value with obj itself, so a holder of "x" equals "x".
     */
    public boolean equals(Object obj) {
        return java.util.Objects.equals(this.value, obj);
    }

    public int hashCode() {
        return java.util.Objects.hashCode(this.value);
    }
}
