/*
 * Holds the watch face's settings tree and keeps it in step with the Wearable data layer. The
 * constructor builds a fixed tree of SettingsItem groups (ambient mode, display toggles,
 * background) and starts a GoogleApiClient connection. onConnected then registers this object as a
 * data listener and reads the purchases item and the settings item; later changes arrive through
 * onDataChanged. Both routes go through processDataItem, which updates the premium flag or copies
 * stored values into the tree and notifies the handler. switchSetting does not touch the tree: it
 * writes the new value to the data layer, and the tree only picks it up when that value is read
 * back.
 */
package ru.cybenia.commonlib;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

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
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;
import com.google.android.gms.wearable.Wearable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Receives data item changes and the connection results of the client this object builds and owns.
 */
public class Settings implements DataApi.DataListener, GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener {
    /**
     * Called after stored settings have been loaded into the tree; purchase updates do not call
     * it.
     */
    public interface ISettingsEventsHandler {
        void settingsChanged(Settings settings);
    }

    private ISettingsEventsHandler _EventsHandler;

    Context _Context;
    private GoogleApiClient mGoogleApiClient;
    ArrayList<SettingsItem> _SettingsItems = new ArrayList<>();
    /**
     * Premium flag, set from the purchases data item and pushed into every item by
     * setSettingsPurchasedRecursive.
     */
    Boolean _IsPremiumPurchased = false;

    static final Object _DefaultInitLocker = new Object();
    static Settings _Default;
    /**
     * Lazily creates one shared instance using double-checked locking, so the lock is skipped once
     * the instance exists. The context passed on the first call is the one kept, and the instance
     * has no handler until setChangedEventListener is called.
     */
    public static Settings getDefault(Context context){
        if (_Default == null){
            synchronized (_DefaultInitLocker){
                if (_Default == null){
                    _Default = new Settings(context);
                }
            }
        }
        return _Default;
    }

    public Settings(Context context, ISettingsEventsHandler eventsHandler){
        _Context = context;
        _EventsHandler = eventsHandler;

        // The tree is built before connecting, so data loaded in onConnected finds every item it
        // looks for.
        SettingsItem itemAmbientWatchfaceMode = new SettingsItem(AmbientModes.OptionName, _Context);
        _SettingsItems.add(itemAmbientWatchfaceMode);
        new SettingsItem(AmbientModes.Full, itemAmbientWatchfaceMode);
        new SettingsItem(AmbientModes.Analog, itemAmbientWatchfaceMode);
        new SettingsItem(AmbientModes.Digital, itemAmbientWatchfaceMode);
        // Night is the default ambient choice. Children of a non-independent group act as radio
        // choices: the group stores one value under its full id, and only the child whose id
        // matches it is checked.
        new SettingsItem(AmbientModes.Night, itemAmbientWatchfaceMode, true);

        SettingsItem itemDisplaySettings = new SettingsItem(DisplaySettings.OptionName, _Context);
        _SettingsItems.add(itemDisplaySettings);
        // The fourth argument makes the toggle independent, stored under its own full id (e.g.
        // display_settings/show_bezel) as on or off; bezel and blink start on.
        new SettingsItem(DisplaySettings.ShowBezel, itemDisplaySettings, true, true);

        new SettingsItem(DisplaySettings.ShowBlink, itemDisplaySettings, true, true);

        // Date and battery toggles start off and need premium; while they are unpurchased,
        // setIsChecked keeps them off.
        SettingsItem itemDisplaySettingsShowDate = new SettingsItem(DisplaySettings.ShowDate, itemDisplaySettings, false, true);
        itemDisplaySettingsShowDate.setNeedsToBePurchased(true);
        SettingsItem itemDisplaySettingsShowBatteriesLevels = new SettingsItem(DisplaySettings.ShowBatteriesLevels, itemDisplaySettings, false, true);
        itemDisplaySettingsShowBatteriesLevels.setNeedsToBePurchased(true);

        SettingsItem itemBackgroundMode = new SettingsItem(BackgroundMode.OptionName, _Context);
        _SettingsItems.add(itemBackgroundMode);
        new SettingsItem(BackgroundMode.Variant1, itemBackgroundMode, true);
        new SettingsItem(BackgroundMode.Variant2, itemBackgroundMode);

        mGoogleApiClient = new GoogleApiClient.Builder(context)
                .addApi(Wearable.API)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .build();
        // connect only starts connecting; the first load happens in onConnected.
        mGoogleApiClient.connect();
    }

