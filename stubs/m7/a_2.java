// Stand-in for the Meizu push SDK's push message (shrunk name m7.a_2), not the real SDK:
// f() = title, c() = content, e() = self-defined content, d() = notification id.
package m7;

public class a_2 {
    private final String title;
    private final String content;
    private final String selfDefineContent;
    private final int notifyId;

    public a_2(String title, String content, String selfDefineContent, int notifyId) {
        this.title = title;
        this.content = content;
        this.selfDefineContent = selfDefineContent;
        this.notifyId = notifyId;
    }

    public String f() {
        return title;
    }

    public String c() {
        return content;
    }

    public String e() {
        return selfDefineContent;
    }

    public int d() {
        return notifyId;
    }
}
