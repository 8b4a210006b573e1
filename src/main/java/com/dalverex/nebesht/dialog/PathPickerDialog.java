package com.dalverex.nebesht.dialog;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.model.Option;
import com.dalverex.nebesht.model.OptionNameComparator;
import com.dalverex.nebesht.ui.AppUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

/**
 * Dialog for browsing the device file system and selecting a directory path.
 * Navigates directories in an animated list, shows file sizes and directory indicators,
 * and returns the chosen path via {@link OnPathSelectedListener}.
 */
public class PathPickerDialog extends Dialog implements View.OnClickListener {
    private final OnPathSelectedListener listener;
    private final String title;
    private final String selectText;
    private final String cancelText;
    private final String pathLabel;
    private String currentPath;
    private final String rootPath;
    private ListView listView;
    private ArrayList<Option> items;
    private ArrayList<Option> files;
    private ArrayList<Option> folders;
    private TextView pathView;

    /**
     * @param context        the current context
     * @param listener       callback invoked with the selected path when the user
     *                       confirms; not called if the dialog is cancelled
     * @param currentPath    the path the picker should start browsing from
     * @param rootPath       the topmost path; no ".." entry is shown there
     * @param configTitle    title bar text for the dialog
     * @param selectText     label for the confirm button
     * @param cancelText     label for the cancel button
     * @param currentPathStr label placed before the current directory in the path text
     */
    public PathPickerDialog(Context context, OnPathSelectedListener listener,
                            String currentPath, String rootPath, String configTitle,
                            String selectText, String cancelText, String currentPathStr) {
        super(context);
        this.listener    = listener;
        title            = configTitle;
        this.selectText  = selectText;
        this.cancelText  = cancelText;
        pathLabel        = currentPathStr;
        this.currentPath = currentPath;
        this.rootPath    = rootPath;
    }