    /**
     * Handler-less form used by getDefault; a handler can be attached later with
     * setChangedEventListener.
     */
    public Settings(Context context){
        this(context, null);
    }

    public void setChangedEventListener(ISettingsEventsHandler eventsHandler){
        _EventsHandler = eventsHandler;
    }

    /**
     * Joins the parts into a full id, e.g. ("display_settings", "show_date") gives
     * display_settings/show_date, and returns that item's checked state. An unknown id logs an
     * error and reads as false.
     */
    public boolean getSettingValue(String... prms){
        String fullId = getSettingFullId(prms);

        SettingsItem item = findSettingsItem(fullId, null);
        if (item == null) {
            Log.e(Constants.AppName, "Setting item is not found. Item full id: " + fullId);
            return false;
        }
        return item.getIsChecked();
    }

    /**
     * Returns the id of the first checked child of the given group. If no child is checked or the
     * group is missing, it returns an empty string. With the defaults still in place, ambient_mode
     * gives night.
     */
    public String getCheckedSubitemName(String... prms){
        String result = "";
        String fullId = getSettingFullId(prms);
        SettingsItem item = findSettingsItem(fullId, null);
        if (item != null){
            for (SettingsItem i: item.getSubitems()){
                if (i.getIsChecked()){
                    result = i.getId();
                    break;
                }
            }
        }else{
            Log.e(Constants.AppName, "Setting item is not found. Item full id: " + fullId);
        }
        return result;
    }

    public String getAmbientModeWatchFace(){
        return getCheckedSubitemName(AmbientModes.OptionName);
    }

    public boolean isShowBezel() {
        return getSettingValue(DisplaySettings.OptionName, DisplaySettings.ShowBezel);
    }

    public boolean isShowBlink() {
        return getSettingValue(DisplaySettings.OptionName, DisplaySettings.ShowBlink);
    }

    public boolean isShowDate() {
        return getSettingValue(DisplaySettings.OptionName, DisplaySettings.ShowDate);
    }

    public boolean isShowBatteriesLevels() {
        return getSettingValue(DisplaySettings.OptionName, DisplaySettings.ShowBatteriesLevels);
    }

    public String getBackgroundMode(){
        return getCheckedSubitemName(BackgroundMode.OptionName);
    }

    /**
     * Writes one key and value into the shared settings data map without dropping the other keys.
     * It fetches the current item, copies its map if one exists, puts the value, and writes the
     * whole map back. If the client is not connected, it waits up to 10 seconds for a connection
     * and returns with a warning if that fails.
     */
    private void saveSetting(String settingName, String settingValue){
        try {
            if (!mGoogleApiClient.isConnected()) {
                ConnectionResult connectionResult = mGoogleApiClient.blockingConnect(10000, TimeUnit.MILLISECONDS);
                if (!connectionResult.isSuccess()) {
                    Log.w("watch phone", "Can not connect to Google Api");
                    return;
                }
            }

            // A wear: URI with no node host matches this path on any node; only the first item
            // returned is used as the base.
            PendingResult<DataItemBuffer> results = Wearable.DataApi.getDataItems(mGoogleApiClient, Uri.parse("wear:" + DataItemsPaths.Settings));
            results.setResultCallback(
                    new ResultCallback<DataItemBuffer>() {

                        @Override
                        public void onResult(DataItemBuffer dataItems) {
                            DataItem dataItem = null;
                            if (dataItems.getCount() != 0) {
                                dataItem = dataItems.get(0);
                            }
                            PutDataMapRequest putDataMapReq;
                            if (dataItem == null) {
                                putDataMapReq = PutDataMapRequest.create(DataItemsPaths.Settings);
                            } else {
                                DataMapItem dataMapItem = DataMapItem.fromDataItem(dataItem);
                                // Starting from the existing map keeps the other settings keys; a
                                // fresh request would replace the item with this single key.
                                putDataMapReq = PutDataMapRequest.createFromDataMapItem(dataMapItem);
                            }
                            DataMap dataMap = putDataMapReq.getDataMap();

                            dataMap.putString(settingName, settingValue);

                            PutDataRequest putDataReq = putDataMapReq.asPutDataRequest();
                            PendingResult<DataApi.DataItemResult> pendingResult = Wearable.DataApi
                                    .putDataItem(mGoogleApiClient, putDataReq);
                            pendingResult.setResultCallback(new ResultCallback<DataApi.DataItemResult>() {
                                @Override
                                public void onResult(DataApi.DataItemResult dataItemResult) {
                                    // The fetched buffer is held until the write completes and is
                                    // released only here.
                                    dataItems.release();
                                }
                            });
                        }
                    }
            );
        } catch (Exception e) {
            Log.e(Constants.AppName, e.getMessage());
        }
    }

