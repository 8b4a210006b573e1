/*
 * Binds Book rows in a ListView and reuses each inflated row through a NoteHolder kept in its tag.
 * The body view collapses when the body is blank after trimming, and the link icon depends on the
 * book's nameId. Both visibilities are set on every bind, so recycled rows do not keep the state
 * of an earlier book.
 */
package com.dalverex.nebesht.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.model.Book;
import com.dalverex.nebesht.ui.Theme;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter for Book rows showing the title, the body as a note and a link icon.
 */
public class NoteAdapter extends ArrayAdapter<Book> {
    private final Context context;
    private final List<Book> items;
    /**
     * Read once at construction and used for every bound row.
     */
    private final boolean nightMode;

    public NoteAdapter(Context context, int textViewResourceId, ArrayList<Book> items) {
        super(context, textViewResourceId, items);
        this.context = context;
        this.items = items;
        this.nightMode = MainActivity.isNightMode(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public long getItemId(int position) {
        // The Book's own id is returned, which hasStableIds relies on.
        return items.get(position).getId();
    }

    @NonNull
    @Override
    public View getView(int position, View convertView, @NonNull ViewGroup parent) {
        NoteHolder holder;

        // View lookup cache
        if (convertView == null) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            convertView = layoutInflater.inflate(R.layout.item_note, parent, false);

            holder = new NoteHolder();
            holder.titleView = convertView.findViewById(R.id.tv_in_Title);
            holder.noteView = convertView.findViewById(R.id.tv_in_Note);
            // The link icon is not passed to Theme.applyTheme below; only the two text views are
            // themed.
            holder.linkIcon = convertView.findViewById(R.id.iv_in_Link);

            convertView.setTag(holder);
        }
        else
            holder = (NoteHolder) convertView.getTag();

        Theme.applyTheme(context, holder.titleView, nightMode);
        Theme.applyTheme(context, holder.noteView, nightMode);

        // Update the views
        Book currentItem = items.get(position);

        holder.titleView.setText(currentItem.getTitle());
        // The full body is shown, but the check below trims it, so a body made only of spaces such
        // as "  " trims to empty and hides the view.
        holder.noteView.setText(currentItem.getBody());

        // Show/Hide "note" & "link" views
        holder.noteView.setVisibility(currentItem.getBody().trim().isEmpty() ? View.GONE : View.VISIBLE);
        // The link icon is shown only when the linked nameId is positive; zero or a negative id
        // hides it.
        holder.linkIcon.setVisibility(currentItem.getNameId() > 0 ? View.VISIBLE : View.GONE);
        return convertView;
    }

    /**
     * Caches the title, note and link views of one row.
     */
    static class NoteHolder {
        TextView titleView;
        TextView noteView;
        ImageView linkIcon;
    }
}
