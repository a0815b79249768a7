/*
 * Lets the user pick one of three infrared night modes for one camera and sends the choice over
 * the camera library's command channel. onCreate finds the device from the static currentDid and
 * registers the activity as the IpCamManager listener. If the device is already connected, it also
 * sends query 33124. Library callbacks in onCmdIn and onConnect are repackaged as Messages for
 * messageHandler, which runs on the main looper and updates both the views and the shared
 * HostDevBean connection state. A mode tap passes checkDeviceOnline, marks the button, shows a
 * progress dialog and sends command 33126; the 33127 reply either confirms the choice or restores
 * confirmedInfraredIndex. The same handler also drives reconnect and login, since connect results
 * for any known device arrive here while this screen is the listener.
 */
package com.tortarix.ipcam.android.device.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageButton;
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

import java.util.ArrayList;

import app.ui.CountdownProgressDialog;
import app.ui.InputDialog;

import app.util.ByteUtils;
import app.util.CommUtils;

import app.db.DatabaseHelper;

/**
 * Serves as its own click listener for the three mode rows and as the IpCamInterFace callback
 * target; the callbacks only enqueue messages, and every state change happens in messageHandler.
 */
public class NightModeActivity extends AppCompatActivity implements View.OnClickListener,IpCamInterFace
{
    private TextView doubleLightLabel1;
    private TextView doubleLightLabel2;
    private TextView doubleLightLabel3;
    private ImageButton modeButton1;
    private ImageButton modeButton2;
    private ImageButton modeButton3;
    private HostDevBean device;
    private CountdownProgressDialog progressDialog = null;
    private IpCamManager camManager = null;
    /**
     * Mode index last chosen or reported: 1, 2 or 3. It is -1 until the query reply or a tap sets
     * it, and a tap sets it before the device answers.
     */
    private int infraredIndex=-1;
    /**
     * Last index the device reported or accepted; a rejected set command rolls infraredIndex and
     * the buttons back to it. If it is still -1 at that point, the rollback leaves every button
     * unselected.
     */
    private int confirmedInfraredIndex=-1;
    /**
     * Static, so every instance shares it and it outlives this activity; onCreate overwrites it
     * only when the intent has extras.
     */
    public static String currentDid;//当前用户操作界面中正在监视的摄像机did,因为一旦进入到该设备界面则只与此设备进行交互

