/*
 * Settings screen for automatic downloads of topics. onCreate shows a Wi-Fi-only switch and copies
 * each configured firebase download topic into a TopixItem. It then inflates a row with a switch
 * only for topics whose media status check returns 10, and shows a no-media message when no row
 * was added. Row switches read their state from preferences under the topic's prefKey and share a
 * listener type that receives this activity. onStart checks that notifications are allowed and, if
 * not, shows a non-cancelable dialog whose two buttons share one AppSettingsCallback.
 */
package jp.co.norretra.norretra_shimbun.home;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.FragmentActivity;

import app.topix.TopixDownloadChecker;
import app.config.AppConfig;
import app.config.AppContainer;
import app.home.helpers.AppSettingsCallback;
import app.home.helpers.NegativeClickListener;
import app.home.helpers.PositiveClickListener;
import androidx.core.app.NotificationManagerCompat;
import app.prefs.PreferenceWriter;

import java.util.ArrayList;

import jp.co.norretra.norretra_shimbun.R;
import jp.co.norretra.norretra_shimbun.firebase.AutoDownloadHelper;

// ダウンロードトピックス設定
public class DownloadTopixConfigAct extends FragmentActivity {
    public static final int DEFAULT_CODE = 0;

    public AppConfig appState = null;

    /**
     * One configured topic: title is the row label, prefKey is the preference key for its switch,
     * and mediaCode is what the status check is run with.
     */
    public class TopixItem {
        public String title;
        public String prefKey;
        public String mediaCode;
    }

    public ArrayList<TopixItem> topixItems = null;
    public LinearLayout listLayout = null;

