package com.tortarix.ipcam.android.mains;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.tortarix.ipcam.android.R;
import com.tortarix.ipcam.android.TestHosts;

import ipcamstub.server.AccountServer;

import org.junit.Ignore;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.TimeUnit;

import app.crypto.config.ServerUrls;
import app.util.AppPrefs;

/** J03 login with the guide, J04 country, J05 register, J06 forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private static final String BLOCKED = "CommUtils' account/password patterns are empty in the first commit: every account is refused (lead's decision)";
    private final Application app = RuntimeEnvironment.getApplication();

    /** The login screen as the start reaches it: terms accepted, no stored token. */
    private LoginActivity login() throws Exception {
        TestHosts.server();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        splash.findViewById(R.id.accept_text).performClick();
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    private <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString();
    }

    private static boolean toastIs(Activity a, int id) {
        ShadowLooper.idleMainLooper();
        return a.getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLoginGuideShowsOnTheFirstStartOnly() throws Exception {
        LoginActivity first = login();
        assertTrue(first.findViewById(R.id.guide_layout).isShown());
        ((ViewPager) first.findViewById(R.id.vp_guide)).setCurrentItem(3);
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(first.findViewById(R.id.guide_layout).isShown());
        assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.guide_layout).isShown());
    }

    @Test
    public void loginRefusesAnEmptyAccountAnEmptyPasswordAndABadAccount() throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.loginbutton).performClick();
        assertTrue(toastIs(login, R.string.user_input_hint));
        type(login, R.id.usernametext, "tester@example.com");
        login.findViewById(R.id.loginbutton).performClick();
        assertEquals(login.getString(R.string.input_password), dialogMessage());
        type(login, R.id.usernametext, "no account here");
        type(login, R.id.passwordtext, "Passw0rd1");
        login.findViewById(R.id.loginbutton).performClick();
        assertEquals(login.getString(R.string.username_format_error), dialogMessage());
    }

    @Ignore(BLOCKED)
    @Test
    public void aWrongPasswordIsRefusedAndTheRightOneOpensMain() throws Exception {
        TestHosts.registeredAccount(TestHosts.ACCOUNT, TestHosts.PASSWORD);
        LoginActivity login = login();
        type(login, R.id.usernametext, TestHosts.ACCOUNT);
        type(login, R.id.passwordtext, "Wrong1234");
        login.findViewById(R.id.loginbutton).performClick();
        assertTrue(TestHosts.waitFor(() -> toastIs(login, R.string.email_pwd_wrong)));
        type(login, R.id.passwordtext, TestHosts.PASSWORD);
        login.findViewById(R.id.loginbutton).performClick();
        assertTrue(TestHosts.waitFor(login::isFinishing));
        follow(login, MainActivity.class);
        assertFalse(AppPrefs.getString(app, "token").isEmpty());
        assertEquals(1, AppPrefs.getInt(app, "isOversea"));
    }

    private static void pickCountry(CountryCodeActivity countries, String name) {
        RecyclerView list = countries.findViewById(R.id.recyclerview);
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            list.scrollToPosition(i);
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            RecyclerView.ViewHolder row = list.findViewHolderForAdapterPosition(i);
            if (row != null && name.equals(((TextView) row.itemView.findViewById(R.id.country_name_text)).getText().toString())) {
                row.itemView.performClick();
                return;
            }
        }
        throw new AssertionError("no row " + name);
    }

    @Test
    public void theCountryPickedAtLoginChoosesTheHostSet() throws Exception {
        LoginActivity login = login();
        String[] names = {"China", "Canada"};
        String[] regions = {"/cn/", "/os/"};
        for (int i = 0; i < 2; i++) {
            login.findViewById(R.id.login_country_layout).performClick();
            Intent open = shadowOf(login).getNextStartedActivityForResult().intent;
            CountryCodeActivity countries = Robolectric.buildActivity(CountryCodeActivity.class, open).setup().get();
            pickCountry(countries, names[i]);
            assertTrue(countries.isFinishing());
            shadowOf(login).receiveResult(open, shadowOf(countries).getResultCode(), shadowOf(countries).getResultIntent());
            assertEquals(names[i], ((TextView) login.findViewById(R.id.login_country_name)).getText().toString());
            assertTrue(ServerUrls.loginUrl.contains(regions[i]));
        }
    }

    @Test
    public void registerIsReachedFromLoginAndRefusesAnEmptyAccount() throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.loginregister).performClick();
        RegisterActivity register = follow(login, RegisterActivity.class);
        register.findViewById(R.id.register_btn_getvfcode).performClick();
        assertTrue(toastIs(register, R.string.account_exist));
        register.findViewById(R.id.btn_register).performClick();
        assertTrue(toastIs(register, R.string.wifi_lan_password_empty));
    }

    @Ignore(BLOCKED)
    @Test
    public void registerSendsACodeRefusesAWrongOneThenLogsTheNewAccountIn() throws Exception {
        AccountServer server = TestHosts.server();
        LoginActivity login = login();
        login.findViewById(R.id.loginregister).performClick();
        RegisterActivity register = follow(login, RegisterActivity.class);
        type(register, R.id.login_edit_account, "new.user@example.com");
        type(register, R.id.login_edit_pwd, "Secret123");
        register.findViewById(R.id.register_btn_getvfcode).performClick();
        assertTrue(TestHosts.waitFor(() -> toastIs(register, R.string.get_vfcode_success)));
        register.findViewById(R.id.ivreadcheck634).performClick();
        type(register, R.id.register_vfcode_input, "000000".equals(server.codeSentTo("new.user@example.com")) ? "111111" : "000000");
        register.findViewById(R.id.btn_register).performClick();
        assertTrue(TestHosts.waitFor(() -> toastIs(register, R.string.exceed_check_whether_code)));
        type(register, R.id.register_vfcode_input, server.codeSentTo("new.user@example.com"));
        register.findViewById(R.id.btn_register).performClick();
        assertTrue(TestHosts.waitFor(register::isFinishing));
        follow(register, MainActivity.class);
        assertTrue(login.isFinishing());
        assertFalse(AppPrefs.getString(app, "token").isEmpty());
    }

    @Test
    public void forgottenPasswordIsReachedFromLoginAndRefusesABadAccount() throws Exception {
        LoginActivity login = login();
        login.findViewById(R.id.loginforgetpassword).performClick();
        ForgetPWDActivity forget = follow(login, ForgetPWDActivity.class);
        type(forget, R.id.et_account, "no account here");
        forget.findViewById(R.id.btn_get_vf_code).performClick();
        assertTrue(toastIs(forget, R.string.register_email_not_valid));
    }

    @Ignore(BLOCKED)
    @Test
    public void aForgottenPasswordIsResetWithTheCodeAndAnUnknownAccountIsRefused() throws Exception {
        TestHosts.registeredAccount("forgot@example.com", "OldPass1");
        AccountServer server = TestHosts.server();
        LoginActivity login = login();
        login.findViewById(R.id.loginforgetpassword).performClick();
        ForgetPWDActivity forget = follow(login, ForgetPWDActivity.class);
        type(forget, R.id.et_account, "nobody@example.com");
        forget.findViewById(R.id.btn_get_vf_code).performClick();
        assertTrue(TestHosts.waitFor(() -> toastIs(forget, R.string.account_name_is_exist)));
        type(forget, R.id.et_account, "forgot@example.com");
        forget.findViewById(R.id.btn_get_vf_code).performClick();
        assertTrue(TestHosts.waitFor(() -> toastIs(forget, R.string.send_vf_code_success)));
        type(forget, R.id.et_vf_code, server.codeSentTo("forgot@example.com"));
        forget.findViewById(R.id.btn_next).performClick();
        assertTrue(TestHosts.waitFor(() -> forget.findViewById(R.id.layout_safe_password).isShown()));
        type(forget, R.id.et_password, "NewPass1");
        type(forget, R.id.et_confirm, "NewPass1");
        forget.findViewById(R.id.btn_change_pwd).performClick();
        assertTrue(TestHosts.waitFor(forget::isFinishing));
        TestHosts.loggedIn(app, "forgot@example.com", "NewPass1");
    }
}
