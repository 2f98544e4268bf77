/*
 * Drives the watch-face engine through the calls the host makes (onCreate, setFrameSize,
 * visibility and ambient changes, onTimeTick, invalidate) and checks pixels of the frames it
 * draws. Points are named by clock angle and radius from the 160,160 centre of the 320×320 frame.
 * Expected colours are read from the same drawables and matched within 12 per channel. The clock,
 * the settings and purchase items, battery broadcasts, sensor events and the phone's level are set
 * by the test around start, which builds the engine.
 */
package ru.cybenia.kgbwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cybenia.commonlib.TestHost.idle;
import static ru.cybenia.commonlib.TestHost.put;
import static ru.cybenia.commonlib.TestHost.putPurchase;
import static ru.cybenia.commonlib.TestHost.waitFor;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Paint;
import android.hardware.Sensor;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.BatteryManager;
import android.os.Looper;
import android.provider.Settings.System;
import android.support.wearable.watchface.CanvasWatchFaceService;

import com.google.android.gms.wearable.PairedPhone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.ShadowSystem;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

import ru.cybenia.commonlib.AmbientModes;
import ru.cybenia.commonlib.BackgroundMode;
import ru.cybenia.commonlib.DataItemsPaths;
import ru.cybenia.commonlib.DisplaySettings;
import ru.cybenia.commonlib.Encoder;
import ru.cybenia.commonlib.TestHost;

/** The watch face's jobs, driven as the Wear OS host drives the engine, read from the drawn frames. */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "ru.cybenia.kgbwatchface")
public class KgbWatchFaceServiceTest {
    static final String BEZEL = DisplaySettings.OptionName + "/" + DisplaySettings.ShowBezel;
    static final String BLINK = DisplaySettings.OptionName + "/" + DisplaySettings.ShowBlink;
    static final String DATE = DisplaySettings.OptionName + "/" + DisplaySettings.ShowDate;
    static final String LEVELS = DisplaySettings.OptionName + "/" + DisplaySettings.ShowBatteriesLevels;
    /**
     * The path that the paired phone receives when the face asks for its battery level.
     */
    static final String BATTERY_REQUEST = "/kgbwatchface/get_phone_battery_level/";

    KgbWatchFaceService service;
    CanvasWatchFaceService.Engine engine;
    SensorManager sensors;

    @Before
    public void setUp() {
        TestHost.reset();
        service = Robolectric.setupService(KgbWatchFaceService.class);
        sensors = (SensorManager) service.getSystemService(Context.SENSOR_SERVICE);
        // 10:10:30 on 1 January 1970, UTC, which the hand angles in these tests assume.
        setTime(0, 10, 10, 30);
    }

    /** Sets the clock to the given day of January 1970 and time, in UTC. */
    static void setTime(int day, int hour, int minute, int second) {
        // Example: day 14 at 10:10:30 gives ((14·24+10)·60+10)·60000 + 30000 = 1,246,230,000 ms.
        // The clock is moved by the difference from its current time.
        long target = ((day * 24L + hour) * 60 + minute) * 60_000L + second * 1000L;
        ShadowSystemClock.advanceBy(Duration.ofMillis(target - ShadowSystem.currentTimeMillis()));
    }

    void start(String... settings) {
        if (settings.length > 0) {
            // Settings are put before the engine exists, so it can read them when it is created;
            // with no arguments nothing is put.
            put(DataItemsPaths.Settings, settings);
        }
        engine = service.onCreateEngine();
        engine.onCreate(null);
        // invalidate draws nothing until a frame size is set.
        engine.setFrameSize(320, 320);
        idle();
    }

