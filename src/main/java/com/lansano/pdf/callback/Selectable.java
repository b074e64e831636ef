/*
 * Empty marker interface with no methods; implementing it adds no behaviour.
 */
package com.lansano.pdf.callback;

public interface Selectable {
}
