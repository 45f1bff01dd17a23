package com.melvofen.luckyapps.general.dialogs;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * An alert dialog based file browser that allows directory selection.
 *
 */
public class FileBrowser {
    
    private final Activity activity;
    private boolean dirMode;
    private String filter;
    private String[] items;
    private ListenerList<FileListener> fileListeners = new ListenerList<FileBrowser.FileListener>();
    private ListenerList<DirListener> dirListeners = new ListenerList<FileBrowser.DirListener>();
    private File currentDir; 
    
    /**
     * currentDir must not be null; a path that does not exist is replaced by external storage
     * before the first listing.
     */
    public FileBrowser(Activity activity, File currentDir) {
        this.activity = activity;
        // Use external storage (SD card) as a fallback
        if (!currentDir.exists()) currentDir = Environment.getExternalStorageDirectory();
        navigate(currentDir);
    }
    
    public interface FileListener {
        void onSelected(File file);
    }
    
    public interface DirListener {
        void onSelected(File file);
    }
    
    /**
     * On select we change the current dir.
     * 
     * @param file
     *            the new dir
     */
    private void navigate(File file) {
        // Sets the directory shown by the next createDialog and rebuilds items; a missing
        // directory yields an empty list with no parent entry, and one that cannot be listed
        // only the parent entry.
        this.currentDir = file;
        List<String> items = new ArrayList<String>();
        if (file.exists()) {
            // Add a parent directory link if not at /
            if (file.getParentFile() != null) items.add("..");
            String[] names = file.list(new FilenameFilter() {
                @Override
                public boolean accept(File dir, String name) {
                    File file = new File(dir, name);
                    // Unreadable entries are always hidden, in both modes.
                    if (file.canRead()) {
                        // In file mode directories always pass so the user can still navigate;
                        // filter is compared against the lower-cased name, so a filter such as
                        // ".txt" must itself be lower case to match.
                        if (dirMode) {
                            return file.isDirectory();
                        } else {
                            // If a filter is set, only show matching files and directories, otherwise accept everything
                            if ((filter != null ? name.toLowerCase(Locale.US).endsWith(filter) : true) || file.isDirectory()) return true;
                        }
                    }
                    return false;
                }
            });
            for (String filename : names != null ? names : new String[0]) {
                // Add every file to the items
                if (new File(file + "/" + filename).isDirectory()) {
                    // Add "/" to directory names to identify them in the list
                    filename += "/";
                }
                // A directory is listed as e.g. "docs/"; resolve passes that name to File, which
                // drops the trailing separator.
                items.add(filename);
            }
        }
        this.items = items.toArray(new String[0]);
    }
    
    private void notifyFileSelected(final File file) {
        fileListeners.forEach(new ListenerList.Callback<FileListener>() {
            @Override
            public void accept(FileListener item) {
                item.onSelected(file);
            }
        });
    }
    
    private void notifyDirSelected(final File file) {
        dirListeners.forEach(new ListenerList.Callback<DirListener>() {
            @Override
            public void accept(DirListener item) {
                item.onSelected(file);
            }
        });
    }
    
    /**
     * Translate a list entry to the corresponding file.
     * 
     * @param which
     *            the list entry
     * @return the corresponding file
     */
    private File resolve(String which) {
        // Translate parent directory selection
        if (which.equals("..")) {
            // Only offered when a parent exists, so this is not null for entries shown in the
            // list.
            return this.currentDir.getParentFile();
        }
        // Translate file or directory
        else {
            return new File(this.currentDir, which);
        }
    }
    
    public void addFileListener(FileListener fileListener) {
        fileListeners.add(fileListener);
    }
    
    public void showBrowser() {
        createDialog().show();
    }
    
    public Dialog createDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(currentDir.getPath());
        
        // Select directory button only in directory mode
        if (dirMode) {
            builder.setPositiveButton("Select directory", new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    notifyDirSelected(currentDir);
                }
            });
        }
        
        // Directory navigation or file select
        builder.setItems(items, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Navigate into directories or select file
                String selection = items[which];
                File resolvedFile = resolve(selection);
                // Directories reopen the browser on the new path instead of returning; only
                // non-directory entries reach the file listeners.
                if(resolvedFile.isDirectory()){
                    navigate(resolvedFile);
                    dialog.cancel();
                    dialog.dismiss();
                    showBrowser();
                } else {
                    notifyFileSelected(resolvedFile);
                }
            }
        });
        return builder.show();
    }
    
}
