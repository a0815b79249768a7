/*
 * Shows a doorbell device's stored details (ID, IP, Wi-Fi and system versions, size) and lets the
 * user send a reset command and follow its progress. onCreate looks the device up by the "_did"
 * intent extra and fills the views. onResume registers the activity as IpCamManager's callback.
 * Connection and command callbacks are repacked into Bundles and handed to cmdHandler on the main
 * looper. There the device's online state is updated, a login is sent after connecting, and reset
 * replies are handled. A reset goes from the confirm dialog through checkOnline to command 33046,
 * and its reply can start the countdown.
 */
package com.tortarix.ipcam.android.device.settings;

import android.view.WindowManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.ixrelor.ipcam.lib.control.CMD_Head;
import com.ixrelor.ipcam.lib.control.IpCamInterFace;
import com.ixrelor.ipcam.lib.control.IpCamManager;
import com.ixrelor.ipcam.lib.control.P2p_Action_Response;
import com.ixrelor.ipcam.lib.control.Ret_Cmd;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.HostDevBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;
import com.king.view.circleprogressview.CircleProgressView;

import java.util.ArrayList;

import org.json.JSONObject;

import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;
import app.ui.TipDialog;

import app.util.ByteUtils;
import app.util.CommUtils;

import app.db.DatabaseHelper;

