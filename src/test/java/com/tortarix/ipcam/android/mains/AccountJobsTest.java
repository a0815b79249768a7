/*
 * Robolectric tests for the account screens. login() reaches LoginActivity the way a first start
 * does, by building the splash screen, tapping accept and opening the intent the splash starts.
 * The tests then cover the login guide, the input checks on the login button, and how the country
 * picker changes ServerUrls.loginUrl. They also follow the links to registration and forgotten
 * password. follow() turns the next started intent into the expected activity, and type(),
 * dialogMessage() and toastIs() read or write UI state. Prefs written during a test carry over to
 * every activity built later in that same test.
 */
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

/** Login with the guide, country, register, forgotten password. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /** The login screen as the start reaches it: terms accepted, no stored token. */
    private LoginActivity login() throws Exception {
        TestHosts.server();
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        // Accepting the terms is what makes the splash start the next screen; before the click it
        // starts nothing, so getNextStartedActivity would return null.
        splash.findViewById(R.id.accept_text).performClick();
        // The login activity is built from the exact intent the splash started, so whatever the
        // splash put in that intent reaches it.
        return Robolectric.buildActivity(LoginActivity.class, shadowOf(splash).getNextStartedActivity()).setup().get();
    }

    /**
     * Pops the next started intent, checks its target class name and builds that class from it. If
     * nothing was started, next is null and getComponent throws instead of failing the assertion.
     */
    private <T extends Activity> T follow(Activity from, Class<T> expected) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Reads the messageText view of the most recent dialog. It throws if no dialog has been shown
     * or if that dialog lacks the view.
     */
    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.messageText)).getText().toString();
    }

    /**
     * Toasts are posted through the main looper, so it idles first. A missing toast gives null,
     * and the equals check then returns false.
     */
    private static boolean toastIs(Activity a, int id) {
        ShadowLooper.idleMainLooper();
        return a.getString(id).equals(ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void theLoginGuideShowsOnTheFirstStartOnly() throws Exception {
        LoginActivity first = login();
        assertTrue(first.findViewById(R.id.guide_layout).isShown());
        ((ViewPager) first.findViewById(R.id.vp_guide)).setCurrentItem(3);
        // Moving to page index 3 and idling a second lets whatever the page change posts run,
        // after which the guide must be hidden.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertFalse(first.findViewById(R.id.guide_layout).isShown());
        // A second LoginActivity in the same test, built without an intent, must not show the
        // guide once it has been dismissed.
        assertFalse(Robolectric.buildActivity(LoginActivity.class).setup().get().findViewById(R.id.guide_layout).isShown());
    }

    @Test
    public void loginRefusesAnEmptyAccountAnEmptyPasswordAndABadAccount() throws Exception {
        LoginActivity login = login();
        // With both fields empty, the account check fires first and answers with a toast rather
        // than a dialog.
        login.findViewById(R.id.loginbutton).performClick();
        assertTrue(toastIs(login, R.string.user_input_hint));
        type(login, R.id.usernametext, "tester@example.com");
        login.findViewById(R.id.loginbutton).performClick();
        assertEquals(login.getString(R.string.input_password), dialogMessage());
        type(login, R.id.usernametext, "no account here");
        type(login, R.id.passwordtext, "Passw0rd1");
        // Even with a password filled in, an account without an email form is refused with a
        // format-error dialog.
        login.findViewById(R.id.loginbutton).performClick();
        assertEquals(login.getString(R.string.username_format_error), dialogMessage());
    }

    private static void pickCountry(CountryCodeActivity countries, String name) {
        RecyclerView list = countries.findViewById(R.id.recyclerview);
        // Each row is scrolled into view and the looper idled so RecyclerView binds a holder.
        // Unbound rows give null and are skipped, and the first row whose name matches is clicked.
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
        // Both rounds reuse one login screen, so the second pick must replace the first: China
        // must give a login URL containing "/cn/", then Canada one containing "/os/".
        for (int i = 0; i < 2; i++) {
            login.findViewById(R.id.login_country_layout).performClick();
            Intent open = shadowOf(login).getNextStartedActivityForResult().intent;
            CountryCodeActivity countries = Robolectric.buildActivity(CountryCodeActivity.class, open).setup().get();
            pickCountry(countries, names[i]);
            assertTrue(countries.isFinishing());
            // The picker was built on its own from the captured intent, so its result code and
            // data are handed back to the login screen through receiveResult.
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
        // Asking for a code with the account field empty must show the account_exist string as a
        // toast.
        assertTrue(toastIs(register, R.string.account_exist));
        register.findViewById(R.id.btn_register).performClick();
        assertTrue(toastIs(register, R.string.wifi_lan_password_empty));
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

}
