// Stand-in for the Meizu push SDK's unregister status (shrunk name q7.f), not the real SDK. The app only logs it.
package q7;

public class f {
}
