package dialog;

import app.ui.ConfirmDialog;

/**
 * HostFragment's name for app.ui.ConfirmDialog (one-button message dialog), with its own shared
 * instance.
 */
public class MessageDialog extends ConfirmDialog {
    private static MessageDialog instance = null;

    public static MessageDialog getInstance() {
        if (instance == null) {
            instance = new MessageDialog();
        }
        return instance;
    }
}