    /**
     * Dispatches on the item's path. Settings items are loaded into the tree and then reported to
     * the handler; the purchases item updates the premium flag. Other paths, such as the phone
     * battery level, are ignored here, and errors are logged and swallowed.
     */
    private void processDataItem(DataItem dataItem){
        if (dataItem == null)
            return;
        String path = dataItem.getUri().getPath();
        if (path.equals(DataItemsPaths.Settings)){
            try {
                DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
                loadSettingsFromDataMapRecursive(dataMap, null);
                if (_EventsHandler != null){
                    _EventsHandler.settingsChanged(Settings.this);
                }
            }catch (Exception e){
                Log.e(Constants.AppName, e.getMessage());
            }
        }else if (path.equals(DataItemsPaths.Purchases)){
            try {
                DataMap dataMap = DataMapItem.fromDataItem(dataItem).getDataMap();
                // Premium is granted only when the stored code equals Encoder.Encode of the stored
                // android id. A missing or empty id leaves the flag unchanged.
                if (dataMap.containsKey(Purchases.PremiumFunctions)){
                    String androidId = dataMap.getString(Purchases.AndroidId, null);
                    if (androidId != null && androidId.length() > 0) {
                        String code = dataMap.getString(Purchases.PremiumFunctions, "");
                        String encodedCode = Encoder.Encode(androidId);
                        _IsPremiumPurchased = code.equals(encodedCode);
                        // Re-applies the flag to the whole tree, so paid items are switched off
                        // when premium is absent.
                        setSettingsPurchasedRecursive(null);
                    }
                }
            }catch (Exception e){
                Log.e(Constants.AppName, e.getMessage());
            }
        }
    }

    /**
     * A null list means start at the top-level groups. Each item receives the flag, and paid items
     * are unchecked when the flag is false; nothing here re-checks them when it turns true.
     */
    void setSettingsPurchasedRecursive(ArrayList<SettingsItem> items){
        if (items == null){
            items = _SettingsItems;
        }
        for (SettingsItem item: items){
            item.setIsPurchased(_IsPremiumPurchased);
            if (item.getNeedsToBePurchased() && !_IsPremiumPurchased){
                item.setIsChecked(false);
            }
            if (item.hasSubitems()){
                setSettingsPurchasedRecursive(item.getSubitems());
            }
        }
    }

    /**
     * Copies stored values into the tree, where a null list means the top level. Independent
     * toggles read their own full id and are checked when the value is on. Radio choices read
     * their parent's full id and are checked when the value equals their id, so ambient_mode =
     * analog checks analog and unchecks full, digital and night. Groups recurse into their
     * children, and a key missing from the map leaves its items as they are.
     */
    void loadSettingsFromDataMapRecursive(DataMap dataMap, ArrayList<SettingsItem> items){
        if (items == null){
            items = _SettingsItems;
        }
        for (SettingsItem item: items){
            if (item.getIsIndependentChecker()){
                String itemId = item.getFullId();
                if (dataMap.containsKey(itemId)){
                    item.setIsChecked(dataMap.getString(itemId).equals(Constants.On));
                }
            }else{
                if (!item.hasSubitems()) {
                    // A non-independent leaf without a parent has no group key to read, so it is
                    // skipped.
                    if (item._Parent == null) {
                        Log.e(Constants.AppName, "Non-independent setting item must have parent. Item id: " + item.getFullId());
                        continue;
                    }
                    String itemId = item._Parent.getFullId();
                    if (dataMap.containsKey(itemId)) {
                        item.setIsChecked(dataMap.getString(itemId).equals(item._Id));
                    }
                }else{
                    loadSettingsFromDataMapRecursive(dataMap, item.getSubitems());
                }
            }
        }
    }

    /**
     * Each changed item goes through processDataItem; deleted items are ignored, so the tree keeps
     * its last values.
     */
    @Override
    public void onDataChanged(DataEventBuffer dataEvents) {
        for (DataEvent event : dataEvents) {
            if (event.getType() == DataEvent.TYPE_CHANGED) {
                DataItem dataItem = event.getDataItem();
                if (dataItem != null){
                    processDataItem(dataItem);
                }
            } else if (event.getType() == DataEvent.TYPE_DELETED) {
            }
        }
    }

