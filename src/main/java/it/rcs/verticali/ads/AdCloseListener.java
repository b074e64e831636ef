/*
 * Callback that AdDialogFragment invokes when its close button is tapped.
 */
package it.rcs.verticali.ads;

public interface AdCloseListener {

    void onClose();

}