    private void initViews() {
        Toolbar toolbar= (Toolbar) findViewById(R.id.toolbar);
        TextView titleText= (TextView) findViewById(R.id.title_text);
        titleText.setText(R.string.night);
        toolbar.setTitle("");
        this.setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();

            }
        });
        // The layout ids run in reverse order: rl_image1 and ib_image1 belong to mode 3, and
        // rl_image3 and ib_image3 belong to mode 1, which is why modeButton3 is bound to
        // ib_image1.
        modeButton3=(ImageButton)findViewById(R.id.ib_image1);
        modeButton2=(ImageButton)findViewById(R.id.ib_image2);
        modeButton1=(ImageButton)findViewById(R.id.ib_image3);
        doubleLightLabel1=(TextView)findViewById(R.id.tv_dow_light_mode1);
        doubleLightLabel2=(TextView)findViewById(R.id.tv_dow_light_mode2);
        doubleLightLabel3=(TextView)findViewById(R.id.tv_dow_light_mode3);
        RelativeLayout image1=(RelativeLayout)findViewById(R.id.rl_image1);
        RelativeLayout image2=(RelativeLayout)findViewById(R.id.rl_image2);
        RelativeLayout image3=(RelativeLayout)findViewById(R.id.rl_image3);
        image1.setOnClickListener(this);
        image2.setOnClickListener(this);
        image3.setOnClickListener(this);

    }
    /**
     * Returns true only when bean.online is 2. A null bean returns false. Otherwise it returns
     * false after a side effect: states 1 and 0 pass a connecting or offline message to
     * IoCtrl.connect, and state 3 opens a password dialog. Any other value, such as 5 set after
     * login error 3, returns false with no message.
     */
    public boolean checkDeviceOnline(final Context context,final HostDevBean bean){
        //1.检查与摄像机的连接,如果失败则显示连接失败


        if(bean==null)
            return false;
        int states=bean.online;
        if (states== 2) {
            return true;
        }
        if(states== 1)
        {

            IoCtrl.connect(context,context.getString(R.string.device_is_connecting));
            return false;
        }
        if (states== 3) {


            //弹出input dialog等待用户解决密码问题
            final InputDialog wpd = new InputDialog();
            wpd.showConfirm(context, getString(R.string.cqmm5),getString(R.string.qsrmm), getString(R.string.reconneact), new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    wpd.dismiss();
                }
            }, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    wpd.dismiss();
                    bean.online= 1;
                    bean.pw=wpd.getInputText();
                    camManager.connect(bean.did,bean.pw);

                }
            });
            return false;
        }
        if(states== 0) {

            IoCtrl.connect(context,context.getString(R.string.device_is_off_line));

        }
        return false;

    }
    @SuppressLint("NonConstantResourceId")
    @Override
    public void onClick(View view) {
        // Each row maps to one mode: rl_image1 to 3, rl_image2 to 2, rl_image3 to 1. A tap while
        // not connected does nothing beyond checkDeviceOnline's own message or dialog.
        switch (view.getId())
        {
            case R.id.rl_image1:
               if(checkDeviceOnline(this,device))
                {
                    // The index is updated before the device answers. A repeated tap on the mode
                    // last sent is therefore ignored, unless the device rejected it.
                    if(infraredIndex==3)
                        return;
                    infraredIndex=3;

                    // The button is marked before the reply so the choice shows at once; if case
                    // 33127 reports a rejection, all three buttons are redrawn from
                    // confirmedInfraredIndex.
                    modeButton3.setImageResource(R.drawable.roundbutton);

                    modeButton2.setImageResource(R.drawable.roundbutton_unselected);
                    modeButton1.setImageResource(R.drawable.roundbutton_unselected);


                    progressDialog = new CountdownProgressDialog(this,getString(R.string.setparameters), false);
                    progressDialog.show();
                    // The index is encoded with IoCtrl.IntBuffer4 as the command payload; the
                    // handler reads the set status from message 33127.
                    byte[] testdata72 = IoCtrl.IntBuffer4.encode(infraredIndex);

                    // Addressed by the static currentDid rather than device.did.
                    CMD_Head cmding = new CMD_Head(currentDid, 0, 33126,
                            testdata72);//设置红外模式
                    camManager.sendCmd(cmding);
                }
                break;
            case R.id.rl_image2:
                if(checkDeviceOnline(this,device))
                {

                    if(infraredIndex==2)
                        return;
                    infraredIndex=2;
                    modeButton2.setImageResource(R.drawable.roundbutton);
                    modeButton1.setImageResource(R.drawable.roundbutton_unselected);
                    modeButton3.setImageResource(R.drawable.roundbutton_unselected);
                    progressDialog = new CountdownProgressDialog(this, getString(R.string.setparameters), false);
                    progressDialog.show();
                    byte[] testdata72 = IoCtrl.IntBuffer4.encode(infraredIndex);
                    CMD_Head cmding = new CMD_Head(currentDid, 0, 33126,
                            testdata72);//设置红外模式
                    camManager.sendCmd(cmding);

                }
                break;
            case R.id.rl_image3:
                if(checkDeviceOnline(this,device))
                {
                    if(infraredIndex==1)
                        return;
                    infraredIndex=1;

                    modeButton2.setImageResource(R.drawable.roundbutton_unselected);
                    modeButton1.setImageResource(R.drawable.roundbutton);
                    modeButton3.setImageResource(R.drawable.roundbutton_unselected);


                    progressDialog = new CountdownProgressDialog(this,  getString(R.string.setparameters), false);
                    progressDialog.show();
                    byte[] testdata72 = IoCtrl.IntBuffer4.encode(infraredIndex);
                    CMD_Head cmding = new CMD_Head(currentDid, 0, 33126,
                            testdata72);//设置红外模式
                    camManager.sendCmd(cmding);
                }
                break;

        }
    }
    /**
     * Runs on the main looper, so every branch may touch views. msg.what holds either the command
     * code from onCmdIn or the connect result from onConnect, and resp is null for the latter.
     * Messages for a did that HostFragment.findDevice does not return a bean for are dropped.
     */
    private final Handler messageHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {

            //处理设备返回的信息

            Bundle bd=msg.getData();
            byte[] resp = bd.getByteArray("resp");
            String did = bd.getString("did");//得到的是发送信息的did

            HostDevBean bean = HostFragment.findDevice(did);//获取設備加在列表中的對象
            if(bean==null)return;
            if(did==null)return;
            switch(msg.what)//得到发送指令的类型
            {
                // Query reply: the first int of resp becomes both the working and the confirmed
                // index. Only the two buttons that do not match are set to unselected, and an
                // index outside 1 to 3 changes none of them.
                case 33125:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (resp == null)
                        break;
                    infraredIndex = ByteUtils.readInt(resp, 0);
                    confirmedInfraredIndex = infraredIndex;
                    modeButton1.setVisibility(View.VISIBLE);
                    modeButton2.setVisibility(View.VISIBLE);
                    modeButton3.setVisibility(View.VISIBLE);
                    Log.i("aaaaa","infrared_index:"+infraredIndex);
                    if(infraredIndex==3) {
                        modeButton2.setImageResource(R.drawable.roundbutton_unselected);
                        modeButton1.setImageResource(R.drawable.roundbutton_unselected);
                    }else if(infraredIndex==2) {
                        modeButton3.setImageResource(R.drawable.roundbutton_unselected);
                        modeButton1.setImageResource(R.drawable.roundbutton_unselected);
                    }else if(infraredIndex==1) {
                        modeButton2.setImageResource(R.drawable.roundbutton_unselected);
                        modeButton3.setImageResource(R.drawable.roundbutton_unselected);
                    }
                    break;
                case 33127:
                    if (progressDialog != null) {
                        progressDialog.dismiss();
                        progressDialog = null;
                    }
                    if (resp == null)
                        break;
                    int err_status = ByteUtils.readInt(resp, 0);//设备接收设置后返回的设置状态

                    // Zero means accepted, so the index set on tap becomes confirmed. Any other
                    // value restores the last confirmed index and redraws all three buttons from
                    // it. For example, confirmed 2 and a rejected 3 leaves only modeButton2
                    // selected.
                    if(err_status==0)
                    {

                        confirmedInfraredIndex = infraredIndex;
                        IoCtrl.connect(NightModeActivity.this, getString(R.string.setsuccess));


                     }
                   else
                    {

                        infraredIndex = confirmedInfraredIndex;
                        modeButton1.setImageResource(infraredIndex==1?R.drawable.roundbutton:R.drawable.roundbutton_unselected);
                        modeButton2.setImageResource(infraredIndex==2?R.drawable.roundbutton:R.drawable.roundbutton_unselected);
                        modeButton3.setImageResource(infraredIndex==3?R.drawable.roundbutton:R.drawable.roundbutton_unselected);
                        IoCtrl.connect(NightModeActivity.this, getString(R.string.wp4));


                    }
                    break;
                // Connect results from here on carry no resp. The connection state is updated for
                // whichever device replied, but the dialog and the message only for the device on
                // this screen.
                case 0://设备离线
                    if(did.equals(currentDid)) {
                        if (progressDialog != null) {
                            progressDialog.dismiss();
                            progressDialog = null;
                        }
                        IoCtrl.connect(NightModeActivity.this,getString(R.string.device_is_off_line));
                    }
                    bean.online = 0;
                    break;
                case 1:
                    bean.online = 1;
                    break;
                case 3://p2p连接失败
                    bean.online = 3;
                    if (did.equals(currentDid)) {
                        IoCtrl.connect(NightModeActivity.this,getString(R.string.dlfail));
                    }
                    break;
                case 2:
                    // Type 1 needs a login exchange before the device counts as connected. The
                    // state stays 1 and login command 16 is sent with the bean's password, the
                    // isOversea preference as a byte, and authid; case 16 handles the reply. Any
                    // other type is usable at once, so the state becomes 2.
                    if(camManager.getP2PTypeByID(did)==1)
                    {
                        //搜索到服务器了,此时开始准备向设备发送did,pw等数据
                        bean.online = 1;
                        int b_overseas = CommUtils.getPrefInt(NightModeActivity.this, "isOversea");//是否位于海外
                        // Requires bean.pw to be non-null, since getBytes is called on it.
                        byte[] logindata72 = IoCtrl.Buffer72.encodeAt65(bean.pw.getBytes(), (byte) b_overseas, bean.authid);
                        CMD_Head cmdin = new CMD_Head(did, 0, 16, logindata72);
                        camManager.sendCmd(cmdin);
                        Log.i("aaaa", "IOCTRL_DEV_LOGIN sent");
                    }
                    else {
                        if(did.equals(currentDid))
                        {
                            if (progressDialog != null) {
                                progressDialog.dismiss();
                                progressDialog = null;
                            }
                            IoCtrl.connect(NightModeActivity.this,getString(R.string.dl_success));
                        }

                        bean.online = 2;

                    }
                    break;
                case 16: //回复登录信息
                    if (resp == null)
                        break;
                    // Only the first byte is the status: 0 is success, 3 gives state 5, and any
                    // other value is handled as a wrong password.
                    int err = resp[0];
                    if(err==0)//登陆成功
                    {
                        bean.online = 2;
                        if(bean.iswrongpwd)
                        {
                            bean.iswrongpwd =false;
                            DatabaseHelper.getInstance(NightModeActivity.this).updateDevicePassword(bean.pw,bean.id);
                        }
                        // Reading resp[11] requires at least 12 bytes. Capability flags are only
                        // set to true here, never cleared, so a bean keeps them across logins.
                        // Example: resp[8] = 0x0B has bits 1, 2 and 8 set, so the plan, reset and
                        // cloud flags become true and the ruler flag stays as it was.
                        if (resp[11] == 1)//是否支持短信版月服务
                        {
                            bean.issupportmonthflag = true;
                        }
                        if ((resp[8] & 1) == 1) {//支持云服务计划套餐
                            bean.issupportplanflag = true;
                        }
                        if ((resp[8] & 2) == 2) {//复位指令标识，true 支持复位操作；false不支持复位操作
                            bean.isresetflag = true;
                        }
                        if ((resp[8] & 4) == 4) {//是否支持ruler标识
                            bean.isrulerviewflag = true;
                        }
                        if ((resp[8] & 8) == 8) {//是否支持云存储标识
                            bean.iscloudrecordflag = true;
                        }
                        if((resp[10]&8)==8) //双光设备
                        {
                            bean.issupportDoubleLight=true;
                            // The labels follow the activity's own device object rather than the
                            // replying bean, so they change only if that object carries the flag.
                            if (device.issupportDoubleLight)
                            {
                                doubleLightLabel1.setText(R.string.dg);
                                doubleLightLabel2.setText(R.string.dg1);
                                doubleLightLabel3.setText(R.string.dg2);


                            }
                        }
                        if(did.equals(currentDid))
                        {
                            if(progressDialog!=null)
                            {
                                progressDialog.dismiss();
                                progressDialog=null;
                            }
                            IoCtrl.connect(NightModeActivity.this, getString(R.string.dl_success));


                        }
                    } else {
                        if(err==3)
                        {
                            bean.online = 5;


                        }
                        else
                        {
                            // The flag lets a later successful login save the password typed into
                            // checkDeviceOnline's dialog. State 3 makes the next mode tap open
                            // that dialog.
                            bean.iswrongpwd = true;
                            bean.online = 3;
                            camManager.disConnect(bean.did);
                        }
                        if(did.equals(currentDid))
                        {
                            if(progressDialog!=null)
                            {
                                progressDialog.dismiss();
                                progressDialog=null;
                            }
                            if(err==3)
                            {
                                IoCtrl.connect(NightModeActivity.this, getString(R.string.fail1));


                            }
                            else
                            {
                                IoCtrl.connect(NightModeActivity.this, getString(R.string.dlfail));


                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
    };
    @Override
    public void onLanSearch(ArrayList maConts) {
    }

    @Override
    public void onCmdIn(P2p_Action_Response action_response) {
        //设备对指令的回执
        if(action_response!=null)//抛到对应界面
        {
            Ret_Cmd ret_cmdin=action_response.ret_CmdIn;
            byte []resp=ret_cmdin.data;
            int []cmds=ret_cmdin.ioCtrlType;
            String did=action_response.did;
            Bundle bd=new Bundle();
            bd.putString("did",did);
            bd.putByteArray("resp",resp);
            //发送信息并且使得message传递给handler线程
            Message message=messageHandler.obtainMessage();
            // Only the first ioCtrlType entry becomes the message code; did and resp travel in the
            // Bundle under the keys the handler reads.
            message.what=cmds[0];
            message.setData(bd);
            // Posting to messageHandler moves all handling onto the main thread, whatever thread
            // the library calls back on.
            messageHandler.sendMessage(message);

        }
    }
    @Override
    public void onCmdOut(P2p_Action_Response action_response) {
    }
    @Override
    public void onVideo(P2p_Action_Response paramP2p_Action_Response)
    {


    }

    @Override
    public void onConnect(P2p_Action_Response action_response) {
        //连接结果返回至此处
        if(action_response!=null)//抛到对应界面
        {
            String did=action_response.did;
            Bundle bd=new Bundle();
            bd.putString("did",did);
            bd.putByteArray("resp",null);
            Message message=messageHandler.obtainMessage();
            // ret_Connect becomes the message code, matching handler cases 0 to 3.
            message.what=action_response.ret_Connect;
            message.setData(bd);
            messageHandler.sendMessage(message);

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.fragment_night_device);
        this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        Bundle bundle = getIntent().getExtras();

        if (bundle != null) {
            // Without extras, currentDid keeps whatever value it already held.
            currentDid = bundle.getString("_did");
        }
        device = HostFragment.findDevice(currentDid);
        initViews();
        camManager = IpCamManager.getInstance();
        // Without a device or a manager, the activity stays open but registers no listener and
        // sends nothing.
        if(device==null||camManager==null)
        {

            IoCtrl.connect(this,getString(R.string.mcz));
            return;
        }
        camManager.setIpCamInterFace(this);
        // The mode query is sent only when the device is already connected; otherwise
        // infraredIndex stays -1 until a tap.
        if(device!=null&&device.online== 2)
        {
            if(device.issupportDoubleLight)
            {
                doubleLightLabel1.setText(R.string.dg);
                doubleLightLabel2.setText(R.string.dg1);
                doubleLightLabel3.setText(R.string.dg2);
            }
            byte[] testdata4 = SettingsQuery.create(0);
            CMD_Head cmding = new CMD_Head(currentDid, 0, 33124, testdata4);//获取红外模式
            camManager.sendCmd(cmding);
            progressDialog=new CountdownProgressDialog(this,getString(R.string.setparameters),false);
            //直到接受到设备返回的信息之后才能消失
            progressDialog.show();


        }

    }

    @Override
    protected void onDestroy() {



        super.onDestroy();

    }

    @Override
    protected void onPause() {

        super.onPause();
    }

    @Override
    protected void onResume() {

        super.onResume();
        // Registers again on return to the foreground, so callbacks come back here even if another
        // screen set its own listener in the meantime.
        camManager.setIpCamInterFace(this);

    }

    }
