/*
 * A node in the settings tree, holding an id, an optional parent, a child list and check and
 * purchase flags. Passing a parent to a constructor appends the new node to that parent's
 * children, so the tree is built entirely through construction. The full id joins the ids from the
 * root down with slashes and serves as both the stored data key and the lookup key. The display
 * name comes from string resources named after the item.
 */
package ru.cybenia.commonlib;

import android.content.Context;
import android.content.res.Resources;

import java.io.Serializable;
import java.util.ArrayList;

public class SettingsItem implements Serializable{
    String _Id;
    Context _Context;
    Boolean _IsIndependentChecker;
    ArrayList<SettingsItem> _Subitems = new ArrayList<>();
    SettingsItem _Parent = null;
    boolean _IsChecked = false;
    Boolean _NeedsToBePurchased = false;
    Boolean _IsPurchased = false;

    public SettingsItem(String id, Context context){
        Init(id, context, false, false, null);
    }

    /**
     * Argument order here is (independent, checked), the reverse of the four-argument constructor
     * that takes a parent.
     */
    public SettingsItem(String id, Context context, boolean isIndependentChecker, boolean isCheckedByDefault){
        Init(id, context, isCheckedByDefault, isIndependentChecker, null);
    }

    /**
     * Child constructors take the parent's context.
     */
    public SettingsItem(String id, SettingsItem parent){
        Init(id, parent._Context, false, false, parent);
    }

    public SettingsItem(String id, SettingsItem parent, boolean isCheckedByDefault){
        Init(id, parent._Context, isCheckedByDefault, false, parent);
    }

    public SettingsItem(String id, SettingsItem parent, boolean isCheckedByDefault, boolean isIndependentChecker){
        Init(id, parent._Context, isCheckedByDefault, isIndependentChecker, parent);
    }

    /**
     * Registering with the parent happens last, after every field is set.
     */
    private void Init(String id, Context context, boolean isCheckedByDefault, boolean isIndependentChecker, SettingsItem parent){
        _IsIndependentChecker = isIndependentChecker;
        _IsChecked = isCheckedByDefault;
        _Context = context;
        _Id = id;
        _Parent = parent;
        if (parent != null)
            parent.addSubitem(this);
    }

    private void addSubitem(SettingsItem subitem){
        _Subitems.add(subitem);
    }

    /**
     * Looks up the string resource setting_name_ plus the full id with slashes turned to
     * underscores, e.g. setting_name_display_settings_show_date. If that lookup returns no id (0),
     * it falls back to setting_name_ plus the bare id. A paid item that is not purchased gets a
     * second line with a purchase hint.
     */
    public String getDisplayName(){
        Resources resources = _Context.getResources();
        String packageName = _Context.getPackageName();
        String fullId = getFullId().replace('/','_');
        int resId = resources.getIdentifier("setting_name_" + fullId, "string", packageName);
        if (resId <= 0){
            resId = resources.getIdentifier("setting_name_" + _Id, "string", packageName);
        }
        String result = resources.getString(resId);
        if (getNeedsToBePurchased() && !getIsPurchased()){
            result = result + "\n(" + _Context.getResources().getString(R.string.buy_on_google_play) + ")";
        }
        return result;
    }

    public ArrayList<SettingsItem> getSubitems(){
        return _Subitems;
    }

    public boolean hasSubitems(){
        return !_Subitems.isEmpty();
    }

    /**
     * Walks the parent links collecting ids from the leaf up, then joins them in reverse:
     * show_date under display_settings gives display_settings/show_date.
     */
    public String getFullId(){
        ArrayList<String> parts = new ArrayList<>();
        SettingsItem p = this;
        while (p != null){
            parts.add(p._Id);
            p = p._Parent;
        }
        String result = "";
        Object[] objects = parts.toArray();
        for (int i = objects.length - 1; i >= 0; i--) {
            if (!result.isEmpty()) {
                result += "/";
            }
            result += objects[i];
        }
        return result;
    }

    public boolean getIsIndependentChecker(){
        return _IsIndependentChecker;
    }

    /**
     * A paid item that is not purchased is stored unchecked whatever value is passed.
     */
    public void setIsChecked(boolean value){
        if (getNeedsToBePurchased() && !getIsPurchased()){
            value = false;
        }
        _IsChecked = value;
    }

    public boolean getIsChecked(){
        return _IsChecked;
    }

    public String getId(){
        return _Id;
    }

    public void setIsPurchased(Boolean value){
        _IsPurchased = value;
    }

    public Boolean getIsPurchased(){
        return _IsPurchased;
    }

    public Boolean getNeedsToBePurchased() {
        return _NeedsToBePurchased;
    }

    /**
     * null counts as false.
     */
    public void setNeedsToBePurchased(Boolean needsToBePurchased) {
        _NeedsToBePurchased = needsToBePurchased != null && needsToBePurchased;
    }
}
