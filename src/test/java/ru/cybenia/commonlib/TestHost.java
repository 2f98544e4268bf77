package ru.cybenia.commonlib;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.function.BooleanSupplier;

/** What the tests do in the host's and the phone's place: a fresh data layer, items put on it. */
public class TestHost {
    public static void reset() {
        Wearable.reset();
        Settings._Default = null;
    }

    /** Puts a data item as the phone or another Settings instance would: key, value, key, value... */
    public static void put(String path, String... keysAndValues) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        for (int i = 0; i < keysAndValues.length; i += 2) {
            request.getDataMap().putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        Wearable.DataApi.putDataItem(null, request.asPutDataRequest());
        idle();
    }

    /** The purchases item that the phone puts once the premium purchase is made. */
    public static void putPurchase(String androidId, String code) {
        put(DataItemsPaths.Purchases, Purchases.AndroidId, androidId, Purchases.PremiumFunctions, code);
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as messages sent on other threads come back. */
    public static boolean waitFor(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            idle();
        }
        return condition.getAsBoolean();
    }
}
