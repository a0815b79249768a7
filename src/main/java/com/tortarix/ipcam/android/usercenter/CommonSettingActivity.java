/*
 * Settings screen that binds three switches to stored preferences: flip and mirror as 0/1 ints,
 * and personalized ads as a boolean. A row opens ListStyleActivity. Each switch is set from its
 * stored value before its listener is attached, so loading the screen writes nothing back.
 * onResume refreshes the list-style label from appisbigimage, so a choice made in
 * ListStyleActivity shows on return.
 */
package com.tortarix.ipcam.android.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.CompoundButton;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.tortarix.ipcam.android.R;
import com.kyleduo.switchbutton.SwitchButton;

import app.util.AppPrefs;

/**
 * Description : e.g.List Style(Grid/List) text display
 */

public class CommonSettingActivity extends AppCompatActivity implements View.OnClickListener {
    private RelativeLayout row_resolution;
    private TextView bigimageTextView;
    private SwitchButton mirror_switch, flp_switch, personalized_ads_switch;

    private void initToolbar() {
        Toolbar back_bar = findViewById(R.id.toolbar_888);
        TextView mToolbarTitle = findViewById(R.id.toolbarTitle_888);
        mToolbarTitle.setText(R.string.common_setting);
        back_bar.setTitle("");
        setSupportActionBar(back_bar);
        back_bar.setNavigationIcon(R.mipmap.back);
        back_bar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
    }

    /**
     * Stores appisflp as 1 when enabled and 0 otherwise.
     */
    private void setFlpEnabled(boolean enable) {
        if (enable) {
            // 启用
            AppPrefs.putInt(this,"appisflp",1);
        } else {
            AppPrefs.putInt(this,"appisflp",0);
        }
    }

    /**
     * Same 1/0 encoding, stored under appismirror.
     */
    private void setMirrorEnabled(boolean enable) {
        if (enable) {
            // 启用
            AppPrefs.putInt(this,"appismirror",1);
        } else {
            AppPrefs.putInt(this,"appismirror",0);
        }
    }

    private void setPersonalizedAds(boolean enable) {
        // Unlike the two switches above, this one is stored as a boolean preference.
        AppPrefs.putPrefBoolean(this, "appispersonalizedads", enable );
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            // click on Resolution item
            case R.id.row_resolution:
                // Opens the list-style picker. Its choice is read back in onResume rather than
                // through a result callback.
                Intent intent = new Intent(this,ListStyleActivity.class);
                startActivity(intent);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_common_setting);

        initToolbar();

        row_resolution = (RelativeLayout) findViewById(R.id.row_resolution);
        row_resolution.setOnClickListener(this);

        /** 镜像翻转开关*/
        mirror_switch = (SwitchButton) findViewById(R.id.mirror_switch_button);
        flp_switch = (SwitchButton) findViewById(R.id.flp_switch_button);
        personalized_ads_switch = (SwitchButton) findViewById(R.id.personalized_ads_switch_button);

        bigimageTextView = (TextView) findViewById(R.id.bigimage);

        // 翻转
        int isCloseFlp = AppPrefs.getInt(CommonSettingActivity.this,"appisflp");

        // Only a stored 0 shows the switch off; any other value shows it on.
        if(isCloseFlp ==0) {
            flp_switch.setChecked(false);
        }else{
            flp_switch.setChecked(true);
        }

        flp_switch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                setFlpEnabled(isChecked);
            }


        });


        //---镜像存本地 //0为false 1为true
        int isEnable = AppPrefs.getInt(CommonSettingActivity.this,"appismirror");

        // Same rule as the flip switch: 0 is off and anything else is on.
        if(isEnable ==0) {
            mirror_switch.setChecked(false);
        }else{
            mirror_switch.setChecked(true);
        }

        mirror_switch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                setMirrorEnabled(isChecked);
            }


        });



                /* 个性化广告开关 */
        boolean isChecked = AppPrefs.getPrefBoolean(CommonSettingActivity.this, "appispersonalizedads", true);
        // A missing key reads as true, so personalized ads start enabled on a fresh install.
        personalized_ads_switch.setChecked(isChecked);
        personalized_ads_switch.setOnCheckedChangeListener(new SwitchButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton view, boolean isChecked) {
                setPersonalizedAds(isChecked);
            }
        });

    }

    @Override
    protected void onResume() {
        super.onResume();

       // 0 shows the plain list label and any other value the big-item label. Reading it here
       // rather than in onCreate keeps the label current after ListStyleActivity closes.
       int isbigImage = AppPrefs.getInt(CommonSettingActivity.this,"appisbigimage");

        if(isbigImage ==0) {
            bigimageTextView.setText(getString(R.string.list_item));
        }else{
            bigimageTextView.setText(getString(R.string.list_big_item));
        }

    }
}
