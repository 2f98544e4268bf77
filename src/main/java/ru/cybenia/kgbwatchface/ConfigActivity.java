/*
 * Shows one level of a settings tree as a list and lets the user drill down or toggle a setting.
 * Each level is its own instance of this activity, launched with a "path" extra naming the parent
 * item's full id. Tapping a branch opens a nested instance, while tapping a leaf switches the
 * setting, then either closes this level or, for an unpurchased paid item, shows a prompt to
 * continue on the phone. The shared Settings object is resumed and paused along with the activity.
 */
package ru.cybenia.kgbwatchface;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.wearable.activity.ConfirmationActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;

import ru.cybenia.commonlib.Settings;
import ru.cybenia.commonlib.SettingsItem;

public class ConfigActivity extends Activity
{
    Settings _Settings;
    ListView _ListView;
    Context _Context;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_config);

        _Settings = Settings.getDefault(this);
        _Context = this;
        _ListView = findViewById(R.id.listSettings);

        Intent activityIntent = getIntent();
        // Without a "path" extra, the root level is requested with an empty string.
        String currentDirectory = "";
        if (activityIntent.hasExtra("path"))
        {
            currentDirectory = activityIntent.getStringExtra("path");
        }
        // This is final so the click listener indexes the same list the adapter shows, letting
        // list positions map directly onto items.
        final ArrayList<SettingsItem> currentLevelSettings = _Settings.getSettings(currentDirectory);
        _ListView.setAdapter(new ConfigRowAdapter(_Context, currentLevelSettings));
        _ListView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                SettingsItem item = currentLevelSettings.get(position);
                if (item.hasSubitems())
                {
                    Intent innerActivityIntent = new Intent(_Context, ConfigActivity.class);
                    // The item's full id becomes the child level's path, so nesting follows the id
                    // hierarchy.
                    String path = item.getFullId();
                    innerActivityIntent.putExtra("path", path);
                    startActivity(innerActivityIntent);
                }
                else
                {
                    String setting = item.getFullId();
                    if (setting != null)
                    {
                        // Switching happens before the purchase check, which only decides between
                        // a phone prompt and finishing this level.
                        _Settings.switchSetting(setting);
                        if (item.getNeedsToBePurchased() && !item.getIsPurchased())
                        {
                            Intent intent = new Intent(_Context, ConfirmationActivity.class);
                            intent.putExtra(ConfirmationActivity.EXTRA_ANIMATION_TYPE, ConfirmationActivity.OPEN_ON_PHONE_ANIMATION);
                            intent.putExtra(ConfirmationActivity.EXTRA_MESSAGE, getString(R.string.check_phone_to_buy));
                            startActivity(intent);
                        }
                        else
                        {
                            // Finishing closes only this level; instances opened for outer paths
                            // stay on the back stack.
                            finish();
                        }
                    }
                }
            }
        });
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        _Settings.resume();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
        _Settings.pause();
    }
}
