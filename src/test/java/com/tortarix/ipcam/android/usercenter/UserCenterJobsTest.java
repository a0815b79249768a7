/*
 * Robolectric tests of the Me tab and the screens it opens, run against the TestHosts server.
 * AlbumJobsTest also uses the package-level helpers. tapMeRow logs in with one bound camera and
 * taps a Me row; started polls the activities a screen started until one matches; open builds the
 * matching activity from its intent. Tests therefore move from screen to screen the way a user
 * does. After an action, several tests post straight to ServerUrls endpoints and read the JSON
 * status to check what the server now holds.
 */
package com.tortarix.ipcam.android.usercenter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.TestHosts;
import com.tortarix.ipcam.android.mains.LoginActivity;
import com.tortarix.ipcam.android.mains.MainActivity;
import com.tortarix.ipcam.android.mains.fragment.HostFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.HashMap;
import java.util.Map;
import java.util.function.Predicate;

import app.crypto.config.AesUtils;
import app.crypto.config.ServerUrls;
import app.util.AppPrefs;

/** The Me tab and the user centre screens it opens. */
@RunWith(RobolectricTestRunner.class)
public class UserCenterJobsTest {
    /**
     * AlbumJobsTest reads this id so that its files land in this camera's folders.
     */
    static final String DID = "AIOT-000001-TESTA";
    private final Context app = RuntimeEnvironment.getApplication();

    /**
     * Logs the test account in with one bound camera, starts the main screen, opens the Me tab
     * and taps the row.
     */
    static MainActivity tapMeRow(int rowId) throws Exception {
        // The device list is static and outlives each test, so it is cleared for the size-1 wait
        // to hold.
        HostFragment.devices.clear();
        TestHosts.boundDevice(TestHosts.loggedIn(RuntimeEnvironment.getApplication()), DID, "888888", "Hall");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertTrue(TestHosts.waitFor(() -> HostFragment.devices.size() == 1));
        ((View) withText(main.getWindow().getDecorView(), main.getString(R.string.tab_me)).getParent()).performClick();
        idle();
        main.findViewById(rowId).performClick();
        return main;
    }

    /** Waits until from starts an intent that is wanted (passing over the permission requests the main screen makes). */
    static Intent started(Activity from, Predicate<Intent> wanted) throws Exception {
        // A one-element array lets the lambda store the intent it polled.
        Intent[] intent = new Intent[1];
        // Each poll removes one started intent, so ones that don't match, such as permission
        // requests, are discarded while waitFor keeps trying.
        assertTrue(TestHosts.waitFor(() -> (intent[0] = shadowOf(from).getNextStartedActivity()) != null && wanted.test(intent[0])));
        return intent[0];
    }

    static Intent started(Activity from, Class<?> screen) throws Exception {
        return started(from, i -> i.getComponent() != null && screen.getName().equals(i.getComponent().getClassName()));
    }

    static <T extends Activity> T open(Activity from, Class<T> screen) throws Exception {
        return Robolectric.buildActivity(screen, started(from, screen)).setup().get();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The search is depth-first in child order and returns the first TextView whose text equals
     * the given string, or null.
     */
    private static View withText(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) {
            return v;
        }
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            View found = withText(((ViewGroup) v).getChildAt(i), text);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString();
    }

    private static void confirmTipDialog() {
        ShadowDialog.getLatestDialog().findViewById(R.id.rightText).performClick();
    }

    @Test
    public void meTabShowsPaddedIdAndDeviceCountAndOpensAccountSettings() throws Exception {
        MainActivity main = tapMeRow(R.id.setting);
        // The user id is padded to eight digits, so a tag of "42" is shown as "00000042".
        assertEquals(String.format("%08d", Integer.parseInt(AppPrefs.lastRequestTag)), ((TextView) main.findViewById(R.id.uid_txt)).getText().toString());
        assertEquals("1", ((TextView) main.findViewById(R.id.devcount_txt)).getText().toString());
        PersonSettingsActivity settings = open(main, PersonSettingsActivity.class);
        assertEquals(TestHosts.ACCOUNT, ((TextView) settings.findViewById(R.id.tv_email)).getText().toString());
        // the phone row is for China accounts (country code 86) only
        assertEquals(View.GONE, settings.findViewById(R.id.rl_phone).getVisibility());
    }

