// Stand-in for the Meizu push SDK's register status (shrunk name q7.c_2), not the real SDK:
// d() = status code ("200" = registered), j() = push id.
package q7;

public class c_2 {
    private final String code;
    private final String pushId;

    public c_2(String code, String pushId) {
        this.code = code;
        this.pushId = pushId;
    }

    public String d() {
        return code;
    }

    public String j() {
        return pushId;
    }

    @Override
    public String toString() {
        return "RegisterStatus{code=" + code + ", pushId=" + pushId + "}";
    }
}
