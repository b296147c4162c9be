/*
 * Builds a bottom tab bar from the tabs that suit the device and the loaded data, shows one screen
 * per tab in the container, and acts on the string messages the screens send through passData.
 * startup must fill the shared Utilities state first, because the tab list depends on m_bIsPad and
 * on whether any lesson categories loaded. A purchase result sets Utilities.m_bIsFullVersion, then
 * hands PURCHASE_DONE and REFRESH_VIEW to the live screens. The bound music service is kept in
 * Utilities.playMusicService from connection until onDestroy. Settings and lesson content are
 * pushed over a tab on the back stack, while switching tabs first clears that stack.
 */
package com.selvilia.koreanword;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.util.TypedValue;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.selvilia.koreanword.fragment.BookmarkFragment;
import com.selvilia.koreanword.fragment.ContentDetailTabletFragment;
import com.selvilia.koreanword.fragment.ContentFragment;
import com.selvilia.koreanword.fragment.ContentTableFragment;
import com.selvilia.koreanword.fragment.PhonetFragment;
import com.selvilia.koreanword.fragment.PhonetTabletFragment;
import com.selvilia.koreanword.fragment.SearchFragment;
import com.selvilia.koreanword.fragment.SettingFragment;
import com.selvilia.koreanword.util.IabHelper;
import com.selvilia.koreanword.util.IabResult;
import com.selvilia.oteklibrary2.AppInfoFragment;
import com.selvilia.oteklibrary2.AppInfoTabletFragment;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.GlobalConstants;
import com.selvilia.oteklibrary2.OtekLib;

import java.io.File;
import java.io.IOException;

/**
 * The app's one Activity: sets up the shared state at start, hosts the screens under a tab bar
 * and carries the messages the screens send to their host.
 */
public class MainActivity extends AppCompatActivity implements DataPassListener {

    // tabs
    static final int TAB_ALPHABET = 0;
    static final int TAB_LESSONS = 1;
    static final int TAB_BOOKMARKS = 2;
    static final int TAB_SEARCH = 3;
    static final int TAB_SETTINGS = 4;
    static final int TAB_ABOUT = 5;

    /**
     * Product id used by all three billing calls: the startup ownership check, the purchase flow
     * and the restore.
     */
    public static final String kFullVersionSku = "full_version";

    /**
     * Tab ids in bar order, so an id's position differs from its value: on a tablet without lesson
     * data the array is {0, 5}, with About at position 1.
     */
    int[] m_arrayTab;
    LinearLayout tabBar;
    TextView labelMessage;
    IabHelper m_billing;
    InterstitialAd m_interstitialAd;

    /**
     * The binder hands over the service instance. Until onServiceConnected runs the field stays
     * null, so onResume and onPause check it first.
     */
    private ServiceConnection musicConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            Utilities.playMusicService = ((PlayMusicService.SimpleBinder) service).getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            Utilities.playMusicService = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        tabBar = (LinearLayout) findViewById(R.id.tabBar);
        labelMessage = (TextView) findViewById(R.id.labelMessage);

        // Runs before the tab list is chosen, because it sets m_bIsPad and fills or clears
        // m_arrayCategory.
        startup();

