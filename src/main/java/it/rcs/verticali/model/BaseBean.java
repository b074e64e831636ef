/*
 * Empty base class that ReaderBean and SectionBean extend; it adds no state.
 */
package it.rcs.verticali.model;

public class BaseBean {


    public BaseBean() {
    }

}
