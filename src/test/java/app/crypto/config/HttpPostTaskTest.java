/*
 * Exercises HttpPostTask against the local account server that TestHosts starts. post runs one
 * task, pumps the Robolectric main looper until handler has recorded the reply, and returns that
 * reply's obj. The registration test feeds the verification-code reply's data field in as the sid
 * header, then makes register and login calls and checks each reply's status string. The second
 * test checks that a host that cannot be reached gives a null obj. The statuses compared are "0"
 * for success, "-3" after a wrong code and "-4" after a wrong password.
 */
package app.crypto.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.tortarix.ipcam.android.TestHosts;

import ipcamstub.server.AccountServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class HttpPostTaskTest {
    /**
     * Filled on the main looper by handler. post clears it first, so each call sees only its own
     * reply.
     */
    private final List<Message> replies = new ArrayList<>();
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Message.obtain copies the message because the Looper recycles the original after
            // dispatch, which would clear what and obj before the asserts read them.
            replies.add(Message.obtain(msg));
        }
    };

    private Object post(int what, String url, Map<String, String> params, Map<String, String> headers) throws Exception {
        replies.clear();
        Map<String, String> urlMap = new HashMap<>();
        urlMap.put("url", url);
        // Without headers the task gets two maps. With headers it gets a third, which the register
        // calls use to send sid.
        if (headers == null) {
            new HttpPostTask(handler, what).execute(urlMap, params);
        } else {
            new HttpPostTask(handler, what).execute(urlMap, params, headers);
        }
        // Waits up to about 10 s. Sleeping gives the task's background work time to finish, and
        // idling the main looper delivers its message to handler.
        for (int i = 0; i < 1000 && replies.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // A missing or second reply fails here, as does a reply with a different what.
        assertEquals(1, replies.size());
        assertEquals(what, replies.get(0).what);
        return replies.get(0).obj;
    }

    private String status(Object body) {
        return JsonParser.parseString(body.toString()).getAsJsonObject().get("status").getAsString();
    }

    private Map<String, String> login(String name, String pwd) {
        Map<String, String> p = new HashMap<>();
        p.put("appkey", "com.tortarix.ipcam.android");
        p.put("secret", "YOUR_APP_SECRET");
        p.put("name", name);
        p.put("pwd", AesUtils.encryptSecondary(pwd));
        return p;
    }

    @Test
    public void registersThenLogsInWithTheRightPasswordOnly() throws Exception {
        AccountServer server = TestHosts.server();
        Map<String, String> code = new HashMap<>();
        code.put("email_phone", "alice@example.com");
        code.put("type", "0");
        code.put("lang", "en");
        JsonObject reply = JsonParser.parseString(post(2, ServerUrls.getVfCodeUrl, code, null).toString()).getAsJsonObject();
        assertEquals("0", reply.get("status").getAsString());
        Map<String, String> sid = new HashMap<>();
        sid.put("sid", reply.get("data").getAsString());
        Map<String, String> register = login("alice@example.com", "Secret1");
        // Picks a code that cannot match the one the server sent, so this register call fails with
        // -3. If the server sent 000000 this gives 111111; otherwise it gives 000000.
        register.put("vfcode", "000000".equals(server.codeSentTo("alice@example.com")) ? "111111" : "000000");
        assertEquals("-3", status(post(3, ServerUrls.registerUrl, register, sid)));
        // The same request with the code the server really sent must now succeed.
        register.put("vfcode", server.codeSentTo("alice@example.com"));
        assertEquals("0", status(post(3, ServerUrls.registerUrl, register, sid)));

        assertEquals("0", status(post(1, ServerUrls.loginUrl, login("alice@example.com", "Secret1"), null)));
        assertEquals("-4", status(post(1, ServerUrls.loginUrl, login("alice@example.com", "wrong"), null)));
    }

    @Test
    public void postsNullWhenTheServerCannotBeReached() throws Exception {
        // Nothing is expected to answer at this loopback URL, so the task's reply carries a null
        // obj instead of a body.
        assertNull(post(7, "http://127.0.0.1:9/user/login.html", login("a", "b"), null));
    }
}
