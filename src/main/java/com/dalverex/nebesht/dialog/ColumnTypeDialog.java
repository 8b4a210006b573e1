/*
 * Shows a radio group of four layout types, numbered 1 to 4, and reports the checked one to a
 * listener when the select button is pressed. onCreate turns the incoming type number into a radio
 * button id, and getLayoutType turns the checked id back into a number, with unknown values
 * falling to type 1 in both directions. The default button, shown only when resettable, checks the
 * button for defaultType; close and cancel report nothing.
 */
package com.dalverex.nebesht.dialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioGroup;

import androidx.core.content.ContextCompat;

import com.dalverex.nebesht.MainActivity;
import com.dalverex.nebesht.dashtestani.R;

// custom column type dialog
public class ColumnTypeDialog extends Dialog {

    private final int defaultType;
    private final boolean resettable;
    private final OnColumnTypeSelectedListener listener;

    private RadioGroup columnTypeGroup;
    /**
     * Read in onCreate to pick the first checked button; the value reported on select comes from
     * the checked radio button instead.
     */
    private int selectedType;

    public interface OnColumnTypeSelectedListener {
        void onColumnTypeSelected(int mode);
    }

    public ColumnTypeDialog(
            Context context, int selectedType, boolean resettable, int defaultType,
            OnColumnTypeSelectedListener listener
    ) {
        super(context);
        this.selectedType = selectedType;
        this.resettable = resettable;
        this.defaultType = defaultType;
        this.listener = listener;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_column_type);

        //set background color for this dialog (overlay color in nightmode)
        int colorOverlay = ContextCompat.getColor(getContext(), R.color.colorOverlay);
        findViewById(R.id.dialog_column_type)
                .setBackgroundColor(
                        !MainActivity.isNightMode(getContext()) ? Color.TRANSPARENT : colorOverlay);

        if (getWindow() != null)
            getWindow().setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.WRAP_CONTENT
            );

        setTitle(R.string.image_layout);

        setCancelable(true);
        setCanceledOnTouchOutside(true);


        columnTypeGroup = findViewById(R.id.rg_dct_ColType);
        int radioButtonId;
        // Types outside 1 to 4 check the first button, so 0 or 7 both start on type 1.
        switch (selectedType) {
            case 1:
            default:
                radioButtonId = R.id.rb_dct_ColType1;
                break;
            case 2:
                radioButtonId = R.id.rb_dct_ColType2;
                break;
            case 3:
                radioButtonId = R.id.rb_dct_ColType3;
                break;
            case 4:
                radioButtonId = R.id.rb_dct_ColType4;
                break;
        }
        columnTypeGroup.check(radioButtonId);


        Button selectButton = findViewById(R.id.btn_dct_Select);
        // Reports whichever button is checked, whether by the user, the initial type or the
        // default button; a null listener just closes.
        selectButton.setOnClickListener(v -> {
            if (listener != null)
                listener.onColumnTypeSelected(
                        getLayoutType(columnTypeGroup.getCheckedRadioButtonId())
                );

            dismiss();
        });

        Button defaultButton = findViewById(R.id.btn_dct_Default);
        defaultButton.setOnClickListener(v -> {
            // Uses the same type-to-button mapping as onCreate, so an out-of-range defaultType
            // also checks type 1.
            if (resettable) {
                int defaultRadioButtonId;
                switch (defaultType) {
                    case 1:
                    default:
                        defaultRadioButtonId = R.id.rb_dct_ColType1;
                        break;
                    case 2:
                        defaultRadioButtonId = R.id.rb_dct_ColType2;
                        break;
                    case 3:
                        defaultRadioButtonId = R.id.rb_dct_ColType3;
                        break;
                    case 4:
                        defaultRadioButtonId = R.id.rb_dct_ColType4;
                        break;
                }

                columnTypeGroup.check(defaultRadioButtonId);
                selectedType = defaultType;
            }
        });
        defaultButton.setVisibility(!resettable ? View.GONE : View.VISIBLE);

        Button closeButton = findViewById(R.id.btn_dct_Close);
        closeButton.setOnClickListener(v -> dismiss());
    }

    /**
     * Sets the window background color each time the dialog starts.
     */
    @Override
    public void onStart() {
        super.onStart();
        if (getWindow() != null)
            getWindow().setBackgroundDrawable(new ColorDrawable(
                    ContextCompat.getColor(getContext(), R.color.windowBackground))
            );
    }

    /**
     * Inverse of the mapping in onCreate; any id other than the four buttons, such as -1 from
     * getCheckedRadioButtonId when nothing is checked, yields 1.
     */
    private int getLayoutType(int checkedRadioButtonId) {

        switch (checkedRadioButtonId) {
            case R.id.rb_dct_ColType1:
            default:
                return 1;
            case R.id.rb_dct_ColType2:
                return 2;
            case R.id.rb_dct_ColType3:
                return 3;
            case R.id.rb_dct_ColType4:
                return 4;
        }
    }
}
