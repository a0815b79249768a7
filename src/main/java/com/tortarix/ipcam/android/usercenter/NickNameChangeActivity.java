/*
 * Lets the user edit a nickname, send it to the server, and return the new value to the caller on
 * success. initViews fills the field from the "nick_name" intent extra. The toolbar's complete
 * action stores the text in nickName and calls submitNickName, which posts the token and name
 * through HttpPostTask. The reply arrives in handler on the main looper, which reads nickName back
 * for the activity result, so nickName must be set before each submit. An expired-session reply
 * leads to a logout request whose own reply comes back to the same handler under code 10000.
 */
package com.tortarix.ipcam.android.usercenter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;
import app.ui.ConfirmDialog;
import app.util.AppPrefs;

public class NickNameChangeActivity extends AppCompatActivity {

    private EditText nickNameInput;
    /**
     * Text last submitted. It is set in onOptionsItemSelected and read by the success branch of
     * handler to fill the "nick_name" result extra.
     */
    private String nickName;

    private void initViews() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        TextView titleTv = (TextView)findViewById(R.id.tvTitle);
        titleTv.setText(R.string.gw_dev_modname_title);
        toolbar.setTitle("");
        this.setSupportActionBar(toolbar);

        toolbar.setNavigationIcon(R.mipmap.back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View arg0)
            {
                //get input manager
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                boolean isOpen = imm.isActive();//isOpen若返回true，则表示输入法打开
                // Hides the keyboard before leaving, but only when the input method reports active
                // and some view holds focus, because the window token comes from that focused
                // view.
                if(isOpen & getCurrentFocus() != null)
                {
                    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                finish();
            }
        });

        nickNameInput = (EditText)findViewById(R.id.et_settings_name);

        // Prefills the field with the caller's current name; a missing extra gives null, which
        // shows as an empty field.
        String nick_name = this.getIntent().getStringExtra("nick_name");
        nickNameInput.setText(nick_name);
    }

    /**
     * Sends the name with the saved login token to the modify-name endpoint. The outcome is not
     * returned to the caller; HttpPostTask reports it to handler.
     */
    public void submitNickName(String nick_name)
    {
        String token = AppPrefs.getPref(NickNameChangeActivity.this, "token");
        Map<String,Object> parameters = new HashMap<String,Object>();
        parameters.put("token", token);
        parameters.put("name", nick_name);

        Map<String,String> urls = new HashMap<String,String>();
        urls.put("url", ServerUrls.modNameUrl);

        // Code 1 matches the handler branch that reads this reply.
        HttpPostTask req = new HttpPostTask(handler, 1);
        req.execute(urls, parameters);
    }

    /**
     * Runs on the main looper so its branches can touch views, dialogs and the activity result.
     * Both branches parse msg.obj as a GsonResultBean of String and branch on its status string.
     */
    public Handler handler = new Handler(Looper.getMainLooper())
    {
        public void handleMessage(Message msg)
        {
            switch (msg.what)
            {
                // Reply to the logout request started from the expired-session dialog. Only status
                // "0" finishes the logout; any other reply is ignored.
                case 10000:
                    if (msg.obj != null)
                    {
                        Gson gson = new Gson();
                        Type type = new TypeToken<GsonResultBean<String>>(){}.getType();
                        GsonResultBean<String> result = null;
                        result = gson.fromJson(msg.obj.toString(), type);

                        if (result != null && "0".equals(result.getStatus()))
                        {
                            AppPrefs.finishLogout(NickNameChangeActivity.this);
                        }
                    }
                    break;
                // Reply to submitNickName. A null obj is treated as a connection failure. Statuses
                // other than "0", "-2" and "-3" do nothing and leave the screen open.
                case 1:
                    if (msg.obj != null)
                    {
                        Gson gson = new Gson();
                        Type type = new TypeToken<GsonResultBean<String>>(){}.getType();
                        GsonResultBean<String> result = null;
                        result = gson.fromJson(msg.obj.toString(), type);

                        // A body that parses to null gives a null status, so none of the branches
                        // below match.
                        String status = result != null ? result.getStatus() : null;
                        if ("0".equals(status))
                        {
                            IoCtrl.connect(NickNameChangeActivity.this, NickNameChangeActivity.this.getString(R.string.gw_dev_mod_success));
                            Intent intent = new Intent();
                            intent.putExtra("nick_name", nickName);
                            // Result code 13 with the "nick_name" extra is how the caller receives
                            // the new name; it must be set before finish for the caller to get it.
                            NickNameChangeActivity.this.setResult(13, intent);
                            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                            boolean isOpen = imm.isActive();//isOpen若返回true，则表示输入法打开
                            if(isOpen & getCurrentFocus() != null)
                            {
                                imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),0);
                            }
                            finish();
                        }
                        else if ("-2".equals(status))
                        {
                            IoCtrl.connect(NickNameChangeActivity.this, NickNameChangeActivity.this.getString(R.string.token_error));
                        }
                        else if ("-3".equals(status))
                        {
                            // Expired session: P2P sessions are released before the user is asked
                            // to log in again.
                            HostFragment.releaseP2pSessions();

                            final ConfirmDialog q = ConfirmDialog.getInstance();
                            q.show(NickNameChangeActivity.this,
                                    NickNameChangeActivity.this.getText(R.string.dlg_title).toString(),
                                    NickNameChangeActivity.this.getString(R.string.dlg_expire_msg),
                                    NickNameChangeActivity.this.getString(R.string.dlg_ok),
                                    new View.OnClickListener()
                                    {
                                        @Override
                                        public void onClick(View view) {
                                            q.dismiss();
                                            // Code 10000 routes the logout reply back to the first
                                            // branch of this handler.
                                            AppPrefs.requestLogout(NickNameChangeActivity.this, handler, 10000);
                                        }
                                    });
                        }
                    }
                    else
                    {
                        IoCtrl.connect(NickNameChangeActivity.this, NickNameChangeActivity.this.getString(R.string.connect_error));
                    }
            }

            super.handleMessage(msg);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_settings_nick_name_change);

        initViews();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_complete, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        switch (item.getItemId()) {
            case R.id.action_complete:
                // Stored in the field so the reply handler can return it once the request
                // completes.
                nickName = nickNameInput.getText().toString();
                // Whitespace-only input is refused with a hint. Otherwise the untrimmed text is
                // submitted, so leading and trailing spaces are kept.
                if(nickName.trim().equals(""))
                {
                    IoCtrl.connect(NickNameChangeActivity.this, NickNameChangeActivity.this.getString(R.string.dev_modname_input_hint));
                }
                else
                {
                    submitNickName(nickName);
                }
                // Consumes the complete action whether or not a request was sent.
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
