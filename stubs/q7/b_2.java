// Stand-in for the Meizu push SDK's push switch status (shrunk name q7.b_2), not the real SDK. The app only logs it.
package q7;

public class b_2 {
}
