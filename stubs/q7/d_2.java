// Stand-in for the Meizu push SDK's sub-alias status (shrunk name q7.d_2), not the real SDK. The app only logs it.
package q7;

public class d_2 {
}
