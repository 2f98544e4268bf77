package ru.cybenia.kgbwatchface;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.wearable.Wearable;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSystemClock;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start example, left out of the default test run: it does the Wear OS host's part. It starts
 * the watch face, saves one frame as a PNG, then opens the settings screen as the watch-face picker
 * would and prints its rows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() throws Exception {
        Wearable.reset();
        // Robolectric's clock starts at 1970: set it to the wall-clock time, so the hands show now (UTC).
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis()));
        KgbWatchFaceService service = Robolectric.setupService(KgbWatchFaceService.class);
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(null);
        engine.setFrameSize(320, 320);
        engine.onVisibilityChanged(true);
        shadowOf(Looper.getMainLooper()).idle();
        engine.invalidate();

        File frame = new File("target/watchface-frame.png");
        try (FileOutputStream out = new FileOutputStream(frame)) {
            engine.getFrame().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Watch face frame: " + frame.getAbsolutePath());

        Intent intent = new Intent("ru.cybenia.kgbwatchface.CONFIG").setClass(service, ConfigActivity.class);
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
        ListView list = activity.findViewById(R.id.listSettings);
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            TextView caption = list.getAdapter().getView(i, null, list).findViewById(R.id.textCaption);
            System.out.println("Settings row: " + caption.getText());
        }
    }
}
