/*
 * Draws an analog watch face from bitmap assets, with an optional bezel, a date window, a compass
 * highlight and battery scales for the watch and the paired phone. The service hands out an Engine
 * that loads the source bitmaps once in onCreate. On the first frame, or after a size or settings
 * change, onDraw rescales them to the screen and bakes the background, bezel and date window into
 * one full-screen bitmap while holding _BitmapReloadLocker. A Handler loop redraws every
 * INTERACTIVE_UPDATE_RATE_MS while the face is visible, and visibility and ambient changes start
 * or stop the time zone receiver, the Google API client and the accelerometer and magnetometer
 * listeners. The phone battery level arrives as a data item over the Wearable data layer, the
 * watch level comes from the sticky battery broadcast, and the compass heading comes from the
 * sensor callbacks; onDraw reads all three on each frame.
 */
package ru.cybenia.kgbwatchface;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.BatteryManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.support.wearable.watchface.WatchFaceStyle;
import android.text.format.DateFormat;
import android.text.format.Time;
import android.util.Log;
import android.view.SurfaceHolder;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.wearable.DataApi;
import com.google.android.gms.wearable.DataEvent;
import com.google.android.gms.wearable.DataEventBuffer;
import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataItemBuffer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.DataMapItem;
import com.google.android.gms.wearable.Wearable;

import java.util.TimeZone;

import ru.cybenia.commonlib.AmbientModes;
import ru.cybenia.commonlib.BackgroundMode;
import ru.cybenia.commonlib.Constants;
import ru.cybenia.commonlib.DataItemsPaths;
import ru.cybenia.commonlib.MessagesNames;
import ru.cybenia.commonlib.Settings;
import ru.cybenia.commonlib.WearableCommunicationService;

public class KgbWatchFaceService extends CanvasWatchFaceService {

    /**
     * Set by the constructor to the most recently created service; the engine uses it as its
     * Context and to build Settings.
     */
    private static KgbWatchFaceService _Default;
    /**
     * Step in milliseconds by which the seconds hand's sub-second sweep advances, and the redraw
     * interval used when the blink highlight is off.
     */
    private static long SecondsDiscretization = 180;
    /**
     * Redraw interval for the handler loop. settingsChanged sets it to 100 when the blink
     * highlight is shown, so the compass can animate, and back to SecondsDiscretization otherwise.
     * It is static, so every engine shares it.
     */
    private static long INTERACTIVE_UPDATE_RATE_MS = SecondsDiscretization;

    public KgbWatchFaceService(){
        super();
        _Default = this;
    }


    /**
     * Returns null until a service instance has been constructed.
     */
    public static KgbWatchFaceService GetDefault()
    {
        return _Default;
    }

    @Override
    public KgbWatchFaceService.Engine onCreateEngine() {
        return new Engine();
    }