    /**
     * The listener is added first so later changes are not missed. Purchases are read before
     * settings, with the settings request nested in the purchases callback. The order matters:
     * while the premium flag is false, setIsChecked forces paid toggles off, so loading settings
     * first would switch them off for a premium user and nothing would restore them.
     */
    @Override
    public void onConnected(Bundle bundle) {
        Wearable.DataApi.addListener(mGoogleApiClient, this);
        PendingResult<DataItemBuffer> results = Wearable.DataApi.getDataItems(mGoogleApiClient, Uri.parse("wear:" + DataItemsPaths.Purchases));
        results.setResultCallback(
            new ResultCallback<DataItemBuffer>() {

                @Override
                public void onResult(DataItemBuffer dataItems) {
                    if (dataItems.getCount() != 0) {
                        DataItem dataItem = dataItems.get(0);
                        processDataItem(dataItem);
                    }

                    dataItems.release();

                    //Settings retrieval
                    PendingResult<DataItemBuffer> results = Wearable.DataApi.getDataItems(mGoogleApiClient, Uri.parse("wear:" + DataItemsPaths.Settings));
                    results.setResultCallback(
                            new ResultCallback<DataItemBuffer>() {

                                @Override
                                public void onResult(DataItemBuffer dataItems) {
                                    if (dataItems.getCount() != 0) {
                                        DataItem dataItem = dataItems.get(0);
                                        processDataItem(dataItem);
                                    }

                                    dataItems.release();
                                }
                            }
                    );
                }
            }
        );

    }

    @Override
    public void onConnectionSuspended(int i) {

    }

    /**
     * Drops the data listener; a later resume starts a new connection, and its onConnected adds
     * the listener again.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Wearable.DataApi.removeListener(mGoogleApiClient, this);
    }

    /**
     * Stops updates and disconnects. resume reconnects, and onConnected then re-registers the
     * listener and reloads purchases and settings.
     */
    public void pause(){
        Wearable.DataApi.removeListener(mGoogleApiClient, this);
        if (mGoogleApiClient.isConnected()){
            mGoogleApiClient.disconnect();
        }
    }

    public void resume(){
        if (!mGoogleApiClient.isConnected()){
            mGoogleApiClient.connect();
        }
    }

    /**
     * A null or empty id returns the top-level groups; any other id returns the children of the
     * item with that full id. The live lists are returned, not copies.
     */
    public ArrayList<SettingsItem> getSettings(String parentItemFullId){
        ArrayList<SettingsItem> result;
        if (parentItemFullId == null || parentItemFullId.isEmpty()){
            result = _SettingsItems;
        }else{
            SettingsItem parent = findSettingsItem(parentItemFullId,null);
            result = parent.getSubitems();
        }
        return result;
    }

    /**
     * Depth-first search by full id, testing each item before its children and returning the first
     * match or null; a null list starts at the top level. The full id is rebuilt for every item
     * visited.
     */
    SettingsItem findSettingsItem(String id, List<SettingsItem> items){
        if (items == null){
            items = _SettingsItems;
        }
        SettingsItem result = null;
        for (SettingsItem item: items){
            if (item.getFullId().equals(id)){
                result = item;
                break;
            }else if (item.hasSubitems()){
                result = findSettingsItem(id, item.getSubitems());
                if (result != null)
                    break;
            }
        }
        return result;
    }

    /**
     * Only leaves can be switched. A paid item that is not purchased sends a request to start an
     * in-app purchase instead of changing. An independent toggle writes the opposite of its
     * current state. A radio choice writes its own id under its group's full id, so
     * ambient_mode/digital stores ambient_mode = digital.
     */
    public void switchSetting(String itemFullId){
        SettingsItem item = findSettingsItem(itemFullId, null);
        if (item != null && !item.hasSubitems()){
            if (item.getNeedsToBePurchased() && !item.getIsPurchased()) {
                WearableCommunicationService.getDefault(_Context).sendMessage(MessagesNames.InitiateInAppPurchase, mGoogleApiClient);
            }else{
                if (item.getIsIndependentChecker()){
                    if (item.getIsChecked()){
                        saveSetting(item.getFullId(), Constants.Off);
                    }else{
                        saveSetting(item.getFullId(), Constants.On);
                    }
                }else{
                    saveSetting(item._Parent.getFullId(), item._Id);
                }
            }
        }
    }

    /**
     * Joins the parts with slashes; no parts give an empty string.
     */
    private String getSettingFullId(String... prms){
        String result = "";
        for (String prm: prms){
            if (!result.isEmpty()){
                result += "/";
            }
            result += prm;
        }
        return result;
    }
}