    @Override
    public void onCreate( Bundle savedInstanceState ) {
        super.onCreate( savedInstanceState );
        requestWindowFeature( Window.FEATURE_NO_TITLE );

        // ソフトウェアiKBboard非表示対応
        getWindow().setSoftInputMode( WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN );
        setContentView( R.layout.home_download_topix_config );

        appState = ((AppContainer) getApplication()).config;

        // toolbar
        Typeface iconFont = Typeface.createFromAsset( getAssets(), "fontawesome-webfont.ttf" );
        TextView blank = (TextView) findViewById( R.id.home_download_topix_config_toolbar_button_right );
        blank.setTypeface( iconFont );

        TextView closeButton = (TextView) findViewById( R.id.home_download_topix_config_toolbar_button_left );
        closeButton.setTypeface( iconFont );
        closeButton.setOnClickListener( new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
                overridePendingTransition( R.anim.stay, R.anim.slide_out_to_right );
            }
        });

        // WiFi時のみスイッチ
        Switch wifiSwitch = (Switch) findViewById( R.id.home_download_topix_config_wifi_switch );
        // The initial state comes from PreferenceWriter.isWifiOnly, but changes are written
        // directly to the fcm_topix preferences under "wifi".
        wifiSwitch.setChecked( PreferenceWriter.isWifiOnly( this.getApplicationContext() ) );
        wifiSwitch.setOnCheckedChangeListener( new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // commit writes synchronously, so the new value is stored before processQueue runs
                // on the next line and reads it.
                getApplicationContext().getSharedPreferences( "fcm_topix", Context.MODE_PRIVATE ).edit().putBoolean( "wifi", isChecked ).commit();
                getApplicationContext();
                AutoDownloadHelper.processQueue( getApplicationContext() );
            }
        });

        listLayout = (LinearLayout) findViewById( R.id.home_download_topix_config_list_layout );

        // トピックス
        topixItems = new ArrayList<>();
        // One item per configured topic, in the same order; with an empty topic list no rows are
        // added and the no-media text is shown.
        for( int i = 0; i < appState.settings.firebaseDownTopics.size(); i++ ) {
            TopixItem item = new TopixItem();
            item.title = appState.settings.firebaseDownTopics.get( i ).text;
            item.prefKey = appState.settings.firebaseDownTopics.get( i ).code;
            item.mediaCode = appState.settings.firebaseDownTopics.get( i ).media;
            topixItems.add( item );
        }

        LayoutInflater layoutInflater = (LayoutInflater) getApplicationContext().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        boolean hasItems = false;

        for( int i = 0; i < topixItems.size(); i++ ) {
            String mediaCode = topixItems.get( i ).mediaCode;
            // Only a status of 10 produces a row; topics with any other status are left out of the
            // list.
            int status = TopixDownloadChecker.checkStatus( getApplicationContext(), mediaCode, appState );
            if( status == 10 ) {
                LinearLayout item = (LinearLayout) layoutInflater.inflate( R.layout.home_download_topix_config_list_item, null );
                TextView itemText = (TextView) item.findViewById( R.id.home_download_topix_config_text );
                Switch itemSwitch = (Switch) item.findViewById( R.id.home_download_topix_config_switch );
                // The item is attached as the switch tag, giving any listener that receives only
                // the switch access to the item's prefKey and mediaCode.
                itemSwitch.setTag( topixItems.get( i ) );
                String prefKey = topixItems.get( i ).prefKey;
                // A topic with no stored value starts switched off.
                boolean isChecked = PreferenceWriter.getBoolean( getApplicationContext(), prefKey, false );
                itemSwitch.setChecked( isChecked );
                // Each row gets its own listener instance, each built with this activity.
                itemSwitch.setOnCheckedChangeListener( new TopixConfigCheckListener( this ) );
                itemText.setText( topixItems.get( i ).title );
                hasItems = true;
                listLayout.addView( item );
            }
        }

        // hasItems is set only when a row is added, so the message appears when no topic passed
        // the status check.
        if( !hasItems ) {
            TextView itemText = (TextView) findViewById( R.id.home_download_topix_config_nomedia_text );
            itemText.setVisibility( View.VISIBLE );
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if( keyCode == KeyEvent.KEYCODE_BACK ) {
            finish();
            overridePendingTransition( R.anim.stay, R.anim.slide_out_to_right );
            return true;
        } else {
            return super.onKeyDown(keyCode, event);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        Context context = getApplicationContext();
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from( context );
        boolean notificationsEnabled = false;

        // On Android O and later, notifications count as enabled only if they are on for the app
        // and the default channel's importance is not NONE.
        if( Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ){
            NotificationManager manager = getSystemService( NotificationManager.class );
            final String CHANNEL_ID = getString(R.string.default_notification_channel_id);
            notificationsEnabled = notificationManager.areNotificationsEnabled();
            if( notificationsEnabled ) {
                NotificationChannel channel = manager.getNotificationChannel( CHANNEL_ID );
                // Example: notifications on for the app but the channel set to no importance gives
                // false here, so the warning dialog is shown.
                if( channel.getImportance() == NotificationManager.IMPORTANCE_NONE ) {
                    notificationsEnabled = false;
                }
            }
        } else {
            notificationsEnabled = notificationManager.areNotificationsEnabled();
        }

        // Runs on every onStart, so returning to this screen with notifications still off shows
        // the dialog again.
        if( ! notificationsEnabled ) {

            AppSettingsCallback appSettingsCallback = new AppSettingsCallback( this );
            // No dialog is built for an activity that is already closing.
            if( ! isFinishing() ) {
                AlertDialog.Builder builder = new AlertDialog.Builder( this, R.style.AlertDialogStyle );
                builder.setTitle("注意");
                builder.setMessage("自動ダウンロードを有効にするには、このアプリの通知を受け取る設定にする必要があります。");
                // Not cancelable, so the dialog closes only through one of its two buttons, and
                // both receive the same callback object.
                builder.setCancelable(false);
                DialogInterface.OnClickListener listener = new PositiveClickListener( this, appSettingsCallback );
                builder.setPositiveButton("設定する", listener);
                DialogInterface.OnClickListener listener2 = new NegativeClickListener( this, appSettingsCallback );
                builder.setNegativeButton("キャンセル", listener2);

                builder.show();
            }
        }
    }
}
