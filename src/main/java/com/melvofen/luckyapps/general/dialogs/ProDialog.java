package com.melvofen.luckyapps.general.dialogs;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.text.Html;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.melvofen.luckyapps.R;
import com.melvofen.luckyapps.general.Prefs;
import com.melvofen.luckyapps.general.intents.RateIntent;

public class ProDialog extends AlertDialog.Builder {
    // The checkbox that will be shown on the PRO dialog once the showIfDue method is executed
    private CheckBox checkbox = null;
    
    private Context context;
    
    // The second parameter must be true if the application is "pro only"
    public ProDialog(final Context context, boolean onlyPro) {
        // The checkbox stays null until showIfDue runs, so showing this builder directly offers no
        // way to set the flag.
        super(context);
        
        this.context = context;
        
        setTitle(R.string.pro);
        
        setMessage(Html.fromHtml((onlyPro ? context.getString(R.string.pro_only) : "") + context.getString(R.string.pro_text)));
        
        // If the user clicks on this button they will go to the PRO version page
        setPositiveButton(R.string.buy_now, new DialogInterface.OnClickListener() {
            // The positive button dismisses without cancelling, so the cancel listener does not
            // run and the flag has to be stored here too.
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Set the flag, user won't see this dialog again...
                if (checkbox != null && checkbox.isChecked()) Prefs.putBoolean2("gpn", true);
                
                // Targets this app's package name with ".pro" appended.
                try {
                    // Open the page of the PRO version
                    new RateIntent(ProDialog.this.context, ProDialog.this.context.getPackageManager().getPackageInfo(ProDialog.this.context.getPackageName(), 0).packageName + ".pro").openRatingPage();
                } catch (PackageManager.NameNotFoundException e) {
                    // Do nothing
                }
            }
        });
        
        // Close the alert dialog
        setNegativeButton(R.string.close, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        
        // Check if user has checked the checkbox
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Set the flag, user won't see this dialog again...
                if (checkbox != null && checkbox.isChecked()) Prefs.putBoolean2("gpn", true);
            }
        });
        
    } // ProDialog(Context context)
    
    // Default constructor, when the second parameter is not mentioned
    public ProDialog(final Context context) {
        this(context, false);
    }
    
    // Adds a checkbox on the first call (replacing the message text) and shows the dialog
    // once the counter exceeds dueVersions, unless the flag has been set
    public AlertDialog showIfDue(int dueVersions) {
        
        // Add a checkbox. Is called only once
        if (checkbox == null) {
            // Clear the cached message text
            setMessage(null);
            
            // Create a Layout for the view, 3rd parameter = null but it's okay
            LinearLayout linearLayout = (LinearLayout) View.inflate(new ContextThemeWrapper(context, R.style.AppTheme), R.layout.dialog_checkbox, null);
            
            // Set the dialog message
            TextView dialogMessage = (TextView) linearLayout.findViewById(R.id.message);
            // The view replaces the message, so the pro_only prefix from the constructor is not
            // shown here.
            dialogMessage.setText(Html.fromHtml(context.getString(R.string.pro_text)));
            
            // Setup the checkbox
            checkbox = (CheckBox) linearLayout.findViewById(R.id.checkbox);
            
            // The custom layout created above containing a new message and a new checkbox...
            setView(linearLayout);
        }
        
        AlertDialog dialog = null;
        
        // Counter of calls since the dialog was last due
        int failedRatingsAmount = Prefs.getInt("gp", 0);
        
        // Worked example with dueVersions 3: calls 1 to 4 read 0 to 3, call 5 reads 4 and shows,
        // the counter restarts at 1, and then every 4th call shows. In general the first showing
        // is on call dueVersions + 2, then every dueVersions + 1 calls.
        if (failedRatingsAmount > dueVersions) {
            // Construct the dialog only if the flag has not been set
            if (!Prefs.getBoolean("gpn", false)) {
                Prefs.putInt2("gp", 0);
                dialog = super.show();
            }
            Prefs.putInt2("gp", 0);
        }
        
        // Increment the counter
        Prefs.putInt2("gp", Prefs.getInt("gp", 0) + 1);
        
        // The shown dialog, or null when it was not shown
        return dialog;
    }
    
}
