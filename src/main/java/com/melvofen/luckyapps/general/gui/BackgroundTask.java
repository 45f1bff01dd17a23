/*
 * Runs a subclass's doWork on a new thread while a progress dialog is shown, then dismisses the
 * dialog and calls onFinished once the volatile finished flag is true. Subclasses hook into
 * onStart, onFinished and onCancelled, and call showMessage and showToast from the worker to post
 * UI updates. Every UI call goes through runOnUiThread, so the context must be an Activity. cancel
 * interrupts the worker, calls ShellCommands.cancelCommands and dismisses the dialog.
 */
package com.melvofen.luckyapps.general.gui;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.Toast;

import com.melvofen.luckyapps.R;
import com.melvofen.luckyapps.ShellCommands;

public abstract class BackgroundTask {

    Context context;
    /**
     * Volatile so a write from another thread reaches the worker's polling loop; while it is false
     * after doWork returns, the worker keeps waiting and the dialog stays open.
     */
    volatile boolean finished;
    ProgressDialog progressDialog;
    Thread workerThread;

    public BackgroundTask(Context context, int titleResourceId, boolean addCancelButton, boolean isFinished) {
        this.context = context;

        progressDialog = new ProgressDialog(context);
        progressDialog.setTitle(titleResourceId);
        // The dialog cannot be cancelled with the back button, so the optional Cancel button is
        // the only way for the user to stop the task.
        progressDialog.setCancelable(false);

        if (addCancelButton) {
            progressDialog.setButton(ProgressDialog.BUTTON_NEUTRAL, context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Cancels the task, then also closes the hosting Activity.
                    cancel();
                    ((Activity) BackgroundTask.this.context).finish();
                }
            });
        }

        finished = isFinished;
    }

    public BackgroundTask(Context context, int titleResourceId) {
        // Defaults to a Cancel button, with finished already true so the dialog closes as soon as
        // doWork returns.
        this(context, titleResourceId, true, true);
    }

    public void showMessage(final int messageResourceId) {
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog.setMessage(context.getString(messageResourceId));
            }
        });
    }

    public void onStart() {

    }

    public abstract void doWork();

    public void onFinished() {

    }

    public void onCancelled() {

    }

    public void start() {
        progressDialog.show();
        // onStart runs on the calling thread before the worker exists, so it can prepare state
        // that doWork reads.
        onStart();
        workerThread = new Thread(new Runnable() {
            @Override
            public void run() {
                doWork();
                // Wait until the task is flagged as finished before closing the dialog
                while (!finished) {
                    try {
                        // Polls once a second, and an interrupt only ends the current sleep early.
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                    }
                }
                ((Activity) context).runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        progressDialog.dismiss();
                    }
                });
                // onFinished runs on the worker thread, and the dismiss has only been posted at
                // this point, so any UI work in it needs runOnUiThread.
                onFinished();
            }
        });

        workerThread.start();

    }

    public void showToast(final int messageResourceId, final int length) {
        ((Activity) context).runOnUiThread(new Runnable(){
             public void run()
             {
                Toast.makeText(context, messageResourceId, length).show();
             }
        });
    }

    public void cancel() {
        if (workerThread != null) {
            workerThread.interrupt();
        }
        ShellCommands.cancelCommands();
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                onCancelled();
                progressDialog.dismiss();
            }
        });
    }
}
