/*
 * Binds a list of settings items to rows built from the settings_row layout and reuses recycled
 * views when offered. Each row's caption comes from the item's display name, and its icon shows
 * whether the item is a branch, needs buying, or is checked. The list is kept as passed, so
 * adapter positions match those the caller indexes.
 */
package ru.cybenia.kgbwatchface;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import ru.cybenia.commonlib.SettingsItem;

public class ConfigRowAdapter extends BaseAdapter
{
    Context _Context;
    /**
     * The constructor replaces this initial empty list.
     */
    List<SettingsItem> _Items = new ArrayList<SettingsItem>();

    public ConfigRowAdapter(Context context, List<SettingsItem> items)
    {
        this._Context = context;
        this._Items = items;
    }

    @Override
    public int getCount()
    {
        return _Items.size();
    }

    @Override
    public Object getItem(int position)
    {
        return _Items.get(position);
    }

    @Override
    public long getItemId(int position)
    {
        // The position doubles as the id, so ids shift if the list changes.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent)
    {
        View rowView = convertView;
        if (rowView == null)
        {
            LayoutInflater inflater = (LayoutInflater)_Context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            rowView = inflater.inflate(R.layout.settings_row, parent, false);
        }
        SettingsItem item = _Items.get(position);
        TextView textCaption = rowView.findViewById(R.id.textCaption);
        textCaption.setText(item.getDisplayName());

        ImageView imageMenuItem = rowView.findViewById(R.id.imageMenuItem);
        // Icon precedence runs branch, then unpurchased paid item, then checked state; a paid,
        // unpurchased, checked leaf therefore shows the buy icon.
        int iconResourceId;
        if (item.hasSubitems())
        {
            iconResourceId = R.drawable.ic_menu_item;
        }
        else
        if (item.getNeedsToBePurchased() && !item.getIsPurchased())
        {
            iconResourceId = R.drawable.menu_item_buy;
        }
        else
        if (item.getIsChecked())
        {
            iconResourceId = R.drawable.ic_menu_item_checked;
        }
        else
        {
            iconResourceId = R.drawable.ic_menu_item_unchecked;
        }
        imageMenuItem.setImageResource(iconResourceId);

        return rowView;
    }
}
