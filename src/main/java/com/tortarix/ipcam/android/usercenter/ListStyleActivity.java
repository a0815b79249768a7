/*
 * Builds its two-button radio group in code instead of from a layout; the saved value picks the
 * checked button before the listener is attached.
 */
package com.tortarix.ipcam.android.usercenter;

import android.os.Bundle;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;

import com.tortarix.ipcam.android.R;

import app.util.AppPrefs;

/**
 * Picks the device list style: rows (pref "appisbigimage" 0) or big pictures (1). A pick is saved
 * and closes the screen.
 */
public class ListStyleActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final RadioButton listButton = new RadioButton(this);
        listButton.setText(R.string.list_item);
        RadioButton bigButton = new RadioButton(this);
        bigButton.setText(R.string.list_big_item);
        RadioGroup group = new RadioGroup(this);
        group.addView(listButton);
        group.addView(bigButton);
        (AppPrefs.getInt(this, "appisbigimage") == 0 ? listButton : bigButton).setChecked(true);
        // Attached after the initial check, so restoring the saved choice neither saves again nor
        // closes the screen.
        group.setOnCheckedChangeListener((radioGroup, checkedId) -> {
            // checkedId is compared with the list button's id; any other id saves 1.
            AppPrefs.putInt(this, "appisbigimage", checkedId == listButton.getId() ? 0 : 1);
            finish();
        });
        setContentView(group);
    }
}