    @Test
    public void commonSettingsSaveMirrorFlipAdsAndListStyle() throws Exception {
        ActivityController<CommonSettingActivity> controller = Robolectric.buildActivity(CommonSettingActivity.class,
                started(tapMeRow(R.id.commonLayout), CommonSettingActivity.class)).setup();
        CommonSettingActivity common = controller.get();
        // Each switch tap flips its stored setting: mirror and flip become 1, and personalized ads
        // turns from its default true to false.
        common.findViewById(R.id.mirror_switch_button).performClick();
        common.findViewById(R.id.flp_switch_button).performClick();
        common.findViewById(R.id.personalized_ads_switch_button).performClick();
        assertEquals(1, AppPrefs.getInt(app, "appismirror"));
        assertEquals(1, AppPrefs.getInt(app, "appisflp"));
        assertFalse(AppPrefs.getPrefBoolean(app, "appispersonalizedads", true));

        common.findViewById(R.id.row_resolution).performClick();
        ListStyleActivity style = open(common, ListStyleActivity.class);
        // The radio group is the content's first child, and its second option stores the big-image
        // list style as 1 and closes the screen.
        RadioGroup group = (RadioGroup) ((ViewGroup) style.findViewById(android.R.id.content)).getChildAt(0);
        group.getChildAt(1).performClick();
        assertEquals(1, AppPrefs.getInt(app, "appisbigimage"));
        assertTrue(style.isFinishing());
        // Pausing and resuming makes the settings screen read the style again and update its
        // label.
        controller.pause().resume();
        assertEquals(common.getString(R.string.list_big_item), ((TextView) common.findViewById(R.id.bigimage)).getText().toString());
    }

    @Test
    public void accountSettingsLogOut() throws Exception {
        PersonSettingsActivity settings = open(tapMeRow(R.id.settingsLayout), PersonSettingsActivity.class);
        String token = AppPrefs.getPref(app, "token");
        AppPrefs.putString(app, "gcm_token", "push-token");
        // A push mapping is registered so that the logout can be shown to remove it.
        String mid = TestHosts.post(ServerUrls.mappingUrl, Map.of("pkgname", app.getPackageName(), "token", "push-token", "os", "1", "did", DID),
                null).get("mid").getAsString();
        settings.findViewById(R.id.rl_logout).performClick();
        confirmTipDialog();
        started(settings, LoginActivity.class);
        assertEquals("", AppPrefs.getPref(app, "token"));
        // the server ended the session and dropped this phone's push mappings
        assertEquals("-3", TestHosts.post(ServerUrls.queryDevicesUrl, Map.of("token", token), null).get("status").getAsString());
        assertEquals("-1", TestHosts.post(ServerUrls.updatePushUrl, Map.of("mid", mid, "ispush", "1"), null).get("status").getAsString());
    }

    @Test
    public void accountSettingsDeleteTheAccountAfterAnExpiredSessionIsRefused() throws Exception {
        PersonSettingsActivity settings = open(tapMeRow(R.id.settingsLayout), PersonSettingsActivity.class);
        String token = AppPrefs.getPref(app, "token");
        // The stored token is swapped for a bad one so that the server refuses the delete.
        AppPrefs.putString(app, "token", "expired");
        settings.findViewById(R.id.tv_delete).performClick();
        confirmTipDialog();
        assertTrue(TestHosts.waitFor(() -> settings.getString(R.string.dlg_expire_msg).equals(dialogMessage())));

        // With the real token restored the delete goes through, and logging in with the old
        // account afterwards returns "-1".
        AppPrefs.putString(app, "token", token);
        settings.findViewById(R.id.tv_delete).performClick();
        confirmTipDialog();
        started(settings, LoginActivity.class);
        Map<String, String> login = new HashMap<>();
        login.put("appkey", app.getPackageName());
        login.put("secret", "YOUR_APP_SECRET");
        login.put("name", TestHosts.ACCOUNT);
        login.put("pwd", AesUtils.encryptSecondary(TestHosts.PASSWORD));
        assertEquals("-1", TestHosts.post(ServerUrls.loginUrl, login, null).get("status").getAsString());
    }

