/*
 * Builds a message box and a send button in code. A tap reads the typed text, appends device
 * details from the launching intent's extras and opens a chooser holding a plain-text send intent,
 * so the app the user picks does the actual sending.
 */
package com.tortarix.ipcam.android.usercenter;

import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import com.tortarix.ipcam.android.R;

/**
 * Contact with customer service: the user's message goes out through the phone's share sheet,
 * followed by the device's did, model and version when the caller passed them ("did", "pid",
 * "ver").
 */
public class LiveCustomerServiceActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final EditText messageInput = new EditText(this);
        messageInput.setGravity(Gravity.TOP);
        messageInput.setMinLines(6);
        Button sendButton = new Button(this);
        sendButton.setText(R.string.label_contact_customer_service);
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(messageInput);
        layout.addView(sendButton);
        setContentView(layout);

        // Read once at creation and captured by the click handler.
        final Bundle extras = getIntent().getExtras();
        sendButton.setOnClickListener(v -> {
            String text = messageInput.getText().toString();
            // Details are appended only when a did extra exists; pid and ver are added as they are
            // found.
            if (extras != null && extras.getString("did") != null) {
                text += "\n\ndid: " + extras.getString("did") + "\nmodel: " + extras.getString("pid") + "\nversion: " + extras.getString("ver");
            }
            Intent intent = new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, text);
            // The chooser makes the user pick an app every time and is titled with the
            // customer-service label.
            startActivity(Intent.createChooser(intent, getString(R.string.label_customer_service)));
        });
    }
}