        if (Utilities.m_arrayCategory.isEmpty())
            // without the lesson data only the screens that don't read it are offered
            m_arrayTab = (Utilities.m_bIsPad ? new int[]{TAB_ALPHABET, TAB_ABOUT} : new int[]{TAB_ALPHABET, TAB_SETTINGS, TAB_ABOUT});
        else
            m_arrayTab = (Utilities.m_bIsPad ? new int[]{TAB_ALPHABET, TAB_LESSONS, TAB_ABOUT} : new int[]{TAB_ALPHABET, TAB_LESSONS, TAB_BOOKMARKS, TAB_SEARCH, TAB_SETTINGS, TAB_ABOUT});
        // Each button is tagged with its tab id, which showTab compares to mark the selected
        // button.
        for (final int iTab : m_arrayTab) {
            Button btnTab = new Button(this);
            btnTab.setText(getTabTitle(iTab));
            btnTab.setTag(iTab);
            btnTab.setBackgroundResource(R.drawable.tab_button);
            btnTab.setTextColor(ContextCompat.getColorStateList(this, R.color.tab_text));
            // six tabs share a phone's width: one small line each, as wide as its title and a share of the rest
            btnTab.setAllCaps(false);
            btnTab.setSingleLine(true);
            btnTab.setPadding(0, 0, 0, 0);
            btnTab.setMinWidth(0);
            btnTab.setMinimumWidth(0);
            btnTab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
            btnTab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTab(iTab);
                }
            });
            // With WRAP_CONTENT and weight 1, each button first takes its title's width, and the
            // width left over is split evenly.
            tabBar.addView(btnTab, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT, 1));
        }

        // Only on a fresh start. On recreation the FragmentManager restores the shown screen
        // itself, and a second replace would lose it.
        if (savedInstanceState == null) {
            int iLastTab = getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE).getInt(Constants.kLastTabIndexKey, m_arrayTab[0]);
            // The saved tab may not be offered now. For example, Bookmarks (2) saved while lesson
            // data existed is missing from {0, 1, 5} on a tablet, so the first tab, Alphabet, is
            // shown. Settings is never saved, because showTab returns before writing it.
            showTab(tabIndexOf(iLastTab) >= 0 ? iLastTab : m_arrayTab[0]);
        }
    }// end of onCreate

    /**
     * Fills Utilities (paths, device, settings, lessons, purchase state), installs the user
     * database and binds the background player.
     */
    private void startup() {
        // Ends with a slash because Utilities joins FILE_PATH and file names directly.
        Utilities.FILE_PATH = getFilesDir().getPath() + "/";
        Utilities.m_bIsPad = (new OtekLib(this).isTablet() == 1);
        float fDensity = getResources().getDisplayMetrics().density;
        int iStatusBarId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        // Pixel height over density gives dp, e.g. 63 px at density 2.625 gives 24 dp. When the
        // resource is not found the value is 0.
        Utilities.m_iStatusBarInDp = (iStatusBarId > 0 ? (int) (getResources().getDimensionPixelSize(iStatusBarId) / fDensity) : 0);
        Utilities.m_iTabHeightInDp = (int) (getResources().getDimensionPixelSize(R.dimen.TabBarHeight) / fDensity);
        Utilities.loadSettings(this);

        m_billing = new IabHelper();
        // Read once here; after that only purchaseFinished changes the flag.
        Utilities.m_bIsFullVersion = m_billing.isPurchased(kFullVersionSku);

        try {
            // An IOException is only logged, and startup goes on without stopping.
            new UserDataDatabase(this).createDataBase();
        } catch (IOException e) {
            e.printStackTrace();
        }

        // the word database comes as an expansion file
        File wordDB = new File(Helpers.getSaveFilePath(this) + "/" + Utilities.m_sWordDBPath);
        if (wordDB.exists()) {
            Utilities.loadCategories(this);
        } else {
            // Play has not delivered it: ask the downloader for it
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // The pending intent points back at this Activity.
            DownloaderClientMarshaller.startDownloadServiceIfRequired(this, pendingIntent, SampleDownloaderService.class);
            // Emptying the list makes onCreate pick the reduced tab set, even if a list was filled
            // before.
            Utilities.m_arrayCategory.clear();
            labelMessage.setText(R.string.LessonDataMissingKey);
            labelMessage.setVisibility(View.VISIBLE);
        }

        m_interstitialAd = new InterstitialAd(this);
        // No ad is requested here; the first SHOW_INTERSTITIAL_AD message loads one.
        m_interstitialAd.setAdUnitId(getString(R.string.interstitial_ad_unit_id));

        // BIND_AUTO_CREATE starts the service if needed. The connection arrives asynchronously, so
        // the first onResume may still see null.
        bindService(new Intent(this, PlayMusicService.class), musicConnection, Context.BIND_AUTO_CREATE);
    }// end of startup

    // the background player highlights on the screens only while they are shown
    @Override
    protected void onResume() {
        super.onResume();
        // Tells the player whether the screens are visible, so it can skip highlighting while
        // paused.
        if (Utilities.playMusicService != null) Utilities.playMusicService.setParentActive(true);
    }

    @Override
    protected void onPause() {
        if (Utilities.playMusicService != null) Utilities.playMusicService.setParentActive(false);
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        // The field is cleared after unbinding so nothing keeps calling a service this Activity no
        // longer holds.
        unbindService(musicConnection);
        Utilities.playMusicService = null;
        super.onDestroy();
    }

    /**
     * Returns a string resource id; the default covers About and any unknown id.
     */
    private int getTabTitle(int iTab) {
        switch (iTab) {
            case TAB_ALPHABET: return R.string.TabAlphabetKey;
            case TAB_LESSONS: return R.string.TabLessonsKey;
            case TAB_BOOKMARKS: return R.string.TabBookmarksKey;
            case TAB_SEARCH: return R.string.TabSearchKey;
            case TAB_SETTINGS: return R.string.TabSettingsKey;
            default: return R.string.TabAboutKey;
        }
    }

    /**
     * Maps a tab id to its bar position, or -1 when the tab isn't offered.
     */
    private int tabIndexOf(int iTab) {
        for (int i = 0; i < m_arrayTab.length; i++)
            if (m_arrayTab[i] == iTab) return i;
        return -1;
    }

    /**
     * Settings never arrives here because showTab handles it. The default branch serves About and
     * any other id.
     */
    private Fragment createTabFragment(int iTab) {
        switch (iTab) {
            case TAB_ALPHABET:
                return (Utilities.m_bIsPad ? new PhonetTabletFragment() : new PhonetFragment());
            case TAB_LESSONS:
                return (Utilities.m_bIsPad ? new ContentDetailTabletFragment() : new ContentTableFragment());
            case TAB_BOOKMARKS:
                return new BookmarkFragment();
            case TAB_SEARCH:
                return new SearchFragment();
            case TAB_ABOUT:
            default:
                if (Utilities.m_bIsPad) {
                    AppInfoTabletFragment fragment = new AppInfoTabletFragment();
                    // 0 once the full version is owned, otherwise 1.
                    fragment.m_iSupportPurchaseFullVersion = (Utilities.m_bIsFullVersion ? 0 : 1);
                    return fragment;
                }
                return new AppInfoFragment();
        }
    }

    void showTab(int iTab) {
        // Settings opens over the screen shown; DONE_SETTING goes back to it
        if (iTab == TAB_SETTINGS) {
            pushFragment(SettingFragment.newInstance("", ""));
            return;
        }
        for (int i = 0; i < tabBar.getChildCount(); i++)
            tabBar.getChildAt(i).setSelected(tabBar.getChildAt(i).getTag().equals(iTab));
        getSharedPreferences(Constants.PREFERENCES_NAME, MODE_PRIVATE).edit().putInt(Constants.kLastTabIndexKey, iTab).commit();

        FragmentManager fm = getSupportFragmentManager();
        // Pops every pushed screen, such as Settings or a lesson's content, before the new tab
        // replaces the container; otherwise Back would return into the old tab.
        fm.popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        fm.beginTransaction().replace(R.id.container, createTabFragment(iTab)).commit();
    }// end of showTab

    /** Shows a screen over the current tab; Back returns to the tab. */
    private void pushFragment(Fragment fragment) {
        // Because the transaction goes on the back stack, Back and DONE_SETTING's popBackStack
        // both bring back the screen underneath.
        getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment).addToBackStack(null).commit();
    }

    /** Hands a message on to every screen that is alive. */
    private void passToFragments(String strAction) {
        // instanceof is false for null entries, so empty slots in the list are passed over.
        for (Fragment fragment : getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DataPassListener)
                ((DataPassListener) fragment).passData("MainActivity", "", strAction, "", null);
            else if (fragment instanceof AppInfoTabletFragment && fragment.getView() != null && strAction.equals("REFRESH_VIEW"))
                ((AppInfoTabletFragment) fragment).refreshView(Utilities.m_bIsFullVersion ? 0 : 1);
        }
    }

    private IabHelper.OnIabFinishedListener purchaseFinished = new IabHelper.OnIabFinishedListener() {
        @Override
        public void onIabFinished(IabResult result) {
            if (result.isSuccess()) {
                // The flag is set before the messages go out, so the screens read the new state,
                // and PURCHASE_DONE goes out before REFRESH_VIEW.
                Utilities.m_bIsFullVersion = true;
                passToFragments("PURCHASE_DONE");
                passToFragments("REFRESH_VIEW");
            } else {
                // On failure the flag stays as it was and the billing message is shown.
                new AlertDialog.Builder(MainActivity.this, R.style.MyAlertDialogStyle)
                        .setMessage(result.getMessage())
                        .setPositiveButton(android.R.string.ok, null)
                        .show();
            }
        }
    };

    private void showBuyProVersionMessage() {
        new AlertDialog.Builder(this, R.style.MyAlertDialogStyle)
                .setMessage(R.string.IfPurchaseNowKey)
                .setPositiveButton(R.string.BuyNowKey, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Starts the same purchase flow as the BUY_PRO_VERSION message.
                        m_billing.launchPurchaseFlow(kFullVersionSku, purchaseFinished);
                    }
                })
                .setNegativeButton(R.string.ConsiderLaterKey, null)
                .show();
    }

    @Override
    public void passData(String strComponentName, String strDataName, String strDataValue, String strDataType, Bundle arguments) {
        // Only strDataValue selects the action; the other arguments are ignored, and an unknown
        // value does nothing.
        switch (strDataValue) {
            case "BUY_PRO_VERSION":
                m_billing.launchPurchaseFlow(kFullVersionSku, purchaseFinished);
                break;
            case "RESTORE_PURCHASE":
                m_billing.restorePurchase(kFullVersionSku, purchaseFinished);
                break;
            case "SHOW_BUY_PRO_VERSION_MESSAGE":
                showBuyProVersionMessage();
                break;
            case "SHOW_LESSON_CONTENT":
                pushFragment(new ContentFragment());
                break;
            case "SHOW_INTERSTITIAL_AD":
                // Full-version users never get ads. The first request only starts loading an ad,
                // and a later request shows it once it has loaded.
                if (!Utilities.m_bIsFullVersion) {
                    if (m_interstitialAd.isLoaded())
                        m_interstitialAd.show();
                    else
                        m_interstitialAd.loadAd(new AdRequest.Builder().build());
                }
                break;
            case "DONE_SETTING":
                // Returns to the screen that Settings was pushed over.
                getSupportFragmentManager().popBackStack();
                break;
        }
    }// end of passData

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // the tablet About topics move between the side panel and the list button
        Fragment fragment = getSupportFragmentManager().findFragmentById(R.id.container);
        // The tablet About screen rebuilds its topic list for the new orientation.
        if (fragment instanceof AppInfoTabletFragment) ((AppInfoTabletFragment) fragment).resetLessonList();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // the lesson screens ask for the microphone on the Activity's behalf
        if (requestCode == GlobalConstants.REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS) {
            for (Fragment fragment : getSupportFragmentManager().getFragments())
                if (fragment != null) fragment.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
