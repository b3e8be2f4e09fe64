// Stand-in for the Cocos2d-x engine's GL view (no renderer here): it fills the screen with one
// colour and a caption, and runs queued events in order on its own "GLThread".
package org.cocos2dx.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.HandlerThread;
import android.view.View;

/**
 * A plain View here, unlike the engine's GLSurfaceView subclass.
 */
public class Cocos2dxGLSurfaceView extends View {

    private final Handler glHandler;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public Cocos2dxGLSurfaceView(Context context) {
        super(context);
        HandlerThread glThread = new HandlerThread("GLThread");
        glThread.start();
        glHandler = new Handler(glThread.getLooper());
        setBackgroundColor(Color.rgb(20, 60, 40));
    }

    public void queueEvent(Runnable r) {
        glHandler.post(r);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        paint.setColor(Color.WHITE);
        paint.setTextSize(40);
        canvas.drawText("engine stand-in", 40, getHeight() / 2f, paint);
    }
}
