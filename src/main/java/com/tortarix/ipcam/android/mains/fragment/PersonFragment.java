/*
 * Builds the personal-center screen, where each entry row opens another screen and the header
 * shows the user ID and device count. onCreateView inflates the layout, registers the fragment as
 * click listener on every entry and hides the welfare entry unless the language code is ch and
 * isOversea is not 1; onViewCreated then fills the ID and count. onClick switches on the view id:
 * most entries just start an activity, the two settings entries start one for request code 1, and
 * onActivityResult closes the host activity when that returns RESULT_OK. The welfare entry passes
 * an encrypted JSON list of the user's own devices, and the subscribe entry sends a WeChat
 * subscribe-message request.
 */
package com.tortarix.ipcam.android.mains.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.mains.UserAgreementActivity;
import com.tortarix.ipcam.android.usercenter.AboutViewActivity;
import com.tortarix.ipcam.android.usercenter.AlbumActivity;
import com.tortarix.ipcam.android.usercenter.CommonSettingActivity;
import com.tortarix.ipcam.android.usercenter.LiveCustomerServiceActivity;
import com.tortarix.ipcam.android.usercenter.OnlineCustomerServiceActivity;
import com.tortarix.ipcam.android.usercenter.PersonSettingsActivity;
import com.tortarix.ipcam.android.usercenter.PrivacyPolicyActivity;
import com.tortarix.ipcam.android.usercenter.Service4GActivity;
import com.tortarix.ipcam.android.usercenter.UserManualActivity;
import com.tortarix.ipcam.android.usercenter.WelfareCenterActivity;
import com.tencent.mm.opensdk.modelbiz.SubscribeMessage;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;

import app.ui.ConfirmDialog;

import app.util.CommUtils;
import app.util.DateUtils;
import app.util.AppPrefs;

import app.crypto.config.AesUtils;

/**
 * 个人信息中心
 */
public class PersonFragment extends Fragment implements View.OnClickListener {

    private RelativeLayout settingsLayout;
    private RelativeLayout manualLayout;
    private RelativeLayout feedbackLayout;
    private RelativeLayout aboutLayout;
    private RelativeLayout customerServiceLayout;
    private RelativeLayout agreementLayout;
    private RelativeLayout privacyLayout;
    private RelativeLayout subscribeLayout;
    private LinearLayout albumLayout;
    private LinearLayout service4gLayout;
    private LinearLayout welfareLayout;
    /**
     * Filled in onViewCreated with the user ID padded to eight characters.
     */
    private TextView uidText;
    /**
     * Filled in onViewCreated with the size of HostFragment.devices at that moment; nothing here
     * updates it later.
     */
    private TextView countText;