public class DoorbellSystemInfoActivity
  extends AppCompatActivity
  implements IpCamInterFace, View.OnClickListener
{
  /**
   * Device record found by deviceId in onCreate; checkOnline reads and changes its online state
   * and password.
   */
  private HostDevBean hostBean;
  private TextView wifiVersionText;
  private TextView didText;
  private TextView ipText;
  private TextView sysVersionText;
  private TextView sizeText;
  private TextView resetButton;
  private TextView statusText;
  private RelativeLayout debugLayout;
  private RelativeLayout progressLayout;
  private TextView titleText;
  private String deviceId;
  private CircleProgressView progressView;
  /**
   * Handler for the reset countdown ticks; onDestroy clears it so no tick runs after the activity
   * is gone.
   */
  private Handler timerHandler = new Handler();
  /**
   * Seconds since the countdown started; each tick adds one after drawing, so the first tick shows
   * 0.
   */
  private int elapsedSeconds = 0;
  /**
   * Countdown start value shown on the label as timeoutSeconds minus elapsedSeconds;
   * startCountdown sets it to 200 again each time.
   */
  private int timeoutSeconds = 200;
  /**
   * Set on back press so the countdown's end branch skips its timeout message; nothing here sets
   * it back to false.
   */
  private boolean cancelled = false;
  /**
   * When true, the next tick takes the end branch whatever elapsedSeconds is.
   */
  private boolean timedOut = false;
  /**
   * Non-null only while a reset or connection reply is pending; each handler branch that dismisses
   * it also sets it to null, so only the first matching reply reports through it.
   */
  private CountdownProgressDialog loadingDialog = null;
  private IpCamManager camManager = null;
  /**
   * Taps on the debug row since the last trigger; it resets only at 10.
   */
  private int tapCount = 0;
  private boolean enabled = true;
  
  private void initViews() {
    this.wifiVersionText = ((TextView)findViewById(R.id.wifi_version_txt));
    this.sysVersionText = ((TextView)findViewById(R.id.sys_version_txt));
    this.didText = ((TextView)findViewById(R.id.id_txt));
    this.ipText = ((TextView)findViewById(R.id.ip_txt));
    this.sizeText = ((TextView)findViewById(R.id.size_txt));
    Toolbar toolbar = (Toolbar)findViewById(R.id.base_toolbar);
    this.titleText = ((TextView)findViewById(R.id.base_title_text));
    this.titleText.setText(R.string.edit_host_system_info_title);
    toolbar.setTitle("");
    setSupportActionBar(toolbar);
    toolbar.setNavigationIcon(R.mipmap.back);
    toolbar.setNavigationOnClickListener(new View.OnClickListener()
    {
      public void onClick(View v) {
        DoorbellSystemInfoActivity.this.finish();
      }
    });
    this.debugLayout = ((RelativeLayout)findViewById(R.id.system_debug_layout));
    this.debugLayout.setOnClickListener(this);
    this.resetButton = ((TextView)findViewById(R.id.system_info_reset_txt));
    this.resetButton.setOnClickListener(this);
    this.progressLayout = ((RelativeLayout)findViewById(R.id.system_info_progress_layout));
    // The progress stays hidden until a reset is accepted.
    this.progressLayout.setVisibility(View.GONE);
    this.statusText = ((TextView)findViewById(R.id.device_find_reset_status));
    
    this.didText.setText(this.hostBean.did);
    this.ipText.setText(this.hostBean.dev_ip);
    this.wifiVersionText.setText(this.hostBean.wifi_ver);
    this.sysVersionText.setText(this.hostBean.sys_ver);
    // A total_size of exactly 1.0 picks the size1 string; any other value, including 0, shows
    // size0.
    if (this.hostBean.total_size == 1.0F) {
      this.sizeText.setText(R.string.system_info_size1);
    } else {
      this.sizeText.setText(R.string.system_info_size0);
    }
  }
  
  // Shows the reset progress and counts down once per second until the timeout or cancellation.
  private void startCountdown()
  {
    // The first tick is posted with no delay, so the label shows 200 at once and then drops by one
    // each second.
    this.progressLayout.setVisibility(View.VISIBLE);
    this.timedOut = false;
    this.timeoutSeconds = 200;
    this.elapsedSeconds = 0;
    this.statusText.setText(R.string.system_info_reset_text);
    this.timerHandler.postDelayed(new Runnable()
    {
      public void run() {
        DoorbellSystemInfoActivity.this.progressView.setProgress(DoorbellSystemInfoActivity.this.elapsedSeconds);
        // Ticks run while elapsedSeconds is 0 to 200, which is 201 ticks; on the tick where it
        // reaches 201, or after timedOut is set, the end branch runs instead.
        if ((DoorbellSystemInfoActivity.this.elapsedSeconds <= 200) && (!DoorbellSystemInfoActivity.this.timedOut)) {
          DoorbellSystemInfoActivity.this.progressView.setLabelText("" + (DoorbellSystemInfoActivity.this.timeoutSeconds - DoorbellSystemInfoActivity.this.elapsedSeconds));
          DoorbellSystemInfoActivity.this.timerHandler.postDelayed(this, 1000L);
        } else {
          // Stops any further tick; elapsedSeconds is still incremented below, but nothing reads
          // it again until the next start.
          DoorbellSystemInfoActivity.this.timerHandler.removeCallbacks(this);
          DoorbellSystemInfoActivity.this.runOnUiThread(new Runnable()
          {
            public void run() {
              // A back press sets both cancelled and timedOut, so it ends the loop without showing
              // the timeout text.
              if (DoorbellSystemInfoActivity.this.cancelled) {
                return;
              }
              IoCtrl.connect(DoorbellSystemInfoActivity.this, DoorbellSystemInfoActivity.this.getString(R.string.reset_time_out_text));
              DoorbellSystemInfoActivity.this.progressLayout.setVisibility(View.GONE);
              Log.i("aaaa", "timer ended");
            }
          });
        }
        DoorbellSystemInfoActivity.this.elapsedSeconds += 1;
      }
    }, 0L);
  }
  
  /**
   * Returns true only for state 2, the state cmdHandler sets after a successful login. States 0, 1
   * and 3 each report or ask something and return false. Any other value, such as the 5 set when
   * the device reports it is in use, returns false with no message.
   */
  public boolean checkOnline(Context context, final HostDevBean bean)
  {
    if (bean.online == 2) {
      return true;
    }
    if (bean.online == 1)
    {
      IoCtrl.connect(context, context.getString(R.string.edit_host_name_connecting_text));
      return false;
    }
    if (bean.online == 3)
    {
      // Wrong password: ask for a new one and reconnect with it.
      final InputDialog dialog = new InputDialog();
      dialog.showConfirm(context, getString(R.string.ipcam_prompt1_text), getString(R.string.dialog_cancel), getString(R.string.dialog_ok), new View.OnClickListener()
      {
        public void onClick(View v) {
          dialog.dismiss();
        }
      }, new View.OnClickListener()
      {
        public void onClick(View v) {
          dialog.dismiss();
          // Marks the device as connecting before reconnecting. The new password is saved to the
          // database only after a later login succeeds, because cmdHandler checks iswrongpwd.
          bean.online = 1;
          bean.pw = dialog.getInputText();
          DoorbellSystemInfoActivity.this.camManager.connect(bean.did, bean.pw);
        }
      });
    }
    else if (bean.online == 0)
    {
      IoCtrl.connect(context, context.getString(R.string.hosts_status_offline));
    }
    return false;
  }
  
  public void onBackPressed() {
    super.onBackPressed();
    // Ends a running countdown: timedOut stops the next tick and cancelled suppresses its timeout
    // message.
    if (!this.cancelled) {
      this.timedOut = true;
      this.cancelled = true;
    }
  }
  

  public void onClick(View v)
  {
    switch (v.getId()) {
    case R.id.system_debug_layout: 
      // Repeated taps switch the debug flag on.
      if (!HostFragment.promptShown) {
        this.tapCount += 1;
        if (this.tapCount == 10) {
          HostFragment.promptShown = true;
          this.tapCount = 0;
          IoCtrl.connect(this, getString(R.string.system_debug_close));
        } else if (this.tapCount == 5) {
          IoCtrl.connect(this, getString(R.string.system_debug_open));
        }
      } 
      break;
    case R.id.system_info_reset_txt: 
      final TipDialog dialog = new TipDialog();
      dialog.showMessage(this, getString(R.string.system_info_reset_title), getString(R.string.host_online_prompt_content), getText(R.string.dialog_cancel).toString(), getText(R.string.dialog_ok).toString(), 
        new View.OnClickListener()
      { public void onClick(View v) {
          dialog.dismiss();
        } }, new View.OnClickListener() { public void onClick(View v) {
          // The reset goes out only when checkOnline returns true. Otherwise checkOnline has
          // already reported the state or asked for a password, and the tip dialog just closes.
          if (DoorbellSystemInfoActivity.this.checkOnline(DoorbellSystemInfoActivity.this, DoorbellSystemInfoActivity.this.hostBean)) {
            DoorbellSystemInfoActivity.this.loadingDialog = new CountdownProgressDialog(DoorbellSystemInfoActivity.this, DoorbellSystemInfoActivity.this.getString(R.string.resetting_text), false);
            DoorbellSystemInfoActivity.this.loadingDialog.show();
            // The payload is the int 0 encoded by IntPadded36, sent as command type 33046 to this
            // activity's device; the reply comes back as 33047 in cmdHandler.
            byte[] buffer = IoCtrl.IntPadded36.encode(0);
            CMD_Head cmd = new CMD_Head(DoorbellSystemInfoActivity.this.deviceId, 0, 33046, buffer);
            DoorbellSystemInfoActivity.this.camManager.sendCmd(cmd);
          }
          dialog.dismiss();
        } });
    }
  }
  

  /**
   * Connection states from onConnect (0 to 3) and command types from onCmdIn (16, 33047) share one
   * switch on msg.what. Messages for a device not found by HostFragment.findDevice are dropped,
   * and unmatched codes go only to super.handleMessage.
   */
  private Handler cmdHandler = new Handler(Looper.getMainLooper()) {
    public void handleMessage(Message msg) {
      Bundle data = msg.getData();
      byte[] bytes = data.getByteArray("resp");
      String did = data.getString("did");
      HostDevBean bean = HostFragment.findDevice(did);
      if ((bean == null) || (did == null)) { return;
      }
      switch (msg.what) {
      case 0: 
        // A pending reset or connection wait is answered with the offline text only for this
        // activity's device; any device's state still becomes 0.
        if ((did.equals(DoorbellSystemInfoActivity.this.deviceId)) && 
          (DoorbellSystemInfoActivity.this.loadingDialog != null)) {
          DoorbellSystemInfoActivity.this.loadingDialog.dismiss();
          DoorbellSystemInfoActivity.this.loadingDialog = null;
          IoCtrl.connect(DoorbellSystemInfoActivity.this, DoorbellSystemInfoActivity.this.getString(R.string.hosts_status_offline));
        }
        

        bean.online = 0;
        break;
      case 1: 
        bean.online = 1;
        break;
      case 2: 
        // Connected: log in with the stored password.
        bean.online = 1;
        // The login payload packs the password bytes, the stored isOversea preference as one byte
        // and the device's authid, sent as command type 16; its reply is handled in case 16.
        int isOversea = CommUtils.getPrefInt(DoorbellSystemInfoActivity.this, "isOversea");
        CMD_Head h = new CMD_Head(did, 0, 16, IoCtrl.Buffer72.encodeAt65(bean.pw.getBytes(), (byte)isOversea, bean.authid));
        DoorbellSystemInfoActivity.this.camManager.sendCmd(h);
        break;
      case 3: 
        bean.online = 3;
        if (did.equals(deviceId)) {
          IoCtrl.connect(DoorbellSystemInfoActivity.this, DoorbellSystemInfoActivity.this.getString(R.string.ipcam_wrong_pwd_prompt));
        }
        break;
      case 33047: 
        // Reset response.
        if (DoorbellSystemInfoActivity.this.loadingDialog != null) {
          DoorbellSystemInfoActivity.this.loadingDialog.dismiss();
          DoorbellSystemInfoActivity.this.loadingDialog = null;
        }
        // Result 0 starts the countdown and 3 changes the status text; both keep the progress
        // layout shown. For 1, 2, 4 or any other value the layout is hidden, so the text set for 4
        // is not left on screen.
        int res = ByteUtils.readInt(bytes, 0);
        if (res == 0) {
          DoorbellSystemInfoActivity.this.startCountdown();
        } else if (res == 1) {
          IoCtrl.connect(DoorbellSystemInfoActivity.this, DoorbellSystemInfoActivity.this.getText(R.string.system_reset_error).toString());
        } else if (res == 2) {
          IoCtrl.connect(DoorbellSystemInfoActivity.this, DoorbellSystemInfoActivity.this.getText(R.string.system_reset_busy).toString());
        } else if (res == 3) {
          DoorbellSystemInfoActivity.this.statusText.setText(R.string.system_info_regain_text);
        } else if (res == 4) {
          DoorbellSystemInfoActivity.this.statusText.setText(R.string.reset_fail_text);
        }
        if ((res != 0) && (res != 3)) {
          DoorbellSystemInfoActivity.this.progressLayout.setVisibility(View.GONE);
        }
        
        break;

      case 16: 
        // Login response: byte 0 is the result, bytes 8 and 11 carry feature flags.
        if (bytes == null) { return;
        }
        int resp = bytes[0];
        if (resp == 0)
        {
          bean.online = 2;
          
          // Flags are only ever set to true here, never cleared. Example: byte 8 equal to 0x05
          // sets the plan and ruler-view flags and leaves reset and cloud record as they were.
          int flag1 = bytes[8];
          int flag2 = bytes[11];
          if (flag2 == 1) bean.issupportmonthflag = true;
          if ((flag1 & 0x1) == 1) bean.issupportplanflag = true; 
          if ((flag1 & 0x2) == 2) bean.isresetflag = true;
          if ((flag1 & 0x4) == 4) bean.isrulerviewflag = true;
          if ((flag1 & 0x8) == 8) bean.iscloudrecordflag = true;
          
          if (did.equals(DoorbellSystemInfoActivity.this.deviceId)) {
            if (DoorbellSystemInfoActivity.this.loadingDialog != null) {
              DoorbellSystemInfoActivity.this.loadingDialog.dismiss();
              DoorbellSystemInfoActivity.this.loadingDialog = null;
              IoCtrl.connect(DoorbellSystemInfoActivity.this, DoorbellSystemInfoActivity.this.getString(R.string.host_online_prompt));
            }
          }
          
          // A password entered after a wrong-password failure is written to the database under
          // bean.id only now that it has logged in.
          if (bean.iswrongpwd) {
            bean.iswrongpwd = false;
            DatabaseHelper.getInstance(DoorbellSystemInfoActivity.this).updateDevicePassword(bean.pw, bean.id);

          }
          
          // After each successful login, command type 816 is sent with the buffer from
          // IoCtrl.SharedBuffer4C.
          byte[] data1 = IoCtrl.SharedBuffer4C.getBuffer();
          CMD_Head cmd = new CMD_Head(did, 0, 816, data1);
          DoorbellSystemInfoActivity.this.camManager.sendCmd(cmd);
        }
        else {
          // Result 3 moves the device to state 5 and keeps the connection open. Any other non-zero
          // result marks a wrong password, sets state 3 and disconnects, so checkOnline will
          // prompt for a new password.
          if (resp == 3) {
            bean.online = 5;
          } else {
            bean.iswrongpwd = true;
            bean.online = 3;
            DoorbellSystemInfoActivity.this.camManager.disConnect(bean.did);
          }
          if (did.equals(DoorbellSystemInfoActivity.this.deviceId)) {
            if (DoorbellSystemInfoActivity.this.loadingDialog != null) {
              DoorbellSystemInfoActivity.this.loadingDialog.dismiss();
              DoorbellSystemInfoActivity.this.loadingDialog = null;
              IoCtrl.connect(DoorbellSystemInfoActivity.this, resp == 3 ? DoorbellSystemInfoActivity.this.getString(R.string.ipcam_in_use) : DoorbellSystemInfoActivity.this.getString(R.string.ipcam_wrong_pwd_prompt));
            }
          }
          
        }
        
        break;
      }
      
      super.handleMessage(msg);
    }
  };
  
  /**
   * Parses msg.obj as JSON for what 1: status "0" logs one message and any other status logs
   * another with the value. A null obj logs and reports a network timeout, and parse errors are
   * only printed.
   */
  private Handler nameSyncHandler = new Handler(Looper.getMainLooper()) {
    public void handleMessage(Message msg) {
      try {
        if (msg.what == 1) {
          if (msg.obj != null) {
            JSONObject jsonObject = new JSONObject(msg.obj.toString());
            if (jsonObject.has("status")) {
              String status = jsonObject.getString("status");
              if ((status != null) && ("0".equals(status))) {
                Log.i("aaaa", "同步名称成功");
              } else {
                Log.i("aaaa", "同步名称失败:" + status);
              }
              
            }
            
          }
          else
          {
            Log.i("aaaa", "同步名称失败");
            IoCtrl.connect(DoorbellSystemInfoActivity.this, DoorbellSystemInfoActivity.this.getString(R.string.net_work_timeout));
          }
        }
      } catch (Exception e) {
        e.printStackTrace();
      }
    }
  };
  
  public void onCmdOut(P2p_Action_Response p2p_response) {}
  
  /**
   * Passes the device ID and payload to cmdHandler so the switch runs on the main looper; only the
   * first entry of ioCtrlType becomes the message code.
   */
  public void onCmdIn(P2p_Action_Response p2p_response)
  {
    if (p2p_response == null) return;
    Ret_Cmd cmdIn = p2p_response.ret_CmdIn;
    byte[] data = cmdIn.data;
    int[] ioCtrlType = cmdIn.ioCtrlType;
    String did = p2p_response.did;
    Bundle bundle = new Bundle();
    bundle.putString("did", did);
    bundle.putByteArray("resp", data);
    Message msg = this.cmdHandler.obtainMessage();
    msg.what = ioCtrlType[0];
    msg.setData(bundle);
    this.cmdHandler.sendMessage(msg);
  }
  
  public void onVideo(P2p_Action_Response p2p_response) {}
  
  /**
   * The connection result code becomes msg.what with a null payload, so the cmdHandler cases 0 to
   * 3 must not read bytes.
   */
  public void onConnect(P2p_Action_Response p2p_response) {
    if (p2p_response == null) return;
    String did = p2p_response.did;
    Bundle bundle = new Bundle();
    bundle.putString("did", did);
    bundle.putByteArray("resp", null);
    Message msg = this.cmdHandler.obtainMessage();
    msg.what = p2p_response.ret_Connect;
    msg.setData(bundle);
    this.cmdHandler.sendMessage(msg);
  }
  
  public void onLanSearch(ArrayList arrayList) {}
  
  protected void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_doorbell_system_info);
    // The screen stays on through the reset countdown.
    getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    // The device ID comes from the "_did" extra and is the key for all device lookups and for the
    // reset command.
    this.deviceId = getIntent().getStringExtra("_did");
    this.hostBean = HostFragment.findDevice(this.deviceId);
    this.camManager = IpCamManager.getInstance();
    
    // When the manager is unavailable or the device is not in the list, the activity closes before
    // any view is built.
    if ((this.camManager == null) || (this.hostBean == null)) {
      IoCtrl.connect(this, getString(R.string.ipcam_uninitialized));
      finish();
      return;
    }
    initViews();
    // startCountdown draws on progressView, so it must be found here before any 33047 reply
    // arrives.
    this.progressView = ((CircleProgressView)findViewById(R.id.device_find_reset_progress));
  }
  

  protected void onPause()
  {
    super.onPause();
  }

  protected void onDestroy()
  {
    this.timerHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }
  
  protected void onResume()
  {
    super.onResume();
    // Registration happens on each resume so this activity receives the manager's callbacks.
    // Calling finish() inside onCreate skips onResume, so camManager is never null here.
    this.camManager.setIpCamInterFace(this);
  }
}
