package com.belnodex.platform.util;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;

import com.belnodex.platform.i.file.FsUtils;
import com.belnodex.platform.logging.Logger;

import java.io.File;
import java.util.List;

public class MailSender {

    private static final String tag = MailSender.class.getSimpleName();

    /**
     * Send mail, optionally with an attachment.
     *
     * @param context the application context
     * @param recipientsAddresses the recipients addresses
     * @param subject the mail subject
     * @param body the mail text
     * @param attachment the mail attachment
     * @param copyToExternal whether the attachment is first copied to external storage
     */
    public static void sendMail(Context context, String[] recipientsAddresses, String subject, String body, File attachment, boolean copyToExternal) {
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        sendIntent.putExtra(android.content.Intent.EXTRA_EMAIL, recipientsAddresses);
        sendIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, subject);
        sendIntent.putExtra(android.content.Intent.EXTRA_TEXT, body);
        sendIntent.setType("text/plain");
        preferGmailActivity(context, sendIntent);
        // An attachment that is missing on disk has length zero and is skipped, so the mail goes
        // out with text only.
        if(attachment != null && attachment.length() != 0) {
            if (copyToExternal) {
                File file = null;
                File externalStorageDir = Environment.getExternalStorageDirectory();
                try {
                    // The copy always goes to the same fixed name in external storage, so a later
                    // send overwrites an earlier copy.
                    file = new File(externalStorageDir.getAbsolutePath() + "/tmp_file.txt");
                    FsUtils.copyDirectory(attachment,file);
                } catch(Exception e) {
                    Logger.logError("TAG_ERROR", e);
                }
                // If the copy threw, file may still be set to a path that was never written, and
                // the stream extra points at it anyway.
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
            } else {
                sendIntent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(attachment));
            }
        }
        // The chooser needs its own flag: the context may be a non-activity context.
        context.startActivity(Intent.createChooser(sendIntent, "Send Mail").addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }

    /**
     * Prefer the "gmail" app when it can handle the intent.
     *
     * @param context the application context
     * @param emailIntent the intent to direct to the Gmail activity
     */
    private static void preferGmailActivity(Context context, Intent emailIntent) {

        // Only activities that resolve the text/plain send intent are checked, so the match is
        // made before the stream extra is added.
        List<ResolveInfo> mails = context.getPackageManager().queryIntentActivities(emailIntent, 0);

        ResolveInfo best = null;
        // The last match wins when more than one activity matches; with no match the intent stays
        // implicit and the chooser lists all handlers.
        for(ResolveInfo info : mails) {
            if(info.activityInfo.packageName.contains(".gm.") || info.activityInfo.name.toLowerCase().contains("gmail")) {
                best = info;
            }
        }

        if(best != null) {
            emailIntent.setClassName(best.activityInfo.packageName, best.activityInfo.name);
        }

    }

}
