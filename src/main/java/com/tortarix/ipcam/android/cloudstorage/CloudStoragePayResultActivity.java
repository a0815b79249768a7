/*
 * Shows the outcome of a cloud-storage purchase after the user returns from payment. onCreate
 * binds the views and hands the intent's resultCode to handleResultCode, which either starts
 * polling the order or passes a fixed message to IoCtrl.connect. requestOrderStatus posts the
 * saved order number and token to the order-info URL through HttpPostTask, whose reply comes back
 * to MyHandler as code 1. The handler parses it and either fills in the success or failure screen
 * or schedules another poll, with retryCount and loadingDialog carried across polls.
 */
package com.tortarix.ipcam.android.cloudstorage;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.GsonResultBeanForPc;
import com.tortarix.ipcam.android.bean.RecordSuitOrderDto;
import com.tortarix.ipcam.android.cmd.IoCtrl;

import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Map;

import app.ui.CountdownProgressDialog;

import app.util.CommUtils;
import app.util.AppPrefs;

import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;

public class CloudStoragePayResultActivity extends AppCompatActivity {


    /**
     * Created by the first poll and reused by later ones; set back to null once a final result is
     * shown, so a later request would create a new dialog.
     */
    private CountdownProgressDialog loadingDialog = null;

    private ImageView backButton, statusImage;
    private TextView priceText, orderNoText, retain1Text, titleText, messageText;
    private LinearLayout backLayout;

    private MyHandler handler = new MyHandler(this);
    /**
     * Counts replies that reported state 0; the third such reply ends polling with the failure
     * screen.
     */
    private int retryCount = 0;


    /**
     * Holds the activity only through a weak reference, so a queued message or delayed poll does
     * not keep a finished activity in memory; once it is collected, get() returns null and the
     * message is dropped.
     */
    private static class MyHandler extends Handler {
        final private WeakReference activityRef;