    void setWatchBattery(int percent) {
        // The broadcast is sticky, so a receiver that the face registers later still gets this
        // level: 50 on a scale of 100.
        service.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, percent).putExtra(BatteryManager.EXTRA_SCALE, 100));
    }

    /** The frame's pixel at a clock angle (degrees clockwise from 12) and a radius from the centre. */
    int at(double clockDegrees, double radius) {
        double a = Math.toRadians(clockDegrees);
        // Screen y grows downward, so the cosine is subtracted; for example, 90° at radius 140 is
        // pixel (300, 160).
        return engine.getFrame().getPixel((int) Math.round(160 + radius * Math.sin(a)), (int) Math.round(160 - radius * Math.cos(a)));
    }

    int frameAt(double clockDegrees, double radius) {
        // Draws a fresh frame before reading it, where at reads the last frame drawn.
        engine.invalidate();
        return at(clockDegrees, radius);
    }

    /** The colour in the middle of a drawable, as the art gives it. */
    int art(int drawableId) {
        return art(drawableId, 2);
    }

    /** The colour of a drawable on its vertical middle line, 1/fraction of its height from the top. */
    int art(int drawableId, int fraction) {
        android.graphics.Bitmap bitmap = BitmapFactory.decodeResource(service.getResources(), drawableId);
        // fraction 2 samples the centre; 20 samples near the top edge, which is where the bezel
        // art is checked.
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / fraction);
    }

    static boolean near(int color, int expected) {
        return Math.abs(Color.red(color) - Color.red(expected)) < 12
                && Math.abs(Color.green(color) - Color.green(expected)) < 12
                && Math.abs(Color.blue(color) - Color.blue(expected)) < 12;
    }

    static void assertNear(int expected, int color) {
        assertTrue(String.format("expected %08x, got %08x", expected, color), near(color, expected));
    }

    @Test
    public void interactiveFaceDrawsBackgroundHandsAndBezelBySettings() {
        start(BEZEL, "off", BLINK, "off", BackgroundMode.OptionName, BackgroundMode.Variant2);
        // 10:10:30: hour hand at 305°, minute hand at 63°, seconds hand straight down.
        assertNear(art(R.drawable.background2), frameAt(225, 140));
        // 305° is 10 h × 30° plus 10.5 min × 0.5°; the minute hand's 63° is 10 min × 6° plus 30 s
        // × 0.1°.
        assertNear(art(R.drawable.hours_hand), at(305, 60));
        assertNear(art(R.drawable.minutes_hand), at(63, 100));
        assertNear(art(R.drawable.seconds_hand), at(180, 100));

        put(DataItemsPaths.Settings, BEZEL, "on", BackgroundMode.OptionName, BackgroundMode.Variant1);
        // With the bezel on, both radii 140 and 120 at 225° fall on the bezel, while the
        // background shows again at 100.
        assertNear(art(R.drawable.bezel, 20), frameAt(225, 140));
        assertNear(art(R.drawable.bezel, 20), at(225, 120));
        assertNear(art(R.drawable.background), at(225, 100));
    }

    @Test
    public void premiumOverlaysShowOnlyWithAValidPurchase() {
        // Day 14 is 15 January, the date that date15 shows.
        setTime(14, 10, 10, 30);
        setWatchBattery(50);
        // Premium items asked on without a purchase are refused.
        start(BLINK, "off", DATE, "on", LEVELS, "on");
        engine.invalidate();
        // Without a purchase neither the date nor the battery scales show.
        assertFalse(near(at(88, 56), art(R.drawable.date15)));
        assertFalse(near(at(210, 80), art(R.drawable.bottom_left_scale)));

        putPurchase("watch-1", Encoder.Encode("watch-1"));
        // The items are put again once the purchase matches, since they were refused without it.
        put(DataItemsPaths.Settings, BLINK, "off", DATE, "on", LEVELS, "on");
        engine.invalidate();
        assertNear(art(R.drawable.date15), at(88, 56));
        // The watch at 50% shows its scale through a 44.8° wedge from straight down; the phone,
        // still at its first level of 1, through 85.7°.
        assertNear(art(R.drawable.bottom_left_scale), at(210, 80));
        // 240° lies past the watch's wedge, which runs from 180° to 224.8°.
        assertFalse(near(at(240, 80), art(R.drawable.bottom_left_scale)));
        // The phone's wedge runs the other way from straight down, from 180° to 94.3°, so 120° is
        // inside it.
        assertNear(art(R.drawable.bottom_right_scale), at(120, 80));
    }

    /**
     * Set by startWithCompass and named in the events that face sends.
     */
    Sensor accelerometer, magnetometer;

    /** Starts the face visible with both compass sensors present and bezel and blink on. */
    ShadowSensorManager startWithCompass() {
        ShadowSensorManager shadowSensors = shadowOf(sensors);
        accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        magnetometer = ShadowSensor.newInstance(Sensor.TYPE_MAGNETIC_FIELD);
        // Both sensors exist before start, so the engine can find and register them.
        shadowSensors.addSensor(accelerometer);
        shadowSensors.addSensor(magnetometer);
        start();
        // Becoming visible is what registers the sensor listeners.
        engine.onVisibilityChanged(true);
        idle();
        return shadowSensors;
    }

    /** Readings of the watch lying flat with its top toward the given heading (degrees from north). */
    void face(ShadowSensorManager shadowSensors, double heading) {
        double a = Math.toRadians(heading);
        // Gravity along z alone reads as lying flat, face up. The field's horizontal part turns
        // with the heading: (0, 30) at 0° and (-30, 0) at 90°.
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(accelerometer).setValues(new float[]{0, 0, 9.81f}).build());
        shadowSensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                .setSensor(magnetometer).setValues(new float[]{(float) (-30 * Math.sin(a)), (float) (30 * Math.cos(a)), -40}).build());
    }

    @Test
    public void compassReadingsTurnTheHighlight() {
        ShadowSensorManager shadowSensors = startWithCompass();
        assertTrue(shadowSensors.hasListener((SensorEventListener) engine, accelerometer));
        assertTrue(shadowSensors.hasListener((SensorEventListener) engine, magnetometer));
        int plainBezel = frameAt(90, 140);
        // The highlight starts at 12 o'clock, so the bezel there differs from the bezel at 3
        // o'clock.
        assertFalse(near(at(0, 140), plainBezel));

        // Facing east, the highlight eases round to 9 o'clock.
        face(shadowSensors, 90);
        // Five frames let the eased highlight settle close to its target.
        for (int i = 0; i < 5; i++) {
            engine.invalidate();
        }
        assertNear(plainBezel, at(0, 140));
        // Facing east puts the highlight at 270°, and 12 o'clock now shows plain bezel.
        assertFalse(near(at(270, 140), plainBezel));

        engine.onVisibilityChanged(false);
        assertFalse(shadowSensors.hasListener((SensorEventListener) engine, accelerometer));
    }

    @Test
    public void compassHighlightEasesAcrossNorth() {
        ShadowSensorManager shadowSensors = startWithCompass();
        int plainBezel = frameAt(90, 140);
        // From 0 toward a heading of 300 the short way is through north: the first frame covers
        // 80% of the 60° gap, so the highlight stands at 312°, drawn turned 48° clockwise.
        face(shadowSensors, 300);
        // A single frame, so only one easing step is taken.
        engine.invalidate();
        assertFalse(near(at(48, 140), plainBezel));
        assertNear(plainBezel, at(312, 140));
    }

    @Test
    public void ambientModeFollowsTheAmbientSetting() {
        start(AmbientModes.OptionName, AmbientModes.Full);
        engine.onAmbientModeChanged(true);
        assertNear(art(R.drawable.background), at(225, 60));

        put(DataItemsPaths.Settings, AmbientModes.OptionName, AmbientModes.Analog);
        // Analog ambient draws a black dial and grey hands, rgb(200,200,200), at the minute and
        // hour angles.
        assertNear(Color.BLACK, frameAt(225, 60));
        assertNear(Color.rgb(200, 200, 200), at(63, 60));
        assertNear(Color.rgb(200, 200, 200), at(305, 40));

        put(DataItemsPaths.Settings, AmbientModes.OptionName, AmbientModes.Digital);
        assertNear(Color.BLACK, frameAt(63, 60));
        // The digital ambient face has no hands, only text, so a positive text width is enough
        // here.
        assertTrue(textWidth() > 0);

        put(DataItemsPaths.Settings, AmbientModes.OptionName, AmbientModes.Night);
        // Night ambient uses the night art for the background and the hands.
        assertNear(art(R.drawable.night_background), frameAt(225, 60));
        assertNear(art(R.drawable.night_hours_hand), at(305, 40));
    }

    /** The width of the white text that the digital ambient face drew. */
    int textWidth() {
        // Starts out of range: with no white pixel, the width comes out as -1 - 320 + 1 = -320.
        int left = 320, right = -1;
        for (int x = 0; x < 320; x++) {
            for (int y = 100; y < 220; y++) {
                // Only the band y = 100 to 219 is scanned, and a red channel over 200 counts as
                // text.
                if (Color.red(engine.getFrame().getPixel(x, y)) > 200) {
                    left = Math.min(left, x);
                    right = Math.max(right, x);
                }
            }
        }
        return right - left + 1;
    }

    static int expectedWidth(String text) {
        Paint paint = new Paint();
        paint.setAntiAlias(true);
        // Measured with a 72-pixel antialiased Paint; the asserts allow 3 pixels either way
        // against the drawn width.
        paint.setTextSize(72);
        android.graphics.Rect bounds = new android.graphics.Rect();
        paint.getTextBounds(text, 0, text.length(), bounds);
        return bounds.width();
    }

    @Test
    public void digitalAmbientTimeIs12Or24HourBySystemSetting() {
        // 00:05 in 12-hour form is 12:05AM, and 13:05 is 1:05PM.
        setTime(0, 0, 5, 0);
        start(AmbientModes.OptionName, AmbientModes.Digital);
        engine.onAmbientModeChanged(true);
        assertEquals(expectedWidth("12:05AM"), textWidth(), 3);

        setTime(0, 13, 5, 0);
        engine.invalidate();
        assertEquals(expectedWidth("1:05PM"), textWidth(), 3);

        // Only a new frame follows this change, so the face reads the system's 12/24 setting when
        // it draws.
        System.putString(service.getContentResolver(), System.TIME_12_24, "24");
        engine.invalidate();
        assertEquals(expectedWidth("13:05"), textWidth(), 3);
    }

    @Test
    public void visibleFaceTicksAtTheUpdateRateAndFollowsTimeZone() {
        start(BLINK, "off");
        engine.onVisibilityChanged(true);
        idle();
        int frames = engine.getFrameCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        // About 10 frames in 1.8 s with blink off, one per 180 ms; the ±1 allows for a tick at the
        // edge of the window.
        assertEquals(10, engine.getFrameCount() - frames, 1);

        put(DataItemsPaths.Settings, BLINK, "on");
        frames = engine.getFrameCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        // With blink on, the same 1.8 s gives about 18 frames, one per 100 ms.
        assertEquals(18, engine.getFrameCount() - frames, 1);

        engine.onTimeTick();
        // onTimeTick draws one frame at once, on top of the 18.
        assertEquals(frames + 19, engine.getFrameCount(), 1);

        // 10:10 in UTC is 19:10 in Tokyo: the hour hand moves from 305° to 215°.
        service.sendBroadcast(new Intent(Intent.ACTION_TIMEZONE_CHANGED).putExtra(Intent.EXTRA_TIMEZONE, "Asia/Tokyo"));
        idle();
        assertNear(art(R.drawable.hours_hand), frameAt(215, 40));

        engine.onVisibilityChanged(false);
        frames = engine.getFrameCount();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1800));
        // While hidden, the face stops ticking and draws no frame in 1.8 s.
        assertEquals(frames, engine.getFrameCount());
    }

    @Test
    public void phoneBatteryLevelIsRequestedAndDrawn() throws Exception {
        setWatchBattery(50);
        putPurchase("watch-1", Encoder.Encode("watch-1"));
        // The level that the paired phone replies with.
        PairedPhone.getDefault().setBatteryLevel(0.25f);
        start(BEZEL, "off", BLINK, "off", LEVELS, "on");
        engine.onVisibilityChanged(true);
        // Becoming visible sends exactly one request; waitFor is needed because the request
        // reaches the phone from another thread.
        assertTrue(waitFor(() -> PairedPhone.getDefault().getReceivedPaths().size() == 1));
        assertEquals(BATTERY_REQUEST, PairedPhone.getDefault().getReceivedPaths().get(0));
        // Without the bezel the levels are arcs on the edge: at 0.25 the phone's runs from 4:30 to
        // 6 o'clock only, and the watch's, at 50%, from 6 to 9 o'clock.
        assertTrue(waitFor(() -> !near(frameAt(110, 158), 0xFF949494)));
        assertNear(0xFF949494, at(150, 158));
        assertNear(0xFF949494, at(240, 158));
        // The watch's 50% arc ends at 270°, so 300° is outside it.
        assertFalse(near(at(300, 158), 0xFF949494));

        engine.onAmbientModeChanged(true);
        // Leaving ambient mode sends a second request.
        engine.onAmbientModeChanged(false);
        assertTrue(waitFor(() -> PairedPhone.getDefault().getReceivedPaths().size() == 2));
    }
}
