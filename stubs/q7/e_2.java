// Stand-in for the Meizu push SDK's sub-tags status (shrunk name q7.e_2), not the real SDK. The app only logs it.
package q7;

public class e_2 {
}
