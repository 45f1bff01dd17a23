package com.melvofen.luckyapps.general.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvofen.luckyapps.R;
import com.melvofen.luckyapps.general.Prefs;
import com.melvofen.luckyapps.general.intents.RateIntent;

public class RateDialog extends AlertDialog.Builder {
    // Show a dialog box every X launches
    private final int threshold = 5;
    
    private final int
        titleRes = R.string.rate_title,
        textRes = R.string.rate_text,
        neverShowRes = R.string.never_show_again,
        rateNowRes = R.string.rate_now,
        closeRes = R.string.close,
        layoutRes = R.layout.dialog_checkbox;
    
    private Context context;
    private CheckBox checkBox;
    
    public RateDialog(Context context) {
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
        checkBox.setText(neverShowRes);
        
        // The custom layout created above containing a new message and a new checkbox...
        setView(linearLayout);
        
        // If the button is pressed, open the app's rating page
        setPositiveButton(rateNowRes, new DialogInterface.OnClickListener() {
            // The positive button dismisses without cancelling, so the flag is stored here as well
            // as in the cancel listener.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set the flag, user won't see this dialog again...
                if (checkBox.isChecked()) Prefs.putBoolean2("d", true);
                
                new RateIntent(RateDialog.this.context).openRatingPage();
            }
        });
        
        // Close the alert dialog
        setNegativeButton(closeRes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // cancel, unlike dismiss, triggers the cancel listener that stores the flag.
                dialog.cancel();
            }
        });
        
        // Check if user has checked the "never show again" checkbox
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Set the flag, user won't see this dialog again...
                if (checkBox.isChecked()) Prefs.putBoolean2("d", true);
            }
        });
        
    } // RateDialog(Context context)
    
    /**
     * With threshold 5: calls 1 to 6 read 0 to 5 and count up, and call 7 reads 6, resets the
     * counter and shows. Showing returns before the increment, so the dialog reappears every 7th
     * call.
     */
    @Override
    public AlertDialog show() {
        // Show the dialog box only every X launches and only
        // if user hasn't set the flag (clicked on "Don't ask me again")
        if (Prefs.getInt("c", 0) > threshold) {
            Prefs.putInt2("c", 0);
            
            // When the flag is set the counter still resets and then counts up again, so
            // preferences keep being written on every call.
            if (!Prefs.getBoolean("d", false)) {
                return super.show();
            }
        }
        
        // Increment the launch counter
        Prefs.putInt2("c", Prefs.getInt("c", 0) + 1);
        
        return null;
    } // show()
    
} // RateDialog class
