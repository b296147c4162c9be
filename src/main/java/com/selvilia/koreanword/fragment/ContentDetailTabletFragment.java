/*
 * Runs the tablet lesson screen: a sticky-header index of every lesson beside a WebView that shows
 * the chosen lesson as generated HTML, with toolbar buttons and an audio panel offering a normal
 * reading mode and a shadowing mode (play original, record, play back). onCreateView restores the
 * last or preset lesson, and loadLessonContent loads that lesson's phrases or dialog, builds
 * m_sWebContentBody and hands it to updateWebContent, which wraps it in a head template and loads
 * it into the WebView; links tapped in the page come back as "action:parameter" URLs handled by
 * mWebClient. Playback walks arrayReadIndex, whose entries are "voiceID^^wordID^^tableID" strings,
 * and finishPlaying, the shared completion listener, picks what plays next from m_nNextReadIndex
 * or m_iShadowModeStatus. Each delayed step runs through a Handler field that is cancelled and
 * cleared before reposting, and the shadowing view's visibility tells the code which audio mode is
 * active.
 */
package com.selvilia.koreanword.fragment;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.text.TextPaint;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.selvilia.koreanword.Constants;
import com.selvilia.koreanword.DataAccess;
import com.selvilia.koreanword.R;
import com.selvilia.koreanword.UserDataAccess;
import com.selvilia.koreanword.Utilities;
import com.selvilia.koreanword.data.ContentCategory;
import com.selvilia.koreanword.data.Dialog;
import com.selvilia.koreanword.data.Phrase;
import com.selvilia.koreanword.data.SubCategory;
import com.selvilia.koreanword.list.CategoryListAdapter;
import com.selvilia.koreanword.list.EntryItem;
import com.selvilia.koreanword.list.Item;
import com.selvilia.koreanword.list.SectionItem;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.GestureWebView;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.data.IndexPath;

import java.util.ArrayList;
import java.util.List;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * Implements DataPassListener so the host activity, or a playback service given this fragment in
 * doReadAll, can push events into passData: list refresh, highlight-and-scroll updates during
 * background playback, and end-of-playback notices.
 */
public class ContentDetailTabletFragment extends Fragment implements DataPassListener {
    // TODO: Rename parameter arguments, choose names that match
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    /**
     * Substituted for %indicator_width in the lesson title template by getLessonTitleHtml.
     */
    private final String kIndicatorColumnWidth = "8";
    /**
     * Substituted for %image_width in both the bottom template and the per-table top/bottom link
     * template.
     */
    private final String kBottomTemplateImageWidth = "46";
    private final String kLeadPictureImageWidth = "300";
    private final String kVocabularyPictureImageWidth = "110";
    private final int kMaxConversationPictureHeight = 130;
    private final int kWordCountToAddTopBottomLink = 20;
    private final int kSentenceCountToAddTopBottomLink = 15;
    /**
     * Scale applied to the saved scroll offset when the hiragana line is toggled:
     * clickDisplayHiragana divides by it when hiding and multiplies when showing, e.g. 1190 dp
     * becomes 1000 dp, and 1000 dp becomes 1190 dp.
     */
    private final float kHeightRatioForHiraganaON = 1.19f;
    /**
     * Lower bound, in dp, for the prompt label width computed in showPrompt.
     */
    final int kMinimumPromptLabelWidth = 220;   //logic pixels
    int kWebContentLeftMargin = 3;
    int kWebContentTopMargin = 5;

    /**
     * Host activity stored in onAttach; resources, preferences, dialogs and OtekLib helpers all go
     * through it, so most methods need the fragment attached before they run.
     */
    Activity saveActivity;
    Button btnRead;
    Button btnReadAll;
    Button btnPlayOriginal;
    Button btnPlayRecord;
    Button btnRecord;
    Button btnBookmark;
    Button btnDisplayHiragana;
    Button btnFind;
    Button btnLessonList;
    Button btnSetting;
    Button btnPlayLoop;
    Button btnReadPrev;
    Button btnReadNext;
    Button btnRecordPrev;
    Button btnRecordNext;
    Button btnDisplayMode;
    Button btnPlaySpeed;
    Button btnFontSize;
    Button btnChangeMode;
    Button btnChangeMode2;
    Button btnAudioPanelSwitch;
    TextView labelTitle;
    TextView labelPrompt;
    LinearLayout panelMainCourseList;
    RelativeLayout normalModeView;
    RelativeLayout shadowingModeView;
    ExpandableStickyListHeadersListView listContentTable;
    CategoryListAdapter listItemAdapter;
    GestureWebView webView;
    LinearLayout layoutAdContainer;
    AdView mAdView;
    RelativeLayout layoutTitleBar;
    /**
     * One EntryItem per sub-category in category order; a list row position is an index into this
     * list, and m_iCurSelectedRow always refers to it. Rebuilt by setListContent.
     */
    ArrayList<Item> items = new ArrayList<>();
    /**
     * One SectionItem per main category; its position is used as the header ID when collapsing and
     * expanding sections.
     */
    ArrayList<Item> headers = new ArrayList<>();
    FrameLayout layoutAudioPanel;
    /**
     * Scroll offset in dp to restore once the next page finishes loading; onPageFinished applies
     * it only when above 0 and then resets it to 0.
     */
    int m_iLastScrollPosition;
    RelativeLayout layoutLoadingPanel;

    /**
     * Each delayed action keeps its own Handler so the pending Runnable can be removed later; the
     * pattern throughout is removeCallbacks, set null, then create a new Handler and post.
     */
    private Handler mDelayedEnterShadowModeHandler = null;
    private Handler mDelayedHidePromptHandler = null;
    private Handler mDelayedReadHandler = null;
    private Handler mDelayedReadAllHandler = null;
    private Handler updateTimerHandler = null;
    /**
     * Given to LessonListDialogFragment so a row picked in that dialog can be sent back as a
     * message with what 1 and the row in arg1.
     */
    public Handler detailHandler;
    /**
     * Lesson list dialog currently shown in portrait; doRotate dismisses it when the screen turns
     * to landscape, where the side list is visible instead.
     */
    DialogFragment newFragment;

    int m_iTransLanguage;
    int m_iMainLayoutWidth;
    int m_iWebContentHeight;
    int m_iCurSelectedRow;
    /**
     * Category and sub-category IDs of the loaded lesson, as opposed to m_iCurMainCatIndex and
     * m_iCurSubCatIndex below, which are positions in Utilities.m_arrayCategory. m_iCurSubCategory
     * starts at 0, so the first loadLessonContent call with a nonzero ID computes the positions.
     */
    int m_iCurMainCategory = 0;
    int m_iCurSubCategory = 0;
    /**
     * Type of the loaded sub-category: 1 builds a conversation page from arrayDialog, any other
     * value a phrase table from arrayPhrase.
     */
    int m_iCurLessonType = 0;

    /**
     * Position in arrayReadIndex of the entry being read in a read-all sequence, or -1 for a
     * single read; finishPlaying uses the -1 test to choose between advancing through the lesson
     * and replaying one item.
     */
    int m_nNextReadIndex = -1;
    int m_iCurMainCatIndex=0;
    int m_iCurSubCatIndex=0;
    /**
     * 1 or 2, persisted as DisplayMode; in getLessonTitleHtml, 2 puts only the lesson's
     * own-language name in the title while 1 adds the translated name on a second line.
     */
    int m_iDisplayMode = 1;

    /**
     * Completion counts compared with Utilities.m_iWordSentReadingTimes (repeats per item) and
     * Utilities.m_iUnitReadingTimes (repeats of the whole lesson) in finishPlaying;
     * stopAllAudioActions resets both to 0.
     */
    int m_iWordSentReadingTimes = 0;
    int m_iUnitReadintTimes = 0;

    int m_iNormalModeReadAudioType;  // 1 : read 1, 2: read all
    int m_iShadowModePlayAudioType; // 1: play orignal, 2: play record
    /**
     * Only values 2, 4 and 5 make finishPlaying start another step, giving the cycle original
     * (status 2), recording, recorded playback (status 4), original (status 5), recorded playback
     * (status 4), and so on until the user stops it.
     */
    int m_iShadowModeStatus; // 0: none, 1: playing original at the stsart, 2: recording, 3: stop recording, 4: play original at shadow mode, 5: real recorded audio, 6: playing orignal when press play original button to stop all audio, 7: playing recorded audio pressed play recorded button to stop all audio, 8: paused.
    /**
     * Seconds elapsed for the current shadow-mode action, shown in the prompt as m:ss and
     * incremented once a second by updateTimerThread.
     */
    int m_iRecordTime;
    /**
     * Position in arrayReadIndex of the current item; loadLessonContent sets it to -1, and the
     * read and shadow methods clamp any out-of-range value to 0 before use.
     */
    int m_iCurSentIndex = 0;
    int m_iUpdateTimerType = 0; // 1: paly original audio, 2: play recorded audio, 3: record
    boolean m_bReadingAll;
    boolean m_bPlayLoop = false;
    boolean m_bDisplayHiragana = true;
    boolean m_bAudioPanelOpenned = true;

    String m_sCurReadVoiceID = "";
    /**
     * Body markup for the lesson without the HTML head; updateWebContent adds the head and closing
     * tags each time the page is reloaded.
     */
    String m_sWebContentBody = "";
    /**
     * Filled by Utilities.readPhraseTable and passed as a string to the phrase page builder.
     */
    StringBuilder m_sBigPictureIDs = new StringBuilder("");

    /**
     * Readable items of the loaded page, each "voiceID^^wordID^^tableID" with the last two fields
     * optional. It is handed to the Utilities page builders, and this file itself never adds to
     * it; every read method uses whatever it holds afterwards.
     */
    List<String> arrayReadIndex = new ArrayList();
    /**
     * Kept in step with arrayBookmark and used together by Utilities.checkIfMarked and setMark;
     * both are loaded with the lesson's bookmark info before the page is built.
     */
    List<String> arrayKeyData = new ArrayList();
    List<Integer> arrayBookmark = new ArrayList();
    /**
     * Lesson data, of which only one list is used at a time, chosen by m_iCurLessonType;
     * updateChangeToBookmark reads a row and index from whichever applies.
     */
    List<Dialog> arrayDialog = new ArrayList();
    List<Phrase> arrayPhrase = new ArrayList();

    // TODO: Rename and change types of parameters
    private String mParam1;
    private String mParam2;

    public ContentDetailTabletFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ContentDetailTabletFragment.
     */
    // TODO: Rename and change types and number of parameters
    public static ContentDetailTabletFragment newInstance(String param1, String param2) {
        ContentDetailTabletFragment fragment = new ContentDetailTabletFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Copies the two strings passed to newInstance into mParam1 and mParam2; without arguments
     * both stay null.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Both onAttach overloads store the host activity in saveActivity; the Activity overload below
     * stores it only below API 23.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            saveActivity = (Activity) context;
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            saveActivity = activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Restores and shows a lesson when the view is created. The order matters: findViews must run
     * before setListeners and setListContent, which use the view fields, and loadLessonContent
     * must run before the row search below, since that search matches m_iCurSubCategory, which
     * loadLessonContent sets.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        int lessonCategoryID = 1;
        int lessonSubID = 1;
        int lessonType = 2;
        SharedPreferences settings;

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_content_detail_tablet, container, false);
        // get screen size
        Point size = OtekLib.getScreenSizeInDp(getActivity());
        // Width of the screen in dp.
        m_iMainLayoutWidth = size.x;

        findViews(view);
        setListeners();
        setListContent();

        settings = saveActivity.getSharedPreferences("AppPrefsFile", 0);
        // A positive preset category means another screen asked for a specific lesson; it is used
        // once, cleared to -1, and the saved scroll offset is skipped. Otherwise the last lesson
        // is read from preferences, defaulting to category 1, sub-category 1, type 2.
        if (Utilities.m_iPresetMainCategory > 0) {
            lessonCategoryID = Utilities.m_iPresetMainCategory;
            lessonSubID = Utilities.m_iPresetSubCategory;
            lessonType = Utilities.m_iPresetType;
            Utilities.m_iPresetMainCategory = -1;
            m_iLastScrollPosition = 0;
        } else {
            lessonCategoryID = settings.getInt("LastLessonCategory", 1);
            lessonSubID = settings.getInt("LastLessonSubCategory", 1);
            lessonType = settings.getInt("LastLessonType", 2);
            m_iLastScrollPosition = settings.getInt("LastLessonContentScrollPosition", 0);
        }

        m_iDisplayMode = settings.getInt("DisplayMode", 1);
        m_bAudioPanelOpenned = settings.getBoolean("AudioPanelOpenStatus", true);
        // Display mode 2 shows the source-only image; any other value shows the
        // source-and-translation image, matching the toggle in clickDisplayMode.
        if(m_iDisplayMode==2){
            btnDisplayMode.setBackground(saveActivity.getResources().getDrawable(R.drawable.toolbar_source_display_mode_ipad));
        }else{
            btnDisplayMode.setBackground(saveActivity.getResources().getDrawable(R.drawable.toolbar_source_trans_display_mode_ipad));
        }

        setAudioPanelSwitchButtonImage(m_bAudioPanelOpenned);
        setFontSizeButtonImage(Utilities.m_iFontSize);
        setPlaySpeedButtonImage(Utilities.m_iReadSpeed);
        // The panel starts visible in the layout and is hidden only when the saved state says it
        // was closed.
        if(m_bAudioPanelOpenned == false){
            layoutAudioPanel.setVisibility(View.GONE);
        }

