/*
 * Checks a Settings instance against data items put on a fresh data layer: how it loads one-choice
 * groups and on/off items, how it finds items by "group/item" paths, and how premium items depend
 * on the purchase item. Each put idles the main looper, so Settings has applied the item before an
 * assert reads it.
 */
package ru.cybenia.commonlib;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static ru.cybenia.commonlib.TestHost.idle;
import static ru.cybenia.commonlib.TestHost.put;
import static ru.cybenia.commonlib.TestHost.putPurchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules that the settings jobs rest on: loading, lookup through levels, the purchase check. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    /**
     * Keys of on/off items are the group name and the item id joined by "/", the same paths that
     * findSettingsItem takes.
     */
    static final String BEZEL = DisplaySettings.OptionName + "/" + DisplaySettings.ShowBezel;
    static final String DATE = DisplaySettings.OptionName + "/" + DisplaySettings.ShowDate;

    Settings settings;

    @Before
    public void setUp() {
        TestHost.reset();
        settings = new Settings(RuntimeEnvironment.getApplication());
        // Runs whatever the constructor posted on the main looper before a test puts anything.
        idle();
    }

    @Test
    public void loadsOneChoiceAndOnOffItemsFromTheDataMap() {
        // A one-choice group takes its value under the bare group name, and both keys arrive in
        // one data item.
        put(DataItemsPaths.Settings, AmbientModes.OptionName, AmbientModes.Digital, BEZEL, Constants.Off);
        assertEquals(AmbientModes.Digital, settings.getAmbientModeWatchFace());
        int checked = 0;
        for (SettingsItem item : settings.getSettings(AmbientModes.OptionName)) {
            checked += item.getIsChecked() ? 1 : 0;
        }
        // Exactly one subitem of the group is checked after the choice is loaded.
        assertEquals(1, checked);
        assertFalse(settings.isShowBezel());
        // Keys that the map lacks leave their items as they are.
        assertTrue(settings.isShowBlink());
        assertEquals(BackgroundMode.Variant1, settings.getBackgroundMode());
    }

    @Test
    public void findsItemsThroughNestedLevels() {
        assertEquals(DisplaySettings.ShowDate, settings.findSettingsItem(DATE, null).getId());
        // A bare item id with no group in front finds nothing.
        assertNull(settings.findSettingsItem(DisplaySettings.ShowDate, null));
        assertFalse(settings.getSettingValue(AmbientModes.OptionName, "missing"));
        assertEquals("", settings.getCheckedSubitemName("missing"));
    }

    @Test
    public void premiumItemsUnlockOnlyForTheCodeOfTheirAndroidId() {
        // The code is the digest for another id, so the match fails and the date stays off
        // although the item says on.
        putPurchase("watch-1", Encoder.Encode("watch-2"));
        put(DataItemsPaths.Settings, DATE, Constants.On);
        assertFalse(settings.isShowDate());
        // An empty id with its own digest is refused as well.
        putPurchase("", Encoder.Encode(""));
        put(DataItemsPaths.Settings, DATE, Constants.On);
        assertFalse(settings.isShowDate());

        putPurchase("watch-1", Encoder.Encode("watch-1"));
        put(DataItemsPaths.Settings, DATE, Constants.On);
        assertTrue(settings.isShowDate());
        // The same purchase put again keeps the choice; a wrong code locks the item and turns it off.
        putPurchase("watch-1", Encoder.Encode("watch-1"));
        assertTrue(settings.isShowDate());
        putPurchase("watch-1", "forged");
        assertFalse(settings.isShowDate());
    }
}
