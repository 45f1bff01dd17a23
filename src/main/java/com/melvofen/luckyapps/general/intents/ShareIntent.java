/*
 * Builds a plain-text ACTION_SEND intent whose subject is the app name. Its text is the
 * recommendation, a blank line, then the two market links joined by " / ". shareApp shows it in a
 * chooser titled with the share string.
 */
package com.melvofen.luckyapps.general.intents;

import android.content.Context;
import android.content.Intent;

import com.melvofen.luckyapps.R;

public class ShareIntent extends Intent {

    private Context context;
    private final int appNameRes = R.string.app_name;
    private final int shareRes = R.string.share;
    private final int recommendationRes = R.string.recommendation_text;
    private final int marketLinkRes = R.string.market_link;
    private final int marketLinkWebRes = R.string.market_link_web;

    public ShareIntent(Context context) {
        super(Intent.ACTION_SEND);

        this.context = context;

        setType("text/plain");
        putExtra(Intent.EXTRA_SUBJECT, this.context.getResources().getString(appNameRes));
        putExtra(Intent.EXTRA_TEXT, this.context.getResources().getString(recommendationRes) + "\n\n" + this.context.getResources().getString(marketLinkRes) + " / " + this.context.getResources().getString(marketLinkWebRes));
    }

    public void shareApp() {
        // The chooser wraps a copy of this intent made by clone.
        context.startActivity(Intent.createChooser((Intent) clone(), context.getResources().getString(shareRes)));
    }
}