        public MyHandler(CloudStoragePayResultActivity activity) {
            activityRef = new WeakReference<CloudStoragePayResultActivity>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            CloudStoragePayResultActivity activity = (CloudStoragePayResultActivity) activityRef.get();
            if (activity != null) {
                switch (msg.what) {
                    // Code 1 is the one given to HttpPostTask in requestOrderStatus; msg.obj is
                    // turned into a string and parsed as a GsonResultBeanForPc wrapping a
                    // RecordSuitOrderDto.
                    case 1:
                        Log.i("handleMessage", "ret = " + msg.obj);
                        if (msg.obj != null) {
                            Gson gson = new Gson();
                            GsonResultBeanForPc<RecordSuitOrderDto> resultBean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBeanForPc<RecordSuitOrderDto>>() {
                            }.getType());

                            // Only a reply with code 0 and non-null data is acted on; any other
                            // reply changes nothing on screen and schedules no further poll.
                            if (resultBean != null && resultBean.getCode() == 0) {
                                RecordSuitOrderDto recordSuitOrderDto = resultBean.getData();
                                if (recordSuitOrderDto != null) {
                                    // State 1 is the paid order: the price is shown after a yen
                                    // sign, order number and retain1 are filled in, and the
                                    // success image and title are set.
                                    if (recordSuitOrderDto.getState() == 1) {
                                        activity.priceText.setText("¥" + recordSuitOrderDto.getPrice());
                                        activity.orderNoText.setText(recordSuitOrderDto.getOrderNo());
                                        activity.retain1Text.setText(recordSuitOrderDto.getRetain1());
                                        activity.statusImage.setImageResource(R.mipmap.pay_result_success);
                                        activity.titleText.setText("购买成功");
                                        activity.messageText.setText("请在购买列表中选择需要使用的套餐");
                                        if (activity.loadingDialog != null) {
                                            activity.loadingDialog.dismiss();
                                            activity.loadingDialog = null;
                                        }
                                    } else if (recordSuitOrderDto.getState() == 0) {
                                        // For an order that stays at state 0 the count goes 1 and
                                        // 2, each followed by a new request after 2000 ms, then 3,
                                        // which shows the failure screen, so three requests are
                                        // made in all.
                                        activity.retryCount++;
                                        if (activity.retryCount >= 3) {
                                            activity.priceText.setText("¥" + recordSuitOrderDto.getPrice());
                                            activity.orderNoText.setText(recordSuitOrderDto.getOrderNo());
                                            activity.retain1Text.setVisibility(View.GONE);
                                            activity.statusImage.setImageResource(R.mipmap.pay_result_failed);
                                            activity.titleText.setText("购买失败");
                                            activity.messageText.setText("如需要，请拨打客服电话：400-0000000");
                                            if (activity.loadingDialog != null) {
                                                activity.loadingDialog.dismiss();
                                                activity.loadingDialog = null;
                                            }

                                            // Drops any delayed poll still queued, so no further
                                            // request starts after the failure is shown.
                                            removeCallbacksAndMessages(null);
                                        } else {
                                            // order not settled yet: ask again after a delay
                                            postDelayed(new Runnable() {
                                                @Override
                                                public void run() {
                                                    activity.requestOrderStatus();
                                                }
                                            }, 2000);
                                        }
                                    }
                                }
                            }
                        }
                        break;
                }
            }
        }
    }

    /**
     * Opens the loading dialog only if none is showing, so repeated polls share one dialog; with
     * no order number saved under mall_order_no it only logs and sends nothing.
     */
    private void requestOrderStatus() {
        if (loadingDialog == null) {
            loadingDialog = new CountdownProgressDialog(this, getString(R.string.common_loading), true);
            loadingDialog.show();
        }

        //请求订单状态

        String orderno = CommUtils.getPrefString(this, "mall_order_no", "");
        if (!TextUtils.isEmpty(orderno)) {
            Map<String, String> param = new HashMap<>();
            String token = AppPrefs.getPref(this, "token");
            param.put("token", token);
            param.put("orderNo", orderno);

            Map<String, String> url = new HashMap<>();
            url.put("url", ServerUrls.orderInfoUrl);
            // The task gets this handler and code 1, the only code handleMessage acts on.
            HttpPostTask task = new HttpPostTask(handler, 1);
            task.execute(url, param);
        } else {
            Log.i("handleMessage", "orderno is empty");
        }
    }

    /**
     * Codes 9000, 8000 and 4000 all lead to an order-status poll, while 5000, 6001 and 6002 each
     * pass a fixed message to IoCtrl.connect; a missing intent, an empty code or any other code
     * does nothing.
     */
    private void handleResultCode() {
        Intent intent = getIntent();
        if (intent != null) {
            String resultCode = intent.getStringExtra("resultCode");
            if (!TextUtils.isEmpty(resultCode)) {
                if ("9000".equals(resultCode) || "8000".equals(resultCode) || "4000".equals(resultCode)) {

                    requestOrderStatus();
                } else if ("5000".equals(resultCode)) {
                    IoCtrl.connect(this, "重复请求");
                } else if ("6001".equals(resultCode)) {
                    IoCtrl.connect(this, "您已取消支付");
                } else if ("6002".equals(resultCode)) {
                    IoCtrl.connect(this, "网络连接出错");
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.cloud_storage_pay_result);

        backButton = findViewById(R.id.back_button);
        TextView headerTitle = findViewById(R.id.title);

        priceText = findViewById(R.id.tv_price);
        orderNoText = findViewById(R.id.tv_orderNo);
        retain1Text = findViewById(R.id.tv_retain1);
        backLayout = findViewById(R.id.back);
        statusImage = findViewById(R.id.img_status);
        titleText = findViewById(R.id.tv_title);
        messageText = findViewById(R.id.tv_message);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        backLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        // Runs after all views are bound, because a poll reply writes into them.
        handleResultCode();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Removes queued messages and delayed polls so none runs against the destroyed activity.
        handler.removeCallbacksAndMessages(null);
    }
}
