/*
 * Builds an about dialog whose message is HTML assembled from string resources and the installed
 * package's version name, with " [PRO]" added when Prefs.proEnabled is set. The constructor only
 * configures the builder with close, share and, in the PRO version, contact buttons; the caller
 * must still show it. Prefs.proEnabled is read once at construction, so it must be set before the
 * dialog is built.
 */
package com.melvofen.luckyapps.general.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;

import com.melvofen.luckyapps.R;
import com.melvofen.luckyapps.general.Prefs;
import com.melvofen.luckyapps.general.intents.ContactIntent;
import com.melvofen.luckyapps.general.intents.ShareIntent;

public class AboutDialog extends AlertDialog.Builder {
    private final int
        titleRes = R.string.about,
        appNameRes = R.string.app_name_short,
        versionRes = R.string.about_version,
        authorRes = R.string.about_author,
        contactRes = R.string.about_contact,
        mailRes = R.string.contact_mail,
        closeRes = R.string.close,
        shareRes = R.string.share,
        contactBtnRes = R.string.contact;
    
    /**
     * Kept so the button handlers, which run after construction, can start their intents with it.
     */
    private Context context;
    
    public AboutDialog(Context context) {
        super(context);
        this.context = context;
        
        setTitle(titleRes);
        
        // If any step throws, for example getPackageInfo with NameNotFoundException, no message is
        // set at all, and the dialog shows just the title and buttons.
        try {
            // Build the text representation
            StringBuilder text = new StringBuilder();
            // The tags give a bold underlined app name, then the version label and version name,
            // then the bold author line and mail address, then the contact text, with blank lines
            // between the blocks.
            text.append("<b><u>")
                .append(this.context.getResources().getString(appNameRes))
                .append("</u></b><br /><br />")
                
                .append(this.context.getResources().getString(versionRes))
                .append("<br />")
                .append(this.context.getPackageManager().getPackageInfo(this.context.getPackageName(), 0).versionName)
                .append(Prefs.proEnabled ? " [PRO]" : "")
                .append("<br /><br />")
                
                .append("<b>")
                .append(this.context.getResources().getString(authorRes))
                .append("</b>")
                .append("<br />")
                .append(this.context.getResources().getString(mailRes))
                .append("<br /><br />")
                
                .append(this.context.getResources().getString(contactRes));
            
            // Display the text representation
            setMessage(Html.fromHtml(text.toString()));
        } catch (Exception e) {
            // Do nothing
        }
        
        // Add a close button
        setPositiveButton(closeRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling rather than dismissing also fires any cancel listener, though this
                // builder sets none.
                dialog.cancel();
            }
        });
        
        // Contact button, only in the PRO version
        if (Prefs.proEnabled) {
            setNeutralButton(contactBtnRes, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Each click creates a fresh ContactIntent from the stored context.
                    new ContactIntent(AboutDialog.this.context).sendContactEmail();
                }
            });
        }
        
        
        // Add a button for sharing the app with others
        setNegativeButton(shareRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                new ShareIntent(AboutDialog.this.context).shareApp();
            }
        });
    } // AboutDialog(Context context)
} // AboutDialog class
