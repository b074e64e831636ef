/*
 * Stand-in for the AppsFlyer SDK type com.appsflyer.AppsFlyerConversionListener, written for this
 * project (it is not the vendor's code). It has no methods here because the app passes null.
 */
package com.appsflyer;

public interface AppsFlyerConversionListener {
}
