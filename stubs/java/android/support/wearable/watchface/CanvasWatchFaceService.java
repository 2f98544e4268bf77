/*
 * Stand-in for the Wear OS watch-face host's side of the wearable support library
 * (android.support.wearable.watchface.CanvasWatchFaceService), which is not served here.
 * The host (the start example or a test) drives the engine's callbacks and reads the frames that
 * invalidate() draws on a Bitmap of the size it sets.
 */
package android.support.wearable.watchface;

import android.app.Service;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.os.Bundle;
import android.os.IBinder;
import android.view.SurfaceHolder;

public abstract class CanvasWatchFaceService extends Service {
    public static final String PROPERTY_LOW_BIT_AMBIENT = "low_bit_ambient";
    public static final String PROPERTY_BURN_IN_PROTECTION = "burn_in_protection";

    public abstract Engine onCreateEngine();

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    public class Engine {
        private boolean _Visible;
        private boolean _InAmbientMode;
        private Bitmap _Frame;
        private int _FrameCount;

        public void onCreate(SurfaceHolder holder) {
        }

        public void onPropertiesChanged(Bundle properties) {
        }

        public void onTimeTick() {
        }

        public void onAmbientModeChanged(boolean inAmbientMode) {
            _InAmbientMode = inAmbientMode;
        }

        public void onVisibilityChanged(boolean visible) {
            _Visible = visible;
        }

        public boolean isInAmbientMode() {
            return _InAmbientMode;
        }

        public boolean isVisible() {
            return _Visible;
        }

        public void onDraw(Canvas canvas, Rect bounds) {
        }

        public void setWatchFaceStyle(WatchFaceStyle watchFaceStyle) {
        }

        /** Draws a frame at once when the host has set a frame size. */
        public void invalidate() {
            if (_Frame == null) {
                return;
            }
            _FrameCount++;
            onDraw(new Canvas(_Frame), new Rect(0, 0, _Frame.getWidth(), _Frame.getHeight()));
        }

        /** Host side: the size of the surface that frames are drawn on. */
        public void setFrameSize(int width, int height) {
            _Frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        }

        /** Host side: the last frame drawn. */
        public Bitmap getFrame() {
            return _Frame;
        }

        /** Host side: how many frames have been drawn. */
        public int getFrameCount() {
            return _FrameCount;
        }
    }
}
