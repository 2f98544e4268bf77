/*
 * Uses ConfigActivity as the watch-face picker and a person would. openTop starts it by its CONFIG
 * action, openGroup taps a group row and opens the nested screen from the intent that the tap
 * started, and rows are read back through the list adapter. Every start and every tap idles the
 * main looper, so clicks and data-layer writes are done before the asserts. Results are checked
 * through Settings.getDefault, a second Settings built later, the drawn watch-face frame and the
 * paths that the paired phone received.
 */
package ru.cybenia.kgbwatchface;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ru.cybenia.commonlib.TestHost.idle;
import static ru.cybenia.commonlib.TestHost.putPurchase;
import static ru.cybenia.commonlib.TestHost.waitFor;

import android.content.Intent;
import android.support.wearable.activity.ConfirmationActivity;
import android.support.wearable.watchface.CanvasWatchFaceService;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.wearable.PairedPhone;

import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ru.cybenia.commonlib.AmbientModes;
import ru.cybenia.commonlib.BackgroundMode;
import ru.cybenia.commonlib.Encoder;
import ru.cybenia.commonlib.Settings;
import ru.cybenia.commonlib.TestHost;

/** The settings screen's jobs, used as a person would: opened by its action, rows tapped. */
@RunWith(RobolectricTestRunner.class)
public class ConfigActivityTest {
    @Before
    public void setUp() {
        // Clears the data layer and Settings._Default, so no choice or purchase from an earlier
        // test carries over.
        TestHost.reset();
    }

