/*
 * Runs the login screen: it restores the saved user name and decrypted password, resolves a
 * country or region for the account, and on first launch shows a four-page swipe guide that hides
 * itself after the last page. A login tap is validated locally, then posted through HttpPostTask
 * with the encrypted password, and the reply returns to loginHandler tagged with loginWhat. Status
 * "0" copies the user fields into AppPrefs statics and shared preferences and opens MainActivity.
 * Status "-3" re-posts the same credentials to the other region's host tagged retryWhat. The
 * selected country's server code picks the active ServerUrls host set, and onActivityResult and
 * onResume apply that choice again.
 */
package com.tortarix.ipcam.android.mains;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.method.HideReturnsTransformationMethod;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.bean.CountryCodeBean;
import com.tortarix.ipcam.android.bean.GsonResultBean;
import com.tortarix.ipcam.android.bean.UserInfo;
import com.tortarix.ipcam.android.cmd.IoCtrl;
import com.tortarix.ipcam.android.notifications.gcm.QuickstartPreferences;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import app.crypto.config.AesUtils;
import app.crypto.config.HttpPostTask;
import app.crypto.config.ServerUrls;
import app.db.DatabaseHelper;
import app.ui.ConfirmDialog;
import app.ui.CountdownProgressDialog;
import app.util.AppPrefs;
import app.util.CommUtils;
import app.util.DateUtils;

/**
 * 登录界面
 */
public class LoginActivity extends AppCompatActivity implements View.OnClickListener {
    /**
     * onClick reads its view tag with Integer.parseInt, so the layout must give it a numeric tag.
     * 0 means the password is masked and 1 means it is shown.
     */
    private ImageView eyeIcon;   //密码可见按钮
    private Button loginButton;    //登录按钮
    private EditText usernameInput, passwordInput;   //用户名和密码edittext
    /**
     * Holds the trimmed password from the last attemptLogin. A "-3" reply in loginHandler re-sends
     * this value, so it must outlive the first request.
     */
    private String password;
    /**
     * Created and shown just before a request is posted. Either handler branch dismisses it and
     * sets it to null before reading the reply.
     */
    private CountdownProgressDialog loadingDialog;
    /**
     * Holds the trimmed name from the last attemptLogin and is reused by the "-3" retry request.
     */
    private String userName;
    /**
     * These are the message codes given to HttpPostTask. loginHandler switches on msg.what, so the
     * two values must stay distinct to tell a first attempt from the alternate-host retry.
     */
    private int loginWhat = 1;
    private int retryWhat = 2;
    private ViewPager guidePager;
    private View page1, page2, page3, page4;
    private TextView dot1, dot2, dot3, dot4, forgetPwdText, countryNameText, registerText;
    /**
     * These are raw lists read with casts. Index i of dotViews is the indicator for page i of
     * pageViews, and onPageSelected relies on that pairing.
     */
    private List dotViews, pageViews;
    private LinearLayout rememberLayout,countryLayout,guideLayout;
    private RelativeLayout rootLayout;
    /**
     * Stays null until onCreate or onActivityResult fills it. attemptLogin refuses a name matching
     * the context pattern while it is null, and onResume and both success paths dereference it.
     */
    private CountryCodeBean selectedCountry = null;
    private ImageView rememberIcon;

    /**
     * The static instance points to the most recently constructed LoginActivity until it is destroyed.
     */
    public LoginActivity() {
		super();
		instance = this;
		
	}
    
