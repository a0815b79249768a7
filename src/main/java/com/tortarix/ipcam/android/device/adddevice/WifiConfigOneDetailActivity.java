/*
 * Shows the Wi-Fi setup help layout under a toolbar whose back arrow closes the screen.
 */
package com.tortarix.ipcam.android.device.adddevice;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tortarix.ipcam.android.R;

public class WifiConfigOneDetailActivity extends AppCompatActivity {

    private Toolbar toolbar ;
    private TextView titleView;

    /**
     * Must run after setContentView, because it finds the toolbar and subtitle views in the
     * inflated layout; the toolbar's own title is blanked so only the subtitle text is displayed.
     */
    private void initToolbar(){
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.ic_back);
        titleView = (TextView) findViewById(R.id.tv_toolbar_subtitle);
        titleView.setText(R.string.txt_add_device);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.layout_wifi_config_help_web_view);
        initToolbar();
    }
}
