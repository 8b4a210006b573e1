/*
 * Lists starred lines, each row with a title, a path, a delete button and the line's text. After
 * binding, LineTitleTask fetches that text for the row from PoemDatabaseHelper.getFirstLine. The
 * text view's tag carries the line id from bind time to the task's result, so a recycled view only
 * shows text for the item it currently holds.
 */
package com.dalverex.nebesht.adapters;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.TextView;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.database.PoemDatabaseHelper;
import com.dalverex.nebesht.model.StarredLine;
import com.dalverex.nebesht.ui.BackgroundTask;
import com.dalverex.nebesht.ui.Theme;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

public class StarAdapter extends ArrayAdapter<StarredLine> {
    private final Context context;
    private final List<StarredLine> items;
    private final OnDeleteListener deleteListener;
    private final boolean nightMode;

    public interface OnDeleteListener {
        void onDeleteClick(View view, long starId, int position);
    }

    public StarAdapter(Context context, int layoutResource, ArrayList<StarredLine> items, OnDeleteListener deleteListener) {
        super(context, layoutResource, items);

        this.context = context;
        this.items = items;
        this.deleteListener = deleteListener;
        this.nightMode = MainActivity.isNightMode(context);
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public long getItemId(int position) {
        return items.get(position).getId();
    }

    @Override
    public boolean hasStableIds() {
        return true;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        StarHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_star, parent, false);

            holder = new StarHolder();
            holder.titleView = convertView.findViewById(R.id.tv_is_Title);
            holder.pathView = convertView.findViewById(R.id.tv_is_Path);
            holder.lineView = convertView.findViewById(R.id.tv_is_Line);
            holder.deleteButton = convertView.findViewById(R.id.ib_is_Delete);

            convertView.setTag(holder);
        } else {
            holder = (StarHolder) convertView.getTag();
        }

        Theme.applyTheme(context, holder.titleView, nightMode);
        Theme.applyTheme(context, holder.pathView, nightMode);
        Theme.applyTheme(context, holder.lineView, nightMode);

        StarredLine starItem = items.get(position);

        holder.titleView.setText(starItem.getTitle());
        holder.pathView.setText(starItem.getPath());
        // Reports only the star id and position; the adapter does not remove the row, so it stays
        // until the list is changed and the adapter notified.
        holder.deleteButton.setOnClickListener(v -> {
            if (deleteListener != null) {
                deleteListener.onDeleteClick(v, starItem.getId(), position);
            }
        });

        // A new task starts on every bind and older tasks are not cancelled; the view is tagged with
        // the line id, so a late result for an item the recycled view no longer shows is dropped.
        holder.lineView.setTag(starItem.getLineId());
        // Until the result arrives, a recycled view keeps whatever line text and visibility it
        // last had.
        new LineTitleTask(context, holder.lineView).execute(starItem.getLineId());

        return convertView;
    }

    static class StarHolder {
        TextView titleView;
        TextView pathView;
        TextView lineView;
        ImageButton deleteButton;
    }

    /**
     * Looks up the text of one line and applies it to the row's text view. The weak references let
     * the context and the view be collected while a lookup is pending.
     */
    private static class LineTitleTask extends BackgroundTask<Object, Void, String> {
        private final WeakReference<Context> contextRef;
        private final WeakReference<TextView> textRef;
        /** The line id the view was tagged with when this lookup started. */
        private final Object lineTag;

        LineTitleTask(Context context, TextView textView) {
            this.contextRef = new WeakReference<>(context);
            this.textRef = new WeakReference<>(textView);
            this.lineTag = textView.getTag();
        }

        @Override
        protected String doInBackground(Object... params) {
            // Each lookup opens its own PoemDatabaseHelper and closes it after one read; any
            // exception yields "", which hides the line view.
            try {
                Context context = contextRef.get();

                PoemDatabaseHelper poemDB = new PoemDatabaseHelper(context);
                String lineTitle = poemDB.getFirstLine((int) params[0]);
                poemDB.close();

                return lineTitle;
            } catch (Exception e) {
                return "";
            }
        }

        @Override
        protected void onPostExecute(String lineText) {
            TextView textView = textRef.get();
            // A changed tag means the view was rebound to another line, so this result is dropped.
            if (textView != null && !lineTag.equals(textView.getTag())) {
                return;
            }

            if (lineText != null && !lineText.trim().isEmpty()) {
                if (textView != null) {
                    // The tag is checked again inside the posted runnable because the view can be
                    // rebound between posting and running. The text is shown in parentheses, as
                    // "(line)".
                    new Handler(Looper.getMainLooper()).post(() -> {
                        if (!lineTag.equals(textView.getTag())) return;
                        textView.setText("(".concat(lineText).concat(")"));
                        textView.setVisibility(View.VISIBLE);
                    });
                }
            } else {
                // A null, empty or blank result hides the line view.
                if (textView != null) {
                    textView.setVisibility(View.GONE);
                }
            }
        }
    }
}
