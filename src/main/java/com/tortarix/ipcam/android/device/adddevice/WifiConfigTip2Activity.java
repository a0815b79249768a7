/*
 * Builds a two-page guide from maps that hold an "img" drawable id and a "tip" text, shows them in
 * a ViewPager through GuidePagerAdapter, and keeps two indicator images in step with the selected
 * page. onResume schedules a task on the activity's Handler that flips pages every 2000 ms and
 * reposts itself; onDestroy removes it. Both activities this screen starts use request code 0, and
 * onActivityResult handles their results without checking the code.
 */
package com.tortarix.ipcam.android.device.adddevice;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.alimm.tanx.core.R;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.tortarix.ipcam.android.adapter.WrapContentHeightViewPager;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Guide screen with two tip pages that switch on their own. Its button opens ApConnectSetActivity,
 * and an OK result that carries data is passed back to this screen's caller.
 */
public class WifiConfigTip2Activity extends AppCompatActivity implements OnClickListener{

    private Toolbar toolbar;
    /** 标题控件 */
    private TextView titleView;
    private ImageView firstIndicator,secondIndicator;
    private Button connectButton;
    private WrapContentHeightViewPager viewPager;
    private GuidePagerAdapter pagerAdapter;
    /**
     * Each entry is a Map with keys "img" (an Integer drawable id) and "tip" (text); the page
     * index equals the list index.
     */
    private List pageData = new ArrayList();
    private Handler handler = new Handler();
    /**
     * Tracks only the auto-switch task's own changes; a manual swipe does not update it.
     */
    private int currentPage = 0;
    /**
     * Non-null while a switch is scheduled; onResume checks it so that returning to the screen
     * does not start a second chain.
     */
    private Runnable autoSwitchTask = null;

    /** 请求摄像头权限码 **/
    private final int PERMISSION_REQUEST_CODE = 4;
    /**默认Index*/
    private final int DEFAULT_INDEX = 0;