        m_bDisplayHiragana = settings.getBoolean("LessonShowHiragana", true);
        if(m_bDisplayHiragana==false){
            btnDisplayHiragana.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.toolbar_hiragana_closed_ipad, null));
        }

        loadLessonContent(lessonCategoryID, lessonSubID);

        // Orientation is judged by comparing screen width and height in dp rather than reading the
        // configuration, the same test used by showContent and the font and settings handlers.
        if (size.x > size.y) {

            doRotate(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            doRotate(Configuration.ORIENTATION_PORTRAIT);
        }
        // Handles a row chosen in the lesson list dialog: message what 1 carries the list row in
        // arg1, which is taken as an EntryItem, turned back into section and item positions,
        // loaded and then selected in the list.
        detailHandler = new Handler() {
            @Override
            public void handleMessage(Message inputMessage) {
                super.handleMessage(inputMessage);
                if (inputMessage.what == 1) {
                    m_iCurSelectedRow = inputMessage.arg1;
                    EntryItem entry = (EntryItem) items.get(m_iCurSelectedRow);
                    selectRowAtIndex(entry.get_section_index(), entry.item_index);
                    setListSelection(m_iCurSelectedRow);
                }
            }
        };

        // set the list row for current category
        int index = -1;
        for (int i = 0; i < Utilities.m_arrayCategory.size(); i++) {
            ContentCategory category = Utilities.m_arrayCategory.get(i);
            for (int j = 0; j < category.arraySubCategory.size(); j++) {
                index++;
                SubCategory subCategory = category.arraySubCategory.get(j);
                if (subCategory.m_iSubCatID == m_iCurSubCategory) {
                    m_iCurSelectedRow = index;
                    break;
                }
            }
        }
        setListSelection(m_iCurSelectedRow);

        // Banner ads are set up only in the free build; passData removes them if a purchase later
        // makes Utilities.m_bIsFullVersion true.
        if (Utilities.m_bIsFullVersion == false) {
            configureAds();
        }

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        FragmentActivity activity = getActivity();
        if (activity != null) {
            DataPassListener listener = (DataPassListener)activity;
            // Asks the host to show an interstitial ad each time the fragment resumes; the cast
            // means the host activity must implement DataPassListener.
            listener.passData("", "", "SHOW_INTERSTITIAL_AD", "1", null);
        }

    }

    /**
     * Looks up the views and configures the WebView. Some buttons get their click listeners here
     * and again in setListeners; both assign the same listener objects, so the result is the same.
     */
    private void findViews(View view) {
        float density = saveActivity.getResources().getDisplayMetrics().density;

        //for normal mode view
        btnDisplayMode = view.findViewById(R.id.btnDisplayMode);
        btnDisplayMode.setOnClickListener(clickDisplayMode);
        btnPlaySpeed = view.findViewById(R.id.btnPlaySpeed);
        btnPlaySpeed.setOnClickListener(clickPlaySpeed);
        btnFontSize = view.findViewById(R.id.btnFontSize);
        btnFontSize.setOnClickListener(clickFontSize);
        btnAudioPanelSwitch = view.findViewById(R.id.btnAudioPanelSwitch);
        btnAudioPanelSwitch.setOnClickListener(clickAudioPanelSwitch);

        btnRead = view.findViewById(R.id.btnRead);
        btnRead.setOnClickListener(clickReadCurSentence);
        btnReadPrev = view.findViewById(R.id.btnReadPrev);
        btnReadPrev.setOnClickListener(clickReadPrev);
        btnReadNext = view.findViewById(R.id.btnReadNext);
        btnReadNext.setOnClickListener(clickReadNext);
        btnReadAll = view.findViewById(R.id.btnReadAll);
        btnReadAll.setOnClickListener(clickReadAll);
        btnPlayLoop = view.findViewById(R.id.btnPlayLoop);
        btnPlayLoop.setOnClickListener(clickPlayLoop);
        btnChangeMode = view.findViewById(R.id.btnChangeMode);
        btnChangeMode.setOnClickListener(clickChangeMode);

        //for Shadowing Mode View
        btnPlayOriginal = view.findViewById(R.id.btnPlayOriginal);
        btnPlayOriginal.setOnClickListener(clickPlayOriginal);
        btnPlayRecord = view.findViewById(R.id.btnPlayRecord);
        btnPlayRecord.setOnClickListener(clickPlayRecorded);
        btnRecord = view.findViewById(R.id.btnRecord);
        btnRecord.setOnClickListener(clickRecord);
        btnRecordPrev = view.findViewById(R.id.btnRecordPrev);
        btnRecordPrev.setOnClickListener(clickRecordPrev);
        btnRecordNext = view.findViewById(R.id.btnRecordNext);
        btnRecordNext.setOnClickListener(clickRecordNext);
        btnChangeMode2 = view.findViewById(R.id.btnChangeMode2);
        btnChangeMode2.setOnClickListener(clickChangeMode2);
        normalModeView = view.findViewById(R.id.normalModeView);
        shadowingModeView = view.findViewById(R.id.shadowingModeView);
        // The shadowing panel starts hidden; from here on its visibility is the mode flag read by
        // onPause, stopNormalAndShadowAudioFunction, finishPlaying and the vid: link handler.
        shadowingModeView.setVisibility(View.INVISIBLE);
        labelPrompt = view.findViewById(R.id.labelPrompt);

        layoutAudioPanel = view.findViewById((R.id.layoutAudioPanel));

        webView = (GestureWebView) view.findViewById(R.id.webView);
        // JavaScript is needed because the fragment drives the page with javascript: URLs such as
        // showindicator, scrollToTable and window.scrollTo.
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setWebViewClient(mWebClient);
        // A fully transparent background lets the layout behind the WebView show through around
        // the page.
        webView.setBackgroundColor(0x00000000);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        // Swipe gestures on the page reach swipeHandler as messages whose arg1 is 1 for the next
        // lesson and 2 for the previous one.
        webView.setSwipeHandler(swipeHandler, density);

        btnLessonList = view.findViewById(R.id.btnLessonList);
        btnSetting = view.findViewById(R.id.btnSetting);
        btnBookmark = view.findViewById(R.id.btnBookmark);
        btnFind = view.findViewById(R.id.btnFind);
        btnDisplayHiragana = view.findViewById(R.id.btnDisplayHiragana);

        panelMainCourseList = view.findViewById(R.id.panelMainCourseList);
        listContentTable = view.findViewById(R.id.listContentTable);
        labelTitle = view.findViewById(R.id.labelTitle);
        layoutLoadingPanel = view.findViewById(R.id.layoutLoadingPanel);
        layoutTitleBar = view.findViewById(R.id.layoutTitleBar);
        layoutAdContainer = view.findViewById(R.id.adContainer);
    }

    /**
     * Attaches the click handlers for both audio panels, the toolbar and the lesson list.
     */
    private void setListeners() {
        //Normal Mode View
        btnRead.setOnClickListener(clickReadCurSentence);
        btnReadPrev.setOnClickListener(clickReadPrev);
        btnReadNext.setOnClickListener(clickReadNext);
        btnReadAll.setOnClickListener(clickReadAll);
        btnPlayLoop.setOnClickListener(clickPlayLoop);
        btnChangeMode.setOnClickListener(clickChangeMode);

        //Shadowing Modew View
        btnPlayOriginal.setOnClickListener(clickPlayOriginal);
        btnPlayRecord.setOnClickListener(clickPlayRecorded);
        btnRecord.setOnClickListener(clickRecord);
        btnRecordPrev.setOnClickListener(clickRecordPrev);
        btnRecordNext.setOnClickListener(clickRecordNext);
        btnChangeMode2.setOnClickListener(clickChangeMode2);

        btnSetting.setOnClickListener(clickSetting);
        btnBookmark.setOnClickListener(clickBookmark);
        btnFind.setOnClickListener(clickFind);
        btnDisplayHiragana.setOnClickListener(clickDisplayHiragana);
        btnLessonList.setOnClickListener(clickLessonList);

        listContentTable.setOnItemClickListener(didSelectRowAtIndexPath);
        // When sections can be closed, a header tap works as an accordion: opening a collapsed
        // section first collapses every other open one, while tapping an open section just
        // collapses it. Section positions are used as header IDs, as in setListSelection.
        if (Utilities.m_bIndexTableHeaderCanBeClosed) {
            listContentTable.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
                @Override
                public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                    if (listContentTable.isHeaderCollapsed(headerId)) {
                        //close all headers for expand current header
                        for (int i = 0; i < headers.size(); i++) {
                            if (listContentTable.isHeaderCollapsed(i) == false)
                                listContentTable.collapse(i);
                        }
                        listContentTable.expand(headerId);
                    } else {
                        listContentTable.collapse(headerId);
                    }
                }
            });
        }
    }

    /**
     * Replaces any existing banner with a new smart banner and requests an ad; removing the old
     * views first keeps repeated calls, such as on each rotation, from stacking banners. The
     * listener callbacks only pass to the default implementation.
     */
    private void configureAds() {
        layoutAdContainer.removeAllViews();
        mAdView = new AdView(saveActivity);
        mAdView.setAdSize(AdSize.SMART_BANNER);
        mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        layoutAdContainer.addView(mAdView);
        AdRequest request = new AdRequest.Builder().build();
        mAdView.loadAd(request);

        mAdView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                super.onAdFailedToLoad(errorCode);
            }
        });
    }

    /**
     * Drops the banner view once the app is in the full version; called from passData on
     * REFRESH_VIEW.
     */
    private void removeAds() {
        if (layoutAdContainer != null) {
            layoutAdContainer.removeAllViews();
            mAdView = null;
        }
    }

    /**
     * In shadowing mode all audio stops and the normal panel returns. In normal mode, audio is
     * left running only when background play is enabled and the music service reports it is
     * playing; otherwise local audio stops, with false so the service itself is not told to stop.
     */
    @Override
    public void onPause() {
        boolean bStopAudio = true;

        if (shadowingModeView.getVisibility() == View.VISIBLE) {
            stopNormalAndShadowAudioFunction();
        } else {
            if (Utilities.m_bBackgroundPlay) {
                if (Utilities.playMusicService != null) {
                    if (Utilities.playMusicService.isPlaying())
                        bStopAudio = false;
                }
            }
            if (bStopAudio) {
                stopAllAudioActions(false);
            }
        }

        super.onPause();
    }


    /**
     * Stops audio and saves the lesson position so onCreateView can reopen it. The scroll offset
     * is stored in dp: a scrollY of 900 px at density 2 is saved as 450 and later passed to
     * window.scrollTo. commit writes synchronously before the fragment goes away.
     */
    @Override
    public void onDestroy() {
        stopNormalAndShadowAudioFunction();
        float density = saveActivity.getResources().getDisplayMetrics().density;

        SharedPreferences.Editor editor = saveActivity.getSharedPreferences("AppPrefsFile", 0).edit();
        editor.putInt("LastLessonCategory", m_iCurMainCategory);
        editor.putInt("LastLessonSubCategory", m_iCurSubCategory);
        editor.putInt("LastLessonType", m_iCurLessonType);
        editor.putBoolean("LessonShowHiragana", m_bDisplayHiragana);
        if (webView != null) {
            editor.putInt("LastLessonContentScrollPosition", (int)(webView.getScrollY() / density));
        }
        editor.commit();

        super.onDestroy();
    }

    /**
     * Sets the side list, the lesson list button and the title bar background for the given
     * orientation. The title image is fitted into a bar 60 dp high using the smaller of two
     * scales: for an image of 1024 by 120 and a bar 700 dp wide, height scale 2.0 and width scale
     * about 1.46 give 1.46.
     */
    private void doRotate(int iOrientation) {
        Point size;
        OtekLib otekLib = new OtekLib(saveActivity);

        // get screen size
        size = OtekLib.getScreenSizeInDp(saveActivity);
        float density = saveActivity.getResources().getDisplayMetrics().density;
        if (iOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            if (panelMainCourseList != null) {
                panelMainCourseList.setVisibility(View.VISIBLE);
            }
            // In landscape the side list is visible, so the portrait lesson list dialog is no
            // longer needed.
            if (newFragment != null) {
                newFragment.dismiss();
            }
            if (btnLessonList != null) {
                btnLessonList.setVisibility(View.GONE);
            }

            //reset title bar view
            int listView_width = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonListViewWidth_Tablet);
            // The list width resource is in pixels; dividing by density puts it in dp, matching
            // the screen size from getScreenSizeInDp, so the title bar spans only the area right
            // of the list.
            listView_width = (int) (listView_width / density);
            Point orgSize = otekLib.getImageSize(saveActivity, R.drawable.title_bkground_ipad);
            float fitToHeightScale = (float) orgSize.y / 60;
            float fitToWidthScale = (float) orgSize.x / (size.x - listView_width);
            float fitScale;
            if (fitToHeightScale > fitToWidthScale) {
                fitScale = fitToWidthScale;
            } else {
                fitScale = fitToHeightScale;
            }
            Drawable image = otekLib.getTailoredDrawable(saveActivity, R.drawable.title_bkground_ipad, size.x - listView_width, 60, fitScale);
            layoutTitleBar.setBackground(image);
        } else {
            if (panelMainCourseList != null) {
                panelMainCourseList.setVisibility(View.GONE);
            }
            if (btnLessonList != null) {
                btnLessonList.setVisibility(View.VISIBLE);
            }

            //reset title bar view
            Point orgSize = otekLib.getImageSize(saveActivity, R.drawable.title_bkground_ipad);
            float fitToHeightScale = (float) orgSize.y / 60;
            float fitToWidthScale = (float) orgSize.x / size.x;
            float fitScale;
            if (fitToHeightScale > fitToWidthScale) {
                fitScale = fitToWidthScale;
            } else {
                fitScale = fitToHeightScale;
            }
            Drawable image = otekLib.getTailoredDrawable(saveActivity, R.drawable.title_bkground_ipad, size.x, 60, fitScale);
            layoutTitleBar.setBackground(image);
        }
    }

    /**
     * Rebuilds the full page from m_sWebContentBody and loads it. The page width passed to the
     * head template excludes the side list in landscape, e.g. 1280 dp minus a 320 dp list gives
     * 960. The base URL makes relative paths in the markup resolve against the app's assets
     * folder.
     */
    private void updateWebContent(int iOrientation) {
        webView.invalidate();

        StringBuilder sResult = new StringBuilder("");
        Point size = OtekLib.getScreenSizeInDp(saveActivity);
        OtekLib otekLib = new OtekLib(saveActivity);
        float density = saveActivity.getResources().getDisplayMetrics().density;
        int listView_width = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonListViewWidth_Tablet);
        listView_width = (int) (listView_width / density);

        int display_width;
        if (iOrientation == Configuration.ORIENTATION_LANDSCAPE) {
            display_width = size.x - listView_width;
        } else {
            display_width = size.x;
        }

        sResult.append(otekLib.CreateHtmlHead(saveActivity, display_width, -1, Utilities.m_iFontSize, 0, 0, 0, 20, "templates/header-template.htm", "contentstyle", "", ""));
        sResult.append(m_sWebContentBody);
        sResult.append("</body></html>");
        // Loading the page resets its scroll position and indicators; onPageFinished restores a
        // preset or saved position afterwards.
        webView.loadDataWithBaseURL("file:///android_asset/", sResult.toString(), "text/html", "utf-8", null);
    }


    /**
     * Applies the new orientation to the layout at once and reloads the page 100 ms later, when
     * delayedUpdateWebContent measures the screen again to choose the page width; the ad banner is
     * also rebuilt in the free build.
     */
    @Override
    public void onConfigurationChanged(Configuration myConfig) {
        super.onConfigurationChanged(myConfig);
        doRotate(myConfig.orientation);
        (new Handler()).postDelayed(delayedUpdateWebContent, 100);
        if (Utilities.m_bIsFullVersion == false) {
            configureAds();
        }
    }

    private void updateChangeToBookmark(String sWordID, int iUserDataChanged)
    {
        Utilities utilities = new Utilities();
        UserDataAccess userDataAccess = new UserDataAccess(saveActivity);

        if (iUserDataChanged == 1) {
            String sInfo = String.format("%d^%d^%d^", m_iCurMainCatIndex, m_iCurSubCatIndex, m_iCurLessonType);
            String[] dataArray = OtekLib.OtekStringSplit(sWordID, "^");
            int row = Integer.parseInt(dataArray[1]);
            int index = Integer.parseInt(dataArray[2]);

            String sContent;
            // Conversation lessons read the text from arrayDialog and other types from
            // arrayPhrase, matching how the page was built.
            if (m_iCurLessonType == 1)
                sContent = utilities.getConversationTextData(saveActivity, arrayDialog, row, index, 0);
            else
                sContent = utilities.getPhraseTableTextData(saveActivity, arrayPhrase, row, index, 0);
            sInfo += sContent.replace("\u24ea", "\u24de");

            userDataAccess.addItemToBookmark(sWordID, sInfo);
        } else
            userDataAccess.removeItemFromBookmark(sWordID);
        // The saved bookmark-list selection and first visible row are dropped because the set of
        // bookmarks has changed.
        SharedPreferences.Editor editor = saveActivity.getSharedPreferences("AppPrefsFile", 0).edit();
        editor.remove("LastBookmarkSelection");
        editor.remove("LastBookmarkFirstVisibleRow");
        editor.commit();
    }




    /**
     * Loads the preceding lesson: the previous sub-category in the same category, or the last
     * sub-category of the previous category. At the very first lesson only a toast is shown.
     * Unlike doGoNextLesson, no free-version check is made, since moving backwards is assumed to
     * stay within the free range.
     */
    private void goPrevLesson() {
        Utilities utilities = new Utilities();
        ContentCategory mainCat = Utilities.m_arrayCategory.get(m_iCurMainCatIndex);
        int iMaincatID = -1;
        int iSubcatID = -1;
        int iMainCatIndex;
        int iSubCatIndex = m_iCurSubCatIndex;

        if (iSubCatIndex > 0) {
            iMainCatIndex = m_iCurMainCatIndex;
            iSubCatIndex--;
            SubCategory subCat = mainCat.arraySubCategory.get(iSubCatIndex);
            iMaincatID = m_iCurMainCategory;
            iSubcatID = subCat.m_iSubCatID;
            int iType = subCat.m_iType;
        } else if (m_iCurMainCatIndex > 0) {
            iMainCatIndex = m_iCurMainCatIndex - 1;
            mainCat = Utilities.m_arrayCategory.get(iMainCatIndex);
            iSubCatIndex = mainCat.arraySubCategory.size() - 1;
            SubCategory subCat = mainCat.arraySubCategory.get(iSubCatIndex);
            iMaincatID = mainCat.m_iCategoryID;
            iSubcatID = subCat.m_iSubCatID;
            int iType = subCat.m_iType;
        } else {
            iMainCatIndex = -1;
        }

        if (iMainCatIndex != -1) {
            //enable animation
            Animation animation = AnimationUtils.loadAnimation(saveActivity, R.anim.slide_in_left);
            // The page slides in from the left so the direction of travel is visible, mirroring
            // slide_in_right in doGoNextLesson.
            webView.startAnimation(animation);
            loadLessonContent(iMaincatID, iSubcatID);
            // Keeps the index list in step with the lesson just loaded.
            setListSelection(utilities.getListItemIndexFromSubCategoryID(iSubcatID));
        } else {
            Toast.makeText(saveActivity, R.string.AlreadyFirstLessonKey, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Moves to the following lesson: the next sub-category, or the first one of the next main
     * category. Returns 0 when loaded, -2 when a free build reaches a pro-only lesson, and -1 at
     * the last lesson.
     */
    private int doGoNextLesson() {
        int result = -1;
        Utilities utilities = new Utilities();
        ContentCategory mainCat = Utilities.m_arrayCategory.get(m_iCurMainCatIndex);
        int iMainCatIndex = -1;
        int iSubCatIndex = -1;
        int iMaincatID = -1;
        int iSubcatID = -1;

        // Moves within the current category while a later sub-category exists; otherwise steps to
        // the first sub-category of the next category, and past the last category leaves -1.
        if (m_iCurSubCatIndex < mainCat.arraySubCategory.size() - 1) {
            iMainCatIndex = m_iCurMainCatIndex;
            iSubCatIndex = m_iCurSubCatIndex + 1;
            SubCategory subCat = mainCat.arraySubCategory.get(iSubCatIndex);
            iMaincatID = m_iCurMainCategory;
            iSubcatID = subCat.m_iSubCatID;
            int iType = subCat.m_iType;
        } else if (m_iCurMainCatIndex < Utilities.m_arrayCategory.size() - 1) {
            iMainCatIndex = m_iCurMainCatIndex + 1;
            iSubCatIndex = 0;
            mainCat = Utilities.m_arrayCategory.get(iMainCatIndex);
            SubCategory subCat = mainCat.arraySubCategory.get(iSubCatIndex);
            iMaincatID = mainCat.m_iCategoryID;
            iSubcatID = subCat.m_iSubCatID;
            int iType = subCat.m_iType;
        } else {
            iMainCatIndex = -1;
        }
        if (iMainCatIndex != -1) {
            // The free build may only open sub-categories whose ID is below
            // Utilities.m_iStartDisabledSubgroupID; with a limit of 20, a next lesson of ID 20
            // returns -2 and nothing is loaded.
            if (Utilities.m_bIsFullVersion || Utilities.m_arrayCategory.get(iMainCatIndex).arraySubCategory.get(iSubCatIndex).m_iSubCatID < Utilities.m_iStartDisabledSubgroupID) {
                //enable animation
                Animation animation = AnimationUtils.loadAnimation(saveActivity, R.anim.slide_in_right);
                webView.startAnimation(animation);
                loadLessonContent(iMaincatID, iSubcatID);
                setListSelection(utilities.getListItemIndexFromSubCategoryID(iSubcatID));
                result = 0;
            } else {
                result = -2;
            }
        }
        return result;
    }

    /**
     * Shows the purchase prompt for a locked lesson, or a toast at the last lesson.
     */
    private void goNextLesson() {
        int result;
        result = doGoNextLesson();
        if (result == -2) {
            showBuyProVersionMessage();
        } else if (result == -1) {
            Toast.makeText(saveActivity, R.string.AlreadyLastLessonKey, Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Handles taps in the lesson index. Rows with a negative id only move the highlight and load
     * nothing. In the free build a locked lesson shows the purchase prompt and stops; otherwise
     * the row's section and item positions are mapped to a lesson and loaded.
     */
    AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {

        @Override
        public void onItemClick(AdapterView<?> parent, View v, int index, long id) {
            if (id < 0) {
                m_iCurSelectedRow = index;
                listItemAdapter.setSelectedPosition(index);
                return;
            }
            if (id >= 0 && !Utilities.m_bIsFullVersion) {
                EntryItem entry = (EntryItem) items.get(index);
                Boolean iIfPurchaseRequired = showAlertIfUnavailableCourse(entry.section_index, entry.item_index);
                if (iIfPurchaseRequired) {
                    return;
                }
            }

            v.setSelected(true);
            if (id >= 0) {
                m_iCurSelectedRow = index;
                listItemAdapter.setSelectedPosition(index);
                EntryItem entry = (EntryItem) items.get(index);
                selectRowAtIndex(entry.get_section_index(), entry.item_index);
            }
        }

    };

    /**
     * Scrolls the list to the selected row, but places the row above it at the top when both
     * belong to the same section, so one neighbour stays in view: row 5 scrolls to 4 when 4 is in
     * its section, and to 5 otherwise. Assumes the rows involved are EntryItems.
     */
    private Runnable delayedScrollToItem = new Runnable() {
        @Override
        public void run() {
            if (m_iCurSelectedRow >= 0) {
                int selectedRow = m_iCurSelectedRow;
                if (m_iCurSelectedRow > 0) {
                    EntryItem prev_entry = (EntryItem) items.get(m_iCurSelectedRow - 1);
                    EntryItem cur_entry = (EntryItem) items.get(m_iCurSelectedRow);
                    if (prev_entry.get_section_index() == cur_entry.get_section_index()) {
                        selectedRow = m_iCurSelectedRow - 1;
                    }
                }
                listContentTable.setSelection(selectedRow);
            }
        }
    };

    /**
     * Marks the selected row in the list and adapter, skipping rows flagged as pro-version only.
     */
    private Runnable delayedSelectLesson = new Runnable() {
        @Override
        public void run() {
            if (m_iCurSelectedRow >= 0 && ((EntryItem) items.get(m_iCurSelectedRow)).pro_version_only == 0) {
                listContentTable.setListItemClick(m_iCurSelectedRow);
                listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
            }
        }
    };


    /**
     * Switches between display modes 1 and 2, saves the choice, then rebuilds the current lesson's
     * body with the new mode and reloads it. The loading panel stays visible until onPageFinished
     * hides it.
     */
    private View.OnClickListener clickDisplayMode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(m_iDisplayMode==2){
                m_iDisplayMode=1;
                btnDisplayMode.setBackground(saveActivity.getResources().getDrawable(R.drawable.toolbar_source_trans_display_mode_ipad));
            }else{
                m_iDisplayMode=2;
                btnDisplayMode.setBackground(saveActivity.getResources().getDrawable(R.drawable.toolbar_source_display_mode_ipad));
            }

            SharedPreferences.Editor editor = getActivity().getSharedPreferences("AppPrefsFile", 0).edit();
            editor.putInt("DisplayMode", m_iDisplayMode);
            editor.apply();

            layoutLoadingPanel.setVisibility(View.VISIBLE);
            if(m_iCurLessonType==1){
                setConversationWebContent(Utilities.m_iTransLanguage, Utilities.m_iFontSize, m_iDisplayMode);
            }else{
                setPhraseWebContent(Utilities.m_iTransLanguage, Utilities.m_iFontSize, m_iCurLessonType, m_iDisplayMode);
            }
            showContent();
        }
    };

    /**
     * Steps the playback speed setting 0, 1, 2, 3, 4 and back to 0, with an unknown value going to
     * 2, then applies the rate from getReadSpeedFactor and saves it as PlaySoundSpeed. Below
     * Android N a toast is shown and nothing changes.
     */
    private View.OnClickListener clickPlaySpeed = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int nextSpeedSetting;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
                Toast.makeText(saveActivity, R.string.CannotSetRateKey, Toast.LENGTH_SHORT).show();
                return;
            }
            switch (Utilities.m_iReadSpeed) {
                case 0:
                    nextSpeedSetting = 1;
                    break;
                case 1:
                    nextSpeedSetting = 2;
                    break;
                case 2:
                    nextSpeedSetting = 3;
                    break;
                case 3:
                    nextSpeedSetting = 4;
                    break;
                case 4:
                    nextSpeedSetting = 0;
                    break;
                default:
                    nextSpeedSetting = 2;
                    break;
            }
            Utilities.m_iReadSpeed = nextSpeedSetting;
            setPlaySpeedButtonImage(nextSpeedSetting);


            Utilities utilities = new Utilities();
            float newRate = utilities.getReadSpeedFactor(nextSpeedSetting);
            Utilities.setRate(newRate);

            SharedPreferences.Editor editor = getActivity().getSharedPreferences("AppPrefsFile", 0).edit();
            editor.putInt("PlaySoundSpeed", nextSpeedSetting);
            editor.apply();
        }
    };


    /**
     * Steps the font size 0, 1, 2 and back to 0, with an unknown value going to 1. The list is
     * rebuilt because row layouts and heights depend on the size, and the page is reloaded with a
     * new head; m_sWebContentBody keeps the markup built earlier.
     */
    private View.OnClickListener clickFontSize = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int newFontSize;
            switch (Utilities.m_iFontSize) {
                case 0:
                    newFontSize = 1;
                    break;
                case 1:
                    newFontSize = 2;
                    break;
                case 2:
                    newFontSize = 0;
                    break;
                default:
                    newFontSize = 1;
                    break;

            }
            Utilities.m_iFontSize = newFontSize;
            setFontSizeButtonImage(newFontSize);
            setListContent();
            setListSelection(m_iCurSelectedRow);

            Point size = OtekLib.getScreenSizeInDp(saveActivity);
            if (size.x > size.y) {
                updateWebContent(Configuration.ORIENTATION_LANDSCAPE);
            } else {
                updateWebContent(Configuration.ORIENTATION_PORTRAIT);
            }

            SharedPreferences.Editor editor = getActivity().getSharedPreferences("AppPrefsFile", 0).edit();
            editor.putInt("FontSize", newFontSize);
            editor.apply();
        }
    };

    /**
     * Opens or closes the audio panel and saves the state. Closing it first stops whatever plays;
     * in shadowing mode it also returns to the normal panel so the panel reopens in normal mode.
     */
    private View.OnClickListener clickAudioPanelSwitch = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(layoutAudioPanel.getVisibility()==View.VISIBLE){
                if(shadowingModeView.getVisibility()== View.VISIBLE){
                    stopAllShadowAudioActions();
                    normalModeView.setVisibility(View.VISIBLE);
                    shadowingModeView.setVisibility(View.INVISIBLE);
                }else{
                    stopAllAudioActions(true);
                }
                layoutAudioPanel.setVisibility(View.GONE);
                m_bAudioPanelOpenned=false;
            }else{
                layoutAudioPanel.setVisibility(View.VISIBLE);
                m_bAudioPanelOpenned=true;
            }
            setAudioPanelSwitchButtonImage(m_bAudioPanelOpenned);
            SharedPreferences.Editor editor = getActivity().getSharedPreferences("AppPrefsFile", 0).edit();
            editor.putBoolean("AudioPanelOpenStatus", m_bAudioPanelOpenned);
            editor.apply();
        }
    };

    /**
     * Reloads the page with a width chosen from the screen size measured when it runs; posted
     * after a rotation.
     */
    private Runnable delayedUpdateWebContent = new Runnable() {
        @Override
        public void run() {
            Point size = OtekLib.getScreenSizeInDp(saveActivity);
            if (size.x > size.y) {
                updateWebContent(Configuration.ORIENTATION_LANDSCAPE);
            } else {
                updateWebContent(Configuration.ORIENTATION_PORTRAIT);
            }
        }
    };

    /**
     * Intercepts every URL the page loads. Links have the form "action:parameter", split on ':'
     * with only the first two pieces used, so a parameter cannot contain ':'. Handled actions
     * return true so the WebView loads nothing; any other URL returns false and is loaded
     * normally.
     */
    WebViewClient mWebClient = new WebViewClient() {
        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) { }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String[] values = url.split(":");
            String sAction = values[0];
            String sParameter = "";
            if (values.length > 1)  sParameter = values[1];
            Utilities utilities = new Utilities();

            // Opens the picture dialog, passing the parameter as "Category"; any exception while
            // showing it is ignored, so a failed dialog leaves the page unchanged.
            if (sAction.equals("img")) {
                try {
                    FragmentManager fm = ((FragmentActivity) saveActivity).getSupportFragmentManager();
                    ShowPictureDialogFragment alertDialog = ShowPictureDialogFragment.newInstance();
                    Bundle args = new Bundle();
                    args.putString("Category", sParameter);
                    alertDialog.setArguments(args);
                    alertDialog.show(fm, "dialog");
                } catch (Exception e) { }
            } else if (sAction.equals("vid")) {
                stopAllAudioActions(true);

                String[] ids = sParameter.split(";");
                if (ids.length > 2) {
                    String sWordID = "";
                    String sTableID = "";

                    m_iCurSentIndex = Integer.parseInt(ids[2]);
                    if(shadowingModeView.getVisibility()==View.INVISIBLE) {
                        doClickReadCurSentence();
                    }else{
                        // In shadowing mode the item plays once with status 0, so finishPlaying
                        // does not continue the shadowing cycle when it ends.
                        stopAllShadowAudioActions();
                        m_iShadowModeStatus=0;
                        String read_info = arrayReadIndex.get(m_iCurSentIndex);
                        String[] read_para = OtekLib.OtekStringSplit(read_info, "^^");
                        String sVoiceFile = read_para[0];
                        if (read_para.length > 1) sWordID = read_para[1];
                        if (read_para.length > 2) sTableID = read_para[2];
                        if (sWordID.length() > 0) {
                            highlightSentence(sWordID);
                        }
                        if (sTableID.length() > 0) {
                            scrollToTable(sTableID, 0);
                        }
                        readAndSetVoiceFile(sVoiceFile, 500);

                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }
                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, 500);
                    }
                }

            } else if (sAction.equals("go")) {
                if (sParameter.equals("top")) {
                    webView.loadUrl("javascript:window.scrollTo(0.0, 0.0);");
                }
                if (sParameter.equals("bottom")) {
                    // Scrolls to the content height measured about a second after the page
                    // finished; before that measurement it holds 0 or the previous page's height.
                    String strJavascript = String.format("javascript:window.scrollTo(0.0, %d.0);", m_iWebContentHeight);
                    webView.loadUrl(strJavascript);
                }
                if (sParameter.equals("nextlesson")) {
                    goNextLesson();
                }
                if (sParameter.equals("prevlesson")) {
                    goPrevLesson();
                }
            } else if (sAction.equals("bookmark")) {
                boolean bIsBookmarked = utilities.checkIfMarked(arrayKeyData, arrayBookmark, sParameter);
                int iNewStatus = (bIsBookmarked == false) ? 1 : 0;
                utilities.setMark(sParameter, arrayKeyData, arrayBookmark, iNewStatus);
                updateChangeToBookmark(sParameter, iNewStatus);
            } else {
                return false;
            }
            return true;
        }

        // Finishes a page load. The content height is read a second later, then a preset position
        // from the bookmark or search dialogs takes priority over the saved scroll offset; both
        // are used once and cleared. The preset is turned into IDs such as "table-2-0-3" for
        // indexes 2, 0 and 3, and the scroll is posted 200 ms later.
        @Override
        public void onPageFinished(WebView view, String url) {
            int height = webView.getMeasuredHeight();
            (new Handler()).postDelayed(delayedGetWebContentHeight, 1000);

            Utilities utilities = new Utilities();
            if (Utilities.m_iPresetIndexForScroll >= 0) {
                String tableIDForScroll = String.format("table-%d-%d-%d", Utilities.m_iPresetIndexForScroll, Utilities.m_iPresetSubIndexForScroll, Utilities.m_iPresetSubSubIndexForScroll);
                String sLeader = utilities.createFormattedIDForIndexes(Utilities.m_iPresetIndexForScroll, Utilities.m_iPresetSubIndexForScroll, Utilities.m_iPresetSubSubIndexForScroll);
                String indicatorIDForScroll = String.format("indicator-%s", sLeader);
                Utilities.m_iPresetIndexForScroll = -1;
                ScrollToTableRunnable stt = new ScrollToTableRunnable(tableIDForScroll);
                (new Handler()).postDelayed(stt, 200);

                // Sets the reading position to the chosen table, so Read starts there. Field 2 of
                // each entry is the table ID.
                for (int k = 0; k < arrayReadIndex.size(); k++) {
                    String tableID = "";
                    String read_info = arrayReadIndex.get(k);
                    String[] read_para = OtekLib.OtekStringSplit(read_info, "^^");
                    if (read_para.length > 2) tableID = read_para[2];
                    if (tableID.equals(tableIDForScroll)) {
                        m_iCurSentIndex = k;
                        break;
                    }
                }

                // Marks the preset item in the page with its indicator ID built from the same
                // three indexes.
                highlightSentence(indicatorIDForScroll);
            } else if (m_iLastScrollPosition > 0) {
                String strJavascript = String.format("javascript:window.scrollTo(0.0, %d.0);", m_iLastScrollPosition);
                m_iLastScrollPosition = 0;
                webView.loadUrl(strJavascript);
            }

            // Hides the loading panel shown by the show and display-mode methods before the page
            // was built.
            layoutLoadingPanel.setVisibility(View.GONE);

        }
    };


    /**
     * Stores the page height reported by the WebView, which the go:bottom link passes to
     * window.scrollTo.
     */
    private Runnable delayedGetWebContentHeight = new Runnable() {
        @Override
        public void run() {
            m_iWebContentHeight = webView.getContentHeight();
        }
    };

    /**
     * Receives swipe messages from the GestureWebView: arg1 1 goes to the next lesson, 2 to the
     * previous one, anything else is ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler swipeHandler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {
            int direction = msg.arg1;

            if (direction == 1) {
                goNextLesson();
            } else if (direction == 2) {
                goPrevLesson();
            }
        }
    };

    /**
     * Empties the body so nothing of the previous lesson can be shown while the new one is built.
     */
    private void resetWebContent() {
        m_sWebContentBody = "";
    }

    /**
     * Builds the phrase lesson body: a wrapper div, the title, a 4-pixel spacer, the lesson tables
     * from Utilities and the bottom navigation template. The tables receive the top/bottom link
     * template, the bookmark lists, the big picture IDs and arrayReadIndex, and the bottom
     * template gets class table_btn_iphone with image width 40.
     */
    private void setPhraseWebContent(int iTransLanguage, int iFontSize, int iType, int iDisplayMode) {
        Utilities utilities = new Utilities();
        String tableTopBottomHtml = "";
        int iShowIndex;
        StringBuilder sOutputText = new StringBuilder();

        sOutputText.append("<div id=\"foo\">");

        sOutputText.append(getLessonTitleHtml(iTransLanguage, iFontSize, "contenttitlebg.png", iDisplayMode));
        sOutputText.append("<table><tr><td height=\"4\"></td></tr></table>\n");
        tableTopBottomHtml = getTopBottomTemplateHtml();
        iShowIndex = 1;
        sOutputText.append(utilities.setPhraseWebContent(saveActivity, m_iCurSubCategory, iTransLanguage, iFontSize, iType, m_bDisplayHiragana, arrayPhrase, arrayKeyData, arrayBookmark, m_sBigPictureIDs.toString(), iShowIndex, arrayReadIndex, iDisplayMode, tableTopBottomHtml));
        tableTopBottomHtml = OtekLib.getTextFromFileInResource("templates/lesson-bottom-template.htm", saveActivity);
        tableTopBottomHtml = tableTopBottomHtml.replace("%table_btn_class", "table_btn_iphone");
        tableTopBottomHtml = tableTopBottomHtml.replace("%image_width", "40");
        sOutputText.append(tableTopBottomHtml);

        sOutputText.append("</div>\n");

        m_sWebContentBody = sOutputText.toString();
    }

    /**
     * Builds the conversation lesson body with the same layout as setPhraseWebContent, in one
     * expression, using arrayDialog for the tables.
     */
    private void setConversationWebContent(int iTransLanguage, int iFontSize, int iDisplayMode) {
        Utilities utilities = new Utilities();
        String lessonTitleHtml = "";
        String tableTopBottomHtml = "";
        int iShowIndex;

        lessonTitleHtml = getLessonTitleHtml(iTransLanguage, iFontSize, "contenttitlebg.png", iDisplayMode);
        tableTopBottomHtml = getTopBottomTemplateHtml();
        iShowIndex = 1;
        m_sWebContentBody = "<div id=\"foo\">" + lessonTitleHtml + "<table><tr><td height=\"4\"></td></tr></table>\n" + utilities.setConversationWebContent(saveActivity, m_iCurSubCategory, iTransLanguage, iFontSize, m_bDisplayHiragana, arrayDialog, arrayKeyData, arrayBookmark, iShowIndex, iDisplayMode, arrayReadIndex, tableTopBottomHtml) + OtekLib.getTextFromFileInResource("templates/lesson-bottom-template.htm", saveActivity).replace("%table_btn_class", "table_btn_iphone").replace("%image_width", "40") + "</div>\n";
    }

    /**
     * Reads the phrase rows and big picture IDs for the current sub-category, loads their bookmark
     * info with type 2, then builds and loads the page. The loading panel stays up until
     * onPageFinished.
     */
    private void showPhraseTable() {
        Utilities utilities = new Utilities();
        layoutLoadingPanel.setVisibility(View.VISIBLE);
        utilities.readPhraseTable(saveActivity, String.valueOf(m_iCurSubCategory), arrayPhrase, m_sBigPictureIDs);
        utilities.loadPhraseTableBookmarkInfo(saveActivity, m_iCurMainCategory, m_iCurSubCategory, 2, arrayPhrase, arrayKeyData, arrayBookmark);
        setPhraseWebContent(Utilities.m_iTransLanguage, Utilities.m_iFontSize, m_iCurLessonType, m_iDisplayMode);
        showContent();
    }

    /**
     * Conversation counterpart of showPhraseTable, reading arrayDialog and loading bookmark info
     * with type 1.
     */
    private void showConversation() {
        Utilities utilities = new Utilities();
        layoutLoadingPanel.setVisibility(View.VISIBLE);
        utilities.readConversation(saveActivity, String.valueOf(m_iCurSubCategory), arrayDialog);
        utilities.loadConversationBookmarkInfo(saveActivity, m_iCurMainCategory, m_iCurSubCategory, 1, arrayDialog, arrayKeyData, arrayBookmark);
        setConversationWebContent(Utilities.m_iTransLanguage, Utilities.m_iFontSize, m_iDisplayMode);
        showContent();
    }

    /**
     * Loads the current body with a width chosen by comparing screen width and height.
     */
    private void showContent() {
        Point size = OtekLib.getScreenSizeInDp(saveActivity);
        if (size.x > size.y) {
            updateWebContent(Configuration.ORIENTATION_LANDSCAPE);
        } else {
            updateWebContent(Configuration.ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Switches the screen to a lesson. Audio is stopped first so nothing keeps reading the old
     * lesson's items, and the body is cleared. The category positions are looked up only when the
     * sub-category ID differs from the loaded one, so reloading the same lesson reuses them; the
     * main ID alone never triggers a lookup.
     */
    private void loadLessonContent(int nMainCatID, int nSubCatID) {
        OtekLib otekLib = new OtekLib(saveActivity);
        Utilities utilities = new Utilities();
        stopNormalAndShadowAudioFunction();
        resetWebContent();

        IndexPath indexPath;
        if (m_iCurSubCategory != nSubCatID) {
            m_iCurMainCategory = nMainCatID;
            m_iCurSubCategory = nSubCatID;
            indexPath = utilities.getCategoryIndex(nMainCatID, nSubCatID);
            m_iCurMainCatIndex = indexPath.section;
            m_iCurSubCatIndex = indexPath.row;
        }
        ContentCategory mainCat = Utilities.m_arrayCategory.get(m_iCurMainCatIndex);
        SubCategory subCat = mainCat.arraySubCategory.get(m_iCurSubCatIndex);

        // The lesson type comes from the sub-category itself, so any lessonType value read from
        // preferences or dialog results does not affect what is shown.
        m_iCurLessonType = subCat.m_iType;
        if (m_iCurLessonType == 1) {
            showConversation();
        } else {
            showPhraseTable();
        }

        String subcategoryTitle;
        if (Utilities.m_iTransLanguage != 3) {
            subcategoryTitle = subCat.m_sTChName;
        } else {
            subcategoryTitle = subCat.m_sSChName;
        }

        // The title bar shows the number plus the translated name, or with both languages "number.
        // own-language / translated"; e.g. numbering index 4 gives "5. X / Y".
        if (Utilities.m_bContentTableWithTargetLanguageOnly)
        {
            subcategoryTitle = String.format("%d. %s", subCat.iNumberingIndex + 1, subcategoryTitle);
        } else {
            String sourceTitle = otekLib.removeTextWithingMarks(subCat.m_sJpnName.replace("<K>", "").replace("</K>", ""), "<H>", "</H>", true);
            subcategoryTitle = String.format("%d. %s / %s", subCat.iNumberingIndex + 1, sourceTitle, subcategoryTitle);
        }

        labelTitle.setText(subcategoryTitle);
        // Resetting both indexes means the next Read starts at item 0, unless onPageFinished for
        // the new page sets a preset position first, which it can because the page loads after
        // this returns.
        m_nNextReadIndex = -1;
        m_iCurSentIndex = -1;
    }



    /**
     * Starts reading every item from m_iCurSentIndex onward, clamped to 0 when out of range;
     * nothing happens for a lesson without readable items. With background play, a copy of the
     * list and the start position go to the music service, which reports back through passData;
     * otherwise m_nNextReadIndex is set so finishPlaying continues the sequence. The screen is
     * kept on until stopAllAudioActions clears the flag.
     */
    private void doReadAll() {

        if (arrayReadIndex.size() <= 0) {
            return;
        }

        if (m_iCurSentIndex < 0 || m_iCurSentIndex >= arrayReadIndex.size()){
            m_iCurSentIndex = 0;
        }

        stopAllAudioActions(true);
        btnReadAll.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));

        String read_info = arrayReadIndex.get(m_iCurSentIndex);
        String sWordID = "";
        String sTableID = "";
        String[] read_para = OtekLib.OtekStringSplit(read_info, "^^");
        String sVoiceFile = read_para[0];
        if (read_para.length > 1) sWordID = read_para[1];
        if (read_para.length > 2) sTableID = read_para[2];

        if (sWordID.length() > 0) {
            highlightSentence(sWordID);
        }
        if (sTableID.length() > 0) {
            scrollToTable(sTableID, 0);
        }
        if (Utilities.m_bBackgroundPlay == true) {
            Utilities.playMusicService.setArrayList(new ArrayList<>(arrayReadIndex), 0, m_iCurSentIndex, m_bPlayLoop, 0, this);
        } else {
            m_nNextReadIndex = m_iCurSentIndex;
            // The voice file is prepared now and started 500 ms later by delayedRead, after the
            // highlight and scroll have been sent to the page.
            readAndSetVoiceFile(sVoiceFile, 500);
            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            mDelayedReadHandler = new Handler();
            mDelayedReadHandler.postDelayed(delayedRead, 500);
        }

        m_iNormalModeReadAudioType = 2;
        getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    /**
     * Stops every part of shadowing mode: pending prompt hiding, the seconds timer, a pending
     * entry into shadow mode, playback and recording. Buttons go back to their idle images and the
     * play type to 0. m_iShadowModeStatus is left as it is, so callers set it themselves. Returns
     * early when the fragment has no activity or window.
     */
    private void stopAllShadowAudioActions() {
        if(getActivity()==null)
            return;

        if(getActivity().getWindow()==null)
            return;

        if (mDelayedHidePromptHandler != null) {
            mDelayedHidePromptHandler.removeCallbacks(delayedHidePrompt);
            mDelayedHidePromptHandler = null;
        }
        if (updateTimerHandler != null) {
            updateTimerHandler.removeCallbacks(updateTimerThread);
            updateTimerHandler = null;
        }
        if (mDelayedEnterShadowModeHandler != null) {
            mDelayedEnterShadowModeHandler.removeCallbacks(delayedEnterShadowMode);
            mDelayedEnterShadowModeHandler = null;
        }

        Utilities.stopAudio();
        Utilities.StopRecord();
        labelPrompt.setVisibility(View.INVISIBLE);

        btnPlayOriginal.setBackground(saveActivity.getResources().getDrawable(R.drawable.shadow_play_original_ipad));
        btnPlayRecord.setBackground(saveActivity.getResources().getDrawable(R.drawable.shadow_play_record_ipad));
        btnRecord.setBackground(saveActivity.getResources().getDrawable(R.drawable.shadow_record_ipad));

        m_iShadowModePlayAudioType = 0;
    }

    /**
     * Stops audio in whichever mode is showing; in shadowing mode it also switches back to the
     * normal panel. The guards let it run from lifecycle callbacks when detached or before the
     * views exist.
     */
    private void stopNormalAndShadowAudioFunction() {
        if(getActivity()==null)
            return;

        if(getActivity().getWindow()==null)
            return;

        if(shadowingModeView==null)
            return;

        if(shadowingModeView.getVisibility()!=View.VISIBLE){
            stopAllAudioActions(true);
        }else {
            stopAllShadowAudioActions();
            normalModeView.setVisibility(View.VISIBLE);
            shadowingModeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Stops normal-mode reading. Pending reads are cancelled, playback and recording stop, and
     * setting m_nNextReadIndex to -1 ends any read-all chain in finishPlaying. Passing false
     * leaves the background music service running, as onPause does when that service is playing.
     */
    private void stopAllAudioActions(boolean bStopService) {
        if(getActivity()==null)
            return;

        if(getActivity().getWindow()==null)
            return;

        getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }
        if (mDelayedReadAllHandler != null) {
            mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
            mDelayedReadAllHandler = null;
        }

        if (bStopService) {
            if (Utilities.playMusicService != null) {
                Utilities.playMusicService.stopAllAudioActions();
            }
        }

        Utilities.stopAudio();
        Utilities.StopRecord();

        m_iNormalModeReadAudioType = 0;
        m_nNextReadIndex = -1;
        m_iWordSentReadingTimes = 0;
        m_iUnitReadintTimes = 0;

        // Button images are reset only once the views exist, since this can run before findViews.
        if (btnRead != null) {
            btnRead.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_read_ipad));
            btnReadAll.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_read_all_ipad));
        }
    }

    /**
     * Plays the current item's original audio in shadowing mode, starting a seconds counter in the
     * prompt, e.g. "label 1:15" after 75 seconds. oldPlayType sets what follows on completion: 1
     * gives status 2, which starts recording; 4 gives status 5, which plays the recording again;
     * anything else gives 6, which ends there.
     */
    private void doPlayOriginal(int oldPlayType) {
        if (arrayReadIndex.size() <= 0)
            return;

        if (m_iCurSentIndex < 0 || m_iCurSentIndex >= arrayReadIndex.size()){
            m_iCurSentIndex = 0;
        }

        String sWordID = "";
        String sTableID = "";
        String read_info = arrayReadIndex.get(m_iCurSentIndex);
        String[] read_para = OtekLib.OtekStringSplit(read_info, "^^");
        String sVoiceFile = read_para[0];
        if (read_para.length > 1) sWordID = read_para[1];
        if (read_para.length > 2) sTableID = read_para[2];

        if (sWordID.length() > 0) {
            highlightSentence(sWordID);
        }
        if (sTableID.length() > 0) {
            scrollToTable(sTableID, 0);
        }
        readAndSetVoiceFile(sVoiceFile, 500);
        if (mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }
        mDelayedReadHandler = new Handler();
        mDelayedReadHandler.postDelayed(delayedRead, 500);
        btnPlayOriginal.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));
        m_iShadowModePlayAudioType = 1;
        m_iRecordTime = 0;
        showPrompt(String.format("%s %d:%02d", getResources().getString(R.string.PlayOriginalAudioKey), m_iRecordTime/60, m_iRecordTime%60));
        if (updateTimerHandler != null) {
            updateTimerHandler.removeCallbacks(updateTimerThread);
            updateTimerHandler = null;
        }
        m_iUpdateTimerType = 1;
        updateTimerHandler = new Handler();
        updateTimerHandler.postDelayed(updateTimerThread, 1000);
        if(oldPlayType==1){
            m_iShadowModeStatus = 2;
        }else if(oldPlayType==4){
            m_iShadowModeStatus = 5;
        }else{
            m_iShadowModeStatus = 6;
        }

    }

    /**
     * Plays back the user's recording. If no recording can be set, a toast is shown and nothing
     * else changes. After recording (3) or after the original in the cycle (5), status 4 makes
     * completion replay the original; a direct tap (0) gives status 7, which ends there.
     */
    private void doPlayRecorded(int oldPlayType) {
        boolean bRet = Utilities.setVoiceFile(getActivity(), "recorded_word_file.caf", false);
        if (bRet == false) {
            Toast.makeText(getActivity(), getResources().getString(R.string.NoRecordedFileKey), Toast.LENGTH_SHORT).show();
            return;
        }
        Utilities.setAudioCompletionListener(finishPlaying);
        if (mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }
        mDelayedReadHandler = new Handler();
        mDelayedReadHandler.postDelayed(delayedRead, 500);
        m_iShadowModePlayAudioType = 2;
        btnPlayRecord.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));
        m_iRecordTime = 0;
        showPrompt(String.format("%s %d:%02d", getResources().getString(R.string.PlayRecordAudioKey), m_iRecordTime/60, m_iRecordTime%60));
        if (updateTimerHandler != null) {
            updateTimerHandler.removeCallbacks(updateTimerThread);
            updateTimerHandler = null;
        }
        m_iUpdateTimerType = 2;
        updateTimerHandler = new Handler();
        updateTimerHandler.postDelayed(updateTimerThread, 1000);
        if(oldPlayType==3){
            m_iShadowModeStatus = 4;
        }else if(oldPlayType==5){
            m_iShadowModeStatus = 4;
        }else{
            m_iShadowModeStatus = 7;
        }
    }

    /**
     * Adds one second, shows the label for the current timer type with the time, e.g. 61 seconds
     * as "1:01", and reposts itself every second until removed. It relies on updateTimerHandler
     * still being set, which holds because every place that clears the field removes this runnable
     * first.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            m_iRecordTime++;
            String sPromptLabel;
            if (m_iUpdateTimerType == 1) {
                sPromptLabel = getResources().getString(R.string.PlayOriginalAudioKey);
            } else if (m_iUpdateTimerType == 3) {
                sPromptLabel = getResources().getString(R.string.RecordingAudioKey);
            } else if (m_iUpdateTimerType == 2) {
                sPromptLabel = getResources().getString(R.string.PlayRecordAudioKey);
            } else {
                sPromptLabel = "";
            }
            showPrompt(String.format("%s %d:%02d", sPromptLabel, m_iRecordTime/60, m_iRecordTime%60));
            updateTimerHandler.postDelayed(this, 1000);
        }
    };


    /**
     * Starts playback of the file prepared earlier. The handler field is cleared first so later
     * code sees no read pending, and finishPlaying is installed as the completion listener each
     * time so it drives what plays next.
     */
    private Runnable delayedRead = new Runnable() {
        @Override
        public void run() {
            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            Utilities.setAudioCompletionListener(finishPlaying);
            Utilities.playAudio();
        }
    };


    /**
     * Posted after an automatic move to the next lesson; since the audio was stopped and the new
     * lesson set the index to -1, doClickReadAll starts reading from item 0.
     */
    private Runnable delayedReadAll = new Runnable() {
        @Override
        public void run() {
            doClickReadAll();
        }
    };

    private View.OnClickListener clickReadAll = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickReadAll();
        }
    };

    /**
     * Toggles read-all. While reading all, a tap only stops. Otherwise reading restarts from 0
     * when the index is at or past the last item, e.g. index 9 of 10 items, and continues from the
     * current item otherwise.
     */
    private void doClickReadAll() {
        if (m_iNormalModeReadAudioType == 2) {
            stopAllAudioActions(true);
            return;
        } else {
            stopAllAudioActions(true);
            if (m_iCurSentIndex >= arrayReadIndex.size()-1){
                m_iCurSentIndex = 0;
            }
            doReadAll();
        }
    }


    /**
     * Hides the prompt shown when entering or leaving shadowing mode; posted 2000 ms after it
     * appears.
     */
    private Runnable delayedHidePrompt = new Runnable() {
        @Override
        public void run() {
            labelPrompt.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Starts the shadowing cycle with the original audio; posted 3000 ms after entering shadowing
     * mode, after the prompt has been hidden.
     */
    private Runnable delayedEnterShadowMode = new Runnable() {
        @Override
        public void run() {
            doPlayOriginal(1);
        }
    };

    private View.OnClickListener clickReadCurSentence = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickReadCurSentence();
        }
    };

    /**
     * Toggles reading the current item once: a tap while a single read plays only stops it.
     * Because stopAllAudioActions leaves m_nNextReadIndex at -1, finishPlaying treats the read as
     * single and either replays it in loop mode or stops.
     */
    private void doClickReadCurSentence() {
        if (m_iNormalModeReadAudioType == 1) {
            stopAllAudioActions(true);
            return;
        }
        if (arrayReadIndex.size() <= 0) {
            return;
        }
        stopAllAudioActions(true);
        if (m_iCurSentIndex < 0 || m_iCurSentIndex >= arrayReadIndex.size()) {
            m_iCurSentIndex = 0;
        }
        String sWordID = "";
        String sTableID = "";
        String read_info = arrayReadIndex.get(m_iCurSentIndex);
        String[] read_para = OtekLib.OtekStringSplit(read_info, "^^");
        String sVoiceFile = read_para[0];
        if (read_para.length > 1) sWordID = read_para[1];
        if (read_para.length > 2) sTableID = read_para[2];

        if (sWordID.length() > 0) {
            highlightSentence(sWordID);
        }
        if (sTableID.length() > 0) {
            scrollToTable(sTableID, 0);
        }
        readAndSetVoiceFile(sVoiceFile, 500);
        if (mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }
        mDelayedReadHandler = new Handler();
        mDelayedReadHandler.postDelayed(delayedRead, 500);
        btnRead.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));
        m_iNormalModeReadAudioType = 1;
    }

    /**
     * Flips loop mode and updates the button; the music service is told only when background play
     * is enabled. finishPlaying uses the flag both for single reads and to restart read-all at
     * item 0.
     */
    private View.OnClickListener clickPlayLoop = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(m_bPlayLoop) {
                m_bPlayLoop = false;
                btnPlayLoop.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_unloop_status_ipad));
            }else{
                m_bPlayLoop = true;
                btnPlayLoop.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_loop_status_ipad));
            }
            if (Utilities.m_bBackgroundPlay == true && Utilities.playMusicService != null) {
                Utilities.playMusicService.setPlayLoop(m_bPlayLoop);
            }
        }
    };

    /**
     * Toggles playback of the recording. Stopping sets status 0 so the shadowing cycle does not
     * resume; starting passes 0, giving status 7.
     */
    private View.OnClickListener clickPlayRecorded = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(m_iShadowModePlayAudioType==2) {
                m_iShadowModeStatus=0;
                stopAllShadowAudioActions();
            }else {
                stopAllShadowAudioActions();
                doPlayRecorded(0);
            }
        }
    };

    /**
     * Toggles the original audio in shadowing mode; stopping clears the status, and starting
     * passes 0, giving status 6 so playback ends after one pass.
     */
    private View.OnClickListener clickPlayOriginal = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(m_iShadowModePlayAudioType==1) {
                m_iShadowModeStatus=0;
                stopAllShadowAudioActions();
            }else {
                stopAllShadowAudioActions();
                doPlayOriginal(0);
            }
        }
    };

    /**
     * Steps back one item, not below 0, and starts read-all from there; an index of -1 stays -1
     * and doReadAll clamps it to 0.
     */
    private View.OnClickListener clickReadPrev = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopAllAudioActions(true);

            if (arrayReadIndex.size() <= 0) {
                return;
            }

            if (m_iCurSentIndex > 0) {
                m_iCurSentIndex--;
            }
            doReadAll();
        }
    };

    /**
     * Steps forward one item, capped at the last, and starts read-all from there; from -1 it moves
     * to item 0.
     */
    private View.OnClickListener clickReadNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopAllAudioActions(true);
            if (arrayReadIndex.size() <= 0) {
                return;
            }

            if (m_iCurSentIndex < arrayReadIndex.size() - 1) {
                m_iCurSentIndex++;
            }
            doReadAll();
        }
    };

    /**
     * Shadowing mode records audio, so RECORD_AUDIO must be granted first. When the rationale
     * check returns false (first request, or after the user chose not to be asked again) an
     * explanation with OK and Cancel is shown, and OK requests the permission; otherwise the
     * request is made directly. onRequestPermissionsResult handles request code 222.
     */
    private View.OnClickListener clickChangeMode = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if(ContextCompat.checkSelfPermission(saveActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
                if (!ActivityCompat.shouldShowRequestPermissionRationale(saveActivity, Manifest.permission.RECORD_AUDIO)) {
                    showMessageOKCancel(getString(R.string.NeedRecordAudioPermissionKey),
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    ActivityCompat.requestPermissions(saveActivity,
                                            new String[]{Manifest.permission.RECORD_AUDIO},
                                            222);
                                }
                            },
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                }
                            });
                    return;
                }
                ActivityCompat.requestPermissions(saveActivity,
                        new String[]{Manifest.permission.RECORD_AUDIO},
                        222
                );
                return;
            }

            doChangeMode();
        }
    };

    /**
     * Leaves shadowing mode: audio stops, an exit prompt shows for 2 seconds, and the normal panel
     * returns.
     */
    private View.OnClickListener clickChangeMode2 = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopAllShadowAudioActions();
            showPrompt(getResources().getString(R.string.ExitShadowModeKey));

            if (mDelayedHidePromptHandler != null) {
                mDelayedHidePromptHandler.removeCallbacks(delayedHidePrompt);
                mDelayedHidePromptHandler = null;
            }
            mDelayedHidePromptHandler = new Handler();
            mDelayedHidePromptHandler.postDelayed(delayedHidePrompt, 2000);
            normalModeView.setVisibility(View.VISIBLE);
            shadowingModeView.setVisibility(View.INVISIBLE);
        }
    };

    /**
     * Completion listener for every playback. In shadowing mode it stops shadow audio, then
     * continues the cycle by status. In normal mode a read-all repeats each item until the
     * per-item count is reached, e.g. with 2 the first completion replays and the second moves on,
     * then repeats the lesson by the unit count or loops forever in loop mode. A single read
     * repeats only in loop mode. Whatever is not continued is stopped.
     */
    private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer mp) {
            boolean bStopAction = true;

            if (shadowingModeView.getVisibility() != View.INVISIBLE) {
                stopAllShadowAudioActions();
                switch (m_iShadowModeStatus) {
                    case 2: // start recording
                        doClickRecord();
                        break;
                    case 4: // play org audio
                        doPlayOriginal(4);
                        break;
                    case 5: // play recording
                        doPlayRecorded(5);
                        break;
                    default:
                        break;
                }

            } else {

                // Read-all is in progress whenever m_nNextReadIndex is not -1.
                if (m_nNextReadIndex != -1) {
                    m_iWordSentReadingTimes++;
                    if (m_iWordSentReadingTimes < Utilities.m_iWordSentReadingTimes) {
                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }
                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);
                        bStopAction = false;
                    } else {
                        m_iWordSentReadingTimes = 0;
                        m_nNextReadIndex++;
                        if (m_nNextReadIndex < arrayReadIndex.size()) {
                            String sWordID = "";
                            String sTableID = "";
                            String read_info = arrayReadIndex.get(m_nNextReadIndex);
                            String[] read_para = OtekLib.OtekStringSplit(read_info, "^^");
                            String sVoiceFile = read_para[0];
                            if (read_para.length > 1) sWordID = read_para[1];
                            if (read_para.length > 2) sTableID = read_para[2];

                            if (sWordID.length() > 0) {
                                highlightSentence(sWordID);
                            }
                            if (sTableID.length() > 0) {
                                scrollToTable(sTableID, 0);
                            }
                            // The next item waits m_readAllTimeDelay before playing; restarting
                            // the lesson from item 0 below waits 500 ms longer and scrolls the
                            // page to the top.
                            readAndSetVoiceFile(sVoiceFile, Utilities.m_readAllTimeDelay);
                            m_iCurSentIndex = m_nNextReadIndex;
                            if (mDelayedReadHandler != null) {
                                mDelayedReadHandler.removeCallbacks(delayedRead);
                                mDelayedReadHandler = null;
                            }
                            mDelayedReadHandler = new Handler();
                            mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);
                            bStopAction = false;
                        } else {
                            // Counts completed passes over the whole lesson; with a unit count of
                            // 2, the first pass restarts at item 0 and the second ends reading.
                            m_iUnitReadintTimes++;
                            if (m_bPlayLoop) {
                                webView.loadUrl("javascript:window.scrollTo(0.0, 0.0)");
                                m_nNextReadIndex = 0;
                                String sWordID = "";
                                String sTableID = "";
                                String read_info = arrayReadIndex.get(m_nNextReadIndex);
                                String[] read_para = OtekLib.OtekStringSplit(read_info, "^^");
                                String sVoiceFile = read_para[0];
                                if (read_para.length > 1) sWordID = read_para[1];
                                if (read_para.length > 2) sTableID = read_para[2];

                                if (sWordID.length() > 0) {
                                    highlightSentence(sWordID);
                                }
                                if (sTableID.length() > 0) {
                                    scrollToTable(sTableID, 0);
                                }
                                readAndSetVoiceFile(sVoiceFile, Utilities.m_readAllTimeDelay + 500);
                                m_iCurSentIndex = m_nNextReadIndex;
                                if (mDelayedReadHandler != null) {
                                    mDelayedReadHandler.removeCallbacks(delayedRead);
                                    mDelayedReadHandler = null;
                                }
                                mDelayedReadHandler = new Handler();
                                mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay + 500);
                                bStopAction = false;
                            } else if (m_iUnitReadintTimes < Utilities.m_iUnitReadingTimes) {
                                webView.loadUrl("javascript:window.scrollTo(0.0, 0.0)");
                                m_nNextReadIndex = 0;
                                String sWordID = "";
                                String sTableID = "";
                                String read_info = arrayReadIndex.get(m_nNextReadIndex);
                                String[] read_para = OtekLib.OtekStringSplit(read_info, "^^");
                                String sVoiceFile = read_para[0];
                                if (read_para.length > 1) sWordID = read_para[1];
                                if (read_para.length > 2) sTableID = read_para[2];

                                if (sWordID.length() > 0) {
                                    highlightSentence(sWordID);
                                }
                                if (sTableID.length() > 0) {
                                    scrollToTable(sTableID, 0);
                                }
                                readAndSetVoiceFile(sVoiceFile, Utilities.m_readAllTimeDelay + 500);
                                m_iCurSentIndex = m_nNextReadIndex;
                                if (mDelayedReadHandler != null) {
                                    mDelayedReadHandler.removeCallbacks(delayedRead);
                                    mDelayedReadHandler = null;
                                }
                                mDelayedReadHandler = new Handler();
                                mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay + 500);
                                bStopAction = false;
                            } else {
                                m_iUnitReadintTimes = 0;
                                stopAllAudioActions(true);
                                // With auto play on, the next lesson is loaded and read-all starts
                                // after the usual delay plus 500 ms. A locked or missing next
                                // lesson ends silently here, without the purchase prompt or toast
                                // that goNextLesson shows.
                                if (Utilities.m_bAutoPlayNext) {
                                    stopAllAudioActions(true);
                                    int result = doGoNextLesson();
                                    if (result == 0) {
                                        if (mDelayedReadAllHandler != null) {
                                            mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                                            mDelayedReadAllHandler = null;
                                        }
                                        mDelayedReadAllHandler = new Handler();
                                        mDelayedReadAllHandler.postDelayed(delayedReadAll, Utilities.m_readAllTimeDelay + 500);
                                        bStopAction = false;
                                    }
                                }
                            }
                        }
                    }
                } else if (m_bPlayLoop) {
                    if (mDelayedReadHandler != null) {
                        mDelayedReadHandler.removeCallbacks(delayedRead);
                        mDelayedReadHandler = null;
                    }
                    mDelayedReadHandler = new Handler();
                    mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);
                    bStopAction = false;
                }
                if (bStopAction) {
                    stopAllAudioActions(true);
                }
            }

        }
    };

    /**
     * Opens the settings dialog. The language is remembered first so result 1 can tell whether it
     * changed: a change rebuilds the list titles and reloads the lesson, otherwise only the page
     * head is regenerated. Result 2 reloads the lesson, and 3 and 4 forward purchase and restore
     * requests to the activity.
     */
    private View.OnClickListener clickSetting = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            m_iTransLanguage = Utilities.m_iTransLanguage;
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            SettingFragmentTablet alertDialog = SettingFragmentTablet.newInstance();
            Bundle args = new Bundle();
            args.putParcelable("Receiver", new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == 1) {
                        stopNormalAndShadowAudioFunction();
                        if (m_iTransLanguage != Utilities.m_iTransLanguage) {
                            m_iTransLanguage = Utilities.m_iTransLanguage;
                            setListContent();
                            setListSelection(m_iCurSelectedRow);
                            loadLessonContent(m_iCurMainCategory, m_iCurSubCategory);
                        } else {
                            Point size = OtekLib.getScreenSizeInDp(saveActivity);
                            if (size.x > size.y) {
                                updateWebContent(Configuration.ORIENTATION_LANDSCAPE);
                            } else {
                                updateWebContent(Configuration.ORIENTATION_PORTRAIT);
                            }
                        }
                    }
                    if (resultCode == 2) {
                        loadLessonContent(m_iCurMainCategory, m_iCurSubCategory);
                    }
                    if (resultCode == 3) {
                        ((DataPassListener)saveActivity).passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
                    }
                    if (resultCode == 4) {
                        ((DataPassListener)saveActivity).passData("LessonFragment", "", "RESTORE_PURCHASE", "0", null);
                    }

                }
            });
            alertDialog.setArguments(args);
            alertDialog.show(ft, "dialog");
        }
    };

    /**
     * Opens the bookmark dialog after stopping audio. Result 1 names a lesson plus three scroll
     * indexes; the indexes go into the Utilities preset fields before the lesson loads, so
     * onPageFinished for the new page scrolls to and highlights that item. Result 2 reloads the
     * current lesson.
     */
    private View.OnClickListener clickBookmark = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopNormalAndShadowAudioFunction();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            BookmarkDialogFragment alertDialog = new BookmarkDialogFragment();
            alertDialog.setCancelable(true);
            Bundle args = new Bundle();
            args.putParcelable("Receiver", new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == 1) {
                        int mainCategoryID = resultData.getInt("PresetMainCategory");
                        int subCategoryID = resultData.getInt("PresetSubCategory");
                        int lessonType = resultData.getInt("PresetType");
                        Utilities.m_iPresetIndexForScroll = resultData.getInt("PresetIndexForScroll");
                        Utilities.m_iPresetSubIndexForScroll = resultData.getInt("PresetSubIndexForScroll");
                        Utilities.m_iPresetSubSubIndexForScroll = resultData.getInt("PresetSubSubIndexForScroll");

                        loadLessonContent(mainCategoryID, subCategoryID);
                        setListSelection(new Utilities().getListItemIndexFromSubCategoryID(subCategoryID));
                    }
                    if (resultCode == 2) {
                        loadLessonContent(m_iCurMainCategory, m_iCurSubCategory);
                    }
                }
            });
            alertDialog.setArguments(args);
            alertDialog.show(ft, "dialog");

        }
    };

    /**
     * Shows or hides the hiragana line and rebuilds the page. The scroll offset is taken in dp and
     * scaled by kHeightRatioForHiraganaON so the view stays near the same content after the page
     * height changes; onPageFinished applies it. The choice is saved to preferences only in
     * onDestroy.
     */
    private View.OnClickListener clickDisplayHiragana = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopNormalAndShadowAudioFunction();

            float density = saveActivity.getResources().getDisplayMetrics().density;
            m_iLastScrollPosition = (int) (webView.getScrollY() / density);

            if(m_bDisplayHiragana){
                btnDisplayHiragana.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.toolbar_hiragana_closed_ipad, null));
                m_bDisplayHiragana=false;
                m_iLastScrollPosition = (int)(m_iLastScrollPosition / kHeightRatioForHiraganaON);
            }else{
                btnDisplayHiragana.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.toolbar_hiragana_openned_ipad, null));
                m_bDisplayHiragana=true;
                m_iLastScrollPosition = (int)(m_iLastScrollPosition * kHeightRatioForHiraganaON);
            }
            if(m_iCurLessonType==1){
                setConversationWebContent(Utilities.m_iTransLanguage, Utilities.m_iFontSize, m_iDisplayMode);
            }else{
                setPhraseWebContent(Utilities.m_iTransLanguage, Utilities.m_iFontSize, m_iCurLessonType, m_iDisplayMode);
            }
            showContent();
        }
    };

    /**
     * Opens the search dialog; result 1 opens a found item the same way as a bookmark, through the
     * preset scroll fields, and result 3 forwards a purchase request.
     */
    private View.OnClickListener clickFind = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopNormalAndShadowAudioFunction();
            FragmentTransaction ft = getFragmentManager().beginTransaction();
            SearchDialogFragment alertDialog = new SearchDialogFragment();
            alertDialog.setCancelable(true);
            Bundle args = new Bundle();
            args.putParcelable("Receiver", new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    if (resultCode == 1) {
                        int mainCategoryID = resultData.getInt("PresetMainCategory");
                        int subCategoryID = resultData.getInt("PresetSubCategory");
                        int lessonType = resultData.getInt("PresetType");
                        Utilities.m_iPresetIndexForScroll = resultData.getInt("PresetIndexForScroll");
                        Utilities.m_iPresetSubIndexForScroll = resultData.getInt("PresetSubIndexForScroll");
                        Utilities.m_iPresetSubSubIndexForScroll = resultData.getInt("PresetSubSubIndexForScroll");

                        loadLessonContent(mainCategoryID, subCategoryID);
                        setListSelection(new Utilities().getListItemIndexFromSubCategoryID(subCategoryID));
                    }
                    if (resultCode == 3) {
                        ((DataPassListener)saveActivity).passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
                    }
                }
            });
            alertDialog.setArguments(args);
            alertDialog.show(ft, "dialog");
        }
    };



    private View.OnClickListener clickLessonList = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickLessonList();
        }
    };

    /**
     * The dialog is shown only when width is less than height in dp, so a square screen does
     * nothing.
     */
    void doClickLessonList() {
        Point size;
        // lesson list dialog is only shown in portrait
        size = OtekLib.getScreenSizeInDp(saveActivity);
        if (size.x < size.y) {
            showLessonListDialog();
        }
    }

    /**
     * Carries a table ID into a Runnable so scrollToTable can be posted with a delay from
     * onPageFinished.
     */
    class ScrollToTableRunnable implements Runnable {
        private String sTableID;

        public ScrollToTableRunnable(String tableID) {
            sTableID = tableID;
        }

        public void run() {
            scrollToTable(sTableID, 0);
        }
    }

    /**
     * Clears the page's current indicator, then shows the one with the given ID. The ID is placed
     * between single quotes as is, so it must not contain one.
     */
    private void highlightSentence(String sIndicatorID) {
        webView.loadUrl("javascript:hideindicator();");
        String strJavascript = "javascript:showindicator('" + sIndicatorID + "');";
        webView.loadUrl(strJavascript);
    }

    /**
     * Calls the page's scrollToTable function with the area ID twice and the flag; every caller
     * here passes 0.
     */
    private void scrollToTable(String areaID, int iFlag) {
        String strJavascript = String.format("javascript:scrollToTable(\"%s\", \"%s\", %d)", areaID, areaID, iFlag);
        webView.loadUrl(strJavascript);
    }

    /**
     * Asks DataAccess for the voice with this ID under the fixed name word_audio_file.mp3, then
     * prepares it for playback with the given delay. Every read reuses that name, so each new read
     * replaces the previous audio. Returns the full path under Utilities.FILE_PATH.
     */
    private String readAndSetVoiceFile(String sVoiceID, long delay) {
        DataAccess dataAccess = new DataAccess(saveActivity);
        dataAccess.getVoiceData(sVoiceID, "word_audio_file.mp3");
        Utilities.setVoiceFile(saveActivity, "word_audio_file.mp3", true, delay);
        return Utilities.FILE_PATH + "word_audio_file.mp3";
    }

    /**
     * Fills a title template for the loaded lesson: %image gets the category position plus 1, e.g.
     * "3" for the third category, %number the lesson number, and %text one or two name spans.
     * Target-language-only mode shows just the translated name, display mode 2 just the
     * own-language name, and otherwise both, own-language first.
     */
    private String getLessonTitleHtml(int iTransLanguage, int iFontSize, String sBackgroundPicture, int iDisplayMode) {
        String lessonTitleHtml = "";
        String template_html = "";

        Utilities utilities = new Utilities();
        ContentCategory mainCat = Utilities.m_arrayCategory.get(m_iCurMainCatIndex);
        SubCategory subCat = mainCat.arraySubCategory.get(m_iCurSubCatIndex);

        if (Utilities.m_bContentTableWithTargetLanguageOnly) {
            template_html = OtekLib.getTextFromFileInResource("templates/lesson-title-without-source-lang-template.htm", saveActivity);
        } else {
            template_html = OtekLib.getTextFromFileInResource("templates/lesson-title-template.htm", saveActivity);
        }

        lessonTitleHtml = template_html.replace("%image", String.valueOf(m_iCurMainCatIndex + 1)).replace("%indicator_width", kIndicatorColumnWidth);

        String phrase = "<span class=\"TWOBYTECAT1\">%phrase1</span>";
        if(Utilities.m_bContentTableWithTargetLanguageOnly){
            phrase = "<span class=\"TWOBYTECAT1\">%phrase2</span>";
        }else if(iDisplayMode==2){
            phrase = "<span class=\"TWOBYTECAT1\">%phrase1</span>";
        }else{
            phrase = "<span class=\"TWOBYTECAT1\">%phrase1</span>"+"<br/>"+"<span class=\"TWOBYTECAT2\">%phrase2</span>";
        }
        String phrase2;
        if(iTransLanguage!=3){
            phrase2 = subCat.m_sTChName;
        }else{
            phrase2 = subCat.m_sSChName;
        }

        // %phrase1 is the lesson's own-language name, cleaned as the lesson list shows it
        String phrase1 = new OtekLib(saveActivity).removeTextWithingMarks(subCat.m_sJpnName.replace("<K>", "").replace("</K>", ""), "<H>", "</H>", true);
        phrase = phrase.replace("%phrase1", phrase1).replace("%phrase2", phrase2);

        lessonTitleHtml = lessonTitleHtml.replace("%number", String.format("%d", subCat.iNumberingIndex + 1));
        lessonTitleHtml = lessonTitleHtml.replace("%text", phrase);

        return lessonTitleHtml;
    }

    /**
     * Bottom template with the iphone button class and kBottomTemplateImageWidth.
     */
    private String getBottomTemplateHtml(){
        String templateHtml;
        templateHtml = OtekLib.getTextFromFileInResource("templates/lesson-bottom-template.htm", saveActivity);
        templateHtml = templateHtml.replace("%table_btn_class", "table_btn_iphone");
        templateHtml = templateHtml.replace("%image_width", kBottomTemplateImageWidth);

        return templateHtml;
    }

    /**
     * Template for the links placed at each table's top and bottom; it is passed to the Utilities
     * page builders as tableTopBottomHtml.
     */
    private String getTopBottomTemplateHtml(){
        String templateHtml;
        templateHtml = OtekLib.getTextFromFileInResource("templates/lesson-top-bottom-template.htm", saveActivity);
        templateHtml = templateHtml.replace("%table_btn_class", "table_btn_top_bottom");
        templateHtml = templateHtml.replace("%image_width", kBottomTemplateImageWidth);

        return templateHtml;
    }

    /**
     * Shows the image for font size 0, 1 or 2; any other value shows the normal-size image.
     */
    private void setFontSizeButtonImage(int iFontSize) {
        int nImageID;
        switch (iFontSize) {
            case 0:
                nImageID = R.drawable.toolbar_font_normal_ipad;
                break;
            case 1:
                nImageID = R.drawable.toolbar_font_bigger_ipad;
                break;
            case 2:
                nImageID = R.drawable.toolbar_font_biggest_ipad;
                break;
            default:
                nImageID = R.drawable.toolbar_font_normal_ipad;
                break;
        }
        btnFontSize.setBackground(ResourcesCompat.getDrawable(getResources(), nImageID, null));
    }

    private void setAudioPanelSwitchButtonImage(boolean bAudioPanelOpenned) {
        int nImageID;
        nImageID = (bAudioPanelOpenned ? R.drawable.toolbar_audio_panel_open_status_ipad : R.drawable.toolbar_audio_panel_close_status_ipad);
        btnAudioPanelSwitch.setBackground(saveActivity.getResources().getDrawable(nImageID));
    }

    /**
     * Setting 0 shows the 1.20x image, 1 the 1x, 2 the 0.85x, 3 the 0.70x and 4 the 0.50x; any
     * other value shows 1x.
     */
    private void setPlaySpeedButtonImage(int iPlaySpeed) {
        int nImageID;
        switch (iPlaySpeed) {
            case 0:
                nImageID = R.drawable.toolbar_speed_120x_ipad;
                break;
            case 1:
                nImageID = R.drawable.toolbar_speed_1x_ipad;
                break;
            case 2:
                nImageID = R.drawable.toolbar_speed_085x_ipad;
                break;
            case 3:
                nImageID = R.drawable.toolbar_speed_070x_ipad;
                break;
            case 4:
                nImageID = R.drawable.toolbar_speed_050x_ipad;
                break;
            default:
                nImageID = R.drawable.toolbar_speed_1x_ipad;
                break;
        }
        btnPlaySpeed.setBackground(saveActivity.getResources().getDrawable(nImageID));
    }

    /**
     * Shows a prompt sized to its text. The text width is measured in pixels, converted to dp,
     * raised to at least 220 dp and converted back, e.g. a 150 dp text at density 2 gets a 440 px
     * label.
     */
    private void showPrompt(String sLabel) {
        labelPrompt.setText(sLabel);

        Rect r = new Rect();
        TextPaint paint = labelPrompt.getPaint();
        paint.getTextBounds(labelPrompt.getText().toString(), 0, labelPrompt.getText().length(), r);
        int label_width = (int) OtekLib.convPxToDp(saveActivity, r.width());
        if(label_width < kMinimumPromptLabelWidth)
            label_width = kMinimumPromptLabelWidth;
        int labelRigthWidth = OtekLib.convDpToPx(saveActivity, label_width);
        labelPrompt.setWidth(labelRigthWidth);
        labelPrompt.setVisibility(View.VISIBLE);
    }

    /**
     * Enters shadowing mode only when the lesson has readable items; a lesson without items just
     * stops audio.
     */
    private void doChangeMode() {
       stopAllAudioActions(true);

        if(arrayReadIndex.size()<=0){
            return;
        }

        doEnterShadowMode();
    }

    /**
     * Switches panels and shows the entry prompt; the prompt hides after 2 seconds and the
     * original audio starts after 3 seconds, giving the user time to read it.
     */
    private void doEnterShadowMode() {
        normalModeView.setVisibility(View.INVISIBLE);
        shadowingModeView.setVisibility(View.VISIBLE);
        showPrompt(getResources().getString(R.string.OpenShadowModeKey));

        if (mDelayedHidePromptHandler != null) {
            mDelayedHidePromptHandler.removeCallbacks(delayedHidePrompt);
            mDelayedHidePromptHandler = null;
        }
        mDelayedHidePromptHandler = new Handler();
        mDelayedHidePromptHandler.postDelayed(delayedHidePrompt, 2000);

        mDelayedEnterShadowModeHandler = new Handler();
        mDelayedEnterShadowModeHandler.postDelayed(delayedEnterShadowMode, 3000);
    }

    /**
     * Not cancelable, so the dialog closes only through one of its two buttons.
     */
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        new AlertDialog.Builder(saveActivity, R.style.MyAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(R.string.OkKey, okListener)
                .setNegativeButton(R.string.CancelKey, cancelListener)
                .setCancelable(false)
                .create()
                .show();
    }

    /**
     * Request 222 comes from clickChangeMode; only the first result is checked because one
     * permission was requested, and a grant enters shadowing mode at once.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 222:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    doChangeMode();
                }
                break;
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }


    /**
     * Toggles recording. Stopping a recording hides the prompt and plays the recording back (type
     * 3, so status 4 continues the cycle with the original). Starting stops other shadow audio,
     * records to recorded_word_file.caf, the file doPlayRecorded plays, and starts the seconds
     * counter with timer type 3.
     */
    private void doClickRecord() {
        int iImageID;

        if (updateTimerHandler != null) {
            updateTimerHandler.removeCallbacks(updateTimerThread);
            updateTimerHandler = null;
        }
        if (Utilities.isRecording) {
            Utilities.StopRecord();
            labelPrompt.setVisibility(View.INVISIBLE);
            iImageID = R.drawable.shadow_record_ipad;
            doPlayRecorded(3);
        } else {
            stopAllShadowAudioActions();
            Utilities.RecordMyVoice(getActivity(), "recorded_word_file.caf");
            iImageID = R.drawable.shadow_stop_record_ipad;
            m_iRecordTime = 0;
            showPrompt(String.format("%s %d:%02d", getResources().getString(R.string.RecordingAudioKey), m_iRecordTime/60, m_iRecordTime%60));
            if (updateTimerHandler != null) {
                updateTimerHandler.removeCallbacks(updateTimerThread);
                updateTimerHandler = null;
            }
            m_iUpdateTimerType = 3;
            updateTimerHandler = new Handler();
            updateTimerHandler.postDelayed(updateTimerThread, 1000);
        }
        btnRecord.setBackground(saveActivity.getResources().getDrawable(iImageID));
    }

    /**
     * Moves back one item, not below 0, and restarts the shadowing cycle there with the original
     * audio; -1 stays -1 and doPlayOriginal clamps it to 0.
     */
    private View.OnClickListener clickRecordPrev = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopAllShadowAudioActions();
            if(m_iCurSentIndex > 0){
                m_iCurSentIndex--;
            }

            doPlayOriginal(1);
        }
    };

    /**
     * Moves forward one item, capped at the last, and restarts the shadowing cycle with the
     * original audio.
     */
    private View.OnClickListener clickRecordNext = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            stopAllShadowAudioActions();
            if(m_iCurSentIndex < arrayReadIndex.size()-1){
                m_iCurSentIndex++;
            }
            doPlayOriginal(1);
        }
    };

    private View.OnClickListener clickRecord = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickRecord();
        }
    };

    /**
     * Replaces any fragment tagged "dialog", a tag the other dialogs here also use, and adds the
     * change to the back stack. The dialog gets the selected row and detailHandler so a choice
     * comes back as a message; the reference is kept so doRotate can dismiss it.
     */
    private void showLessonListDialog() {
        FragmentTransaction ft = getFragmentManager().beginTransaction();
        Fragment prev = getFragmentManager().findFragmentByTag("dialog");
        if (prev != null) {
            ft.remove(prev);
        }
        ft.addToBackStack(null);
        newFragment = LessonListDialogFragment.newInstance(Configuration.ORIENTATION_LANDSCAPE, m_iCurSelectedRow, detailHandler);
        newFragment.setTargetFragment(this, 0);
        newFragment.show(ft, "dialog");
    }




    /**
     * Selects a list row and brings it into view; out-of-range rows are ignored. With closable
     * sections, every other section is collapsed and the row's own section expanded. When the list
     * has no laid-out rows yet, so the last visible position is below the first, both scrolling
     * and marking are delayed; an off-screen row is scrolled at once and marked after a delay; a
     * visible row is marked immediately.
     */
    private void setListSelection(int selectedRow) {
        int i;

        int totalEntriesCount = items.size();
        if (selectedRow < 0 || selectedRow >= totalEntriesCount) return;

        //set selection
        if (Utilities.m_bIndexTableHeaderCanBeClosed) {
            EntryItem cur_entry = (EntryItem) items.get(selectedRow);
            int section_index = cur_entry.get_section_index();
            for (i = 0; i < headers.size(); i++) {
                if (i != section_index)
                    listContentTable.collapse(i);
            }
            if (listContentTable.isHeaderCollapsed(section_index))
                listContentTable.expand(section_index);
        }

        int firstVisible = listContentTable.getFirstVisiblePosition();
        int lastVisible = listContentTable.getLastVisiblePosition();
        m_iCurSelectedRow = selectedRow;
        if (lastVisible < firstVisible) {
            (new Handler()).postDelayed(delayedScrollToItem, Constants.kScrollToItemDelayTime);
            (new Handler()).postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTime);
        } else {
            if (selectedRow < firstVisible || selectedRow > lastVisible) {
                listContentTable.setSelection(selectedRow);
                (new Handler()).postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
            } else {
                listContentTable.setListItemClick(m_iCurSelectedRow);
                listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
            }
        }

    }

    /**
     * Rebuilds the index from Utilities.m_arrayCategory: one header per category and one numbered
     * row per sub-category, each titled with the translated name (language 3 uses m_sSChName) and,
     * unless in target-language-only mode, the own-language name on the line above, e.g. "5. X"
     * followed by "Y". The font size picks the row and header layouts and the row height in dp.
     */
    public void setListContent() {
        try {
            OtekLib otekLib = new OtekLib(saveActivity);
            Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);
            int screenHeight = screenSize.y;
            float density = saveActivity.getResources().getDisplayMetrics().density;
            int headerHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableHeaderHeght);
            headerHeight = (int) (headerHeight / density);

            headers.clear();
            items.clear();
            for (int i = 0; i < Utilities.m_arrayCategory.size(); i++) {
                ContentCategory category = Utilities.m_arrayCategory.get(i);
                String header_title;
                if (Utilities.m_iTransLanguage == 3) {
                    header_title = category.m_sSChName;
                } else {
                    header_title = category.m_sTChName;
                }
                if (Utilities.m_bContentTableWithTargetLanguageOnly == false){
                    header_title = otekLib.removeTextWithingMarks(category.m_sJpnName.replace("<K>", "").replace("</K>", ""), "<H>", "</H>", true) + "\n" + header_title;
                }
                headers.add(new SectionItem(i, header_title, category.m_iCategoryID));
                for (int n = 0; n < category.arraySubCategory.size(); n++) {
                    SubCategory subcat = category.arraySubCategory.get(n);
                    String item_title;
                    if (Utilities.m_iTransLanguage == 3) {
                        item_title = subcat.m_sSChName;
                    } else {
                        item_title = subcat.m_sTChName;
                    }
                    if (Utilities.m_bContentTableWithTargetLanguageOnly == false){
                        item_title = otekLib.removeTextWithingMarks(subcat.m_sJpnName.replace("<K>", "").replace("</K>", ""), "<H>", "</H>", true) + "\n" + item_title;
                    }
                    item_title = String.format("%d. %s", subcat.iNumberingIndex + 1, item_title);
                    EntryItem item = new EntryItem(i, n, item_title, 0);
                    items.add(item);
                }
            }

            int listRowHeight;
            int iRowLayoutID;
            int iHeaderLayoutID;
            int iHeaderBackgroundID = R.drawable.index_header_bkground;
            float fHeaderFontSize = 1.6f;
            int iRowBackgroundID = R.drawable.lessonindex_rowbkground;
            int iRowBackgroundID_Selected = R.drawable.lessonindex_rowbkground_selected;
            float fSelectedRowFontSize = 1.7f;
            switch (Utilities.m_iFontSize) {
                case 1:
                    listRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeghtBigger);
                    iRowLayoutID = R.layout.list_item_course_entry_bigger;
                    iHeaderLayoutID = R.layout.list_item_section_bigger;
                    break;
                case 2:
                    listRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeghtBiggest);
                    iRowLayoutID = R.layout.list_item_course_entry_biggest;
                    iHeaderLayoutID = R.layout.list_item_section_biggest;
                    break;
                default:
                    listRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeght);
                    iRowLayoutID = R.layout.list_item_course_entry;
                    iHeaderLayoutID = R.layout.list_item_section;
                    break;
            }

            listRowHeight = (int) (listRowHeight / density);
            listItemAdapter = new CategoryListAdapter(saveActivity, items, headers, iHeaderLayoutID, iRowLayoutID, screenHeight, headerHeight, iHeaderBackgroundID, fHeaderFontSize, listRowHeight, iRowBackgroundID, iRowBackgroundID_Selected, fSelectedRowFontSize);
            // In the free build the adapter is told the first row to show as disabled.
            if (Utilities.m_bIsFullVersion == false) {
                Utilities utilities = new Utilities();
                int iStartDisabledRow = utilities.getStartDisabledCategoryIndexForFree();
                listItemAdapter.setStartDisabledRow(iStartDisabledRow);
            }
            listContentTable.setAdapter(listItemAdapter);
            if (items.size() > 0) {
                //remove the divider between items
                listContentTable.setDividerHeight(0);
            }
            // All sections start collapsed when they can be closed, so callers follow with
            // setListSelection to open the current one.
            if (Utilities.m_bIndexTableHeaderCanBeClosed) {
                for (int i = 0; i < headers.size(); i++) {
                    listContentTable.collapse(i);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Offers the pro version: Buy forwards BUY_PRO_VERSION to the activity, and the other button
     * just closes the dialog.
     */
    private void showBuyProVersionMessage() {
        final String message = saveActivity.getString(R.string.IfPurchaseNowKey);
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        builder.setMessage(message);
        builder.setPositiveButton(saveActivity.getString(R.string.BuyNowKey), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                ((DataPassListener)saveActivity).passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
            }
        });
        builder.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey), new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                return;
            }
        });
        builder.show();
    }

    /**
     * Returns true and shows the purchase prompt when a free build asks for a locked lesson, e.g.
     * a sub-category ID of 20 with a limit of 20; the full version always returns false.
     */
    private Boolean showAlertIfUnavailableCourse(int iMainCategoryIndex, int iSubcategoryIndex) {
        Boolean iIfPurchaseRequired = false;
        if (!Utilities.m_bIsFullVersion) {
            //any courses with subcatID >= Utilities.m_iStartDisabledSubgroupID are disabled in free version
            if (Utilities.m_arrayCategory.get(iMainCategoryIndex).arraySubCategory.get(iSubcategoryIndex).m_iSubCatID >= Utilities.m_iStartDisabledSubgroupID)
                iIfPurchaseRequired = true;
            if (iIfPurchaseRequired == true) {
                showBuyProVersionMessage();
            }
        }
        return iIfPurchaseRequired;
    }

    /**
     * Turns list positions into category and sub-category IDs and loads that lesson.
     */
    private void selectRowAtIndex(int section, int item) {
        ContentCategory category = Utilities.m_arrayCategory.get(section);
        SubCategory subCategory = category.arraySubCategory.get(item);
        loadLessonContent(category.m_iCategoryID, subCategory.m_iSubCatID);
    }

    /**
     * Handles events from the activity or playback service. REFRESH_VIEW is matched ignoring case
     * and rebuilds the list, dropping ads once in the full version. HighlighAndScrollToTable needs
     * a bundle with WordID, TableID and ReadIndex and keeps the page and current item in step with
     * background playback. OnCompletionListener ends playback and, with auto play, loads the next
     * lesson and starts read-all after 1300 ms.
     */
    @Override
    public void passData(String targetClassName, String sFromWhere, String sDataType, String sDataParameter, Bundle bundle) {
        if (sDataType.equalsIgnoreCase("REFRESH_VIEW")) {
            setListContent();
            setListSelection(m_iCurSelectedRow);

            if (Utilities.m_bIsFullVersion) {
                removeAds();
            }
        }
        if (sDataType.equals("HighlighAndScrollToTable")) {
            String sWordID = bundle.getString("WordID");
            String sTableID = bundle.getString("TableID");
            m_iCurSentIndex = bundle.getInt("ReadIndex");

            int readStatus = sDataParameter.length();
            if (sWordID.length() > 0) {
                highlightSentence(sWordID);
            }
            if (sTableID.length() > 0) {
                scrollToTable(sTableID, 0);
            }
        }
        if (sDataType.equals("OnCompletionListener")) {
            stopAllAudioActions(true);
            if (Utilities.m_bAutoPlayNext) {
                int result = doGoNextLesson();
                if (result == 0) {
                    if (mDelayedReadAllHandler != null) {
                        mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                        mDelayedReadAllHandler = null;
                    }
                    mDelayedReadAllHandler = new Handler();
                    mDelayedReadAllHandler.postDelayed(delayedReadAll, 1300);
                }
            }
        }
        if (sDataType.equalsIgnoreCase("REFRESH_VIEW")) {
            setListContent();
            setListSelection(m_iCurSelectedRow);
        }
    }


}
