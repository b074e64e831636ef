// Stand-in for the PDF SDK's licence check (not served here): it refuses every licence, so
// PublicationManager.initialize throws "Not a valid license." and the app goes on without the SDK.
package com.lansano.config;

import android.content.Context;

public class LicenseChecker {

    public LicenseChecker(String license, String product, String version) {
    }

    /** Always false: no licence is valid here. */
    public boolean isValid(Context context) {
        return false;
    }
}