    /**
     * 初始化标题栏
     */
    private void initToolbar() {
        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("");
        setSupportActionBar(toolbar);

        // 设置toolbar导航图标
        toolbar.setNavigationIcon(R.drawable.ic_back);
        // 设置toolbar的标题
        titleView = (TextView) findViewById(R.id.tv_toolbar_title);
        titleView.setText(R.string.st_gprs_connect_title);

        toolbar.setNavigationOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * 打开二维码模块
     *
     */
    private void openScanner() {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // The scanner is resolved by class name inside this app's package.
        intent.setClassName(getApplicationContext(), "com.google.zxing.activity.CaptureActivity");
        intent.putExtra("from", "wifi_config_tip");
        startActivityForResult(intent,DEFAULT_INDEX);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        Log.i("aaaa","WifiConfigTip2Activity onActivityResult requestCode:"+requestCode+"resultCode:"+resultCode+"data:"+data);
        // Only OK results act. With data, the result goes to this screen's caller and the screen
        // closes. Without data, the screen stays open and HostFragment.hostFragment is set again as
        // the callback target of the shared IpCamManager, if one exists.
        if(resultCode == RESULT_OK){
            Log.i("aaaaa","WifiConfigTip2Activity----->data:"+data);
            if(data != null) {
                setResult(RESULT_OK,data);
                finish();
            }else{
                IpCamManager ipCamManager = HostFragment.ipCamManager;
                if(ipCamManager != null)
                    ipCamManager.setIpCamInterFace(HostFragment.hostFragment);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.button3:
                    Intent apconncetIntent = new Intent(this,ApConnectSetActivity.class);
                    // Shares request code 0 with openScanner, so onActivityResult treats both
                    // results alike.
                    startActivityForResult(apconncetIntent,0);
                break;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_wifi_config_tip2);

        // 标题栏
        initToolbar();

        viewPager = (WrapContentHeightViewPager) findViewById(R.id.vp);
        connectButton = (Button) findViewById(R.id.button3);
        connectButton.setOnClickListener(this);
        firstIndicator = (ImageView) findViewById(R.id.iv_indicator1);
        secondIndicator = (ImageView) findViewById(R.id.iv_indicator2);

        Map page1Data = new HashMap();
        page1Data.put("img",R.drawable.ic_guide_pager1);
        page1Data.put("tip",getText(R.string.st_guide_tip1));
        pageData.add(page1Data);
        Map page3Data = new HashMap();
        page3Data.put("img",R.drawable.ic_guide_pager2);
        page3Data.put("tip",getText(R.string.st_guide_tip2));
        pageData.add(page3Data);

        pagerAdapter = new GuidePagerAdapter(pageData);
        viewPager.setAdapter(pagerAdapter);

        viewPager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int i, float v, int i1) {

            }

            @Override
            public void onPageSelected(int selectPage) {
                // Page 0 highlights the first indicator and page 1 the second; any other index
                // falls back to the first.
                if(selectPage == 0){
                    firstIndicator.setImageResource(R.drawable.indicator_selected);
                    secondIndicator.setImageResource(R.drawable.indicator_unselected);
                }else if(selectPage == 1){
                    secondIndicator.setImageResource(R.drawable.indicator_selected);
                    firstIndicator.setImageResource(R.drawable.indicator_unselected);

                }else{
                    firstIndicator.setImageResource(R.drawable.indicator_selected);
                    secondIndicator.setImageResource(R.drawable.indicator_unselected);
                }
            }

            @Override
            public void onPageScrollStateChanged(int i) {

            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removing the callback breaks the reposting chain; clearing the field lets a later
        // onResume schedule again.
        if(autoSwitchTask != null){
            handler.removeCallbacks(autoSwitchTask);
            autoSwitchTask = null;
        }
    }

    class GuidePagerAdapter extends PagerAdapter {

        private List pages;

        public GuidePagerAdapter(List pages){
            this.pages = pages;
        }
        @Override
        public int getCount() {
            // The count comes from the constructor's list, but instantiateItem reads the
            // activity's pageData; onCreate passes that same list, so the two agree.
            return pages.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object o) {
            // instantiateItem returns the page View as its key, so an identity comparison matches
            // a page to its key.
            return view == o;
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Inflated without a parent and added to the container by hand, since PagerAdapter
            // expects instantiateItem to do that.
            View pageView = getLayoutInflater().inflate(R.layout.access_device_guide_pager_item,null);
            Map pageData = (Map) WifiConfigTip2Activity.this.pageData.get(position);
            ImageView imgView = (ImageView) pageView.findViewById(R.id.imageView);
            TextView tipView = (TextView) pageView.findViewById(R.id.tv_msg);
            // The Integer id is turned into text and parsed back, so "img" must hold a numeric
            // value.
            imgView.setImageResource(Integer.parseInt(pageData.get("img").toString()));
            // toString turns the stored CharSequence into plain text.
            tipView.setText(pageData.get("tip").toString());
            container.addView(pageView);
            return pageView;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only code 4 is handled; a grant in the first slot opens the scanner, and anything else,
        // including an empty result array, goes to IoCtrl.connect with a refusal message.
        if(requestCode == PERMISSION_REQUEST_CODE){
            if(grantResults.length>0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
                openScanner();
            else
                IoCtrl.connect(this,"您拒绝了应用请求摄像头的权限");
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if(autoSwitchTask == null){
            autoSwitchTask = new Runnable() {
                @Override
                public void run() {
                    // Toggles between 0 and 1, so starting from page 0 the first tick shows page 1
                    // after 2000 ms and the next returns to page 0.
                    if(currentPage == 0){
                        currentPage = 1;
                    }else{
                        currentPage = 0;
                    }
                    // setCurrentItem fires onPageSelected, which updates the indicators.
                    viewPager.setCurrentItem(currentPage);
                    // Reposting from inside run keeps the cycle going until onDestroy removes the
                    // callback.
                    handler.postDelayed(this,2000);
                }
            };
            handler.postDelayed(autoSwitchTask,2000);
        }

    }
}