    @Test
    public void passwordChangeChecksTheOldPasswordFirst() throws Exception {
        PersonSettingsActivity settings = open(tapMeRow(R.id.settingsLayout), PersonSettingsActivity.class);
        settings.findViewById(R.id.rl_password).performClick();
        PwdChangeActivity change = open(settings, PwdChangeActivity.class);
        // With every field empty, the old-password error comes first.
        change.findViewById(R.id.confirm_button).performClick();
        assertEquals(change.getString(R.string.oldpwd_error), dialogMessage());
        ((EditText) change.findViewById(R.id.current_pwd_input)).setText("wrong-old");
        ((EditText) change.findViewById(R.id.password_input)).setText("NewPassw0rd");
        ((EditText) change.findViewById(R.id.password_confirm_input)).setText("NewPassw0rd");
        // New and confirm passwords match, so the only fault left is the wrong old password.
        change.findViewById(R.id.confirm_button).performClick();
        assertEquals(change.getString(R.string.oldpwd), dialogMessage());
    }

    @Test
    public void emailChangeStartsAtTheCurrentAccountAndRefusesAnEmptyCode() throws Exception {
        PersonSettingsActivity settings = open(tapMeRow(R.id.settingsLayout), PersonSettingsActivity.class);
        settings.findViewById(R.id.rl_email).performClick();
        PhoneNumberChangeActivity change = open(settings, PhoneNumberChangeActivity.class);
        assertEquals(change.getString(R.string.change_email_current) + TestHosts.ACCOUNT,
                ((TextView) change.findViewById(R.id.phone_number_change_original_account)).getText().toString());
        // Verifying with no code entered is refused.
        change.findViewById(R.id.phone_number_verify_btn).performClick();
        assertEquals(change.getString(R.string.verify_code_err), dialogMessage());
    }

    @Test
    public void nickNameChangeSavesTheNameOnTheServer() throws Exception {
        String token = TestHosts.loggedIn(app);
        NickNameChangeActivity nick = Robolectric.buildActivity(NickNameChangeActivity.class,
                new Intent(app, NickNameChangeActivity.class).putExtra("nick_name", "old")).setup().get();
        EditText input = nick.findViewById(R.id.et_settings_name);
        // A name of only a space is refused with the name hint.
        input.setText(" ");
        nick.onOptionsItemSelected(new RoboMenuItem(R.id.action_complete));
        idle();
        assertEquals(nick.getString(R.string.dev_modname_input_hint), ShadowToast.getTextOfLatestToast());
        input.setText("Grandma");
        nick.onOptionsItemSelected(new RoboMenuItem(R.id.action_complete));
        assertTrue(TestHosts.waitFor(nick::isFinishing));
        // The screen returns result code 13 with the new name as an extra.
        assertEquals(13, shadowOf(nick).getResultCode());
        assertEquals("Grandma", shadowOf(nick).getResultIntent().getStringExtra("nick_name"));
        Map<String, String> check = new HashMap<>();
        check.put("tk", token);
        // checkToken returns the saved name under data.name.
        assertEquals("Grandma", TestHosts.post(ServerUrls.checkTokenUrl, check, null).getAsJsonObject("data").get("name").getAsString());
    }