    /**
     * Every looked-up view must exist in fragment_personal, since each findViewById result is used
     * without a null check.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_personal, container, false);

        settingsLayout = (RelativeLayout) view.findViewById(R.id.settingsLayout);
        settingsLayout.setOnClickListener(this);

        manualLayout = (RelativeLayout) view.findViewById(R.id.manualLayout);
        manualLayout.setOnClickListener(this);

        // The common-settings row is not kept in a field; its clicks still arrive in onClick.
        RelativeLayout commonlayout= view.findViewById(R.id.commonLayout);
        commonlayout.setOnClickListener(this);

        albumLayout = (LinearLayout) view.findViewById(R.id.albumLayout);
        albumLayout.setOnClickListener(this);

        service4gLayout = (LinearLayout) view.findViewById(R.id.service4gLayout);
        service4gLayout.setOnClickListener(this);

        welfareLayout = (LinearLayout) view.findViewById(R.id.welfareLayout);
        welfareLayout.setOnClickListener(this);

        // The welfare row and the view with id view stay visible only when the language code is ch
        // and isOversea is not 1; any other language, or isOversea 1, hides both.
        int oversea = CommUtils.getPrefInt(requireContext(),"isOversea");
        String language = DateUtils.getLanguageCode(requireContext());
        if(!language.equals("ch") || oversea == 1){
//            海外专版
            View lay = view.findViewById(R.id.view);
            welfareLayout.setVisibility(View.GONE);
            lay.setVisibility(View.GONE);
        }

        customerServiceLayout = (RelativeLayout) view.findViewById(R.id.customerServiceLayout);
        customerServiceLayout.setOnClickListener(this);

        feedbackLayout = (RelativeLayout) view.findViewById(R.id.feedbackLayout);
        feedbackLayout.setOnClickListener(this);

        aboutLayout = (RelativeLayout) view.findViewById(R.id.aboutLayout);
        aboutLayout.setOnClickListener(this);

        agreementLayout =(RelativeLayout) view.findViewById(R.id.agreementLayout);
        agreementLayout.setOnClickListener(this);

        privacyLayout = (RelativeLayout) view.findViewById(R.id.privacyLayout);
        privacyLayout.setOnClickListener(this);

        subscribeLayout = (RelativeLayout) view.findViewById(R.id.subscribeLayout);
        subscribeLayout.setOnClickListener(this);

        // The settings icon shares onClick with the rows and opens the same screen as
        // settingsLayout.
        ImageView ivv = (ImageView) view.findViewById(R.id.setting);
        ivv.setOnClickListener(this);

        uidText = (TextView) view.findViewById(R.id.uid_txt);
        countText = (TextView) view.findViewById(R.id.devcount_txt);
        return view;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 1 is used by both settings launches in onClick; RESULT_OK from that screen
        // finishes the whole hosting activity, not only this fragment.
        if (requestCode == 1 &&resultCode == Activity.RESULT_OK) {
            getActivity().finish();
        }
    }

    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            // Both settings entries start the screen for result with code 1, matched in
            // onActivityResult.
            case R.id.setting:
                Intent intent10 = new Intent(getActivity(), PersonSettingsActivity.class);
                startActivityForResult(intent10,1);
                break;
            case R.id.settingsLayout:
                Intent intent10a = new Intent(getActivity(), PersonSettingsActivity.class);
                startActivityForResult(intent10a,1);
                break;
            case R.id.albumLayout:
                Intent intent = new Intent(getActivity(),AlbumActivity.class);
                startActivity(intent);
                break;
            case R.id.service4gLayout:
                Intent service4g = new Intent(getActivity(),Service4GActivity.class);
                startActivity(service4g);
                break;
            case R.id.welfareLayout:
                // Starts true and turns false on the first device the user owns, so the tips
                // dialog appears when every device is shared or the list is empty; e.g. two
                // devices with one shared leads to the welfare screen.
                boolean isShareDevice = true;
                for(HostDevBean de:(ArrayList<HostDevBean>) HostFragment.devices){
                    if (!de.isShareDevice)
                        isShareDevice = false;
                }
                if(isShareDevice){

                    ConfirmDialog dialog = ConfirmDialog.getInstance();
                    dialog.show(getActivity(),
                            getString(R.string.str_tips),
                            getString(R.string.no_device_tips),
                            getString(R.string.str_ok),
                            view -> dismissDialog(dialog,view));
                }else{
                    Intent welfareIntent = new Intent(getActivity(),WelfareCenterActivity.class);
                    // The payload holds uid from AppPrefs.lastRequestTag and a dids array with one
                    // name and did object per device that is not shared.
                    JsonObject jbject = new JsonObject();
                    JsonArray dids = new JsonArray();
                    for(HostDevBean bean:(ArrayList<HostDevBean>) HostFragment.devices){
                        if(!bean.isShareDevice){
                            JsonObject object = new JsonObject();
                            object.addProperty("name",bean.name);
                            object.addProperty("did",bean.did);
                            dids.add(object);
                        }
                    }
                    jbject.addProperty("uid", AppPrefs.lastRequestTag);
                    jbject.add("dids",dids);
                    Gson gson = new Gson();

                    String jsonString = gson.toJson(jbject);
                    // The JSON is encrypted with AesUtils.encryptSecondary and passed as the
                    // payload extra; the plain text is only logged.
                    String encode = AesUtils.encryptSecondary(jsonString);
                    Log.i("aaaa","jsonString:"+jsonString);

                    welfareIntent. putExtra("payload",encode);

                    startActivity(welfareIntent);

                }
                break;
            case R.id.commonLayout:
                Intent commonIntent = new Intent(getActivity(), CommonSettingActivity.class);
                startActivity(commonIntent);
                break;
            case R.id.manualLayout:
                Intent intent1 = new Intent(getActivity(), UserManualActivity.class);
                startActivity(intent1);
                break;
            case R.id.subscribeLayout:

                //微信订阅消息
                IWXAPI wxapi = WXAPIFactory.createWXAPI(getActivity(),"YOUR_WECHAT_APP_ID",false);
                // The API object is created and registered with the same app ID on every click,
                // before it is used.
                wxapi.registerApp("YOUR_WECHAT_APP_ID");
                // Without the WeChat client installed, no request is sent and a tips dialog is
                // shown instead.
                if (wxapi.isWXAppInstalled()) {
                    SubscribeMessage.Req req = new SubscribeMessage.Req();
                    req.scene = 1000;
                    req.templateID = "YOUR_TEMPLATE_ID";
                    req.reserved = "";
                    wxapi.sendReq(req);
                }else {
                    ConfirmDialog dialog = ConfirmDialog.getInstance();
                    dialog.show(getActivity(), getText(R.string.str_tips).toString(), "请先安装微信客户端", getString(R.string.str_ok), new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            dialog.dismiss();
                        }
                    });
                }
                break;
            // The customer-service row opens the online service screen, while the feedback row
            // opens the live service screen.
            case R.id.customerServiceLayout:
                Intent intent_cu = new Intent(getActivity(), OnlineCustomerServiceActivity.class);
                startActivity(intent_cu);
                break;
            case R.id.feedbackLayout:
                Intent intent2 = new Intent(getActivity(), LiveCustomerServiceActivity.class);
                startActivity(intent2);
                break;
            case R.id.aboutLayout:
                Intent intent4 = new Intent(getActivity(), AboutViewActivity.class);
                startActivity(intent4);
                break;
            case R.id.agreementLayout:
                Intent intent6 = new Intent(getActivity(), UserAgreementActivity.class);
                startActivity(intent6);
                break;
            case R.id.privacyLayout:
                Intent intent7 = new Intent(getActivity(), PrivacyPolicyActivity.class);
                startActivity(intent7);
                break;
        }
    }

    /**
     * Target of the lambda in the welfare branch; the clicked view is ignored and only the dialog
     * is closed.
     */
    private static void dismissDialog(ConfirmDialog dialog, View view) {
        dialog.dismiss();
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The shown ID comes from AppPrefs.lastRequestTag when that is non-empty, otherwise from
        // the stored user_id preference; if both are empty the text keeps its layout value.
        String uid = CommUtils.getPrefString(requireActivity(),"user_id","");
        if(!AppPrefs.lastRequestTag.isEmpty()){
            // Left-pads to eight characters by overwriting the tail of eight zeros: for 1234,
            // replace(4, 8, "1234") gives 00001234. An ID longer than eight makes the start
            // negative, and StringBuilder.replace throws.
            StringBuilder builder = new StringBuilder("00000000");
            builder.replace(8 - AppPrefs.lastRequestTag.length(),8,AppPrefs.lastRequestTag);
            uidText.setText(builder.toString());

        }else if(!uid.isEmpty()){
            StringBuilder builder = new StringBuilder("00000000");
            builder.replace(8 - uid.length(),8,uid);
            uidText.setText(builder);
        }

        // Counts every device, shared or not.
        int count = HostFragment.devices.size();
        countText.setText(String.valueOf(count));
    }

}
