/*
 * Lists the push notification topics from the app config, one row each with a title and a switch,
 * and stores each switch state as a boolean preference keyed by the topic code. loadItems rebuilds
 * the item list from the config and the stored preferences. ConfigAdapter renders that list
 * through row view holders. A switch change writes its preference, reloads every item and refills
 * the adapter, so the rows show the stored values. The right toolbar button opens
 * DownloadTopixConfigAct; the left button and the back key close the screen with a slide to the
 * right.
 */
package jp.co.norretra.norretra_shimbun.home;

import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import androidx.fragment.app.FragmentActivity;

import java.util.ArrayList;

import app.config.AppConfig;
import app.config.AppContainer;

import jp.co.norretra.norretra_shimbun.R;

import app.prefs.PreferenceWriter;

public class PushTopixConfigAct extends FragmentActivity {

    public AppConfig appConfig;
    public ConfigAdapter adapter = null;
    public ArrayList<ConfigItem> items = null;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Keeps the soft keyboard hidden whenever this window gains focus.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        setContentView(R.layout.home_push_topix_config);
        AppContainer container = (AppContainer) getApplication();
        appConfig = container.config;

        Typeface font = Typeface.createFromAsset(getAssets(), "fontawesome-webfont.ttf");

        // 右ボタン設定
        TextView linkButton = (TextView) findViewById(R.id.home_push_topix_config_toolbar_button_right);
        linkButton.setTypeface(font);
        linkButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Opens the download topic settings on top of this screen; the new screen slides
                // in from the right while this one stays.
                startActivity(new Intent(getApplicationContext(), DownloadTopixConfigAct.class));
                overridePendingTransition(R.anim.slide_in_from_right, R.anim.stay);
            }
        });

        // 左ボタン設定
        TextView backButton = (TextView) findViewById(R.id.home_push_topix_config_toolbar_button_left);
        backButton.setTypeface(font);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);
            }
        });

        // Topixリスト表示
        loadItems();
        ListView listView = (ListView)findViewById(R.id.home_push_topix_config_listview);
        // The adapter is built over the list that loadItems has just created, so loadItems must
        // run first.
        adapter = new ConfigAdapter(getApplicationContext(), R.layout.home_push_topix_config_list_item, items);
        listView.setAdapter(adapter);
    }

    /**
     * Replaces items with a fresh list on each call, with one entry per configured topic in config
     * order; an empty topic list gives an empty list.
     */
    public final void loadItems() {

        items = new ArrayList<ConfigItem>();

        for (int i = 0; i < appConfig.settings.firebasePushTopics.size(); i++) {
            ConfigItem item = new ConfigItem();
            item.title = appConfig.settings.firebasePushTopics.get(i).text;
            item.topixKey = appConfig.settings.firebasePushTopics.get(i).code;
            // The topic code itself is the preference key, and a topic without a stored value
            // counts as enabled.
            item.enabled = PreferenceWriter.getBoolean(getApplicationContext(), item.topixKey, true);
            items.add(item);
        }
    }

    /**
     * Shows one row per ConfigItem and writes a switch change straight to preferences.
     */
    public class ConfigAdapter extends ArrayAdapter<ConfigItem> {

        public LayoutInflater inflater;
        public int layoutRes;

        public ConfigAdapter(Context context, int resource, ArrayList<ConfigItem> items) {
            // The resource passed to the superclass is 0 because getView below inflates layoutRes
            // itself.
            super(context, 0, items);
            inflater = (LayoutInflater) context.getSystemService(LAYOUT_INFLATER_SERVICE);
            layoutRes = resource;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {

            ConfigViewHolder holder;

            // A row is inflated and its views are looked up only when no recycled row is offered;
            // recycled rows reuse the holder kept in their tag.
            if (convertView == null) {
                convertView = inflater.inflate(layoutRes, parent, false);
                holder = new ConfigViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.home_push_topix_config_text);
                holder.toggle = (Switch) convertView.findViewById(R.id.home_push_topix_config_switch);
                convertView.setTag(holder);
            } else {
                holder = (ConfigViewHolder) convertView.getTag();
            }

            ConfigItem item = getItem(position);

            // The tag is set before setChecked on purpose. On a recycled row the old listener is
            // still attached, and it reads this new item from the tag; since isChecked then equals
            // item.enabled, it skips the write.
            holder.toggle.setTag(item);
            holder.toggle.setChecked(item.enabled);
            holder.toggle.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    ConfigItem i = (ConfigItem)buttonView.getTag();
                    // Acts only on a real change. Because loadItems points items at a new list,
                    // the adapter's contents are refreshed through clear and addAll rather than by
                    // reassigning the list.
                    if (i.enabled != isChecked) {
                        PreferenceWriter.putBoolean(getApplicationContext(), i.topixKey, isChecked);
                        loadItems();
                        adapter.clear();
                        adapter.addAll(items);
                        adapter.notifyDataSetChanged();
                    }
                }
            });
            holder.title.setText(item.title);

            return convertView;
        }
    }

    /**
     * One row: the display text, the topic code used as the preference key, and the enabled state
     * read when loadItems ran.
     */
    public class ConfigItem {
        public String title;
        public boolean enabled;
        public String topixKey;
    }

    /**
     * Kept in the row view's tag so that findViewById runs once per inflated row.
     */
    public class ConfigViewHolder {
        public TextView title;
        public Switch toggle;
    }

    /**
     * Back closes with the same slide as the left button; other keys go to the default handling.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_BACK:
                finish();
                overridePendingTransition(R.anim.stay, R.anim.slide_out_to_right);
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