    @Test
    public void aboutOpensTheStoreOfThePhoneAndSavesTheAdSwitch() throws Exception {
        AboutViewActivity about = open(tapMeRow(R.id.aboutLayout), AboutViewActivity.class);
        assertEquals(about.getString(R.string.new_version_of) + "1.0", ((TextView) about.findViewById(R.id.versionName)).getText().toString());
        about.findViewById(R.id.adswitch).performClick();
        assertEquals(1, AppPrefs.getInt(app, "iscloseAD"));
        // Five taps on the version text reveal the developer row.
        for (int i = 0; i < 5; i++) {
            about.findViewById(R.id.versionName_text).performClick();
        }
        assertEquals(View.VISIBLE, about.findViewById(R.id.row_dev).getVisibility());

        // With os "0", the Google Play check fails and a toast asks the user to look for it.
        AppPrefs.putString(app, "os", "0");
        about.findViewById(R.id.row_market).performClick();
        idle();
        assertEquals(about.getString(R.string.check_your_phone_if_have_gp), ShadowToast.getTextOfLatestToast());
        // With os "6", a store activity with a market VIEW filter is registered so the intent can
        // resolve. The started intent must target that package, with a market URI for this app.
        AppPrefs.putString(app, "os", "6");
        ComponentName store = new ComponentName("com.huawei.appmarket", "com.huawei.appmarket.Store");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(store);
        IntentFilter market = new IntentFilter(Intent.ACTION_VIEW);
        market.addCategory(Intent.CATEGORY_DEFAULT);
        market.addDataScheme("market");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(store, market);
        about.findViewById(R.id.row_market).performClick();
        assertEquals(Uri.parse("market://details?id=" + app.getPackageName()),
                started(about, i -> "com.huawei.appmarket".equals(i.getPackage())).getData());
    }

    @Test
    public void manualLoadsFromTheManualHostAnd4GAndFeedbackRowsOpenTheirScreens() throws Exception {
        // ipcam.manual is set from the ipcam.server property when that property exists.
        System.setProperty("ipcam.manual", System.getProperty("ipcam.server", "http://127.0.0.1:18080"));
        MainActivity main = tapMeRow(R.id.manualLayout);
        UserManualActivity manual = open(main, UserManualActivity.class);
        String page = shadowOf((android.webkit.WebView) manual.findViewById(R.id.abc)).getLastLoadedUrl();
        assertEquals(System.getProperty("ipcam.manual") + "/device/user_help.jsp?lang=en", page);
        assertTrue(TestHosts.fetch(page).contains("User manual"));
        // Switching the locale to zh makes the manual load with lang=cn.
        RuntimeEnvironment.setQualifiers("zh");
        main.findViewById(R.id.manualLayout).performClick();
        page = shadowOf((android.webkit.WebView) open(main, UserManualActivity.class).findViewById(R.id.abc)).getLastLoadedUrl();
        assertTrue(page.endsWith("?lang=cn"));
        assertTrue(TestHosts.fetch(page).contains("用户手册"));
        // The locale goes back to en so that the screens opened next use the English strings.
        RuntimeEnvironment.setQualifiers("en");
        main.findViewById(R.id.service4gLayout).performClick();
        assertEquals(main.getString(R.string.iot_card_title),
                ((TextView) open(main, Service4GActivity.class).findViewById(R.id.toolbar_title)).getText().toString());
        main.findViewById(R.id.feedbackLayout).performClick();
        open(main, LiveCustomerServiceActivity.class);
    }

    @Test
    public void customerServiceSendsTheMessageWithThePickedDevice() throws Exception {
        OnlineCustomerServiceActivity service = open(tapMeRow(R.id.customerServiceLayout), OnlineCustomerServiceActivity.class);
        RecyclerView list = service.findViewById(R.id.lv_device);
        // the model the camera reported to the device list goes with the message
        assertTrue(TestHosts.waitFor(() -> !AppPrefs.getPref(app, DID + "_model").isEmpty()));
        assertEquals(1, list.getChildCount());
        list.getChildAt(0).performClick();
        LiveCustomerServiceActivity live = open(service, LiveCustomerServiceActivity.class);
        // The form's first child is the message field and its second is the send button.
        ViewGroup form = (ViewGroup) ((ViewGroup) live.findViewById(android.R.id.content)).getChildAt(0);
        ((EditText) form.getChildAt(0)).setText("no picture");
        form.getChildAt(1).performClick();
        Intent send = started(live, i -> Intent.ACTION_CHOOSER.equals(i.getAction())).getParcelableExtra(Intent.EXTRA_INTENT);
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        // The sent text starts with the user's message and adds the device id and model.
        assertTrue(text, text.startsWith("no picture") && text.contains("did: " + DID)
                && text.contains("model: " + AppPrefs.getPref(app, DID + "_model")));
    }
}
