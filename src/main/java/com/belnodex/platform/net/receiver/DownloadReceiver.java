/*
 * Turns download broadcasts into calls on four abstract hooks, choosing the hook by action string
 * with case-insensitive matching and ignoring any other action. Each hook receives the tag and the
 * file path from string extras, which arrive as null when absent.
 */
package com.belnodex.platform.net.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public abstract class DownloadReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        if ("belnoDexPlatformDownloadFileStartedIntentAction".equalsIgnoreCase(intent.getAction())) {

            // A missing content length extra reaches onDownloadStarted as -1.
            onDownloadStarted(intent.getStringExtra("belnoDexPlatformDownloadFileTagIntentExtra"),
                    intent.getStringExtra("belnoDexPlatformIntentDownloadFileExtra"),
                    intent.getIntExtra("belnoDexPlatformDownloadFileContentLengthIntentExtra", -1));

        } else if ("belnoDexPlatformDownloadFileFinishedIntentAction".equalsIgnoreCase(intent.getAction())) {

            // Only the tag and the path are read for the finished action; any length or progress
            // extras are not passed on.
            onDownloadFinished(intent.getStringExtra("belnoDexPlatformDownloadFileTagIntentExtra"),
                    intent.getStringExtra("belnoDexPlatformIntentDownloadFileExtra"));

        } else if ("belnoDexPlatformDownloadFileProgressIntentAction".equalsIgnoreCase(intent.getAction())) {

            // The int progress extra defaults to -1 and the percentage extra to 0f when absent;
            // the int fills the parameter named progressPercentage.
            onDownloadProgress(intent.getStringExtra("belnoDexPlatformDownloadFileTagIntentExtra"),
                    intent.getStringExtra("belnoDexPlatformIntentDownloadFileExtra"),
                    intent.getIntExtra("belnoDexPlatformDownloadFileProgressIntentExtra", -1),
                    intent.getFloatExtra("belnoDexPlatformDownloadFileProgressPercentageIntentExtra", 0f));

        } else if ("belnoDexPlatformDownloadFileFinishedWithErrorsIntentAction".equalsIgnoreCase(intent.getAction())) {

            // The error text comes from a string extra and is null if the sender left it out.
            onDownloadFailed(intent.getStringExtra("belnoDexPlatformDownloadFileTagIntentExtra"),
                    intent.getStringExtra("belnoDexPlatformIntentDownloadFileExtra"),
                    intent.getStringExtra("belnoDexPlatformDownloadFileErrorMessageIntentExtra"));

        }
    }

    public abstract void onDownloadFinished(String tag, String filePath);

    public abstract void onDownloadStarted(String tag, String filePath, int contentLength);

    public abstract void onDownloadProgress(String tag, String filePath, int progressPercentage, float completionPercentage);

    public abstract void onDownloadFailed(String tag, String filePath, String errorMessage);
}
