// Stand-in for the Cocos2d-x engine's activity (the engine is not part of this project): it holds
// the engine's view full screen, runs work on the engine's GL thread and shows the engine's
// edit box as a plain dialog.
package org.cocos2dx.lib;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.widget.EditText;

public abstract class Cocos2dxActivity extends Activity {

    private Cocos2dxGLSurfaceView mGLSurfaceView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mGLSurfaceView = onCreateView();
        setContentView(mGLSurfaceView);
    }

    public Cocos2dxGLSurfaceView onCreateView() {
        return new Cocos2dxGLSurfaceView(this);
    }

    public void runOnGLThread(Runnable runnable) {
        mGLSurfaceView.queueEvent(runnable);
    }

    /**
     * Unlike the engine's, this dialog ignores input settings and returns no text.
     */
    public void showEditTextDialog(String title, String content, int inputMode, int inputFlag,
            int returnType, int maxLength) {
        EditText edit = new EditText(this);
        edit.setText(content);
        new AlertDialog.Builder(this).setTitle(title).setView(edit)
                .setPositiveButton(android.R.string.ok, null).show();
    }
}
