// Stand-in for the QR scanner's activity (no camera here): it shows a plain screen, and a decoded
// text handed to handleDecode goes to the game as the scanner's result does.
package com.google.zxing.client.android;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

import com.galrovio.lib.GameAssistantHelper;

public class CaptureActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("scanner stand-in");
        setContentView(view);
    }

    public void handleDecode(String text) {
        GameAssistantHelper.setScanQRCodeResult(text);
        finish();
    }
}
