package com.melvofen.luckyapps.general.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvofen.luckyapps.R;
import com.melvofen.luckyapps.general.Prefs;

public class LicenseDialog extends AlertDialog.Builder {
    private final int
        titleRes = R.string.license_title,
        textRes = R.string.license_text,
        neverShowRes = R.string.never_show_again,
        yesRes = R.string.yes,
        noRes = R.string.no,
        layoutRes = R.layout.dialog_checkbox;
    
    private Context context;
    private CheckBox checkBox;
    
    public LicenseDialog(Context context) {
        super(context);
        this.context = context;
        
        setTitle(titleRes);
        
        // Create a Layout for the view, 3rd parameter = null but it's okay
        LinearLayout linearLayout = (LinearLayout) View.inflate(new ContextThemeWrapper(this.context, R.style.AppTheme), layoutRes, null);
        
        // Set the dialog message
        TextView dialogMessage = (TextView) linearLayout.findViewById(R.id.message);
        dialogMessage.setText(textRes);
        
        // Setup the checkbox
        checkBox = (CheckBox) linearLayout.findViewById(R.id.checkbox);
        // Uses the same checkbox layout as the rate and PRO dialogs; only the texts differ.
        checkBox.setText(neverShowRes);
        
        // The custom layout created above containing a new message and a new checkbox...
        setView(linearLayout);
        
        // Accept the license (close the dialog)
        setPositiveButton(yesRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Cancelling routes through the cancel listener, which stores the checkbox choice;
                // dismissing would skip it.
                dialog.cancel();
            }
        });
        
        // Exit the app
        setNegativeButton(noRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent intent = new Intent();
                intent.setAction(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_HOME);
                // Opens the home screen, then finishes the calling activity; the context must be
                // an Activity or the cast fails.
                LicenseDialog.this.context.startActivity(intent);
                ((Activity)LicenseDialog.this.context).finish();
            }
        });
        
        // Check if user has checked the "never show again" checkbox
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            // Also runs on the back key, since that cancels the dialog.
            @Override
            public void onCancel(DialogInterface dialog) {
                // Set the flag, user won't see this dialog again...
                if (checkBox.isChecked()) Prefs.putBoolean2("l", true);
            }
        });
        
    } // LicenseDialog(Context context)
    
    @Override
    public AlertDialog show() {
        // Returns null once the flag is stored, so callers must check the result before using the
        // dialog.
        return (Prefs.getBoolean("l", false) ? null : super.show());
    } // show()
    
}
