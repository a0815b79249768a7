/*
 * Shows a fixed portrait screen with a title toolbar whose back arrow closes the activity; the
 * page content comes entirely from its layout.
 */
package com.tortarix.ipcam.android.usercenter;

import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tortarix.ipcam.android.R;

public class Service4GActivity extends AppCompatActivity{

    private TextView titleView;

    private void initToolbar() {
        final Toolbar editToolbar = (Toolbar) findViewById(R.id.toolbar);
        editToolbar.setBackgroundResource(com.kwad.sdk.R.color.white);
        titleView = (TextView) findViewById(R.id.toolbar_title);
        titleView.setText(R.string.iot_card_title);
        editToolbar.setTitle("");

        setSupportActionBar(editToolbar);
        editToolbar.setNavigationIcon(R.drawable.nx_navbar_back_btn);
        editToolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Orientation and the no-title feature are set before super.onCreate and setContentView,
        // because window features have to be requested before content is added.
        setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_3_g_service);
        initToolbar();
    }
}
