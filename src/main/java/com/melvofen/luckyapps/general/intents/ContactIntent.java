/*
 * Builds an ACTION_SEND email intent addressed to the app's contact address, with the app name as
 * the subject and the given text as the body. sendContactEmail opens a chooser for it and shows a
 * short error toast when no app can handle it.
 */
package com.melvofen.luckyapps.general.intents;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.melvofen.luckyapps.R;

public class ContactIntent extends Intent {

	private Context context;

	public ContactIntent(Context c) {
		// Empty body and no subject.
		this(c, "");
	}

	public ContactIntent(Context c, String body) {
		this(c, body, null);

	}

	public ContactIntent(Context c, String body, String subject) {
		super(Intent.ACTION_SEND);
		this.context = c;

		setType("text/plain");
		// Replaces the type set on the line before, so the intent goes out as message/rfc822.
		setType("message/rfc822");

		putExtra(Intent.EXTRA_EMAIL, new String[] { c.getResources().getString(R.string.contact_mail) });
		putExtra(Intent.EXTRA_SUBJECT, c.getResources().getString(R.string.app_name)
				+ ((subject != null && subject.length() > 0) ? " - " + this.context.getResources().getText(R.string.debug) : ""));
		putExtra(Intent.EXTRA_TEXT, body);

	}

	public void sendContactEmail() {
		try {
			context.startActivity(Intent.createChooser((Intent)clone(), context.getResources().getString(R.string.contact)));
		} catch (ActivityNotFoundException e) {
			Toast.makeText(context, context.getResources().getString(R.string.error_unknown), Toast.LENGTH_SHORT).show();
		}
	}

}
