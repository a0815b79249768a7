/*
 * Shows the accounts a device is shared with and lets the user share it, change a share's access
 * level or remove a share. Every server call goes out through HttpPostTask with a message code,
 * and one Handler on the main looper picks its parser by that code: 0 share, 1 list, 2 remove, 3
 * access change, 10000 logout. Each reply first closes the shared loading dialog and then reads a
 * GsonResultBean whose status "0" means success and "-3" opens the kicked-out dialog. Edits and
 * removals store their target row in selectedUser, and edits store the level in selectedAccess,
 * before the request goes out, because the reply branch acts on those fields. onResume reloads the
 * list each time the screen returns, and the two add rows are blocked once maxShares accounts are
 * listed.
 */
package com.tortarix.ipcam.android.device.settings;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.bean.SelectDetailBean;
import com.tortarix.ipcam.android.bean.UserDto;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;
import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;
import app.ui.SelectDialog;
import app.ui.TipDialog;
import app.util.AppPrefs;
import app.util.CommUtils;

public class DeviceShareActivity extends AppCompatActivity implements View.OnClickListener{
    private TextView hostNameText;
    private TextView countText;
    private RecyclerView recyclerView;
    private RelativeLayout addShareLayout;
    private RelativeLayout accountShareLayout;
    private DeviceShareAdapter shareAdapter;
    private String deviceDid;
    private String hostName;
    private TextView emptyView;
    /**
     * Holds the UserDto rows the adapter reads. Each successful list reply replaces this field, so
     * the adapter must always read it here and never keep a copy of its own.
     */
    private ArrayList sharedUsers = new ArrayList();
    private TextView titleView;
    private Handler handler;
    private String deviceId;
    private String devicePassword;
    /**
     * There is one slot for the progress dialog. The handler dismisses it and clears it on every
     * message, so whichever reply arrives closes the spinner.
     */
    CountdownProgressDialog loadingDialog = null;
    /**
     * Holds the label of the row's current access level. It is compared with each option's
     * description to decide which option shows as checked.
     */
    String selectedAccessText;
    /**
     * Holds the two access options built in initViews. Index 0 is level 1 and index 1 is level 2,
     * so a dialog position p becomes server level p + 1.
     */
    List accessOptions = new ArrayList();
    /**
     * The limit checked in onClick before either add screen opens.
     */
    private final int maxShares = 5;
    /**
     * The row whose removal or access change is in flight. Handler cases 2 and 3 act on this
     * object when the reply comes back.
     */
    UserDto selectedUser = null;
    /**
     * Holds a dialog position (0 or 1) while the selection dialog is open. Once a change is sent
     * it holds the server level (position + 1), and case 3 writes that level into the user.
     */
    int selectedAccess = 0;
    public DeviceShareActivity(){
        // The handler is bound to the main looper, so every reply branch can touch views directly.
        handler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The dialog is closed before any parsing, so success, failure and unknown codes
                // all end the spinner. The null check covers replies that arrive with no dialog
                // open.
                if(loadingDialog != null)
                {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                switch(msg.what) {
                    case 0:{
                        // A null obj is reported as a network failure. Only a non-null obj is
                        // parsed as JSON.
                        if (msg.obj != null) {
                            Log.i("aaaa", "req_input_account_share:" + msg.obj.toString());
                            Gson gson = new Gson();
                            GsonResultBean<Integer> gsonResultBean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<Integer>>() {
                            }.getType());
                            if (null != gsonResultBean) {
                                // On status "0" the list is reloaded, and loadShareList opens a
                                // new loading dialog right after this one was closed. Statuses
                                // "-6" and "-4" share one message, "-7" has its own, and any other
                                // status shows nothing.
                                if("0".equals(gsonResultBean.getStatus())){
                                    IoCtrl.connect(DeviceShareActivity.this, getString(R.string.req_success_shared));
                                    loadShareList();
                                }else if("-6".equals(gsonResultBean.getStatus()) || "-4".equals(gsonResultBean.getStatus())){
                                    IoCtrl.connect(DeviceShareActivity.this, getString(R.string.req_failed_shared_has));
                                }else if("-7".equals(gsonResultBean.getStatus())){
                                    IoCtrl.connect(DeviceShareActivity.this, getString(R.string.req_failed_shared_account));
                                }else if("-3".equals(gsonResultBean.getStatus())){
                                    // Status -3 means the session was kicked out.
                                    showKickedOut();
                                }
                            }
                            else {
                                // Gson returns null for empty input, so a null bean is reported
                                // with the req_failed_connect text.
                                IoCtrl.connect(DeviceShareActivity.this, getString(R.string.req_failed_connect));
                            }
                        }else {
                            IoCtrl.connect(DeviceShareActivity.this, getString(R.string.req_failed_network));
                        }
                    }
                    break;

                    case 1:{
                        //获取分享用户列表
                        if (msg.obj != null) {
                            Log.i("aaaaa", "object_shared:" + msg.obj.toString());
                            Gson gson = new Gson();
                            // The anonymous TypeToken subclass keeps the generic List<UserDto>
                            // type that erasure would drop, so Gson builds UserDto items rather
                            // than maps.
                            GsonResultBean<List<UserDto>> gsonResultBean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<List<UserDto>>>() {
                            }.getType());
                            if (null != gsonResultBean) {
                                Log.i("aaaaa", "gsonResultBean.getStatus():" + gsonResultBean.getStatus());
                                if ("0".equals(gsonResultBean.getStatus())) {
                                    // Gson builds a List field as an ArrayList, so this cast
                                    // holds. The field is replaced outright, and
                                    // notifyDataSetChanged makes the adapter read the new list.
                                    sharedUsers = (ArrayList<UserDto>)gsonResultBean.getData();
                                    shareAdapter.notifyDataSetChanged();
                                    // The count is shown in full-width parentheses; for example,
                                    // three users gives "（3）".
                                    countText.setText("（" + String.valueOf(sharedUsers.size()) + "）");
                                    // This branch can both show and hide the empty view, since a
                                    // fresh list may be empty or non-empty.
                                    emptyView.setVisibility(sharedUsers.isEmpty() ? View.VISIBLE : View.GONE);
                                } else if("-3".equals(gsonResultBean.getStatus())) {
                                    showKickedOut();
                                }
                            }
                            else {
                                IoCtrl.connect(DeviceShareActivity.this, getString(R.string.req_failed_connect));
                            }
                        }else {
                            IoCtrl.connect(DeviceShareActivity.this, getString(R.string.req_failed_network));
                        }
                    }
                    break;

                    case 2: {
                        //解除分享
                        if (msg.obj != null) {
                            Log.i("object_del", msg.obj.toString());
                            Gson gson = new Gson();
                            GsonResultBean<String> gsonResultBean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                            }.getType());
                            if (null != gsonResultBean) {
                                if("0".equals(gsonResultBean.getStatus())){
                                    // Removes the exact object the delete confirmation stored, so
                                    // the local list changes without a new list request.
                                    sharedUsers.remove(selectedUser);
                                    shareAdapter.notifyDataSetChanged();
                                    selectedUser = null;
                                    countText.setText("（" + String.valueOf(sharedUsers.size()) + "）");
                                    // A removal can only shrink the list, so this branch only ever
                                    // shows the empty view and never hides it.
                                    if (sharedUsers.isEmpty()) {
                                        emptyView.setVisibility(View.VISIBLE);
                                    }
                                    IoCtrl.connect(DeviceShareActivity.this, getString(R.string.share_delete_success));
                                }else if("-3".equals(gsonResultBean.getStatus())) {
                                    showKickedOut();
                                }else {
                                    IoCtrl.connect(DeviceShareActivity.this, getString(R.string.req_failed_connect));
                                }
                            }else {
                                IoCtrl.connect(DeviceShareActivity.this, getString(R.string.req_failed_connect));
                            }
                        }else {
                            IoCtrl.connect(DeviceShareActivity.this, getString(R.string.req_failed_network));
                        }
                    }
                    break;

                    case 3:{
                        //修改分享权限
                        if (msg.obj != null) {
                            Log.i("object_edit", msg.obj.toString());
                            Gson gson = new Gson();
                            GsonResultBean<String> gsonResultBean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                            }.getType());
                            if (null != gsonResultBean) {
                                if ("0".equals(gsonResultBean.getStatus())) {
                                    // selectedAccess already holds the new server level set in
                                    // onItemSelected. Writing it into the shared object lets the
                                    // row rebind with the new label without reloading the list.
                                    selectedUser.setAccess(selectedAccess);
                                    shareAdapter.notifyDataSetChanged();
                                    IoCtrl.connect(DeviceShareActivity.this, getString(R.string.set_success));
                                } else if("-3".equals(gsonResultBean.getStatus())) {
                                    showKickedOut();
                                } else {
                                    Log.i("aaaa", "edit_shared_authority:" + gsonResultBean.getError());
                                    IoCtrl.connect(DeviceShareActivity.this, getString(R.string.req_failed_connect));
                                }
                            } else {
                                IoCtrl.connect(DeviceShareActivity.this, getString(R.string.req_failed_connect));
                            }
                        }else {
                            IoCtrl.connect(DeviceShareActivity.this, getString(R.string.req_failed_network));
                        }
                    }
                    break;

                    case 10000:{
                        // response to the logout request sent after being kicked out
                        if (msg.obj != null) {
                            Gson gson = new Gson();
                            GsonResultBean<String> gsonResultBean = gson.fromJson(msg.obj.toString(), new TypeToken<GsonResultBean<String>>() {
                            }.getType());
                            // Only a "0" reply finishes the logout through AppPrefs.finishLogout.
                            // Any other reply leaves the session as it is.
                            if (null != gsonResultBean && "0".equals(gsonResultBean.getStatus())) {
                                AppPrefs.finishLogout(DeviceShareActivity.this);
                            }
                        }
                    }
                    break;
                }

            }
        };
    }

    /**
     * The session was kicked out: the P2P sessions are dropped, and the dialog's button asks for a
     * logout whose reply returns to the handler as code 10000.
     */
    private void showKickedOut() {
        HostFragment.releaseP2pSessions();
        ConfirmDialog q = ConfirmDialog.getInstance();
        q.show(DeviceShareActivity.this, getString(R.string.title_warning), getString(R.string.mb_kick_out),
                getString(R.string.ok), new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        q.dismiss();
                        AppPrefs.requestLogout(DeviceShareActivity.this, handler, 10000);
                    }
                });
    }

    /**
     * Sends the token, share id, friend id and device id to the unshare URL, and code 2 sends the
     * reply to handler case 2. The caller must set selectedUser first. String.valueOf turns a null
     * deviceDid into the text "null" here.
     */
    void removeShare(UserDto user) {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("token", AppPrefs.getPref(this, "token"));
        requestParams.put("shareId", String.valueOf(user.getSharedId()));
        requestParams.put("friendId", String.valueOf(user.getId()));
        requestParams.put("did", String.valueOf(deviceDid));
        Map<String, String> urlMap = new HashMap<>();
        urlMap.put("url", ServerUrls.unshareUrl);
        new HttpPostTask(handler, 2).execute(urlMap, requestParams);
    }
    /**
     * id is the share id, access is the server level (1 or 2) and accountid is the friend id. Code
     * 3 sends the reply to the handler branch that updates selectedUser.
     */
    void editShareAccess(int id, int access, int accountid) {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("token", AppPrefs.getPref(this, "token"));
        requestParams.put("shareId", String.valueOf(id));
        requestParams.put("access", String.valueOf(access));
        requestParams.put("friendId", String.valueOf(accountid));
        requestParams.put("did", deviceDid);
        Map<String, String> urlMap = new HashMap<>();
        urlMap.put("url", ServerUrls.updateAccessUrl);
        new HttpPostTask(handler, 3).execute(urlMap, requestParams);
    }

    /**
     * Turns server level 1 or 2 into its label. Any other level returns null, which string
     * concatenation in onBindViewHolder shows as "null".
     */
    private String accessText(int iaccess){
        String accessText = null;
        switch (iaccess){
            case 1: {
                accessText = getString(R.string.share_input_1_name);
            }
            break;
            case 2: {
                accessText = getString(R.string.share_input_2_name);
            }
        }
        return accessText;
    }

    /**
     * Asks for the device's share list, whose reply is parsed by handler case 1. The handler runs
     * on this same main thread, so the reply can't be handled before this method returns, and
     * opening the dialog after execute still lets the handler close it.
     */
    private void loadShareList(){
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("token", AppPrefs.getPref(this,"token"));
        requestParams.put("did", deviceDid);
        Map<String, String> urlMap = new HashMap<>();
        urlMap.put("url", ServerUrls.shareUserListUrl);
        new HttpPostTask(handler, 1).execute(urlMap, requestParams);
        loadingDialog = new CountdownProgressDialog(this, getString(R.string.loading), false);
        loadingDialog.show();
    }
    private void initToolbar(){
        Toolbar myToolBar = (Toolbar)  findViewById(R.id.share_toolbar);
        titleView = (TextView) findViewById(R.id.title);
        titleView.setText(getText(R.string.share).toString());
        // The toolbar's own title is cleared so only the custom title TextView shows. The back
        // arrow simply finishes the activity.
        myToolBar.setTitle("");
        setSupportActionBar(myToolBar);
        myToolBar.setNavigationIcon(R.mipmap.back);
        myToolBar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Must run after setContentView and after onCreate has read hostName from the extras. It wires
     * the list, both add rows and the access options.
     */
    private void initViews(){
        countText = findViewById(R.id.txt_share_account_count);
        countText.setText("（0）");
        emptyView = findViewById(R.id.empty_view_share);
        recyclerView = findViewById(R.id.recycle_dev_shared_list);
        addShareLayout = findViewById(R.id.rl_device_share_add);
        accountShareLayout = findViewById(R.id.rl_account_share);
        hostNameText = findViewById(R.id.host_name_deviceshare);
        hostNameText.setText(hostName);
        shareAdapter = new DeviceShareAdapter();
        LinearLayoutManager layoutManager = new LinearLayoutManager(this);
        layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(shareAdapter);
        addShareLayout.setOnClickListener(this);
        accountShareLayout.setOnClickListener(this);
        // The order of adds fixes the mapping: access1 goes in first, so position 0 means level 1
        // and position 1 means level 2.
        SelectDetailBean access1 = new SelectDetailBean();
        access1.setDes(getString(R.string.share_input_1_name));
        access1.setDes_small(getString(R.string.share_input_1_small_name));
        access1.setIsCheck(false);
        SelectDetailBean access2 = new SelectDetailBean();
        access2.setDes(getString(R.string.share_input_2_name));
        access2.setDes_small(getString(R.string.share_input_2_small_name));
        access2.setIsCheck(false);
        accessOptions.add(access1);
        accessOptions.add(access2);
    }

    /**
     * Opens the QR share screen with the device extras and access fixed at 2. When that screen
     * returns, onResume reloads the list.
     */
    private void openQrcodeShare(){
        Intent intent = new Intent(this, DeviceShareQrcodeActivity.class);
        intent.putExtra("_did", deviceDid);
        intent.putExtra("deviceId", deviceId);
        intent.putExtra("access", 2);
        intent.putExtra("dev_pwd", devicePassword);
        intent.putExtra("name", hostName);
        startActivityForResult(intent,0);
    }

    @Override
    public void onClick(View view) {
        // The limit check comes before the view switch, so both add rows are blocked. For example,
        // with 5 accounts listed neither screen opens. The count comes from the last loaded list.
        if(this.sharedUsers.size() >= maxShares)
        {
            ConfirmDialog q = ConfirmDialog.getInstance();
            q.show(DeviceShareActivity.this, getText(R.string.title_warning).toString(),
                    getString(R.string.mb_shared_max), getString(R.string.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            q.dismiss();
                        }
                    });
            return;
        }
        switch (view.getId()) {
            case R.id.rl_account_share: {
                Intent intent = new Intent(this, DeviceShareAccountActivity.class);
                intent.putExtra("_did", deviceDid);
                intent.putExtra("deviceId", deviceId);
                intent.putExtra("access", 2);
                intent.putExtra("dev_pwd", devicePassword);
                intent.putExtra("name", hostName);
                startActivityForResult(intent,0);
            }
            break;
            case R.id.rl_device_share_add: {
                openQrcodeShare();
            } break;
        }
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_device_share);
        // Keeps the screen on while this activity is in front.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        CommUtils.setTransparentStatusBar(this);
        // Reads the "_did", "hostName", "devId" and "dev_pwd" extras. With no extras these fields
        // stay null.
        Bundle bundle = this.getIntent().getExtras();
        if (bundle != null)
        {
            deviceDid = bundle.getString("_did");
            hostName = bundle.getString("hostName");
            deviceId = bundle.getString("devId");
            devicePassword = bundle.getString("dev_pwd");
        }
        // The toolbar is set up before initViews, and both run after setContentView so
        // findViewById can find the views.
        initToolbar();
        initViews();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Reloads on every return to the foreground, including coming back from the share screens,
        // so a new share shows up without an activity result.
        loadShareList();
    }

    /**
     * Reads the outer sharedUsers field on every call, so reassigning that field and calling
     * notifyDataSetChanged is enough to refresh the rows.
     */
    public class DeviceShareAdapter extends RecyclerView.Adapter<DeviceShareAdapter.ItemViewHolder> {

        @Override
        public void onBindViewHolder(ItemViewHolder holder, int position) {
            UserDto user = (UserDto) sharedUsers.get(position);
            if (user != null) {
                // Shows the phone number, or the email when the phone is null or empty, since
                // TextUtils.isEmpty covers both cases.
                String name = TextUtils.isEmpty(user.getPhone()) ? user.getEmail() : user.getPhone();
                holder.nameText.setText(name);
                // For example, access 2 shows the share_permission text, a colon, the
                // share_input_2_name text and " >".
                String access_show_text = getString(R.string.share_permission) + ":" + accessText(user.getAccess()) + " >";
                holder.accessText.setText(access_show_text);
                // New listeners are made on each bind with this row's user, so a recycled holder
                // acts on the user it now shows.
                holder.itemView.setOnClickListener(new ShareItemClickListener(this, user));
                holder.deleteIcon.setOnClickListener(new DeleteButtonClickListener(this, user));
            }
        }

        @Override
        public ItemViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(DeviceShareActivity.this).inflate(R.layout.device_share_item_view, null);
            ItemViewHolder shareItem = new ItemViewHolder(itemView);
            return shareItem;
        }

        @Override
        public int getItemCount() {
            return sharedUsers.size();
        }

        /**
         * Opens a bottom selection dialog with the user's current level checked and sends a change
         * when a different level is picked.
         */
        class ShareItemClickListener implements View.OnClickListener {
            final DeviceShareAdapter adapter;
            final UserDto dto;
            public ShareItemClickListener(DeviceShareAdapter deviceShareAdapter, UserDto user) {
                super();
                adapter = deviceShareAdapter;
                dto = user;
            }

            @Override
            public void onClick(View view) {
                // Turns the server level into a dialog position: level 1 becomes 0 and level 2
                // becomes 1. Any other level leaves the values from an earlier click in place.
                if(dto.getAccess() == 1){
                    selectedAccessText = getString(R.string.share_input_1_name);
                    selectedAccess = 0;
                }else if(dto.getAccess() == 2){
                    selectedAccessText = getString(R.string.share_input_2_name);
                    selectedAccess = 1;
                }

                // The option beans are reused by every dialog, so each one is set or cleared by
                // comparing labels. Only the option matching the current level ends up checked.
                for (Object option : accessOptions) {
                    SelectDetailBean detailBean = (SelectDetailBean) option;
                    if (detailBean.getDes().equals(selectedAccessText)) {
                        detailBean.setIsCheck(true);
                    } else {
                        detailBean.setIsCheck(false);
                    }
                }
                SelectDialog selectDialog = new SelectDialog() {
                    @Override
                    public void onItemSelected(SelectDetailBean bean, int Select) {
                        // Picking the position that is already selected sends nothing. For
                        // example, a level-2 user (position 1) who picks position 1 returns here.
                        if (selectedAccess == Select) {
                            return;
                        }
                        // The spinner is only opened once a real change is about to be sent, and
                        // the edit reply closes it.
                        loadingDialog = new CountdownProgressDialog(DeviceShareActivity.this, getString(R.string.loading), false);
                        loadingDialog.show();
                        selectedAccessText = bean.getDes();
                        Log.i("aaaa", "accessstr" + selectedAccessText);
                        // Turns the position into the server level: position 0 becomes 1 and
                        // position 1 becomes 2.
                        selectedAccess = Select + 1;
                        // Stored before the request so that handler case 3 updates this same
                        // object.
                        selectedUser = dto;
                        editShareAccess(dto.getSharedId(), selectedAccess, dto.getId());
                    }
                };
                selectDialog.setGravityAndMargin(Gravity.BOTTOM,R.style.Animation_AppCompat_Dialog);
                selectDialog.setWidth(ViewGroup.LayoutParams.MATCH_PARENT);
                selectDialog.show(DeviceShareActivity.this, accessOptions, 3);
                // The title names the phone, or else the email. If both are empty the dialog keeps
                // its default title.
                if (null != dto.getPhone() && dto.getPhone().length() > 0) {
                    selectDialog.setTitle(getString(R.string.title_select_share_access) + ":\n" + dto.getPhone());
                }else if (null != dto.getEmail() && dto.getEmail().length() > 0) {
                    selectDialog.setTitle(getString(R.string.title_select_share_access) + ":\n" + dto.getEmail());
                }
            }
        }

        /**
         * Asks for confirmation before removing a share. Cancel only closes the dialog.
         */
        class DeleteButtonClickListener implements View.OnClickListener {
            final DeviceShareAdapter adapter;
            final UserDto dto;
            public DeleteButtonClickListener(DeviceShareAdapter deviceShareAdapter, UserDto user) {
                super();
                adapter = deviceShareAdapter;
                dto = user;
            }

            @Override
            public void onClick(View view) {
                TipDialog dialog = new TipDialog();
                dialog.showMessage(DeviceShareActivity.this,
                        getText(R.string.title_warning).toString(),
                        getText(R.string.mb_deleted_share_account).toString(),
                        getText(R.string.cancel).toString(),
                        getText(R.string.confirm).toString(),
                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                            }
                        },

                        new View.OnClickListener() {
                            @Override
                            public void onClick(View view) {
                                dialog.dismiss();
                                // Stored before the request so that handler case 2 removes this
                                // exact object from the list.
                                selectedUser = dto;
                                removeShare(dto);
                            }
                        });
            }
        }

        /**
         * Looks up the row's views once per holder so that binding doesn't search the layout each
         * time.
         */
        class ItemViewHolder extends RecyclerView.ViewHolder {
            ImageView avatarIcon;
            ImageView deleteIcon;
            TextView nameText;
            TextView accessText;
            public ItemViewHolder(View itemView) {
                super(itemView);
                avatarIcon = (ImageView) itemView.findViewById(R.id.image_user_avatar);
                deleteIcon = (ImageView) itemView.findViewById(R.id.bt_delete_account);
                nameText = (TextView) itemView.findViewById(R.id.share_user_text);
                accessText = (TextView) itemView.findViewById(R.id.text_device_share_permission);
            }
        }
    }
}