    static ConfigActivity open(Intent intent) {
        // setup() takes the activity through create, start and resume before any row is read.
        ConfigActivity activity = Robolectric.buildActivity(ConfigActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    static ConfigActivity openTop() {
        return open(new Intent("ru.cybenia.kgbwatchface.CONFIG").setClass(RuntimeEnvironment.getApplication(), ConfigActivity.class));
    }

    static View row(ConfigActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listSettings);
        // A null convertView makes the adapter build a fresh row, so each read shows the adapter's
        // current state.
        return list.getAdapter().getView(position, null, list);
    }

    static String caption(ConfigActivity activity, int position) {
        return ((TextView) row(activity, position).findViewById(R.id.textCaption)).getText().toString();
    }

    static int icon(ConfigActivity activity, int position) {
        ImageView image = row(activity, position).findViewById(R.id.imageMenuItem);
        // getCreatedFromResId gives the resource that the drawable was loaded from, so icons can
        // be compared with R.drawable ids.
        return shadowOf(image.getDrawable()).getCreatedFromResId();
    }

    static void tap(ConfigActivity activity, int position) {
        ListView list = activity.findViewById(R.id.listSettings);
        // Passes the position as the id too and calls the list's item-click listener as a tap
        // would.
        list.performItemClick(row(activity, position), position, position);
        idle();
    }

    /** Taps a group row and opens the nested screen that it starts. */
    static ConfigActivity openGroup(ConfigActivity activity, int position) {
        tap(activity, position);
        return open(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void screenListsTheSettingsTreeLevelByLevel() {
        ConfigActivity top = openTop();
        assertEquals(3, ((ListView) top.findViewById(R.id.listSettings)).getAdapter().getCount());
        assertEquals("Ambient mode", caption(top, 0));
        assertEquals("Display settings", caption(top, 1));
        assertEquals("Background mode", caption(top, 2));
        assertEquals(R.drawable.ic_menu_item, icon(top, 1));

        ConfigActivity ambient = openGroup(top, 0);
        // The nested screen gets the group's id in its "path" extra.
        assertEquals("ambient_mode", ambient.getIntent().getStringExtra("path"));
        assertEquals("Analog", caption(ambient, 1));
        assertEquals(R.drawable.ic_menu_item_unchecked, icon(ambient, 1));
        assertEquals("Night", caption(ambient, 3));
        assertEquals(R.drawable.ic_menu_item_checked, icon(ambient, 3));

        ConfigActivity display = openGroup(top, 1);
        assertEquals(R.drawable.ic_menu_item_checked, icon(display, 0));
        // Show date is premium: with no purchase, its caption gets the buy note and its icon is
        // the buy icon.
        assertEquals("Show date\n(buy on Google Play)", caption(display, 2));
        assertEquals(R.drawable.menu_item_buy, icon(display, 2));
    }

    @Test
    public void switchingASettingReachesEverySettingsAndTheFace() {
        KgbWatchFaceService service = Robolectric.setupService(KgbWatchFaceService.class);
        CanvasWatchFaceService.Engine engine = service.onCreateEngine();
        engine.onCreate(null);
        engine.setFrameSize(320, 320);
        engine.onVisibilityChanged(true);
        idle();
        int variant1 = engine.getFrame().getPixel(110, 200);

        ConfigActivity top = openTop();
        ConfigActivity background = openGroup(top, 2);
        tap(background, 1);
        // Picking an entry in a one-choice group closes its screen.
        assertTrue(background.isFinishing());
        Settings settings = Settings.getDefault(top);
        assertEquals(BackgroundMode.Variant2, settings.getBackgroundMode());
        // The face draws a new frame only on invalidate, so the changed background shows at the
        // same pixel.
        engine.invalidate();
        assertTrue(variant1 != engine.getFrame().getPixel(110, 200));

        ConfigActivity display = openGroup(top, 1);
        // Row 0 is the bezel item, which was checked before the tap, so the tap turns it off.
        tap(display, 0);
        assertFalse(settings.isShowBezel());
        ConfigActivity ambient = openGroup(top, 0);
        tap(ambient, 1);

        // A Settings built afresh reads the choices back from the data layer, so the taps were put
        // there and not only kept in the shared instance. Blink, which was never tapped, stays on.
        Settings later = new Settings(service);
        idle();
        assertEquals(AmbientModes.Analog, later.getAmbientModeWatchFace());
        assertEquals(BackgroundMode.Variant2, later.getBackgroundMode());
        assertFalse(later.isShowBezel());
        assertTrue(later.isShowBlink());
    }

    @Test
    public void premiumItemAsksThePhoneToBuyUntilPurchased() throws Exception {
        String purchasePath = "/kgbwatchface/initiate_in_app_purchase/";
        // Asked at once, while the client of the new Settings is still connecting.
        Settings.getDefault(RuntimeEnvironment.getApplication()).switchSetting("display_settings/show_date");
        // waitFor runs the looper between checks, because the request reaches the phone from
        // another thread.
        assertTrue(waitFor(() -> PairedPhone.getDefault().getReceivedPaths().contains(purchasePath)));

        ConfigActivity display = openGroup(openTop(), 1);
        tap(display, 2);
        // The premium row keeps its screen open. It starts a confirmation screen that tells the
        // user to check the phone, and a second purchase request goes out.
        assertFalse(display.isFinishing());
        Intent confirmation = shadowOf(display).getNextStartedActivity();
        assertEquals(ConfirmationActivity.class.getName(), confirmation.getComponent().getClassName());
        assertEquals(display.getString(R.string.check_phone_to_buy), confirmation.getStringExtra(ConfirmationActivity.EXTRA_MESSAGE));
        assertTrue(waitFor(() -> Collections.frequency(PairedPhone.getDefault().getReceivedPaths(), purchasePath) == 2));
        Settings settings = Settings.getDefault(display);
        // Asking to buy does not switch the item on.
        assertFalse(settings.isShowDate());

        putPurchase("watch-1", Encoder.Encode("watch-1"));
        display = openGroup(openTop(), 1);
        // With the purchase in place, the caption loses its buy note, and the tap switches the
        // date on and closes the screen.
        assertEquals("Show date", caption(display, 2));
        tap(display, 2);
        assertTrue(display.isFinishing());
        assertTrue(settings.isShowDate());
    }
}
