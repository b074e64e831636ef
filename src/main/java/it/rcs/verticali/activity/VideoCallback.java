/*
 * Declares two callbacks: one receives a URL to open, the other signals finish.
 */
package it.rcs.verticali.activity;

public interface VideoCallback {

    void onOpenUrl(String url);

    void onFinish();
}
