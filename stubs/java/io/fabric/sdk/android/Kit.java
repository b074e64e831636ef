/*
 * Stand-in for the Fabric SDK class io.fabric.sdk.android.Kit, written for this project (it is not
 * the vendor's code). It is only a common base type for the kits passed to Fabric.with().
 */
package io.fabric.sdk.android;

public abstract class Kit {
}