    /**
     * Fades the list out, reloads it for {@code dirPath}, then fades it back in.
     */
    private void animateToDirectory(final String dirPath) {
        // The list is reloaded only after the fade-out ends, so the old rows never visibly swap
        // for the new ones mid-fade.
        ObjectAnimator fadeOut = ObjectAnimator.ofFloat(listView, View.ALPHA, 1.0f, 0.0f);
        fadeOut.setDuration(MainActivity.shortAnimTime);
        fadeOut.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                super.onAnimationEnd(animation);
                loadDirectory(dirPath);
                ObjectAnimator fadeIn = ObjectAnimator.ofFloat(listView, View.ALPHA, 0.0f, 1.0f);
                fadeIn.setDuration(MainActivity.shortAnimTime);
                fadeIn.start();
            }
        });
        // Clears any pending view animation before the fade starts.
        listView.clearAnimation();
        fadeOut.start();
    }

    /** Reads {@code dirPath} from disk and rebuilds the adapter, showing dirs before files.
     */
    private void loadDirectory(String dirPath) {
        files.clear();
        folders.clear();
        items.clear();
        File path = new File(dirPath);
        File[] entries = path.listFiles();
        // listFiles returns null for an unreadable path or a non-directory; such a path is then
        // listed empty, with only its ".." row, so no row of the old list is left on screen.
        if (entries == null)
            entries = new File[0];
        if (path.exists()) {
            for (File f : entries) {
                if (f.isDirectory()) {
                    // Directories carry size 0; in an Option the first argument marks a directory
                    // and the third holds the size.
                    folders.add(new Option(true, f.getName(), 0L));
                } else {
                    files.add(new Option(false, f.getName(), f.length()));
                }
            }
            // Folders and files are sorted separately so that every directory precedes every file,
            // each group ordered by name.
            Collections.sort(folders, new OptionNameComparator());
            Collections.sort(files, new OptionNameComparator());
            // The ".." entry is added after sorting so it always sits first, and only below the
            // root path; the comparison is exact string equality, so a root given with a trailing
            // slash never matches.
            if (!dirPath.equals(rootPath)) {
                folders.add(0, new Option(true, "..", 0L));
            }
            items.addAll(folders);
            items.addAll(files);
            // A new adapter is built on every load over the shared items list.
            FileListAdapter adapter = new FileListAdapter(getContext(), items);
            listView.setAdapter(adapter);
            // This text is replaced with a file path when a file row is tapped, and reset here on
            // the next directory load.
            pathView.setText(pathLabel.concat(" ").concat(dirPath));
        }
    }

    @Override
    public void onClick(View v) {
        if (R.id.btn_dpp_Cancel == v.getId()) {
            dismiss();
        } else if (R.id.btn_dpp_Select == v.getId()) {
            // Confirms the directory being browsed, not a tapped file; a file tap only changes the
            // path text.
            if (listener != null)
                listener.onPathSelected(currentPath);
            dismiss();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getWindow() != null) {
            // The window background is transparent while the layout is built; onStart sets the
            // final window colour.
            getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        setContentView(R.layout.dialog_path_picker);

        int overlay = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_path_picker).setBackgroundColor(!MainActivity.isNightMode(getContext()) ? Color.TRANSPARENT : overlay);

        if (getWindow() != null) {
            getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }

        setTitle(title);
        setCancelable(true);
        setCanceledOnTouchOutside(true);

        items   = new ArrayList<>();
        files   = new ArrayList<>();
        folders = new ArrayList<>();

        pathView = findViewById(R.id.tv_dpp_Path);
        // Shows the directory loadDirectory puts in it, or the file last tapped.
        pathView.setVisibility(View.VISIBLE);

        Button btn = findViewById(R.id.btn_dpp_Select);
        btn.setText(selectText);
        btn.setOnClickListener(this);
        btn = findViewById(R.id.btn_dpp_Cancel);
        btn.setText(cancelText);
        btn.setOnClickListener(this);

        // Open at the directory of the given path, or at the root path when it can't be used.
        if (currentPath.isEmpty()) {
            currentPath = rootPath;
        } else {
            File dir = new File(currentPath);
            if (dir.exists()) {
                if (dir.isDirectory())
                    currentPath = dir.getAbsolutePath();
                else
                    currentPath = dir.getParent();
            } else {
                if (dir.getParentFile() != null) {
                    if (dir.getParentFile().exists())
                        currentPath = dir.getParent();
                    else
                        currentPath = rootPath;
                } else {
                    currentPath = rootPath;
                }
            }
        }

        listView = findViewById(R.id.lv_dpp_FilesFolders);
        // isDirectory marks a directory row: tapping it navigates, tapping a file only shows its
        // full path.
        listView.setOnItemClickListener((parent, view, position, id) -> {
            String name = items.get(position).getName();
            if (items.get(position).isDirectory()) {
                if (name.equals("..")) {
                    File f = new File(currentPath);
                    // getParent returns null at the file system top, but the ".." row is never
                    // shown at the root path.
                    currentPath = f.getParent();
                } else {
                    // Paths are built with "/", so a currentPath ending in "/" yields a doubled
                    // separator.
                    currentPath = currentPath + "/" + name;
                }
                animateToDirectory(currentPath);
            } else {
                // Skips rewriting the text when the same file is tapped again.
                if (!pathView.getText().toString().equals(currentPath.concat("/").concat(name)))
                    pathView.setText(currentPath.concat("/").concat(name));
            }
        });

        // The first load goes through the same fade, so the list appears with the animation.
        animateToDirectory(currentPath);
    }

    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null) {
            getWindow().setBackgroundDrawable(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.windowBackground)));
        }
    }

    /** Callback invoked with the path the user selected. */
    public interface OnPathSelectedListener {
        void onPathSelected(String path);
    }

    /** Caches the views of a file row.
     */
    private static class ViewHolder {
        private TextView nameView;
        private TextView descView;
        private ImageView iconView;
    }

    /** Two-line list adapter: name + size for files, name + "Folder"/"Up" for directories.
     */
    static class FileListAdapter extends ArrayAdapter<Option> {
        private final Context context;
        private final ArrayList<Option> items;

        FileListAdapter(@NonNull Context context, @NonNull ArrayList<Option> items) {
            super(context, R.layout.item_file_row, items);
            this.context = context;
            this.items = items;
        }

        @NonNull
        @Override
        public View getView(int position, View convertView, @NonNull ViewGroup parent) {
            View view = convertView;
            ViewHolder holder;

            if (convertView == null) {
                LayoutInflater inflater = LayoutInflater.from(context);
                view = inflater.inflate(R.layout.item_file_row, parent, false);
                holder = new ViewHolder();
                holder.nameView = view.findViewById(R.id.tv_ifr_Name);
                holder.descView = view.findViewById(R.id.tv_ifr_Desc);
                holder.iconView = view.findViewById(R.id.iv_ifr_Icon);
                view.setTag(holder);
            } else {
                holder = (ViewHolder) view.getTag();
            }

            Option row = items.get(position);
            // For Option rows built here, isDirectory means "is a directory" and getSize holds the
            // file size in bytes.
            boolean isDir = row.isDirectory();

            holder.nameView.setText(row.getName());
            holder.descView.setText(
                    isDir ? (row.getName().equals("..") ? "Up" : "Folder") :
                            AppUtils.formatFileSize(row.getSize(), true));
            holder.iconView.setImageResource(isDir ? R.drawable.ic_file_folder : R.drawable.ic_file_file);

            return view;
        }
    }
}