    /**
     * Holds all drawing state for one face surface. It also listens for settings changes, data
     * layer events, API client connection events and sensor readings, so each callback updates
     * fields that onDraw reads on the next frame.
     */
    private class Engine extends CanvasWatchFaceService.Engine implements Settings.ISettingsEventsHandler, DataApi.DataListener,
            GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, SensorEventListener {

        static final int MSG_UPDATE_TIME = 0;

        GoogleApiClient mGoogleApiClient;

        Bitmap _Background2;
        Bitmap _Background1;
        Bitmap _NightBackground;

        Bitmap _NightHoursHand, _NightMinutesHand, _NightSecondsHand;

        Bitmap _Blink;

        Bitmap _HoursHand, _MinutesHand, _SecondsHand;

        Bitmap _Bezel;
        Bitmap _NightBezel;

        Bitmap _BottomRightScale, _BottomLeftScale;

        Bitmap _DateWindow;
        /**
         * Unscaled day-of-month images, with index 0 for the 1st through index 30 for the 31st.
         */
        Bitmap[] _Dates = new Bitmap[31];

        Bitmap _ScaledBottomLeftScale, _ScaledBottomRightScale;

        Bitmap _ScaledNightHoursHand, _ScaledNightMinutesHand, _ScaledNightSecondsHand;

        /**
         * Built in onDraw. After the rebuild it holds the full-screen composite of background,
         * bezel and date window, so its size equals the canvas size. The cache check in onDraw
         * then passes until the screen size changes or settingsChanged sets it to null.
         */
        Bitmap _ScaledBackground;
        Bitmap _ScaledNightBackground;
        Bitmap _ScaledBlink;
        Bitmap _ScaledHoursHand, _ScaledMinutesHand, _ScaledSecondsHand;
        Bitmap _ScaledBezel;
        Bitmap _ScaledNightBezel;
        Bitmap _ScaledDateWindow;
        /**
         * Starts out sharing the unscaled bitmaps from onCreate; the rebuild in onDraw replaces
         * every entry with a scaled copy.
         */
        Bitmap[] _ScaledDates = new Bitmap[31];

        Paint _InteractiveModePaint;

        boolean _LowBitAmbient;
        boolean _BurnInProtection;

        Time _Time;
        boolean _RegisteredTimeZoneReceiver = false;
        Paint _AmbientBackgroundPaint;
        Paint _AmbientHourPaint;
        Paint _AmbientMinutePaint;
        Paint _AmbientTextPaint;

        Settings _Settings;

        /**
         * Guards the scaled bitmaps: onDraw rebuilds and draws them while holding it, and
         * settingsChanged takes it to clear _ScaledBackground.
         */
        Object _BitmapReloadLocker = new Object();

        Paint _BatteryLevelPaint;

        int BatteryLevelColor = 0xFF949494;


        Context _Context;


        /**
         * Drops any pending tick first so that at most one tick chain is queued, then starts a new
         * chain at once if the face is visible. The handler re-queues each following tick itself.
         */
        private void updateTimer() {
            _UpdateTimeHandler.removeMessages(MSG_UPDATE_TIME);
            if (shouldTimerBeRunning()) {
                _UpdateTimeHandler.sendEmptyMessage(MSG_UPDATE_TIME);
            }
        }

        /**
         * Depends only on visibility, so the loop keeps ticking in ambient mode too while the face
         * is on screen.
         */
        boolean shouldTimerBeRunning() {
            return isVisible();
        }

        /**
         * The flag keeps calls paired: a second call while registered does nothing, and
         * unregisterReceiver only unregisters after a registration.
         */
        private void registerReceiver() {
            if (_RegisteredTimeZoneReceiver) {
                return;
            }

            try {
                _RegisteredTimeZoneReceiver = true;
                IntentFilter filter = new IntentFilter(Intent.ACTION_TIMEZONE_CHANGED);
                KgbWatchFaceService.this.registerReceiver(_TimeZoneReceiver, filter);
            } catch (Exception ex)
            {
                Log.e(Constants.AppName, ex.getMessage());
            }
        }

        private void unregisterReceiver() {
            if (!_RegisteredTimeZoneReceiver) {
                return;
            }
            try {
                _RegisteredTimeZoneReceiver = false;
                KgbWatchFaceService.this.unregisterReceiver(_TimeZoneReceiver);
            } catch (Exception ex){
                Log.e(Constants.AppName, ex.getMessage());
            }
        }

        private Engine(){
            super();
        }

        /**
         * Builds the style, then loads every source bitmap and creates the paints, the time
         * object, the API client and the sensor handles. Nothing is scaled here because the
         * surface size is first known in onDraw. The API client is not connected until the face
         * becomes visible.
         */
        @Override
        public void onCreate(SurfaceHolder holder) {

            super.onCreate(holder);

            // The constructor set GetDefault's instance before any engine could be created, so
            // this is the owning service.
            _Context = KgbWatchFaceService.GetDefault();

            _Settings = new Settings(KgbWatchFaceService.GetDefault(), this);

            setWatchFaceStyle(new WatchFaceStyle.Builder(KgbWatchFaceService.this)
                    .setCardPeekMode(WatchFaceStyle.PEEK_MODE_SHORT)
                    .setBackgroundVisibility(WatchFaceStyle.BACKGROUND_VISIBILITY_INTERRUPTIVE)
                    .setShowSystemUiTime(false)
                    .build());

            Resources resources = KgbWatchFaceService.this.getResources();
            Drawable drawable;

            drawable = resources.getDrawable(R.drawable.background);
            _Background1 = ((BitmapDrawable) drawable).getBitmap();

            drawable = resources.getDrawable(R.drawable.background2);
            _Background2 = ((BitmapDrawable) drawable).getBitmap();

            drawable = resources.getDrawable(R.drawable.night_background);
            _NightBackground = ((BitmapDrawable) drawable).getBitmap();

            drawable = resources.getDrawable(R.drawable.bezel);
            _Bezel = ((BitmapDrawable) drawable).getBitmap();

            drawable = resources.getDrawable(R.drawable.night_bezel);
            _NightBezel = ((BitmapDrawable) drawable).getBitmap();

            drawable = resources.getDrawable(R.drawable.blink);
            _Blink = ((BitmapDrawable) drawable).getBitmap();


            drawable = resources.getDrawable(R.drawable.date_window);
            _DateWindow = ((BitmapDrawable) drawable).getBitmap();

            drawable = resources.getDrawable(R.drawable.seconds_hand);
            _SecondsHand = ((BitmapDrawable) drawable).getBitmap();

            drawable = resources.getDrawable(R.drawable.minutes_hand);
            _MinutesHand = ((BitmapDrawable) drawable).getBitmap();

            drawable = resources.getDrawable(R.drawable.hours_hand);
            _HoursHand = ((BitmapDrawable) drawable).getBitmap();

            drawable = resources.getDrawable(R.drawable.night_seconds_hand);
            _NightSecondsHand = ((BitmapDrawable) drawable).getBitmap();

            drawable = resources.getDrawable(R.drawable.night_minutes_hand);
            _NightMinutesHand = ((BitmapDrawable) drawable).getBitmap();

            drawable = resources.getDrawable(R.drawable.night_hours_hand);
            _NightHoursHand = ((BitmapDrawable) drawable).getBitmap();

            drawable = resources.getDrawable(R.drawable.bottom_right_scale);
            _BottomRightScale =  ((BitmapDrawable) drawable).getBitmap();

            drawable = resources.getDrawable(R.drawable.bottom_left_scale);
            _BottomLeftScale =  ((BitmapDrawable) drawable).getBitmap();

            String packageName = KgbWatchFaceService.this.getPackageName();

            // Day-of-month images are named date1 .. date31
            for (int i = 1; i <= 31; i += 1) {
                // Looks each image up by name at run time; a missing name gives id 0, which
                // getDrawable cannot resolve.
                int resId = resources.getIdentifier("date" + String.valueOf(i), "drawable", packageName);

                drawable = resources.getDrawable(resId);
                // Both arrays get the same bitmap, so _ScaledDates holds usable entries even
                // before onDraw first rescales them.
                _Dates[i - 1] = _ScaledDates[i - 1] = ((BitmapDrawable) drawable).getBitmap();
            }


            // _LowBitAmbient is still false here because the properties arrive later; onDraw sets
            // anti-aliasing again on every frame.
            _InteractiveModePaint = new Paint();
            _InteractiveModePaint.setAntiAlias(!_LowBitAmbient);
            _InteractiveModePaint.setFilterBitmap(true);
            _InteractiveModePaint.setDither(true);

            // Also clears the whole canvas to black at the start of every frame, in every mode.
            _AmbientBackgroundPaint = new Paint();
            _AmbientBackgroundPaint.setColor(Color.BLACK);

            _AmbientHourPaint = new Paint();
            _AmbientHourPaint.setARGB(255, 200, 200, 200);
            _AmbientHourPaint.setStrokeWidth(5.0f);
            _AmbientHourPaint.setAntiAlias(true);
            _AmbientHourPaint.setStrokeCap(Paint.Cap.ROUND);

            _AmbientMinutePaint = new Paint();
            _AmbientMinutePaint.setARGB(255, 200, 200, 200);
            _AmbientMinutePaint.setStrokeWidth(3.0f);
            _AmbientMinutePaint.setAntiAlias(true);
            _AmbientMinutePaint.setStrokeCap(Paint.Cap.ROUND);

            _AmbientTextPaint = new Paint();
            _AmbientTextPaint.setARGB(255, 255, 255, 255);
            _AmbientTextPaint.setAntiAlias(true);
            _AmbientTextPaint.setTextSize(72);


            // Stroke paint for the battery arcs drawn when the bezel is hidden.
            _BatteryLevelPaint = new Paint();
            _BatteryLevelPaint.setColor(BatteryLevelColor);
            _BatteryLevelPaint.setStyle(Paint.Style.STROKE);
            _BatteryLevelPaint.setStrokeWidth(6);
            _BatteryLevelPaint.setDither(true);
            _BatteryLevelPaint.setAntiAlias(true);


            _Time = new Time();


            // Built here and connected in onVisibilityChanged; this engine receives both the
            // success and the failure callbacks.
            mGoogleApiClient = new GoogleApiClient.Builder(_Context)
                    .addApi(Wearable.API)
                    .addConnectionCallbacks(this)
                    .addOnConnectionFailedListener(this)
                    .build();


            // The sensors are only looked up here; switchSensors decides when their listeners are
            // registered.
            mSensorManager = (SensorManager) KgbWatchFaceService.this.getSystemService(Context.SENSOR_SERVICE);
            mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
            mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
        }

        /**
         * In onDraw, low-bit ambient turns off anti-aliasing for the hand and face paints.
         */
        @Override
        public void onPropertiesChanged(Bundle properties) {
            super.onPropertiesChanged(properties);

            _LowBitAmbient = properties.getBoolean(PROPERTY_LOW_BIT_AMBIENT, false);
            _BurnInProtection = properties.getBoolean(PROPERTY_BURN_IN_PROTECTION, false);
        }

        /**
         * The system calls this about once a minute in ambient mode; it only requests a redraw.
         */
        @Override
        public void onTimeTick() {
            super.onTimeTick();
            invalidate();
        }

        /**
         * Resets _Time to the zone carried by the broadcast and reloads the current time, so a
         * zone change shows at once instead of waiting for the face to be hidden and shown again.
         */
        final BroadcastReceiver _TimeZoneReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                try {
                    _Time.clear(intent.getStringExtra(Intent.EXTRA_TIMEZONE));
                    _Time.setToNow();
                } catch (Exception ex){
                    Log.e(Constants.AppName, ex.getMessage());
                }
            }
        };


        /**
         * On leaving ambient mode the phone is asked for a fresh battery level, because the scales
         * are only drawn outside ambient mode or in Full mode. The redraw, the timer reset and the
         * sensor switch follow because all three depend on the new mode.
         */
        @Override
        public void onAmbientModeChanged(boolean inAmbientMode) {
            super.onAmbientModeChanged(inAmbientMode);

            if (_LowBitAmbient && !inAmbientMode) {

            }

            if (!inAmbientMode)
            {
                try {
                    WearableCommunicationService.getDefault(_Context).sendMessage(MessagesNames.PhoneBatteryLevelRequest, mGoogleApiClient);
                } catch (Exception ex){
                    Log.e(Constants.AppName, ex.getMessage());
                }
            }

            invalidate();

            updateTimer();

            switchSensors();
        }

        /**
         * Reads the sticky battery broadcast by registering a null receiver, which returns the
         * last broadcast without subscribing. It runs on every frame that shows the battery
         * scales.
         */
        private void refreshWatchBatteryStateInfo(){

            try {
                IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
                Intent batteryStatus = _Context.registerReceiver(null, ifilter);

                int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
                int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);

                // This stores a fraction, like the phone level: level 45 with scale 100 gives
                // 0.45.
                _WatchBatteryLevel = (float) level / scale;
            }catch (Exception ex){
                Log.e(Constants.AppName, ex.getMessage());
            }
        }

        /**
         * Watch battery fraction drawn by onDraw; refreshWatchBatteryStateInfo replaces it before
         * each use.
         */
        float _WatchBatteryLevel = 100.0f;

        /**
         * Each frame reloads the time, rebuilds the scaled and composite bitmaps if needed,
         * computes the hand angles and clears to black. It then draws either the simple ambient
         * face (Analog lines or Digital text) or the bitmap face in its day or night variant, with
         * date, hands, compass highlight and battery scales. Any exception is logged, and the
         * frame keeps whatever was drawn before it.
         */
        @Override
        public void onDraw(Canvas canvas, Rect bounds) {
            try {

                _Time.setToNow();

                int width = bounds.width();
                int height = bounds.height();

                float centerX = width / 2.0f;
                float centerY = height / 2.0f;

                // With the bezel shown, the dial area shrinks by this factor so it sits inside the
                // bezel; 1.0 leaves it at full size.
                float bezelCoeff;

                //noinspection ConstantConditions
                if (_Settings.isShowBezel())
                    bezelCoeff = 1.4f;
                else
                    bezelCoeff = 1.0f;

                // The whole frame is drawn under the lock, so settingsChanged cannot clear the
                // cache partway through a draw.
                synchronized (_BitmapReloadLocker) {
                    // Rebuilds only when nothing is cached yet, when the cache was cleared, or
                    // when the canvas size changed.
                    if (_ScaledBackground == null || _ScaledBackground.getWidth() != width || _ScaledBackground.getHeight() != height) {

                        // The factors map source pixels to screen pixels, using the day background
                        // as the reference, so every asset keeps its size relative to it. Example:
                        // a 400-pixel-wide background on a 320-pixel screen gives 1.25, so each
                        // asset is drawn at 80 percent.
                        float widthScaleFactor = (float) _Background1.getWidth() / width;
                        float heightScaleFactor = (float) _Background1.getHeight() / height;

                        // Dial elements shrink to fit inside the bezel; the bezel and its overlays fill the screen
                        float innerWidthScaleFactor = widthScaleFactor;
                        // With the bezel on, 1.25 becomes 1.75 and the dial assets shrink to about
                        // 57 percent of source size. The bezel-level assets below still use the
                        // outer factors.
                        float innerHeightScaleFactor = heightScaleFactor;
                        if (_Settings.isShowBezel()) {
                            innerWidthScaleFactor *= bezelCoeff;
                            innerHeightScaleFactor *= bezelCoeff;
                        }
                        Bitmap background;
                        // Any background mode other than Variant1 uses the second background.
                        if (_Settings.getBackgroundMode().equals(BackgroundMode.Variant1)){
                            background = _Background1;
                        } else {
                            background = _Background2;
                        }
                        _ScaledBackground = Bitmap.createScaledBitmap(background, (int) (background.getWidth() / innerWidthScaleFactor),
                                (int) (background.getHeight() / innerHeightScaleFactor), true);

                        _ScaledHoursHand = Bitmap.createScaledBitmap(_HoursHand, (int) (_HoursHand.getWidth() / innerWidthScaleFactor),
                                (int) (_HoursHand.getHeight() / innerHeightScaleFactor), true);

                        _ScaledMinutesHand = Bitmap.createScaledBitmap(_MinutesHand, (int) (_MinutesHand.getWidth() / innerWidthScaleFactor),
                                (int) (_MinutesHand.getHeight() / innerHeightScaleFactor), true);

                        _ScaledSecondsHand = Bitmap.createScaledBitmap(_SecondsHand, (int) (_SecondsHand.getWidth() / innerWidthScaleFactor),
                                (int) (_SecondsHand.getHeight() / innerHeightScaleFactor), true);



                        _ScaledNightBackground = Bitmap.createScaledBitmap(_NightBackground, (int) (_NightBackground.getWidth() / innerWidthScaleFactor),
                                (int) (_NightBackground.getHeight() / innerHeightScaleFactor), true);

                        _ScaledNightHoursHand = Bitmap.createScaledBitmap(_NightHoursHand, (int) (_NightHoursHand.getWidth() / innerWidthScaleFactor),
                                (int) (_NightHoursHand.getHeight() / innerHeightScaleFactor), true);

                        _ScaledNightMinutesHand = Bitmap.createScaledBitmap(_NightMinutesHand, (int) (_NightMinutesHand.getWidth() / innerWidthScaleFactor),
                                (int) (_NightMinutesHand.getHeight() / innerHeightScaleFactor), true);

                        _ScaledNightSecondsHand = Bitmap.createScaledBitmap(_NightSecondsHand, (int) (_NightSecondsHand.getWidth() / innerWidthScaleFactor),
                                (int) (_NightSecondsHand.getHeight() / innerHeightScaleFactor), true);



                        _ScaledDateWindow = Bitmap.createScaledBitmap(_DateWindow,
                                (int) (_DateWindow.getWidth() / innerWidthScaleFactor),
                                (int) (_DateWindow.getHeight() / innerHeightScaleFactor), true);

                        for (int i = 0; i < 31; i++) {
                            _ScaledDates[i] = Bitmap.createScaledBitmap(_Dates[i], (int) (_Dates[i].getWidth() / innerWidthScaleFactor),
                                    (int) (_Dates[i].getHeight() / innerHeightScaleFactor), true);
                        }

                        // The bezel, the blink and the battery scales use the outer factors
                        // because they span the full screen rather than the dial.
                        _ScaledBezel = Bitmap.createScaledBitmap(_Bezel, (int) (_Bezel.getWidth() / widthScaleFactor),
                                (int) (_Bezel.getHeight() / heightScaleFactor), true);

                        _ScaledNightBezel = Bitmap.createScaledBitmap(_NightBezel, (int) (_NightBezel.getWidth() / widthScaleFactor),
                                (int) (_NightBezel.getHeight() / heightScaleFactor), true);

                        _ScaledBlink = Bitmap.createScaledBitmap(_Blink, (int) (_Blink.getWidth() / widthScaleFactor),
                                (int) (_Blink.getHeight() / heightScaleFactor), true);

                        _ScaledBottomRightScale = Bitmap.createScaledBitmap(_BottomRightScale,
                                (int) (_BottomRightScale.getWidth() / widthScaleFactor),
                                (int) (_BottomRightScale.getHeight() / heightScaleFactor), true);

                        _ScaledBottomLeftScale = Bitmap.createScaledBitmap(_BottomLeftScale,
                                (int) (_BottomLeftScale.getWidth() / widthScaleFactor),
                                (int) (_BottomLeftScale.getHeight() / heightScaleFactor), true);

                        // Bakes the centred dial background, the bezel and the empty date window
                        // into one screen-sized bitmap, so a frame draws the background with a
                        // single call.
                        Bitmap bitmapOverlay = Bitmap.createBitmap(width, height, _ScaledBackground.getConfig());
                        Canvas canvasOverlay = new Canvas(bitmapOverlay);

                        canvasOverlay.drawBitmap(_ScaledBackground, (width / 2f) - (_ScaledBackground.getWidth() / 2f), (height / 2f) - (_ScaledBackground.getHeight() / 2f), _InteractiveModePaint);
                        if (_Settings.isShowBezel())
                        {
                            canvasOverlay.drawBitmap(_ScaledBezel, 0, 0, _InteractiveModePaint);
                        }

                        // The window sits right of centre, offset by 2.75 times its own width. The
                        // per-frame day digit uses the same x offset, so it lands inside the
                        // window.
                        if (_Settings.isShowDate())
                            canvasOverlay.drawBitmap(_ScaledDateWindow, centerX + _ScaledDateWindow.getWidth() * 2.75f, centerY - _ScaledDateWindow.getHeight() / 2.3f, _InteractiveModePaint);

                        // The scaled source is dropped here; the next rebuild starts again from
                        // _Background1 or _Background2.
                        _ScaledBackground = bitmapOverlay;

                        // The same composite for the night variant, without a date window because
                        // the date is not drawn in night ambient mode.
                        bitmapOverlay = Bitmap.createBitmap(width, height, _ScaledNightBackground.getConfig());
                        canvasOverlay = new Canvas(bitmapOverlay);

                        canvasOverlay.drawBitmap(_ScaledNightBackground, (width / 2f) - (_ScaledNightBackground.getWidth() / 2f), (height / 2f) - (_ScaledNightBackground.getHeight() / 2f), _InteractiveModePaint);

                        if (_Settings.isShowBezel())
                        {
                            canvasOverlay.drawBitmap(_ScaledNightBezel, centerX - (_ScaledNightBezel.getWidth() / 2.0f), (_ScaledNightBezel.getHeight() / 2.8648648f), _InteractiveModePaint);
                        }

                        _ScaledNightBackground = bitmapOverlay;
                    }

                    float secRot;
                    // _SecondPhase counts milliseconds since the shown second began, and it is
                    // reset when the second changes.
                    int currentSecond = _Time.second;

                    if (_LastSecond != currentSecond)
                    {
                        _SecondPhase = 0;
                    }

                    // Sub-second sweep of the seconds hand, stepped by SecondsDiscretization milliseconds
                    float mult = _SecondPhase / SecondsDiscretization;

                    // Each whole second gives 6 degrees, and the sweep adds 1.08 degrees for each
                    // whole SecondsDiscretization step in _SecondPhase. Example at 100 ms updates:
                    // second 15 with phase 400 gives mult 2.22, truncated to 2, so the angle is 90
                    // + 2.16 = 92.16 degrees.
                    secRot = (_Time.second / 30f) * 180f + ((6 * SecondsDiscretization) * (long)mult) / 1000.0f;

                    // The phase grows by one redraw interval per frame, so it tracks real time
                    // only while frames arrive at that rate.
                    _SecondPhase += INTERACTIVE_UPDATE_RATE_MS;
                    _LastSecond = currentSecond;


                    // 6 degrees per minute plus the current second's share, so 15:30:00 gives 180.
                    float minRot = ((_Time.minute + (_Time.second / 60f)) / 30f) * 180f;
                    // 30 degrees per hour on the 0 to 23 hour, so 15:30 gives 465, which rotate
                    // treats the same as 105.
                    float hrRot = ((_Time.hour + (_Time.minute / 60f) + (_Time.second / 3600f)) / 6f) * 180f;

                    canvas.drawRect(0, 0, width, height, _AmbientBackgroundPaint);

                    boolean inAmbientMode = isInAmbientMode();


                    // Ambient modes other than Full and Night get the plain black face. Analog and
                    // Digital draw on it, and any other mode leaves it blank.
                    if (inAmbientMode && !_Settings.getAmbientModeWatchFace().equals(AmbientModes.Full) && !_Settings.getAmbientModeWatchFace().equals(AmbientModes.Night)) {

                        if (_Settings.getAmbientModeWatchFace().equals(AmbientModes.Analog)) {

                            _AmbientMinutePaint.setAntiAlias(!_LowBitAmbient);
                            _AmbientHourPaint.setAntiAlias(!_LowBitAmbient);

                            float length = centerX - 40;

                            minRot = ((float) Math.PI * minRot) / 180f;
                            float x2 = (float) Math.sin(minRot) * length;
                            float y2 = (float) -Math.cos(minRot) * length;

                            canvas.drawLine(centerX, centerY, centerX + x2, centerY + y2, _AmbientMinutePaint);

                            length = centerX - 80;
                            hrRot = ((float) Math.PI * hrRot) / 180f;
                            x2 = (float) Math.sin(hrRot) * length;
                            y2 = (float) -Math.cos(hrRot) * length;

                            canvas.drawLine(centerX, centerY, centerX + x2, centerY + y2, _AmbientHourPaint);
                        }
                        else if (_Settings.getAmbientModeWatchFace().equals(AmbientModes.Digital)) {
                            String ampm = "AM";
                            int h = _Time.hour;
                            int m = _Time.minute;

                            // A 12-hour clock maps 0 to 12 AM, 12 to 12 PM and 13 to 1 PM; a
                            // 24-hour clock drops the suffix.
                            if (!DateFormat.is24HourFormat(_Context)) {
                                if (h >= 12) {
                                    ampm = "PM";
                                }
                                if (h > 12) {
                                    h -= 12;
                                } else if (h == 0) {
                                    h = 12;
                                }
                            } else
                                ampm = "";

                            // Minutes are zero padded, so five past nine shows as 9:05AM, with no
                            // space before the suffix.
                            String time = String.valueOf(h) + ":" + String.format("%02d", m) + ampm;
                            Rect bnds = new Rect();
                            _AmbientTextPaint.getTextBounds(time, 0, time.length(), bnds);
                            // Centres the text: x backs off half the measured width, and y adds
                            // half the height because drawText places the baseline at y.
                            int x = (int) centerX - (bnds.width() / 2);
                            int y = (int) centerY + (bnds.height() / 2);

                            canvas.drawText(time, x, y, _AmbientTextPaint);
                        }


                    } else {

                        // Set again on every frame because the low-bit state can change after
                        // onCreate.
                        _InteractiveModePaint.setAntiAlias(!_LowBitAmbient);

                        Bitmap backBitmap;
                        Bitmap hrBitmap;
                        Bitmap minBitmap;
                        Bitmap secBitmap;

                        // This branch is reached in ambient mode only for Full and Night, so it
                        // picks the night bitmaps for Night and the day bitmaps otherwise.
                        if (isInAmbientMode() && !_Settings.getAmbientModeWatchFace().equals(AmbientModes.Full))
                        {
                            backBitmap = _ScaledNightBackground;
                            hrBitmap = _ScaledNightHoursHand;
                            minBitmap = _ScaledNightMinutesHand;
                            secBitmap = _ScaledNightSecondsHand;
                        } else {
                            backBitmap = _ScaledBackground;
                            hrBitmap = _ScaledHoursHand;
                            minBitmap = _ScaledMinutesHand;
                            secBitmap = _ScaledSecondsHand;
                        }

                        canvas.drawBitmap(backBitmap, 0, 0, _InteractiveModePaint);

                        // The day digit shows outside ambient mode or in Full mode; monthDay runs
                        // from 1 to 31, matching indexes 0 to 30.
                        if ((!isInAmbientMode() || _Settings.getAmbientModeWatchFace().equals(AmbientModes.Full)) && _Settings.isShowDate()) {

                            Bitmap dateBitmap = _ScaledDates[_Time.monthDay - 1];

                            canvas.drawBitmap(dateBitmap, centerX + _ScaledDateWindow.getWidth() * 2.75f, centerY - (_ScaledDateWindow.getHeight() / 2f), _InteractiveModePaint);
                        }


                        // Each hand rotates about the screen centre. The divisor on its height
                        // sets which row of the image falls on the centre, so the hand turns about
                        // that row.
                        canvas.save();
                        canvas.rotate(hrRot, centerX, centerY);
                        canvas.drawBitmap(hrBitmap, centerX - (hrBitmap.getWidth() / 2f),
                                centerY - (hrBitmap.getHeight() / 1.1637931f), _InteractiveModePaint);
                        canvas.restore();

                        canvas.save();
                        canvas.rotate(minRot, centerX, centerY);
                        canvas.drawBitmap(minBitmap, centerX - (minBitmap.getWidth() / 2f),
                                centerY - (minBitmap.getHeight() / 1.0963856f), _InteractiveModePaint);
                        canvas.restore();

                        canvas.save();
                        canvas.rotate(secRot, centerX, centerY);
                        canvas.drawBitmap(secBitmap, centerX - (secBitmap.getWidth() / 2f),
                                centerY - (secBitmap.getHeight() / 1.3246753f), _InteractiveModePaint);
                        canvas.restore();


                        if (!isInAmbientMode()) {

                            // The compass highlight needs both the bezel and the blink setting.
                            if (_Settings.isShowBezel() && _Settings.isShowBlink()) {

                                // Ease the highlight toward the compass heading along the shorter arc
                                float d = Math.abs(mCompassPositionDegree - mCompassDegree);

                                // sign is +1 or -1 for the direction of the gap; a gap over 180
                                // means the shorter way runs the other way round. Example:
                                // position 10 and heading 350 give d 340, so d becomes 20 and sign
                                // -1; the step of 16 degrees gives -6, which wraps to 354.
                                float sign = (mCompassDegree - mCompassPositionDegree) / d;

                                if (d > 180) {
                                    d = 360 - d;
                                    sign = -sign;
                                }

                                // Movement starts only once the gap exceeds 12 degrees and stops
                                // when it falls to 1 or less, so small heading jitter leaves the
                                // highlight still. Each frame closes 80 percent of the remaining
                                // gap.
                                if (d > 12) {
                                    _MoveCompass = true;
                                }

                                if (_MoveCompass) {
                                    mCompassPositionDegree += (sign * d) * 0.8f;

                                    if (mCompassPositionDegree < 0) {
                                        mCompassPositionDegree = 360 + mCompassPositionDegree;
                                    }

                                    if (d <= 1) {
                                        _MoveCompass = false;
                                    }
                                }

                                canvas.save();
                                // Rotates the highlight by the negative of the eased heading. The
                                // OVERLAY transfer mode blends it with the face already drawn
                                // beneath.
                                canvas.rotate(-mCompassPositionDegree, centerX, centerY);
                                Paint blinkPaint = new Paint();
                                blinkPaint.setDither(true);
                                blinkPaint.setAntiAlias(true);
                                blinkPaint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.OVERLAY));
                                canvas.drawBitmap(_ScaledBlink, 0, 0, blinkPaint);
                                canvas.restore();
                            }
                        }


                        if (_Settings.isShowBatteriesLevels() && (!isInAmbientMode() || _Settings.getAmbientModeWatchFace().equals(AmbientModes.Full))) {

                            // The watch level is read again on every such frame; the phone level
                            // is whatever processDataItem last stored.
                            refreshWatchBatteryStateInfo();

                            if (_Settings.isShowBezel()) {
                                // Each bezel scale is revealed by a wedge clip proportional to the battery level
                                float angle;

                                // The clip is a triangle from the bottom centre up to the centre
                                // and out along a ray turned from straight down toward the left by
                                // 5.2 + 79.2 times the level, in degrees. The ray ends ten radii
                                // away, so the wedge reaches past the screen edge. Example: level
                                // 0.5 gives 44.8 degrees.
                                angle = (float) Math.toRadians(79.200005f * _WatchBatteryLevel + 5.2f);
                                Path path = new Path();
                                path.setLastPoint(centerX, height);
                                path.lineTo(centerX, centerY);
                                float cornerX = centerX * (float) Math.cos(Math.PI / 2.0 + angle) * 10.0f + centerX;
                                float cornerY = centerY * (float) Math.sin(Math.PI / 2.0 + angle) * 10.0f + centerY;
                                path.lineTo(cornerX, cornerY);
                                path.lineTo(centerX, height);
                                canvas.save();
                                canvas.clipPath(path);
                                float left = _ScaledBottomLeftScale.getWidth() / 9.941176f;
                                float top = _ScaledBottomLeftScale.getHeight() * 1.3f;

                                canvas.drawBitmap(_ScaledBottomLeftScale, left, top, _InteractiveModePaint);
                                canvas.restore();

                                // Mirror of the watch wedge for the phone: the negative angle
                                // turns the ray toward the right by 5.7 + 80 times the level.
                                // Example: a full phone battery gives 85.7 degrees.
                                angle = (float) Math.toRadians(-80.0f * _PhoneBatteryLevel - 5.7f);
                                path = new Path();
                                path.setLastPoint(centerX, height);
                                path.lineTo(centerX, centerY);
                                cornerX = centerX * (float) Math.cos(Math.PI / 2.0 + angle) * 10.0f + centerX;
                                cornerY = centerY * (float) Math.sin(Math.PI / 2.0 + angle) * 10.0f + centerY;
                                path.lineTo(cornerX, cornerY);
                                path.lineTo(centerX, height);
                                canvas.save();
                                canvas.clipPath(path);
                                left = _ScaledBottomRightScale.getWidth() * 1.3f;
                                top = _ScaledBottomRightScale.getHeight() * 1.2662722f;

                                canvas.drawBitmap(_ScaledBottomRightScale, left, top, _InteractiveModePaint);
                                canvas.restore();

                            } else {
                                // Without the bezel, both arcs meet at the bottom, which is 90
                                // degrees in the canvas's clockwise angles, and each covers 180
                                // degrees at full charge. The watch arc sweeps clockwise up the
                                // left side, and the phone arc ends at the bottom after coming
                                // down the right side. Example: 0.5 spans 90 to 180 for the watch
                                // and 0 to 90 for the phone.
                                float angle = 180f * _WatchBatteryLevel;
                                canvas.drawArc(0, 0, width, height, 90, angle, false, _BatteryLevelPaint);

                                angle = 180f * _PhoneBatteryLevel;
                                canvas.drawArc(0, 0, width, height, 90 - angle, angle, false, _BatteryLevelPaint);
                            }
                        }
                    }
                }
            }catch (Exception ex){
                Log.e(Constants.AppName, ex.getMessage());
            }
        }

        /**
         * When shown, it registers the zone receiver and resets _Time to the default zone, because
         * zone changes while hidden were not received. It then resumes settings and either
         * connects or, if already connected, asks for the phone level. When hidden, it undoes each
         * of those steps and removes the data listener. switchSensors and updateTimer run last
         * because both read isVisible.
         */
        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);

            if (visible) {
                registerReceiver();
                _Time.clear(TimeZone.getDefault().getID());
                _Time.setToNow();
                _Settings.resume();

                if (!mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.connect();
                } else {
                    try {
                        WearableCommunicationService.getDefault(_Context).sendMessage(MessagesNames.PhoneBatteryLevelRequest, mGoogleApiClient);
                    }catch (Exception ex){
                        Log.e(Constants.AppName, ex.getMessage());
                    }
                }
            } else {
                unregisterReceiver();
                _Settings.pause();

                if (mGoogleApiClient.isConnected()) {
                    mGoogleApiClient.disconnect();
                }

                // Removed on hiding; onConnected adds it again on the next connection.
                Wearable.DataApi.removeListener(mGoogleApiClient, this);
            }

            switchSensors();

            updateTimer();
        }

        /**
         * Each tick redraws and schedules the next one at the next multiple of
         * INTERACTIVE_UPDATE_RATE_MS on the wall clock. Example at 180 ms: at time 1000 the
         * remainder is 100, so the next tick waits 80 ms and lands on 1080.
         */
        final Handler _UpdateTimeHandler = new Handler() {
            @Override
            public void handleMessage(Message message) {
                switch (message.what) {
                    case MSG_UPDATE_TIME:
                        invalidate();
                        if (shouldTimerBeRunning()) {
                            long timeMs = System.currentTimeMillis();
                            long delayMs = INTERACTIVE_UPDATE_RATE_MS
                                    - (timeMs % INTERACTIVE_UPDATE_RATE_MS);
                            _UpdateTimeHandler.sendEmptyMessageDelayed(MSG_UPDATE_TIME, delayMs);
                        }
                        break;
                }
            }
        };

        /**
         * The second shown on the previous frame; a change resets _SecondPhase.
         */
        int _LastSecond;
        float _SecondPhase = 0;
        /**
         * Set while the compass highlight is easing toward the heading, with the thresholds
         * applied in onDraw.
         */
        boolean _MoveCompass = false;

        /**
         * Clears the cached bitmaps so the next onDraw rebuilds them with the new bezel, date and
         * background settings. It then adjusts the redraw rate and the sensors for the blink
         * setting.
         */
        @Override
        public void settingsChanged(Settings settings) {

            synchronized (_BitmapReloadLocker) {
                _ScaledBackground = null;
            }

            //noinspection ConstantConditions
            if (_Settings.isShowBlink())
                INTERACTIVE_UPDATE_RATE_MS = 100;
            else
                INTERACTIVE_UPDATE_RATE_MS = SecondsDiscretization;

            switchSensors();
        }

        /**
         * Adds the data listener first so later updates are not missed, then reads the stored
         * phone battery item and sends a fresh request.
         */
        @Override
        public void onConnected(Bundle bundle) {

            Wearable.DataApi.addListener(mGoogleApiClient, this);

            // Queries the stored items on the phone battery path; the callback uses only the first
            // item returned.
            PendingResult<DataItemBuffer> results = Wearable.DataApi.getDataItems(mGoogleApiClient, Uri.parse("wear:" + DataItemsPaths.PhoneBatteryLevel));

            results.setResultCallback(new ResultCallback<DataItemBuffer>() {
                @Override
                public void onResult(DataItemBuffer dataItems) {
                    // The phone level last put on the data layer is drawn until the phone answers
                    // the request below. The buffer is released in every case.
                    if (dataItems.getCount() != 0) {
                        DataItem item = dataItems.get(0);
                        processDataItem(item);
                    }

                    dataItems.release();
                }
            });

            try{
                WearableCommunicationService.getDefault(_Context).sendMessage(MessagesNames.PhoneBatteryLevelRequest, mGoogleApiClient);
            }catch (Exception ex){
                Log.e(Constants.AppName, ex.getMessage());
            }
        }

        /**
         * Phone battery fraction, where 1.0 draws a full scale; it stays at 1.0 until a data item
         * arrives.
         */
        float _PhoneBatteryLevel = 1.0f;

        /**
         * Takes a float from the value key of items on the phone battery path. Null items, items
         * on other paths and items without the key leave the level unchanged.
         */
        void processDataItem(DataItem dataItem) {

            if (dataItem != null) {
                String path = dataItem.getUri().getPath();

                if (path.equals(DataItemsPaths.PhoneBatteryLevel)) {

                    try {
                        DataMap map = DataMapItem.fromDataItem(dataItem).getDataMap();

                        if (map.containsKey("value")) {
                            _PhoneBatteryLevel = map.getFloat("value");
                        }
                    }catch (Exception ex){
                        Log.e(Constants.AppName, ex.getMessage());
                    }
                }
            }
        }

        @Override
        public void onConnectionSuspended(int i) {

        }

        /**
         * Only changed items update the level; deletions are ignored, so the last level stays on
         * screen.
         */
        @Override
        public void onDataChanged(DataEventBuffer dataEventBuffer) {

            for (DataEvent event : dataEventBuffer) {
                if (event.getType() == DataEvent.TYPE_CHANGED) {

                    DataItem dataItem = event.getDataItem();

                    if (dataItem != null) {
                        processDataItem(dataItem);
                    }
                } else if (event.getType() == DataEvent.TYPE_DELETED) {

                }
            }
        }

        @Override
        public void onConnectionFailed(ConnectionResult connectionResult) {

            // A failed connection is tried again when the face next becomes visible.
        }

        private SensorManager mSensorManager;
        private Sensor mAccelerometer;
        private Sensor mMagnetometer;

        /**
         * Latest reading from each sensor; the flags record that each sensor has reported at least
         * once.
         */
        private float[] mLastAccelerometer = new float[3];
        private float[] mLastMagnetometer = new float[3];
        private boolean mLastAccelerometerSet = false;
        private boolean mLastMagnetometerSet = false;

        /**
         * The rotation matrix and the azimuth, pitch and roll output, reused on every reading.
         */
        private float[] mR = new float[9];
        private float[] mOrientation = new float[3];
        private float mCompassDegree = 0f;
        /**
         * The angle the highlight is drawn at; onDraw eases it toward mCompassDegree.
         */
        private float mCompassPositionDegree = 0f;

        /**
         * Listens only while the face is visible, the blink is shown and it is not in a dimmed
         * ambient mode; otherwise both listeners are removed.
         */
        private void switchSensors(){
            try {
                //noinspection ConstantConditions
                if ((isInAmbientMode() && !_Settings.getAmbientModeWatchFace().equals(AmbientModes.Full)) || !_Settings.isShowBlink() || !isVisible()) {
                    mSensorManager.unregisterListener(this, mAccelerometer);
                    mSensorManager.unregisterListener(this, mMagnetometer);
                } else {
                    mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_GAME);
                    mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_GAME);
                }
            }catch (Exception ex){
                Log.e(Constants.AppName, ex.getMessage());
            }
        }

        /**
         * Stores each reading and, once both sensors have reported, computes a heading in degrees.
         */
        @Override
        public void onSensorChanged(SensorEvent event) {
            try {
                if (event.sensor == mAccelerometer) {
                    System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
                    mLastAccelerometerSet = true;
                } else if (event.sensor == mMagnetometer) {
                    System.arraycopy(event.values, 0, mLastMagnetometer, 0, event.values.length);
                    mLastMagnetometerSet = true;
                }

                if (mLastAccelerometerSet && mLastMagnetometerSet) {
                    SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
                    SensorManager.getOrientation(mR, mOrientation);

                    float coefficient = 1.3f;
                    // Pitch and roll, each multiplied by 1.3, are added to the azimuth before
                    // conversion. Adding 360 and taking % 360 maps values from -360 upward into 0
                    // to 360, so -90 becomes 270.
                    float azimuthInRadians = mOrientation[0] + mOrientation[1] * coefficient + mOrientation[2] * coefficient;
                    mCompassDegree = (float) (Math.toDegrees(azimuthInRadians) + 360) % 360;
                }
            }catch (Exception ex){
                Log.e(Constants.AppName, ex.toString());
            }
        }

        @Override
        public void onAccuracyChanged(Sensor sensor, int i) {

        }
    }


}
