/*
 * TextView that applies the vazir font from FontCache when it is built and can report when its
 * text selection starts or ends. A failure to load the font is swallowed, and the view keeps its
 * current typeface.
 */
package com.dalverex.nebesht.controls;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatTextView;

import com.dalverex.nebesht.dashtestani.R;
import com.dalverex.nebesht.imagetext.FontCache;

public class TextViewNebesht extends AppCompatTextView {

    public TextViewNebesht(Context context, AttributeSet attrs) {
        super(context, attrs);
        // The font is applied right after the superclass has processed the layout attributes.
        applyFont(context);
    }

    public void applyFont(Context context) {
        // Any exception from loading or setting the font is ignored, so the text keeps the
        // typeface it already had.
        try {
            Typeface customFont = FontCache.getFontById(context, R.font.vazir);
            setTypeface(customFont);
        }
        catch (Exception ignored) { }
    }

    //region Interface & Listener
    private SelectionChangeListener selectionListener;

    public interface SelectionChangeListener {
        void onSelectionMade();
        void onSelectionCleared();
    }

    @Override
    protected void onSelectionChanged(int selStart, int selEnd) {
        // The superclass runs first so hasSelection sees the new range; selStart 3 and selEnd 7
        // report onSelectionMade, and equal ends report onSelectionCleared.
        super.onSelectionChanged(selStart, selEnd);
        if (selectionListener != null) {
            if (hasSelection())
                selectionListener.onSelectionMade();
            else
                selectionListener.onSelectionCleared();
        }
    }

    /**
     * Passing null stops the callbacks.
     */
    public void setSelectionChangeListener(SelectionChangeListener listener) {
        this.selectionListener = listener;
    }
    //endregion
}