	/**
	 * Must run after setContentView, because every view is looked up here. It binds listeners,
	 * restores stored credentials, derives the remember-password state and decides whether the
	 * guide is shown.
	 */
	private void initViews() {
        eyeIcon = findViewById(R.id.login_book_eye);
        registerText = findViewById(R.id.loginregister);
        loginButton = findViewById(R.id.loginbutton);
        usernameInput = findViewById(R.id.usernametext);
        passwordInput = findViewById(R.id.passwordtext);
        passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
        usernameInput.setText(CommUtils.getPrefString(this,"user_name",""));
        // The stored "user_pwd" value is encrypted, so it is decrypted before display. A missing
        // preference yields the "" default, which is what gets decrypted.
        passwordInput.setText(AesUtils.decryptSecondary(CommUtils.getPrefString(this, "user_pwd","")));
        rememberIcon=findViewById(R.id.login_remember_img);
        // Remember-password has no separate stored switch. A non-empty stored password means it
        // was on, and an empty one means off. The flag is static in AppPrefs, so the login reply
        // handler sees what the user toggles here.
        if(CommUtils.getPrefString(this,"user_pwd","").length()==0){
                 AppPrefs.rememberPassword=false;
                 rememberIcon.setImageResource(R.mipmap.account_create_password_checkbox);
        }else{
            rememberIcon.setImageResource(R.mipmap.account_create_icon_hook_n);
            AppPrefs.rememberPassword = true;
        }

        registerText.setOnClickListener(this);
        loginButton.setOnClickListener(this);
        eyeIcon.setOnClickListener(this);
        forgetPwdText = findViewById(R.id.loginforgetpassword);
        forgetPwdText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 跳转忘记密码
                startActivity(new Intent(LoginActivity.this, ForgetPWDActivity.class));
            }
        });

        countryLayout = findViewById(R.id.login_country_layout);
        countryLayout.setOnClickListener(this);
        countryNameText = findViewById(R.id.login_country_name);

        // guide
        rootLayout = findViewById(R.id.loginrootLayout);
        rootLayout.setOnClickListener(this);
        rememberLayout = findViewById(R.id.remember_password_layout);
        rememberLayout.setOnClickListener(this);
        guideLayout = findViewById(R.id.guide_layout);
        guidePager = findViewById(R.id.vp_guide);

        // The guide is hidden only when the preference equals "1". A null value, meaning it was
        // never written, shows it. hideGuide writes "1", so the guide appears until the user
        // finishes it once.
        String isopen = AppPrefs.getPref(this, "isfirstopenloginsplash");
        if(isopen != null && isopen.equals("1")){
            guideLayout.setVisibility(View.GONE);
            guidePager.setVisibility(View.GONE);
        }else{
            guideLayout.setVisibility(View.VISIBLE);
            guidePager.setVisibility(View.VISIBLE);
            // When DatabaseHelper reports created, the four other first-open flags are reset to
            // "0" together with showing the guide.
            if(DatabaseHelper.getInstance(this).created){
                AppPrefs.putString(this, "isfirstopenaddtype", "0");
                AppPrefs.putString(this, "isfirstopenhost", "0");
                AppPrefs.putString(this, "isfirstopenlive", "0");
                AppPrefs.putString(this, "isfirstopentimeruler", "0");
            }
            initGuide();
        }
    }

    /**
     * finish() removes the login screen after MainActivity starts, so Back from MainActivity does
     * not return here. The fade pair replaces the default transition.
     */
    private void goToMain() {
        Intent intent = new Intent(this, MainActivity.class);
        startActivity(intent);
        overridePendingTransition(android.R.anim.fade_in, android.R.anim.fade_out);
        finish();
    }

	/**
	 * The checks run in a fixed order: empty name, missing country, empty password, name format,
	 * then password format. Each failure reports and returns before any dialog or request is
	 * created. Only when all pass does it hide the keyboard, show the progress dialog and post.
	 */
	private void attemptLogin() {
        userName = usernameInput.getText().toString().trim();
        password = passwordInput.getText().toString().trim();
        if (TextUtils.isEmpty(userName)) {
            IoCtrl.connect(this, getString(R.string.user_input_hint));
            return;
        }else if(selectedCountry == null && CommUtils.matchesContextPattern(this, userName)){
        	IoCtrl.connect(this, getString(R.string.please_choose_country));
            return;
        }
        if (TextUtils.isEmpty(password)) {
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(this, getText(R.string.warning).toString(),
                    getString(R.string.input_password), getString(R.string.ok),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            return;
        }
        // A name passes if either pattern matches it. It is rejected only when both fail.
        if (!CommUtils.matchesContextPattern(this, userName) && !CommUtils.matchesPatternSafe(userName)) {
        	final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(this, getText(R.string.warning).toString(),
                    getText(R.string.username_format_error).toString(),
                    getText(R.string.ok).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    });
            return;
        }
        else if (!CommUtils.isValidFormat(password)) {
            final ConfirmDialog dialog = ConfirmDialog.getInstance();
            dialog.show(LoginActivity.this,
                    getText(R.string.warning).toString(),
                    getText(R.string.invalid_password_format).toString(),
                    getText(R.string.ok).toString(),
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            dialog.dismiss();
                        }
                    }
            );
            return;
        } else {
        	// The window token comes from the focused view, so the keyboard is hidden only when
        	// something has focus.
        	InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        	// 隐藏软键盘
        	if(getCurrentFocus() != null) {
        		imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
        	}

            AppPrefs.putString(LoginActivity.this,"loignUse","ic");
            loadingDialog = new CountdownProgressDialog(this, getString(R.string.login), false);
            loadingDialog.show();
            Map<String, String> mapParams = new HashMap<String, String>();
            mapParams.put("appkey", this.getPackageName());
            mapParams.put("secret", "YOUR_APP_SECRET");
            mapParams.put("name", userName);
            // Only the encrypted form of the password is sent. The copy kept later for
            // remember-password is the pwd field from the server's reply, not this input.
            mapParams.put("pwd", AesUtils.encryptSecondary(password));
            Map<String, String> mapUrl = new HashMap<String, String>();
            mapUrl.put("url", ServerUrls.loginUrl);

            // Logs only the parameter names, so no credential values reach the log.
            Log.i("aaaa", "mapParams:" + mapParams.keySet());
            // HttpPostTask receives loginHandler and loginWhat. The reply is read from msg.obj in
            // loginHandler, where a null body is reported as service_error.
            new HttpPostTask(loginHandler, loginWhat).execute(mapUrl, mapParams);
        }
    }

	/**
	 * Writing "1" here is what makes initViews skip the guide on later launches.
	 */
	private void hideGuide() {
		guideLayout.setVisibility(View.GONE);
		guidePager.setVisibility(View.GONE);
            AppPrefs.putString(this,"isfirstopenloginsplash","1");
	}
	
	/* guide */
	private void initGuide(){
		page1 = LayoutInflater.from(LoginActivity.this).inflate(R.layout.view_login_page_s_1,null);
		page2 = LayoutInflater.from(LoginActivity.this).inflate(R.layout.view_login_page_s_2,null);
		page3 = LayoutInflater.from(LoginActivity.this).inflate(R.layout.view_login_page_s_3,null);
		page4 = LayoutInflater.from(LoginActivity.this).inflate(R.layout.view_login_page_s_4,null);
		
		dot1 = findViewById(R.id.dot1);
		dot2 = findViewById(R.id.dot2);
		dot3 = findViewById(R.id.dot3);
		dot4 = findViewById(R.id.dot4);
		dotViews = new ArrayList<TextView>();
		dotViews.add(dot1);
		dotViews.add(dot2);
		dotViews.add(dot3);
		dotViews.add(dot4);
		
		LayoutInflater inflater = getLayoutInflater();
		page1 = inflater.inflate(R.layout.view_login_page_s_1, null);
		page2 = inflater.inflate(R.layout.view_login_page_s_2, null);
		page3 = inflater.inflate(R.layout.view_login_page_s_3, null);
		page4 = inflater.inflate(R.layout.view_login_page_s_4, null);
		
		pageViews = new ArrayList<View>();
		pageViews.add(page1);
		pageViews.add(page2);
		pageViews.add(page3);
		pageViews.add(page4);
		
		// The pages are prebuilt views, so instantiateItem adds the view and returns it as its own
		// key. isViewFromObject can then compare by identity, and destroyItem only detaches the
		// view so it can be added again later.
		PagerAdapter pagerAdapter = new PagerAdapter() { 
			  @Override
			  public boolean isViewFromObject(View arg0, Object arg1) { 
			   return arg0 == arg1; 
			  } 
			 
			  @Override
			  public int getCount() { 
			   return pageViews.size(); 
			  } 
			 
			  @Override
			  public void destroyItem(ViewGroup container, int position, Object object) { 
			   container.removeView((View) pageViews.get(position)); 
			  } 
			 
			  @Override
			  public Object instantiateItem(ViewGroup container, int position) { 
			   container.addView((View) pageViews.get(position)); 
			   return pageViews.get(position); 
			  } 
			}; 
			guidePager.setAdapter(pagerAdapter);
			 
			guidePager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {

				@Override
				public void onPageScrollStateChanged(int arg0) {
					
					// A drag that begins on index 3 can only be a swipe past the last page or
					// back. It cancels the pending timer and closes the guide immediately.
					if(arg0 == ViewPager.SCROLL_STATE_DRAGGING && guidePager.getCurrentItem() == 3){
						handler.removeCallbacks(switchRunnable);
						hideGuide();
					}
				}

				@Override
				public void onPageScrolled(int arg0, float arg1, int arg2) {
				
				}

				@Override
				public void onPageSelected(int arg0) {

                    // Exactly one dot is lit. For example, selecting page 2 gives dot3
                    // guide_dot_on and the other three guide_dot_off.
                    for(int i = 0; i < dotViews.size(); i++){
						if(arg0 == i)
							((TextView) dotViews.get(i)).setBackgroundResource(R.drawable.guide_dot_on);
						else
							((TextView) dotViews.get(i)).setBackgroundResource(R.drawable.guide_dot_off);
					}
					
					// Removing before posting keeps at most one pending hide. Leaving page 3
					// within the second cancels the timer, because this runs on every selection.
					handler.removeCallbacks(switchRunnable);
					if(arg0 == 3){
						handler.postDelayed(switchRunnable, 1000);
					}
				}

			});
	}
	
	/**
	 * Created during construction without a Looper argument, so it posts to the constructing
	 * thread's Looper. It only carries the guide timer.
	 */
	private Handler handler = new Handler();
	/**
	 * Checks the current page again when it fires, because the user may have swiped back during
	 * the 1000 ms delay.
	 */
	private Runnable switchRunnable = new Runnable(){
		public void run(){
			if(guidePager.getCurrentItem() == 3)
				hideGuide();
		}
	};

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		return super.dispatchTouchEvent(ev);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		/* 选择国家地区返回 */
		if(requestCode==100 && resultCode==RESULT_OK){
			selectedCountry = data.getParcelableExtra("country");
			countryNameText.setText(selectedCountry.getCountryname());
			Log.i("aaaa", "name:"+selectedCountry.getCountryname()+"--code:"+selectedCountry.getServercode());
			String counrtyCode = AppPrefs.getCountryCode(this);
			// Compares the pick with the code AppPrefs.getCountryCode returns. A different pick
			// only triggers a warning; the new selection is kept either way.
			if(!selectedCountry.getServercode().equals(counrtyCode)){
				final ConfirmDialog diaolog = ConfirmDialog.getInstance();
				diaolog.show(this, getText(R.string.warning).toString(), getText(R.string.changecountrywarning).toString(), getText(R.string.ok).toString(), new View.OnClickListener() {
					public void onClick(View v) {
						diaolog.dismiss();
					}
					
				});
			}

            // "CN" selects the production host set and any other server code the test host set.
            // The switch happens now, before the next login request is posted.
            if (selectedCountry.getServercode().equals("CN")){
                ServerUrls.useProductionHosts();
            }else {
                ServerUrls.useTestHosts();
            }
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
            case R.id.loginregister:
                startActivityForResult(new Intent(this, RegisterActivity.class), 1);
                break;
            // 登录按钮
            case R.id.loginbutton:
                // Network state is checked before any input validation, so without a connection
                // only has_no_network is reported.
                if (CommUtils.isNetworkConnected(this)) {
                    Log.i("dvdf", "CommUtil.isNetworkAvailable(LoginActivity.this)---->>>>" + CommUtils.isNetworkConnected(this));
                    attemptLogin();
                } else {
                    IoCtrl.connect(this, getString(R.string.has_no_network));
                }
                break;
            case R.id.remember_password_layout:
                // Flips the shared static flag and its checkbox icon. The flag is read when a
                // login succeeds, to decide whether the returned password is persisted.
                if(AppPrefs.rememberPassword==true){
                    AppPrefs.rememberPassword=false;
                    rememberIcon.setImageResource(R.mipmap.account_create_password_checkbox);
                }else {
                    rememberIcon.setImageResource(R.mipmap.account_create_icon_hook_n);
                    AppPrefs.rememberPassword=true;
                }
                break;
            // 选择国家地区
            case R.id.login_country_layout:
                // Request code 100 is the value onActivityResult matches to read back the chosen
                // country.
                startActivityForResult(new Intent(this, CountryCodeActivity.class), 100);
                break;
            // 界面背景，收起键盘
            case R.id.loginrootLayout:
                InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // Hides the keyboard only if the input method is active and a focused view with a
                // window token exists, so a background tap does nothing otherwise.
                if (imm.isActive() && getCurrentFocus()!=null){
                    if (getCurrentFocus().getWindowToken()!=null)
                        imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), 0);
                }
                break;
            // 切换密码可见和不可见
            case R.id.login_book_eye:
                // With an empty field the toggle is refused and the tag and icon stay unchanged.
                if( passwordInput.getText().toString().length() == 0) {
                    IoCtrl.connect(this, getString(R.string.input_password));
                    return;
                }
                // The tag may be the layout's value or an Integer set below, and toString plus
                // parseInt reads both. For example, tag 0 switches to plain text and sets tag 1;
                // tag 1 masks again and sets tag 0.
                int i = Integer.parseInt( eyeIcon.getTag().toString());
                if( i == 0) {
                    eyeIcon.setTag(1);
                    eyeIcon.setImageResource(R.mipmap.account_create_password_n_1);

                    passwordInput.setTransformationMethod(HideReturnsTransformationMethod.getInstance());
                } else {
                    eyeIcon.setTag(0);
                    eyeIcon.setImageResource(R.mipmap.account_create_password_n_2);

                    passwordInput.setTransformationMethod(PasswordTransformationMethod.getInstance());
                }
                break;
        }
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_new);
        initViews();
        selectedCountry = AppPrefs.getSavedCountry(this);
        if(selectedCountry != null){
            boolean isChinese = DateUtils.getLanguageCode(LoginActivity.this).equals("ch");
            for(int i = 0; i < AppPrefs.countryCodes.length; i ++){
                // This is a substring match, not equality. The first entry whose text contains the
                // server code anywhere wins, and the loop stops there.
                if(AppPrefs.countryCodes[i].contains(selectedCountry.getServercode())){
                    String[] codes = AppPrefs.countryCodes[i].split("-");
                    selectedCountry = new CountryCodeBean(codes[0], codes[1], isChinese ? codes[2] : AppPrefs.countryNames[i]);
                    countryNameText.setText(selectedCountry.getCountryname());
                    break;
                }
            }
        }else{
            boolean isChinese = DateUtils.getLanguageCode(LoginActivity.this).equals("ch");
            String counrtyCode = AppPrefs.getCountryCode(this);
            // An empty stored code skips the table search and falls through to the language-based
            // default.
            if(!counrtyCode.isEmpty()){
                for(int i = 0; i < AppPrefs.countryCodes.length; i ++){
                    if(AppPrefs.countryCodes[i].contains(counrtyCode)){
                        String[] codes = AppPrefs.countryCodes[i].split("-");
                        selectedCountry = new CountryCodeBean(codes[0], codes[1], isChinese ? codes[2] : AppPrefs.countryNames[i]);
                        countryNameText.setText(selectedCountry.getCountryname());
                        break;
                    }
                }
            }else{
                // If no entry contains "US", selectedCountry stays null and the country label
                // keeps its layout text.
                if(!isChinese){
                    for(int i = 0; i < AppPrefs.countryCodes.length; i ++){
                        if(AppPrefs.countryCodes[i].contains("US")){
                            String[] codes = AppPrefs.countryCodes[i].split("-");
                            selectedCountry = new CountryCodeBean(codes[0], codes[1], isChinese ? codes[2] : AppPrefs.countryNames[i]);
                            countryNameText.setText(selectedCountry.getCountryname());
                            break;
                        }
                    }
                }else{
                    String[] codes = AppPrefs.countryCodes[0].split("-");
                    selectedCountry = new CountryCodeBean(codes[0], codes[1], isChinese ? codes[2] : AppPrefs.countryNames[0]);
                    countryNameText.setText(selectedCountry.getCountryname());
                }
            }
        }

        // Preference sync is started only when CommUtils.debugEnabled is set.
        if (CommUtils.debugEnabled) {
            QuickstartPreferences preferences = QuickstartPreferences.getInstance();
            preferences.startSync(this);
        }
    }

    /**
     * Static and set in the constructor. onDestroy clears it only while it still points at the
     * activity being destroyed.
     */
    public static LoginActivity instance;
    /**
     * Bound to the main Looper, so the UI and dialogs can be touched here. The two branches parse
     * and store a success the same way. They differ on "-3", which retries only from the first
     * branch, and on which country is saved.
     */
    private Handler loginHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == loginWhat) {
                // Dismisses before parsing, so every outcome, including a null body or a failed
                // status, closes the progress dialog.
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Object body = msg.obj;
                if (body!=null){
                    Log.i("aaaa", "login resp length:" + body.toString().length());
                    Gson gson = new Gson();
                    // The TypeToken keeps the generic UserInfo type, so result.getData() comes
                    // back typed rather than as a raw map.
                    GsonResultBean<UserInfo> result = gson.fromJson(body.toString(), new TypeToken<GsonResultBean<UserInfo>>() {}.getType());
                    if (result!=null){
                        String status = result.getStatus();
                        if(status != null && "0".equals(status)){
                            UserInfo user = result.getData();
                            // The numeric user id is kept as a string in lastRequestTag and later
                            // saved under "user_id".
                            AppPrefs.lastRequestTag = String.valueOf(user.getId());
                            AppPrefs.userPhone = user.getPhone();
                            AppPrefs.userEmail = user.getEmail();
                            AppPrefs.userPwd = user.getPwd();
                            AppPrefs.userIp = user.getIp();
                            AppPrefs.userName = CommUtils.urlDecode(user.getUsername()) ;
                            String token = user.getToken();

                            Map<String, String> preMap = new HashMap<String, String>();
                            //是否记住登录密码
                            if (AppPrefs.rememberPassword) {
                                preMap.put("user_pwd", AppPrefs.userPwd);
                            } else {
                                AppPrefs.putString(LoginActivity.this, "user_pwd", "");
                            }
                            preMap.put("user_phone", AppPrefs.userPhone);
                            preMap.put("user_email", AppPrefs.userEmail);
                            preMap.put("user_id", AppPrefs.lastRequestTag);
                            preMap.put("token", token);
                            // Saves the name exactly as typed, trimmed, rather than the server's
                            // username, so initViews restores the user's own input.
                            preMap.put("user_name",usernameInput.getText().toString().trim());
                            AppPrefs.tokenValid = true;
                            AppPrefs.autoLogin = true;
                            CommUtils.putPrefs(LoginActivity.this, preMap);
                            // 登录两个个国家地区判断
                            AppPrefs.saveCountry(LoginActivity.this, selectedCountry);
                            if("CN".equals(selectedCountry.getServercode())){
                                CommUtils.putPrefInt(LoginActivity.this, "isOversea", 0);
                            }else{
                                CommUtils.putPrefInt(LoginActivity.this, "isOversea", 1);
                            }
                            goToMain();
                        } else if("-2".equals(status)){
                            IoCtrl.connect(LoginActivity.this, getString(R.string.text_300));
                        }else  if("-3".equals(status)){
                            Map<String, String> mapParams = new HashMap<String, String>();
                            mapParams.put("appkey", LoginActivity.this.getPackageName());
                            mapParams.put("secret", "YOUR_APP_SECRET");
                            mapParams.put("name", userName);
                            mapParams.put("pwd", AesUtils.encryptSecondary(password));
                            Map<String, String> mapUrl = new HashMap<String, String>();
                            // The other region's host is a setting (system property ipcam.altserver), so runs and tests point it at this machine.
                            if(selectedCountry.getServercode().equals("CN")){
                                mapUrl.put("url", System.getProperty("ipcam.altserver", "https://user.camservice-a.example") + "/user/login.html");
                            }else{
                                mapUrl.put("url", System.getProperty("ipcam.altserver", "https://user.camservice-b.example") + "/user/login.html");
                            }
                            Log.i("aaaa", "mapParams:" + mapParams.keySet());
                            new HttpPostTask(loginHandler, retryWhat).execute(mapUrl, mapParams);
                        }else  {
                            IoCtrl.connect(LoginActivity.this, getString(R.string.email_pwd_wrong));
                        }
                    }else {
                        IoCtrl.connect(LoginActivity.this, getString(R.string.network_error));
                    }
                }else {
                    IoCtrl.connect(LoginActivity.this, getString(R.string.service_error));
                }
            }else if (msg.what == retryWhat) {
                if (loadingDialog != null && loadingDialog.isShowing()) {
                    loadingDialog.dismiss();
                    loadingDialog = null;
                }
                Object body = msg.obj;
                if (body!=null){
                    Log.i("aaaa", "login resp length:" + body.toString().length());
                    Gson gson = new Gson();
                    GsonResultBean<UserInfo> result = gson.fromJson(body.toString(), new TypeToken<GsonResultBean<UserInfo>>() {}.getType());
                    if (result!=null){
                        String status = result.getStatus();
                        if(status != null && "0".equals(status)){
                            UserInfo user = result.getData();
                            AppPrefs.lastRequestTag = String.valueOf(user.getId());
                            AppPrefs.userPhone = user.getPhone();
                            AppPrefs.userEmail = user.getEmail();
                            AppPrefs.userPwd = user.getPwd();
                            AppPrefs.userIp = user.getIp();
                            AppPrefs.userName = CommUtils.urlDecode(user.getUsername()) ;
                            String token = user.getToken();

                            Map<String, String> preMap = new HashMap<String, String>();
                            //是否记住登录密码
                            if (AppPrefs.rememberPassword) {
                                preMap.put("user_pwd", AppPrefs.userPwd);
                            } else {
                                AppPrefs.putString(LoginActivity.this, "user_pwd", "");
                            }
                            preMap.put("user_phone", AppPrefs.userPhone);
                            preMap.put("user_email", AppPrefs.userEmail);
                            preMap.put("user_id", AppPrefs.lastRequestTag);
                            preMap.put("token", token);
                            preMap.put("user_name",usernameInput.getText().toString().trim());
                            AppPrefs.tokenValid = true;
                            AppPrefs.autoLogin = true;
                            CommUtils.putPrefs(LoginActivity.this, preMap);
                            // 登录两个个国家地区判断
                            if("CN".equals(selectedCountry.getServercode())){
                                CommUtils.putPrefInt(LoginActivity.this, "isOversea", 1);
                                ServerUrls.useTestHosts();
                                boolean isChinese = DateUtils.getLanguageCode(LoginActivity.this).equals("ch");
                                String[] codes = AppPrefs.countryCodes[16].split("-");
                                CountryCodeBean bean = new CountryCodeBean(codes[0], codes[1], isChinese ? codes[2] : AppPrefs.countryNames[16]);
                                AppPrefs.saveCountry(LoginActivity.this, bean);
                            }else{
                                CommUtils.putPrefInt(LoginActivity.this, "isOversea", 0);
                                ServerUrls.useProductionHosts();
                                boolean isChinese = DateUtils.getLanguageCode(LoginActivity.this).equals("ch");
                                String[] codes = AppPrefs.countryCodes[0].split("-");
                                CountryCodeBean bean = new CountryCodeBean(codes[0], codes[1], isChinese ? codes[2] : AppPrefs.countryNames[0]);
                                AppPrefs.saveCountry(LoginActivity.this, bean);
                            }
                            goToMain();
                        } else if("-2".equals(status)){
                            IoCtrl.connect(LoginActivity.this, getString(R.string.text_300));
                        }else  if("-3".equals(status)){
                            IoCtrl.connect(LoginActivity.this, getString(R.string.user_info_error));
                        }else  {
                            IoCtrl.connect(LoginActivity.this, getString(R.string.email_pwd_wrong));
                        }
                    }else {
                        IoCtrl.connect(LoginActivity.this, getString(R.string.network_error));
                    }
                }else {
                    IoCtrl.connect(LoginActivity.this, getString(R.string.service_error));
                }
            }
        }
    };
    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The identity check keeps a newer LoginActivity's reference when an older instance is
        // destroyed after it.
        if (instance == this) {
            instance = null;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back finishes the screen and still passes the key to super, so default handling also
        // runs.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    protected void onResume() {
		super.onResume();

        if (selectedCountry.getServercode().equals("CN")){
            ServerUrls.useProductionHosts();
        }else {
            ServerUrls.useTestHosts();
        }
	}

}
