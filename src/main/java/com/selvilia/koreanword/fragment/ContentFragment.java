/*
 * Shows one lesson as generated HTML in a gesture-aware WebView and plays its audio in two modes.
 * Normal mode reads one sentence or reads through the lesson; shadowing mode plays a sentence,
 * records the user and plays both back. Lesson choices from onCreateView, swipes and page links go
 * to loadLessonContent, which reads data through Utilities, builds m_sWebContentBody and loads it
 * with showContent. Playback prepares a sentence file and posts delayedRead on a Handler;
 * finishPlaying then picks the next step from shared fields such as m_nNextReadIndex,
 * m_iCurSentIndex and m_iShadowModeStatus. Lesson, scroll position and settings persist in the
 * AppPrefsFile preferences.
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
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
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
import android.widget.Button;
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
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.GestureWebView;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.data.IndexPath;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the DataPassListener for messages from the host activity and the background player
 * service (see passData). The visibility of shadowingModeView is the mode flag checked throughout.
 * The shown code sets it only to VISIBLE or INVISIBLE, so INVISIBLE means normal mode.
 */
public class ContentFragment extends Fragment implements DataPassListener{
    /**
     * Substituted into the %image_width placeholder of both bottom templates; it is a String
     * because it is pasted into HTML text.
     */
    private final String kBottomTemplateImageWidth = "40";
    private final String kVocabularyPictureImageWidth = "90";
    private final String kLeadPictureImageWidth = "240";
    final private int kMaxConversationPictureHeight = 130;
    private final int kSentenceCountToAddTopBottomLink = 15;
    /**
     * Factor for rescaling the saved scroll position when m_bDisplayHiragana is toggled, because
     * the page height changes with it. For example, a 500 dp offset becomes 595 when switched on
     * and 420 when switched off.
     */
    private final float kHeightRatioForHiraganaON = 1.19f;
    final int kMinimumPromptLabelWidth = 220;                  //In Dp

    /**
     * Host activity captured in the attach callbacks and used as the Context for resources,
     * preferences, data access and dialogs. onCreateView and onDestroy dereference it, so they
     * rely on the fragment having been attached.
     */
    Activity saveActivity = null;

    /**
     * m_iNormalModeReadAudioType is 0 when idle, 1 while one sentence is read and 2 during a
     * read-through, so the same button press stops instead of starting. m_iShadowModePlayAudioType
     * is 1 while the original plays and 2 while the recording plays; stopAllShadowAudioActions
     * resets it to 0. m_iShadowModeStatus chains the shadowing steps in finishPlaying, and
     * m_iRecordTime counts the seconds shown by the prompt timer.
     */
    int     m_iLastScrollPosition, m_iNormalModeReadAudioType, m_iShadowModePlayAudioType, m_iShadowModeStatus, m_iRecordTime;
    boolean m_bReadingAll, m_bPlayLoop, m_bPanelIsOpen;
    /**
     * m_iCurSentIndex indexes arrayReadIndex; the readers clamp it to 0 when it is -1 or past the
     * end. m_iUpdateTimerType picks the prompt text in updateTimerThread: 1 for the original, 2
     * for recording playback and 3 for recording.
     */
    int     m_iCurSentIndex, m_iUpdateTimerType;

    /**
     * One Handler per delayed task. Before posting again, the usual pattern removes the pending
     * callback and nulls the field, so a restart does not queue a second copy through that field.
     */
    private Handler mDelayedReadHandler             = null;
    private Handler mDelayedReadAllHandler          = null;
    private Handler mDelayedEnterShadowModeHandler  = null;
    private Handler mDelayedHidePromptHandler       = null;
    private Handler updateTimerHandler              = null;
    private Handler mDelayedClosePanelHandler       = null;


    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Renders the lesson; swipes arrive in swipeHandler and page links in mWebClient.
     */
    GestureWebView webView;
    /**
     * Content height measured 500 ms after a page finishes loading; it is the scroll target for
     * the go:bottom link and stays 0 until first measured.
     */
    int     m_iWebContentHeight;
    String  m_sWebContentBody = "", m_sCurReadVoiceID = "";
    /**
     * m_nNextReadIndex is -1 unless a read-through runs in this fragment, in which case it is the
     * sentence being read; finishPlaying branches on it. m_iCurMainCatIndex and m_iCurSubCatIndex
     * are positions in Utilities.m_arrayCategory, while m_iCurMainCategory and m_iCurSubCategory
     * hold the IDs.
     */
    int     m_iCurMainCategory, m_iCurMainCatIndex, m_iCurLessonType, m_nNextReadIndex = -1, m_iCurSubCategory, m_iCurSubCatIndex;
    /**
     * In the lesson title, display mode 1 shows both names and mode 2 only the first (see
     * getLessonTitleHtml). The two reading counters count repeats of one sentence and of the whole
     * lesson against the matching Utilities settings.
     */
    int     m_iDisplayMode = 1, m_iWordSentReadingTimes, m_iUnitReadintTimes;
    boolean m_bDisplayHiragana = true;
    StringBuilder m_sBigPictureIDs = new StringBuilder("");
    List<Dialog> arrayDialog       = new ArrayList<Dialog>();

    /**
     * One entry per readable sentence, split on ^^ into a voice ID, an indicator element ID and a
     * table element ID. The last two may be missing; the readers then skip highlighting or
     * scrolling.
     */
    List<String> arrayReadIndex     = new ArrayList<>();
    /**
     * Parallel lists holding the lesson's bookmark state, filled when the lesson loads and read
     * and changed by Utilities.checkIfMarked and setMark.
     */
    List<String> arrayKeyData       = new ArrayList<>();
    List<Integer> arrayBookmark     = new ArrayList<>();
    List<Phrase> arrayPhrase        = new ArrayList<>();

    //Buttons
    Button btnRead, btnReadPrev, btnReadNext, btnReadAll, btnPlayLoop, btnChangeMode;
    Button btnPlayOriginal, btnPlayRecord, btnRecord, btnRecordPrev, btnRecordNext, btnChangeMode2;
    Button btnFontSize, btnDisplayMode, btnPlaySpeed, btnMorePanel, btnDisplayHiragana;
    RelativeLayout normalModeView, shadowingModeView, layoutLoadingPanel, layoutMorePanel;
    TextView labelPrompt;
    LinearLayout layoutAdContainer;
    AdView mAdView = null;
    /**
     * Screen width in dp, passed to CreateHtmlHead when the page head is built.
     */
    int m_iMainLayoutWidth;

    public ContentFragment() {
        // Required empty public constructor
    }

    /**
     * Stores both strings in the arguments Bundle so they survive re-creation; onCreate reads them
     * back.
     */
    public static ContentFragment newInstance(String param1, String param2) {
        ContentFragment fragment = new ContentFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * Keeps the host activity when the Context is one. The deprecated Activity overload below also
     * sets it on API levels below 23.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity){
            saveActivity = (Activity) context;
        }
    }


    @SuppressWarnings("deprecation")
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        if (Build.VERSION.SDK_INT < 23) {
            saveActivity = activity;
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Builds the view, then picks the lesson to open and loads it. A preset from Utilities wins
     * and is consumed by setting it to -1. Otherwise a lesson this instance already holds is
     * reused. Otherwise the last lesson and its scroll position come from preferences, with 1 as
     * the default for each ID.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_content, container, false);

        // Width in dp, later passed to the HTML head so the page lays out for this screen.
        Point screenSize = OtekLib.getScreenSizeInDp(getActivity());
        m_iMainLayoutWidth = screenSize.x;

        findViews(view);
        setListeners();

        int iPresetMainCategary, iPresetSubCategory, iPresetType;

        // Button images show the shared Utilities values. Display mode and m_bDisplayHiragana are
        // read from preferences before loadLessonContent, because the page builders use them.
        setPlaySpeedButtonImage(Utilities.m_iReadSpeed);
        SharedPreferences sharedPref = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);

        // The saved scroll offset is zeroed so onPageFinished does not restore an old offset on
        // top of the preset target.
        if (Utilities.m_iPresetMainCategory > 0){
            iPresetMainCategary = Utilities.m_iPresetMainCategory;
            iPresetSubCategory = Utilities.m_iPresetSubCategory;
            iPresetType = Utilities.m_iPresetType;
            Utilities.m_iPresetMainCategory = -1;
            m_iLastScrollPosition = 0;
        }
        else if (m_iCurSubCategory > 0){
            // The view is rebuilt after a screen shown in its place (Settings): the fragment
            // keeps its lesson, which is saved only in onDestroy.
            iPresetMainCategary = m_iCurMainCategory;
            iPresetSubCategory = m_iCurSubCategory;
            iPresetType = m_iCurLessonType;
        }
        else{
            // Free choice of the last lesson, with its scroll offset restored later in
            // onPageFinished.
            iPresetMainCategary = sharedPref.getInt("LastLessonCategory", 1);
            iPresetSubCategory = sharedPref.getInt("LastLessonSubCategory", 1);
            iPresetType = sharedPref.getInt("LastLessonType", 1);
            m_iLastScrollPosition = sharedPref.getInt("LastLessonContentScrollPosition", 0);
        }
        m_iDisplayMode = sharedPref.getInt("DisplayMode", 1);
        m_bDisplayHiragana = sharedPref.getBoolean("LessonShowHiragana", true);
        setDisplayModeButtonImage(m_iDisplayMode);
        setFontSizeButtonImage(Utilities.m_iFontSize);
        setDisplayHiraganaButtonImage(m_bDisplayHiragana);

        // Must come after findViews and the preference reads, since loading uses the WebView, the
        // loading panel and the display flags.
        loadLessonContent(iPresetMainCategary, iPresetSubCategory);

        // The play speed control is hidden when rate changes are not supported or the API level is
        // below 24.
        if ((!Utilities.m_bSupportSetAudioRate) || (Build.VERSION.SDK_INT < 24)){
            btnPlaySpeed.setVisibility(View.GONE);
        }

        // The ad banner is shown only in the free version; passData removes it after a purchase.
        if (!Utilities.m_bIsFullVersion) configureAds();

        return view;
    }

    /**
     * Binds the views and sets up the WebView. JavaScript is enabled because highlighting,
     * scrolling and jumps run as javascript: URLs against functions in the page templates.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void findViews(final View view){
        float density = saveActivity.getResources().getDisplayMetrics().density;

        webView = (GestureWebView) view.findViewById(R.id.webView);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.getSettings().setDisplayZoomControls(false);
        webView.setWebViewClient(mWebClient);
        webView.setBackgroundColor(Color.TRANSPARENT);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
                return super.onJsAlert(view, url, message, result);
            }
        });
        // Swipes are reported to swipeHandler; the screen density is passed along, which the
        // gesture view receives for its measurements.
        webView.setSwipeHandler(swipeHandler, density);

        btnRead             = (Button) view.findViewById(R.id.btnRead);
        btnReadPrev         = (Button) view.findViewById(R.id.btnReadPrev);
        btnReadNext         = (Button) view.findViewById(R.id.btnReadNext);
        btnReadAll          = (Button) view.findViewById(R.id.btnReadAll);
        btnPlayLoop         = (Button) view.findViewById(R.id.btnPlayLoop);
        btnChangeMode       = (Button) view.findViewById(R.id.btnChangeMode);
        btnPlayOriginal     = (Button) view.findViewById(R.id.btnPlayOriginal);
        btnPlayRecord       = (Button) view.findViewById(R.id.btnPlayRecord);
        btnRecord           = (Button) view.findViewById(R.id.btnRecord);
        btnRecordPrev       = (Button) view.findViewById(R.id.btnRecordPrev);
        btnRecordNext       = (Button) view.findViewById(R.id.btnRecordNext);
        btnChangeMode2      = (Button) view.findViewById(R.id.btnChangeMode2);
        normalModeView      = (RelativeLayout) view.findViewById(R.id.normalModeView);
        shadowingModeView   = (RelativeLayout) view.findViewById(R.id.shadowingModeView);
        // The fragment starts in normal mode; the code sets this view only to VISIBLE or
        // INVISIBLE.
        shadowingModeView.setVisibility(View.INVISIBLE);
        labelPrompt         = (TextView) view.findViewById(R.id.labelPrompt);
        btnMorePanel        = (Button) view.findViewById(R.id.btnMorePanel);

        btnFontSize         = (Button) view.findViewById(R.id.btnFontSize);
        btnDisplayMode      = (Button) view.findViewById(R.id.btnDisplayMode);
        btnPlaySpeed        = (Button) view.findViewById(R.id.btnPlaySpeed);
        btnDisplayHiragana  = (Button) view.findViewById(R.id.btnDisplayHiragana);

        layoutLoadingPanel  = (RelativeLayout) view.findViewById(R.id.layoutLoadingPanel);
        layoutMorePanel     = (RelativeLayout) view.findViewById(R.id.layoutMorePanel);
        layoutAdContainer   = (LinearLayout) view.findViewById(R.id.adContainer);

    }

    private void setListeners(){
        btnRead.setOnClickListener(clickReadCurSentence);
        btnReadPrev.setOnClickListener(clickReadPrev);
        btnReadNext.setOnClickListener(clickReadNext);
        btnReadAll.setOnClickListener(clickReadAll);
        btnPlayLoop.setOnClickListener(clickPlayLoop);
        btnChangeMode.setOnClickListener(clickChangeMode);
        btnPlayOriginal.setOnClickListener(clickPlayOriginal);
        btnPlayRecord.setOnClickListener(clickPlayRecorded);
        btnRecord.setOnClickListener(clickRecord);
        btnRecordPrev.setOnClickListener(clickRecordPrev);
        btnRecordNext.setOnClickListener(clickRecordNext);
        btnChangeMode2.setOnClickListener(clickChangeMode2);

        btnMorePanel.setOnClickListener(clickMorePanel);
        btnDisplayHiragana.setOnClickListener(clickDisplayHiragana);

        btnFontSize.setOnClickListener(clickFontSize);
        btnPlaySpeed.setOnClickListener(clickPlaySpeed);
        btnDisplayMode.setOnClickListener(clickDisplayMode);
    }

    /**
     * Replaces anything in the container with a new smart banner and requests an ad. The listener
     * overrides keep the default behaviour.
     */
    private void configureAds(){
        layoutAdContainer.removeAllViews();

        mAdView = new AdView(saveActivity);
        mAdView.setAdSize(AdSize.SMART_BANNER); // Must be one of the AdSize.* settings
        mAdView.setAdUnitId(getString(R.string.banner_ad_unit_id));
        layoutAdContainer.addView(mAdView);

        AdRequest adRequest = new AdRequest.Builder().build();
        mAdView.loadAd(adRequest);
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
     * Drops the banner view and its reference; does nothing when the views were not created.
     */
    private void removeAds(){
        if (layoutAdContainer != null){
            layoutAdContainer.removeAllViews();
            mAdView = null;
        }
    }

    /**
     * Leaving the screen stops sound, except when background play is on and the player service is
     * still playing, so a background read-through continues. In shadowing mode everything is
     * stopped and the panels switch back to normal mode.
     */
    @Override
    public void onPause() {
        boolean bStartStopAction = true;
        if (shadowingModeView.getVisibility() == View.VISIBLE) {
            //Stop all play/record actions
            stopNormalAndShadowAudioFunction();
        }
        else {
            //Stop reading
            if (Utilities.m_bBackgroundPlay) {
                if (Utilities.playMusicService != null) {
                    if (Utilities.playMusicService.isPlaying())
                        bStartStopAction = false;
                }
            }
            // Passing false cancels the local tasks and the Utilities player but leaves the player
            // service alone.
            if (bStartStopAction) stopAllAudioActions(false);
        }
        super.onPause();
    }

    /**
     * In the free version, resumes the banner and asks the host activity to show an interstitial
     * ad. The host must implement DataPassListener, or the cast throws ClassCastException.
     */
    @Override
    public void onResume() {
        if (!Utilities.m_bIsFullVersion) {
            if (mAdView != null) {
                mAdView.resume();
            }
            FragmentActivity activity = getActivity();
            if (activity != null) {
                ((DataPassListener) activity).passData("", "", "SHOW_INTERSTITIAL_AD", "1", null);
            }
        }
        super.onResume();
    }

    /**
     * Stops audio and saves the lesson IDs, the lesson's position in the flattened lesson list,
     * the panel and display flags and the scroll offset, so onCreateView can restore them.
     * Dividing by density gives dp; for example, scrollY 1200 at density 3.0 saves 400.
     */
    @Override
    public void onDestroy() {
        if (mDelayedClosePanelHandler != null) {
            mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
            mDelayedClosePanelHandler = null;
        }
        stopNormalAndShadowAudioFunction();

        float density = saveActivity.getResources().getDisplayMetrics().density;
        SharedPreferences prefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putInt("LastLessonCategory", m_iCurMainCategory);
        editor.putInt("LastLessonSubCategory", m_iCurSubCategory);
        editor.putInt("LastLessonType", m_iCurLessonType);

        //Position of the current lesson in the flattened lesson list
        int iLessonIndex = -1;
        // Counts subcategories across categories in order. For example, with 3 lessons in the
        // first category, the second lesson of the second category gets index 4. The break leaves
        // only the inner loop, and with no matching ID the key is not written.
        for (int iIdx = 0; iIdx < Utilities.m_arrayCategory.size(); iIdx++) {
            ContentCategory category = Utilities.m_arrayCategory.get(iIdx);
            for (int iSubIdx = 0; iSubIdx < category.arraySubCategory.size(); iSubIdx++) {
                iLessonIndex++;
                if (category.arraySubCategory.get(iSubIdx).m_iSubCatID == m_iCurSubCategory) {
                    editor.putInt("LastLessonIndex", iLessonIndex);
                    break;
                }
            }
        }
        editor.putBoolean("LessonOpenPanel", m_bPanelIsOpen);
        editor.putBoolean("LessonShowHiragana", m_bDisplayHiragana);
        if (webView != null) {
            editor.putInt("LastLessonContentScrollPosition", (int) (webView.getScrollY() / density));
        }
        // commit writes synchronously, so the values are stored before the fragment goes away.
        editor.commit();
        super.onDestroy();
    }

    /**
     * Receives swipe results from GestureWebView: arg1 of 1 moves to the next lesson and 2 to the
     * previous; other values are ignored.
     */
    @SuppressLint("HandlerLeak")
    Handler swipeHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                goNextLesson();
            }
            else if (msg.arg1 == 2){
                goPrevLesson();
            }
        }
    };

    WebViewClient mWebClient = new WebViewClient() {
        public void onPageStarted(WebView view, String url, Bitmap favicon) {

        }

        public void onPageFinished(WebView view, String url) {
            // The content height is measured after a 500 ms delay on the main thread and later
            // used by the go:bottom link.
            new Handler().postDelayed(delayedGetWebContentHeight, 500);
            int iIdx;
            Utilities utilities = new Utilities();

            // A preset scroll target is consumed once. It is reset to -1, scrolled to after 200
            // ms, and its sentence becomes current, so a following read starts there.
            if (Utilities.m_iPresetIndexForScroll >= 0){
                String sTableIDForScroll = String.format("table-%d-%d-%d", Utilities.m_iPresetIndexForScroll, Utilities.m_iPresetSubIndexForScroll, Utilities.m_iPresetSubSubIndexForScroll);
                String sIndicatorID = String.format("indicator-%s", utilities.createFormattedIDForIndexes(Utilities.m_iPresetIndexForScroll, Utilities.m_iPresetSubIndexForScroll, Utilities.m_iPresetSubSubIndexForScroll));
                Utilities.m_iPresetIndexForScroll = -1;
                ScrollToTableRunnable runnable = new ScrollToTableRunnable(sTableIDForScroll);
                new Handler().postDelayed(runnable, 200);
                // Looks for the sentence whose third ^^ field equals the table ID, such as
                // table-1-0-5. Without a match, m_iCurSentIndex keeps its value.
                for (iIdx = 0; iIdx < arrayReadIndex.size(); iIdx++) {
                    final String sCurReadIndex = arrayReadIndex.get(iIdx);
                    String[] arrayTemp = OtekLib.OtekStringSplit(sCurReadIndex, "^^");
                    if (arrayTemp.length > 2)
                    {
                        if (arrayTemp[2].equals(sTableIDForScroll)){
                            m_iCurSentIndex = iIdx;
                            break;
                        }
                    }
                }
                highlightSentence(sIndicatorID);
            }
            else if (m_iLastScrollPosition > 0){
                // Restores the saved offset. It is stored in dp, which the page treats as CSS
                // pixels, and is zeroed so the next load starts at the top.
                String sFormattedText = String.format("javascript:window.scrollTo(0.0, %d.0);", m_iLastScrollPosition);
                m_iLastScrollPosition = 0;
                webView.loadUrl(sFormattedText);
            }
            // The loading panel shown by the content builders is hidden once the page has loaded.
            layoutLoadingPanel.setVisibility(View.GONE);
        }

        // Intercepts page links of the form command:data. The URL is split on ':', so only the
        // text up to a second colon reaches sData. img, vid, go and bookmark are handled and
        // consumed; anything else returns false and the WebView loads it itself.
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            String[] arrayTemp = url.split(":");
            String sCommand = arrayTemp[0]; String sData = ((arrayTemp.length > 1) ? arrayTemp[1] : "");
            Utilities utilities = new Utilities();

            if (sCommand.equals("img")){
                // Opens the picture dialog with the data as its Category argument. A failure to
                // show it is caught, and the link is still consumed.
                try {
                    FragmentManager fm = ((FragmentActivity)saveActivity).getSupportFragmentManager();
                    ShowPictureDialogFragment dialog = ShowPictureDialogFragment.newInstance();
                    Bundle args = new Bundle();
                    args.putString("Category", sData);
                    dialog.setArguments(args);
                    dialog.show(fm, "dialog");
                } catch (Exception e) {
                    ;
                }
                return true;
            }
            else if (sCommand.equals("vid")){
                // vid data is split on ';' and its third field is the sentence index. With fewer
                // than three fields only the stop happens. Integer.parseInt throws
                // NumberFormatException on a non-number.
                stopAllAudioActions(true);
                String[] arraySubTemp = sData.split(";");
                String sIndicatorID = "";           //indicator-1-0-5
                String sTableID = "";               //table-1-0-5
                if (arraySubTemp.length > 2) {
                    m_iCurSentIndex = Integer.parseInt(arraySubTemp[2]);
                    if (shadowingModeView.getVisibility() == View.INVISIBLE) {
                        doClickReadCurSentence();
                    }
                    else{
                        // In shadowing mode, the tapped sentence's original plays once with status
                        // 0, so finishPlaying does not chain recording after it and no timer
                        // prompt is shown.
                        stopAllShadowAudioActions();

                        m_iShadowModeStatus = 0;
                        String[] arrayTemp1 = OtekLib.OtekStringSplit(arrayReadIndex.get(m_iCurSentIndex), "^^");
                        String sVoiceId = arrayTemp1[0];
                        if (arrayTemp1.length > 1) sIndicatorID = arrayTemp1[1];
                        if (arrayTemp1.length > 2) sTableID = arrayTemp1[2];
                        if (sIndicatorID.length() > 0) highlightSentence(sIndicatorID);
                        if (sTableID.length() > 0) scrollToTable(sTableID, 0);
                        readAndSetVoiceFile(sVoiceId, 500);

                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }
                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, 500);
                    }
                }
                return true;
            }
            else if (sCommand.equals("go")){
                // Handles top, bottom, nextlesson and prevlesson. bottom uses m_iWebContentHeight,
                // which is 0 until the delayed measure has run.
                if (sData.equals("top")) webView.loadUrl("javascript:window.scrollTo(0.0, 0.0);");
                if (sData.equals("bottom")){
                    String sFormattedText = String.format("javascript:window.scrollTo(0.0, %d.0);", m_iWebContentHeight);
                    webView.loadUrl(sFormattedText);
                }
                if (sData.equals("nextlesson")) goNextLesson();
                if (sData.equals("prevlesson")) goPrevLesson();
                return true;
            }
            else if (sCommand.equals("bookmark")){
                // Toggles the item's bookmark: the new status is the opposite of the current one.
                // It is stored in the in-memory lists, then written to the user database by
                // updateChangeToBookmark.
                boolean bIsMarked = utilities.checkIfMarked(arrayKeyData, arrayBookmark, sData);
                int iNewBookmarkStatus = (bIsMarked ? 0 : 1);
                utilities.setMark(sData, arrayKeyData, arrayBookmark, iNewBookmarkStatus);

                updateChangeToBookmark(sData, iNewBookmarkStatus);
                return true;
            }
            return false;
        }

    };

    private Runnable delayedGetWebContentHeight = new Runnable() {
        public void run()
        {
            m_iWebContentHeight = webView.getContentHeight();
        }
    };

    //Listeners
    private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener() {
        // Runs when the Utilities player finishes a clip. In normal mode, m_nNextReadIndex of -1
        // means a single sentence, which repeats only when loop is on. During a read-through it
        // repeats a sentence until the counter reaches the Utilities setting, then moves to the
        // next entry. At the end it restarts for loop or further unit repeats; otherwise it stops,
        // and with auto play next it opens and reads the next lesson. In shadowing mode,
        // m_iShadowModeStatus selects the follow-up step.
        public void onCompletion(MediaPlayer mp) {
            boolean bCallStopAction = true;
            if (shadowingModeView.getVisibility() == View.INVISIBLE) {
                String sIndicatorID = "";
                String sTableID = "";
                String sVoiceID = "";

                if (m_nNextReadIndex != -1) {
                    m_iWordSentReadingTimes++;
                    // For example, with the setting at 2, the first completion raises the counter
                    // to 1 and replays the file already prepared; the second reaches 2, resets the
                    // counter and advances.
                    if (m_iWordSentReadingTimes < Utilities.m_iWordSentReadingTimes) {
                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }
                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);

                        bCallStopAction = false;
                    }
                    else {
                        m_iWordSentReadingTimes = 0;
                        m_nNextReadIndex++;
                        // The next sentence is prepared and posted with m_readAllTimeDelay as the
                        // gap, and becomes the current sentence.
                        if (m_nNextReadIndex < arrayReadIndex.size()) {
                            final String sCurReadIndex = arrayReadIndex.get(m_nNextReadIndex);
                            String[] arrayTemp1 = OtekLib.OtekStringSplit(sCurReadIndex, "^^");
                            sVoiceID = arrayTemp1[0];
                            if (arrayTemp1.length > 1) sIndicatorID = arrayTemp1[1];
                            if (arrayTemp1.length > 2) sTableID = arrayTemp1[2];
                            if (sIndicatorID.length() > 0) highlightSentence(sIndicatorID);
                            if (sTableID.length() > 0) scrollToTable(sTableID, 0);
                            readAndSetVoiceFile(sVoiceID, Utilities.m_readAllTimeDelay);
                            m_iCurSentIndex = m_nNextReadIndex;

                            if (mDelayedReadHandler != null) {
                                mDelayedReadHandler.removeCallbacks(delayedRead);
                                mDelayedReadHandler = null;
                            }
                            mDelayedReadHandler = new Handler();
                            mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);

                            bCallStopAction = false;
                        } else {
                            // End of the list: one pass of the unit is counted. Loop takes
                            // precedence and restarts without a limit. Without loop and with the
                            // unit setting at 3, the lesson is read three times before stopping.
                            // Each restart scrolls to the top and adds 500 ms to the gap.
                            m_iUnitReadintTimes++;

                            boolean bFinishAll = true;
                            if (m_bPlayLoop) {
                                webView.loadUrl("javascript:window.scrollTo(0.0, 0.0)");
                                m_nNextReadIndex = 0;
                                final String sCurReadIndex = arrayReadIndex.get(m_nNextReadIndex);
                                String[] arrayTemp1 = OtekLib.OtekStringSplit(sCurReadIndex, "^^");
                                sVoiceID = arrayTemp1[0];
                                if (arrayTemp1.length > 1) sIndicatorID = arrayTemp1[1];
                                if (arrayTemp1.length > 2) sTableID = arrayTemp1[2];
                                if (sIndicatorID.length() > 0) highlightSentence(sIndicatorID);
                                if (sTableID.length() > 0) scrollToTable(sTableID, 0);
                                long iDelay = Utilities.m_readAllTimeDelay + 500L;
                                readAndSetVoiceFile(sVoiceID, iDelay);
                                m_iCurSentIndex = m_nNextReadIndex;

                                if (mDelayedReadHandler != null) {
                                    mDelayedReadHandler.removeCallbacks(delayedRead);
                                    mDelayedReadHandler = null;
                                }
                                mDelayedReadHandler = new Handler();
                                mDelayedReadHandler.postDelayed(delayedRead, iDelay);

                                bFinishAll = false;
                                bCallStopAction = false;
                            } else if (m_iUnitReadintTimes < Utilities.m_iUnitReadingTimes) {
                                webView.loadUrl("javascript:window.scrollTo(0.0, 0.0)");
                                m_nNextReadIndex = 0;
                                final String sCurReadIndex = arrayReadIndex.get(m_nNextReadIndex);
                                String[] arrayTemp1 = OtekLib.OtekStringSplit(sCurReadIndex, "^^");
                                sVoiceID = arrayTemp1[0];
                                if (arrayTemp1.length > 1) sIndicatorID = arrayTemp1[1];
                                if (arrayTemp1.length > 2) sTableID = arrayTemp1[2];
                                if (sIndicatorID.length() > 0) highlightSentence(sIndicatorID);
                                if (sTableID.length() > 0) scrollToTable(sTableID, 0);
                                long iDelay = Utilities.m_readAllTimeDelay + 500L;
                                readAndSetVoiceFile(sVoiceID, iDelay);
                                m_iCurSentIndex = m_nNextReadIndex;

                                if (mDelayedReadHandler != null) {
                                    mDelayedReadHandler.removeCallbacks(delayedRead);
                                    mDelayedReadHandler = null;
                                }
                                mDelayedReadHandler = new Handler();
                                mDelayedReadHandler.postDelayed(delayedRead, iDelay);

                                bFinishAll = false;
                                bCallStopAction = false;
                            }
                            else {
                                // The stop clears the counters and button images. bFinishAll stays
                                // true only on this path, so auto play next starts only after the
                                // final pass.
                                m_iUnitReadintTimes = 0;
                                stopAllAudioActions(true);
                            }

                            if (bFinishAll){
                                if (Utilities.m_bAutoPlayNext) {
                                    stopAllAudioActions(true);
                                    // doGoNextLesson returns 0 when a lesson was loaded; its
                                    // read-through then starts after m_readAllTimeDelay plus 500
                                    // ms. For -1 or -2, no message is shown here and reading
                                    // stops.
                                    int iResult = doGoNextLesson();
                                    if (iResult == 0) {
                                        if (mDelayedReadAllHandler != null) {
                                            mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                                            mDelayedReadAllHandler = null;
                                        }
                                        mDelayedReadAllHandler = new Handler();
                                        mDelayedReadAllHandler.postDelayed(delayedReadAll, Utilities.m_readAllTimeDelay + 500);
                                        bCallStopAction = false;
                                    }
                                }
                            }
                        }
                    }
                }
                else {
                    // For single-sentence reading with loop on, the same file replays after
                    // m_readAllTimeDelay; otherwise the stop below resets the buttons.
                    if (m_bPlayLoop){
                        if (mDelayedReadHandler != null) {
                            mDelayedReadHandler.removeCallbacks(delayedRead);
                            mDelayedReadHandler = null;
                        }
                        mDelayedReadHandler = new Handler();
                        mDelayedReadHandler.postDelayed(delayedRead, Utilities.m_readAllTimeDelay);

                        bCallStopAction = false;
                    }
                }
                if (bCallStopAction) stopAllAudioActions(true);
            }
            else {
                stopAllShadowAudioActions();

                // Shadowing chain: status 2 (set after entering shadowing) starts recording.
                // Status 4 plays the original and sets 5; status 5 plays the recording and sets 4.
                // Playback therefore alternates until a stop button sets the status to 0 or
                // another action changes it. Statuses 0, 6 and 7 end the chain.
                switch (m_iShadowModeStatus){
                    case 2:
                        doClickRecord();
                        break;
                    case 4: //PlayOriginal
                        doPlayOriginal(4);
                        break;
                    case 5:
                        doPlayRecorded(5);
                        break;
                }
            }
        }
    };

    private View.OnClickListener clickReadCurSentence = new View.OnClickListener() {
        public void onClick(View v) {
            doClickReadCurSentence();
        }
    };

    private View.OnClickListener clickReadAll = new View.OnClickListener() {
        public void onClick(View v) {
            doClickReadAll();
        }
    };

    /**
     * Starts the prepared clip. It clears its own handler field first and reattaches finishPlaying
     * as the completion listener, which then drives the next step.
     */
    private Runnable delayedRead = new Runnable() {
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
     * Posted after an automatic lesson change. doClickReadAll starts reading because the preceding
     * stop set the read type to 0.
     */
    private Runnable delayedReadAll = new Runnable() {
        public void run() {
            doClickReadAll();
        }
    };

    /**
     * Posted 3 s after entering shadowing. Mode 1 sets status 2, so recording starts when the
     * original ends.
     */
    private Runnable delayedEnterShadowMode = new Runnable() {
        public void run() {
            doPlayOriginal(1);
        }
    };

    /**
     * Ticks once a second while a timed prompt is shown, re-posting itself on updateTimerHandler
     * until that callback is removed.
     */
    private Runnable updateTimerThread = new Runnable() {
        public void run() {
            m_iRecordTime++;
            // Minutes and zero-padded seconds follow the label; for example, m_iRecordTime 75
            // shows 1:15.
            String sPrompt = String.format("%s %d:%02d",
                    ((m_iUpdateTimerType == 1) ? getResources().getString(R.string.PlayOriginalAudioKey) :
                            ((m_iUpdateTimerType == 3) ? getResources().getString(R.string.RecordingAudioKey) :
                                    ((m_iUpdateTimerType == 2) ? getResources().getString(R.string.PlayRecordAudioKey) : ""))),
                    m_iRecordTime/60, m_iRecordTime%60);
            showPrompt(sPrompt);
            updateTimerHandler.postDelayed(this, 1000);
        }
    };

    private Runnable delayedHidePrompt = new Runnable() {
        public void run() {
            labelPrompt.setVisibility(View.INVISIBLE);
        }
    };

    //Methods
    private void highlightSentence(String indicator){
        // Clears the previous highlight before marking the new element; both are JavaScript
        // functions defined by the page.
        webView.loadUrl("javascript:hideindicator();");
        String sFormattedText = "javascript:showindicator('" + indicator + "');";
        webView.loadUrl(sFormattedText);
    }

    private void scrollToTable(String table, int lastpos){
        // Calls the page's scrollToTable with the table ID twice plus the position. The ID is
        // inserted into the script unescaped, so it must not contain double quotes.
        String sFormattedText = String.format("javascript:scrollToTable(\"%s\", \"%s\", %d)", table, table, lastpos);
        webView.loadUrl(sFormattedText);
    }

    private String readAndSetVoiceFile(final String voiceId, long delay){
        // Writes the voice data into one fixed temp file and hands it to the Utilities player with
        // the delay, so each call overwrites the previous sentence's file. Returns the full path
        // of that file.
        DataAccess contentData = new DataAccess(saveActivity);
        final String tempAudioFile = "word_audio_file.mp3";
        contentData.getVoiceData(voiceId, tempAudioFile);
        Utilities.setVoiceFile(saveActivity, tempAudioFile, true, delay);
        return Utilities.FILE_PATH + tempAudioFile;
    }

    private void showPrompt(String string){
        labelPrompt.setText(string);

        // Text narrower than 220 dp is widened to 220 so short prompts keep a constant size.
        Rect bounds = new Rect();
        Paint textPaint = labelPrompt.getPaint();
        CharSequence text = labelPrompt.getText();
        textPaint.getTextBounds(text.toString(), 0, text.length(), bounds);
        int iTextWidth = (int) OtekLib.convPxToDp(saveActivity, bounds.width());

        // Text bounds are measured in pixels and converted to dp first. For example, a prompt
        // measuring 150 dp is set to 220 dp, and one of 260 dp keeps 260.
        if (iTextWidth < kMinimumPromptLabelWidth) iTextWidth = kMinimumPromptLabelWidth;

        labelPrompt.setWidth(OtekLib.convDpToPx(saveActivity, iTextWidth));
        labelPrompt.setVisibility(View.VISIBLE);
    }

    private void doReadAll(){
        // Starts a read-through from m_iCurSentIndex, clamped to 0; an empty lesson does nothing.
        // With background play, a copy of the list goes to the player service with this fragment
        // as listener, and progress returns through passData. Otherwise m_nNextReadIndex is set so
        // finishPlaying walks the list.
        if (arrayReadIndex.size() <= 0) return;

        if ((m_iCurSentIndex < 0) || (m_iCurSentIndex >= arrayReadIndex.size())) m_iCurSentIndex = 0;

        String sIndicatorID = "", sTableID = "", sVoiceID = "";
        stopAllAudioActions(true);
        btnReadAll.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));
        final String sCurReadIndex = arrayReadIndex.get(m_iCurSentIndex);
        String[] arrayTemp = OtekLib.OtekStringSplit(sCurReadIndex, "^^");
        sVoiceID = arrayTemp[0];
        if (arrayTemp.length > 1) sIndicatorID = arrayTemp[1];
        if (arrayTemp.length > 2) sTableID = arrayTemp[2];
        if (sIndicatorID.length() > 0) highlightSentence(sIndicatorID);
        if (sTableID.length() > 0) scrollToTable(sTableID, 0);

        if (Utilities.m_bBackgroundPlay) {
            Utilities.playMusicService.setArrayList(new ArrayList<String>(arrayReadIndex), 0, m_iCurSentIndex, m_bPlayLoop, 0, this);
        }
        else {
            m_nNextReadIndex = m_iCurSentIndex;
            readAndSetVoiceFile(sVoiceID, 500);

            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            mDelayedReadHandler = new Handler();
            mDelayedReadHandler.postDelayed(delayedRead, 500);
        }
        // Marks a read-through so the next press stops it, and keeps the screen on;
        // stopAllAudioActions clears the flag.
        m_iNormalModeReadAudioType = 2;
        (getActivity()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

    private void doClickReadAll(){
        if (m_iNormalModeReadAudioType == 2){                                 //Stop
            stopAllAudioActions(true);
        }
        else{
            stopAllAudioActions(true);
            // At or past the last sentence, reading restarts from the first; for example, with 10
            // sentences and index 9 it starts at 0.
            if (m_iCurSentIndex >= (arrayReadIndex.size() - 1)) m_iCurSentIndex = 0;
            doReadAll();
        }
    }

    private void stopAllShadowAudioActions(){
        // Stops the shadowing timers and prompts, the player and the recorder, and resets the
        // shadowing buttons. It returns early when detached. m_iShadowModeStatus is not changed
        // here, so callers that end the chain set it to 0 themselves.
        if (getActivity() == null) return;
        if (getActivity().getWindow() == null) return;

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

        Utilities.stopAudio();                                  // Stop Playing original audio file
        Utilities.StopRecord();

        labelPrompt.setVisibility(View.INVISIBLE);
        btnPlayOriginal.setBackground(saveActivity.getResources().getDrawable(R.drawable.shadow_play_original_ipad));
        btnPlayRecord.setBackground(saveActivity.getResources().getDrawable(R.drawable.shadow_play_record_ipad));
        btnRecord.setBackground(saveActivity.getResources().getDrawable(R.drawable.shadow_record_ipad));
        m_iShadowModePlayAudioType = 0;
    }

    /**
     * Stops normal-mode reading: cancels pending read tasks, optionally the background player
     * service, then the Utilities player and recorder, and resets counters and buttons. Returns
     * early when detached.
     */
    private void stopAllAudioActions(boolean bStopService){
        if (getActivity() == null) return;
        if (getActivity().getWindow() == null) return;

        (getActivity()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        if (mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }
        if (mDelayedReadAllHandler != null) {
            mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
            mDelayedReadAllHandler = null;
        }

        if (bStopService) {
            if (Utilities.m_bBackgroundPlay) {
                if (Utilities.playMusicService != null) {
                    Utilities.playMusicService.stopAllAudioActions();
                }
            }
        }

        Utilities.stopAudio();
        Utilities.StopRecord();

        // m_nNextReadIndex of -1 marks that no read-through is running, so a later completion is
        // handled as single-sentence playback.
        m_iNormalModeReadAudioType = 0;
        m_nNextReadIndex = -1;
        m_iWordSentReadingTimes = 0;
        m_iUnitReadintTimes = 0;
        if (btnRead != null) {
            btnRead.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_read_ipad));
            btnReadAll.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_read_all_ipad));
        }
    }

    //Normal/Shadow function button
    private void stopNormalAndShadowAudioFunction(){
        // Stops whichever mode is active; leaving shadowing also switches the panels back to
        // normal. Runs before lesson loads, display changes and destruction.
        if (getActivity() == null) return;
        if (getActivity().getWindow() == null) return;
        if (shadowingModeView == null) return;

        if (shadowingModeView.getVisibility() != View.VISIBLE) {
            stopAllAudioActions(true);
        }
        else {
            stopAllShadowAudioActions();

            //Switch to Normal mode
            normalModeView.setVisibility(View.VISIBLE);
            shadowingModeView.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Plays the current sentence's original in shadowing mode with a running timer prompt. iMode
     * sets the follow-up status: 1 gives 2 (record next), 4 gives 5 (play the recording next), and
     * any other value gives 6, which ends the chain.
     */
    private void doPlayOriginal(int iMode){
        if (arrayReadIndex.size() <= 0) return;

        if ((m_iCurSentIndex < 0) || (m_iCurSentIndex >= arrayReadIndex.size())) m_iCurSentIndex = 0;

        String sIndicatorID = "", sTableID = "", sVoiceID = "";
        final String sCurReadIndex = arrayReadIndex.get(m_iCurSentIndex);
        String[] arrayTemp = OtekLib.OtekStringSplit(sCurReadIndex, "^^");
        sVoiceID = arrayTemp[0];
        if (arrayTemp.length > 1) sIndicatorID = arrayTemp[1];
        if (arrayTemp.length > 2) sTableID = arrayTemp[2];
        if (sIndicatorID.length() > 0) highlightSentence(sIndicatorID);
        if (sTableID.length() > 0) scrollToTable(sTableID, 0);

        // The same 500 ms is passed to the player setup and used as the post delay for
        // delayedRead.
        readAndSetVoiceFile(sVoiceID, 500);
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

        if (iMode == 1)                     //Enter Shadow Mode
            m_iShadowModeStatus = 2;
        else if (iMode == 4)                //User Play original and listen to the recored file automatically
            m_iShadowModeStatus = 5;
        else
            m_iShadowModeStatus = 6;
    }

    /**
     * Plays the recording when Utilities.setVoiceFile can load it, with a timer prompt. Modes 3
     * and 5 set status 4 so the original follows; other modes set 7. Without a recording a toast
     * is shown and the status is unchanged.
     */
    private void doPlayRecorded(int iMode){
        if (Utilities.setVoiceFile(getActivity(), "recorded_word_file.caf", false)){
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

            if (iMode == 3)                     //User Record the audio
                m_iShadowModeStatus = 4;
            else if (iMode == 5)                //User Play original and listen to the recored file automatically
                m_iShadowModeStatus = 4;
            else
                m_iShadowModeStatus = 7;
        }
        else
            Toast.makeText(getActivity(), getResources().getString(R.string.NoRecordedFileKey), Toast.LENGTH_SHORT).show();
    }

    /**
     * Switches the panels and shows a prompt that is hidden after 2 s. After 3 s it plays the
     * current sentence with mode 1, which starts the record cycle.
     */
    private void doEnterShadowMode(){
        //Switch to Shadow mode
        normalModeView.setVisibility(View.INVISIBLE);
        shadowingModeView.setVisibility(View.VISIBLE);

        //Set up Shadow mode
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

    //Read Current Sentence
    private void doClickReadCurSentence(){
        // Toggles reading of the current sentence; a press while m_iNormalModeReadAudioType is 1
        // stops it. The stop leaves m_nNextReadIndex at -1, so finishPlaying treats the clip as a
        // single sentence.
        String sIndicatorID = "", sTableID = "", sVoiceID = "";

        if (m_iNormalModeReadAudioType == 1) {                  //Stop
            stopAllAudioActions(true);
        }
        else {
            if (arrayReadIndex.size() <= 0) return;
            stopAllAudioActions(true);
            if ((m_iCurSentIndex < 0) || (m_iCurSentIndex >= arrayReadIndex.size())) m_iCurSentIndex = 0;

            final String sCurReadIndex = arrayReadIndex.get(m_iCurSentIndex);
            String[] arrayTemp = OtekLib.OtekStringSplit(sCurReadIndex, "^^");
            sVoiceID = arrayTemp[0];
            if (arrayTemp.length > 1) sIndicatorID = arrayTemp[1];
            if (arrayTemp.length > 2) sTableID = arrayTemp[2];
            if (sIndicatorID.length() > 0) highlightSentence(sIndicatorID);
            if (sTableID.length() > 0) scrollToTable(sTableID, 0);

            readAndSetVoiceFile(sVoiceID, 500);
            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            mDelayedReadHandler = new Handler();
            mDelayedReadHandler.postDelayed(delayedRead, 500);
            btnRead.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_stop_ipad));
            m_iNormalModeReadAudioType = 1;
        }
    }

    //Start recording the user's voice, or stop it and play the recording back
    private void doClickRecord(){
        // Toggles recording, cancelling the timer first in both cases. Starting stops shadow
        // playback and begins a timed prompt. Stopping ends the recording and plays it back with
        // mode 3, after which the original follows (status 4).
        int     iImageId = R.drawable.shadow_record_ipad;

        if (updateTimerHandler != null) {
            updateTimerHandler.removeCallbacks(updateTimerThread);
            updateTimerHandler = null;
        }
        if (!Utilities.isRecording){
            stopAllShadowAudioActions();
            Utilities.RecordMyVoice(getActivity(), "recorded_word_file.caf");

            iImageId = R.drawable.shadow_stop_record_ipad;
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
        else {
            Utilities.StopRecord();
            labelPrompt.setVisibility(View.INVISIBLE);
            doPlayRecorded(3);
        }
        btnRecord.setBackground(saveActivity.getResources().getDrawable(iImageId));
    }

    //User click to enter shadow mode
    private void doChangeMode(){
        // Shadowing needs at least one sentence; with none, the fragment stays in normal mode
        // after the stop.
        stopAllAudioActions(true);
        if (arrayReadIndex.size() <= 0) return;

        doEnterShadowMode();
    }

    //Listener
    //User click Play loop button to repeat a unit
    private View.OnClickListener clickPlayLoop = new View.OnClickListener() {
        // Toggles looping for local reading. With background play, the new value goes to the
        // player service so a running read-through picks it up.
        public void onClick(View v) {
            if (m_bPlayLoop){
                m_bPlayLoop = false;
                btnPlayLoop.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_unloop_status_ipad));
            }
            else{
                m_bPlayLoop = true;
                btnPlayLoop.setBackground(saveActivity.getResources().getDrawable(R.drawable.normal_loop_status_ipad));
            }
            if (Utilities.m_bBackgroundPlay) {
                if (Utilities.playMusicService != null) {
                    Utilities.playMusicService.setPlayLoop(m_bPlayLoop);
                }
            }
        }
    };

    private View.OnClickListener clickReadPrev = new View.OnClickListener() {
        // Steps back one sentence (not below 0) and starts a read-through from there;
        // clickReadNext steps forward without passing the last entry.
        public void onClick(View v) {
            stopAllAudioActions(true);
            if (arrayReadIndex.size() <= 0) return;
            if (m_iCurSentIndex > 0) m_iCurSentIndex--;
            doReadAll();
        }
    };

    private View.OnClickListener clickReadNext = new View.OnClickListener() {
        public void onClick(View v) {
            //Read all current category
            stopAllAudioActions(true);
            if (arrayReadIndex.size() <= 0) return;
            if (m_iCurSentIndex < (arrayReadIndex.size() - 1)) m_iCurSentIndex++;
            doReadAll();
        }
    };

    private View.OnClickListener clickChangeMode = new View.OnClickListener() {
        public void onClick(View v) {
            // Shadowing records, so RECORD_AUDIO must be granted first. When no rationale is due,
            // an OK/Cancel dialog comes before the request; otherwise the request goes out
            // directly. Request code 222 is matched in onRequestPermissionsResult, which enters
            // shadowing on a grant.
            if (ContextCompat.checkSelfPermission(saveActivity, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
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
                        new String[] {Manifest.permission.RECORD_AUDIO},
                        222);
                return;
            }
            doChangeMode();
        }
    };

    private View.OnClickListener clickChangeMode2 = new View.OnClickListener() {
        // Leaves shadowing: stops its audio, shows an exit prompt for 2 s and switches back to the
        // normal panel.
        public void onClick(View v) {
            //Stop shadow mode audio action
            stopAllShadowAudioActions();
            //Switch to Normal mode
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

    //Button Listeners for Shadow mode
    private View.OnClickListener clickPlayOriginal = new View.OnClickListener() {
        public void onClick(View v) {
            // Toggles: while the original plays, a press stops it and status 0 ends the chain.
            // Otherwise it plays with mode 0 (status 6), so nothing follows. clickPlayRecorded
            // works the same way with status 7.
            if (m_iShadowModePlayAudioType == 1){                                 //Stop
                m_iShadowModeStatus = 0;
                stopAllShadowAudioActions();
            }
            else{
                stopAllShadowAudioActions();
                doPlayOriginal(0);
            }
        }
    };

    private View.OnClickListener clickPlayRecorded = new View.OnClickListener() {
        public void onClick(View v) {
            if (m_iShadowModePlayAudioType == 2){                                 //Stop
                m_iShadowModeStatus = 0;
                stopAllShadowAudioActions();
            }
            else{
                stopAllShadowAudioActions();
                doPlayRecorded(0);
            }
        }
    };

    private View.OnClickListener clickRecordPrev = new View.OnClickListener() {
        // Moves to the previous sentence (not below 0) and plays it with mode 1, so recording
        // starts when it ends; clickRecordNext does the same going forward.
        public void onClick(View v) {
            stopAllShadowAudioActions();
            if (m_iCurSentIndex > 0) m_iCurSentIndex--;
            doPlayOriginal(1);
        }
    };

    private View.OnClickListener clickRecordNext = new View.OnClickListener() {
        public void onClick(View v) {
            stopAllShadowAudioActions();
            if (m_iCurSentIndex < (arrayReadIndex.size() - 1)) m_iCurSentIndex++;
            doPlayOriginal(1);
        }
    };

    private View.OnClickListener clickRecord = new View.OnClickListener() {
        public void onClick(View v) {
            doClickRecord();
        }
    };

    private Runnable delayedClosePanel = new Runnable() {
        // Closes the settings panel. Each panel button cancels and re-posts it, so the panel
        // closes kTimeDurationToClosePanel after the last touch.
        public void run() {
            if (mDelayedClosePanelHandler != null) {
                mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
                mDelayedClosePanelHandler = null;
            }
            layoutMorePanel.setVisibility(View.GONE);
            btnMorePanel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.normal_open_panel, null));
        }
    };

    private View.OnClickListener clickDisplayMode = new View.OnClickListener() {
        // Switches between display modes 1 and 2, saves the choice and rebuilds the page body for
        // the lesson type, because the mode changes the generated HTML. Audio is stopped first.
        public void onClick(View v) {
            stopNormalAndShadowAudioFunction();
            if (mDelayedClosePanelHandler != null) {
                mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
                mDelayedClosePanelHandler = null;
            }

            if (m_iDisplayMode == 2){
                m_iDisplayMode = 1;
                btnDisplayMode.setBackground(saveActivity.getResources().getDrawable(R.drawable.source_trans_display_mode));
            }
            else{
                m_iDisplayMode = 2;
                btnDisplayMode.setBackground(saveActivity.getResources().getDrawable(R.drawable.source_display_mode));
            }
            SharedPreferences prefs = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("DisplayMode", m_iDisplayMode);
            editor.apply();
            // showContent reloads the page, and onPageFinished hides the loading panel again.
            layoutLoadingPanel.setVisibility(View.VISIBLE);
            if (m_iCurLessonType == 1)          //Conversation
                setConversationWebContent(Utilities.m_iTransLanguage, Utilities.m_iFontSize, m_iDisplayMode);
            else
                setPhraseWebContent(Utilities.m_iTransLanguage, Utilities.m_iFontSize, m_iCurLessonType, m_iDisplayMode);
            showContent();
            if (mDelayedClosePanelHandler != null) {
                mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
                mDelayedClosePanelHandler = null;
            }
            mDelayedClosePanelHandler = new Handler();
            mDelayedClosePanelHandler.postDelayed(delayedClosePanel, Constants.kTimeDurationToClosePanel);
        }
    };

    private View.OnClickListener clickFontSize = new View.OnClickListener() {
        // Cycles font size 0 to 1 to 2 and back to 0; any other value goes to 1. Only the page
        // head is regenerated with the new size; the body built earlier is reused.
        public void onClick(View v) {
            int iNewFontSize;

            if (mDelayedClosePanelHandler != null) {
                mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
                mDelayedClosePanelHandler = null;
            }

            //Cycle normal -> bigger (1) -> biggest (2) -> normal (0)
            switch (Utilities.m_iFontSize){
                case 1:iNewFontSize = 2;break;
                case 2:iNewFontSize = 0;break;
                default: iNewFontSize = 1;break;
            }
            Utilities.m_iFontSize = iNewFontSize;
            setFontSizeButtonImage(iNewFontSize);
            showContent();
            SharedPreferences prefs = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("FontSize", iNewFontSize);
            editor.apply();

            if (mDelayedClosePanelHandler != null) {
                mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
                mDelayedClosePanelHandler = null;
            }
            mDelayedClosePanelHandler = new Handler();
            mDelayedClosePanelHandler.postDelayed(delayedClosePanel, Constants.kTimeDurationToClosePanel);
        }
    };

    private View.OnClickListener clickPlaySpeed = new View.OnClickListener() {
        public void onClick(View v) {
            if (mDelayedClosePanelHandler != null) {
                mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
                mDelayedClosePanelHandler = null;
            }

            // Cycles speed steps 0 to 1 to 2 to 3 to 4 and back to 0; any other value becomes 2.
            // The factor from getReadSpeedFactor is applied to the player at once, and the step is
            // saved.
            int iNewSpeed;
            if (Utilities.m_iReadSpeed == 4) iNewSpeed = 0;
            else if (Utilities.m_iReadSpeed == 3) iNewSpeed = 4;
            else if (Utilities.m_iReadSpeed == 2) iNewSpeed = 3;
            else if (Utilities.m_iReadSpeed == 0) iNewSpeed = 1;
            else iNewSpeed = 2;

            Utilities.m_iReadSpeed = iNewSpeed;
            setPlaySpeedButtonImage(iNewSpeed);
            float fRate = new Utilities().getReadSpeedFactor(iNewSpeed);
            Utilities.setRate(fRate);

            SharedPreferences prefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("PlaySoundSpeed", iNewSpeed);
            editor.apply();

            if (mDelayedClosePanelHandler != null) {
                mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
                mDelayedClosePanelHandler = null;
            }
            mDelayedClosePanelHandler = new Handler();
            mDelayedClosePanelHandler.postDelayed(delayedClosePanel, Constants.kTimeDurationToClosePanel);
        }
    };

    private View.OnClickListener clickMorePanel = new View.OnClickListener() {
        public void onClick(View v) {
            if (mDelayedClosePanelHandler != null) {
                mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
                mDelayedClosePanelHandler = null;
            }

            // Opens the panel, refreshes the font image and arms auto-close; or closes the panel
            // at once.
            if (layoutMorePanel.getVisibility() != View.VISIBLE) {
                layoutMorePanel.setVisibility(View.VISIBLE);
                btnMorePanel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.normal_close_panel, null));
                setFontSizeButtonImage(Utilities.m_iFontSize);

                if (mDelayedClosePanelHandler != null) {
                    mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
                    mDelayedClosePanelHandler = null;
                }
                mDelayedClosePanelHandler = new Handler();
                mDelayedClosePanelHandler.postDelayed(delayedClosePanel, Constants.kTimeDurationToClosePanel);
            }
            else {
                layoutMorePanel.setVisibility(View.GONE);
                btnMorePanel.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.normal_open_panel, null));
            }
        }
    };

    private View.OnClickListener clickDisplayHiragana = new View.OnClickListener() {
        // Toggles m_bDisplayHiragana and rebuilds the page while keeping the reading place. The
        // scroll offset is converted to dp and rescaled by kHeightRatioForHiraganaON, and
        // onPageFinished scrolls to it after the reload.
        public void onClick(View v) {
            stopNormalAndShadowAudioFunction();
            if (mDelayedClosePanelHandler != null) {
                mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
                mDelayedClosePanelHandler = null;
            }

            float density = saveActivity.getResources().getDisplayMetrics().density;
            m_iLastScrollPosition = (int)(webView.getScrollY() / density);
            if (m_bDisplayHiragana) {
                btnDisplayHiragana.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.hiragana_closed, null));
                m_bDisplayHiragana = false;
                m_iLastScrollPosition = (int) (m_iLastScrollPosition / kHeightRatioForHiraganaON);
            }
            else {
                btnDisplayHiragana.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.hiragana_openned, null));
                m_bDisplayHiragana = true;
                m_iLastScrollPosition = (int) (m_iLastScrollPosition * kHeightRatioForHiraganaON);
            }
            layoutLoadingPanel.setVisibility(View.VISIBLE);
            if (m_iCurLessonType == 1)          //Conversation
                setConversationWebContent(Utilities.m_iTransLanguage, Utilities.m_iFontSize, m_iDisplayMode);
            else
                setPhraseWebContent(Utilities.m_iTransLanguage, Utilities.m_iFontSize, m_iCurLessonType, m_iDisplayMode);

            showContent();

            if (mDelayedClosePanelHandler != null) {
                mDelayedClosePanelHandler.removeCallbacks(delayedClosePanel);
                mDelayedClosePanelHandler = null;
            }
            mDelayedClosePanelHandler = new Handler();
            mDelayedClosePanelHandler.postDelayed(delayedClosePanel, Constants.kTimeDurationToClosePanel);
        }
    };

    //OK/Cancel dialog shown before asking for the record audio permission
    private void showMessageOKCancel(String message, DialogInterface.OnClickListener okListener, DialogInterface.OnClickListener cancelListener) {
        // setCancelable(false) forces a choice of OK or Cancel.
        new AlertDialog.Builder(saveActivity, R.style.MyAlertDialogStyle)
                .setMessage(message)
                .setPositiveButton(R.string.OkKey, okListener)
                .setNegativeButton(R.string.CancelKey, cancelListener)
                .setCancelable(false)
                .create()
                .show();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only code 222 is handled. An empty result, as for an interrupted request, or a denial
        // does nothing.
        switch (requestCode) {
            case 222:
                if (grantResults.length > 0) {
                    if (grantResults[0] != PackageManager.PERMISSION_GRANTED) return;
                    doChangeMode();
                }
                break;
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    //Methods
    private void goPrevLesson(){
        // Finds the previous lesson: the previous subcategory in this category, or the last one of
        // the previous category. It slides the page in from the left and loads it; at the first
        // lesson a toast says so.
        int iCurTWIndex = -1, iCurTWSubIndex = -1, iCurType = -1, iCurCategory = -1, iCurSubCategory = -1;

        ContentCategory contentCategory = Utilities.m_arrayCategory.get(m_iCurMainCatIndex);
        if (m_iCurSubCatIndex > 0){
            iCurTWIndex = m_iCurMainCatIndex;
            iCurTWSubIndex = m_iCurSubCatIndex - 1;
            SubCategory subCategory = contentCategory.arraySubCategory.get(iCurTWSubIndex);
            iCurCategory = m_iCurMainCategory;
            iCurSubCategory = subCategory.m_iSubCatID;
            iCurType = subCategory.m_iType;
        }
        else if (m_iCurMainCatIndex > 0){
            iCurTWIndex = m_iCurMainCatIndex - 1;
            iCurTWSubIndex = -1;
            ContentCategory category = Utilities.m_arrayCategory.get(iCurTWIndex);
            //Last lesson of the previous category
            iCurTWSubIndex = category.arraySubCategory.size() - 1;
            SubCategory subCategory = category.arraySubCategory.get(iCurTWSubIndex);
            iCurCategory = category.m_iCategoryID;
            iCurSubCategory = subCategory.m_iSubCatID;
            iCurType = subCategory.m_iType;
        }

        if (iCurTWIndex != -1){
            Animation animation = AnimationUtils.loadAnimation(saveActivity, R.anim.slide_in_left);
            webView.startAnimation(animation);
            loadLessonContent(iCurCategory, iCurSubCategory);
        }
        else
            Toast.makeText(saveActivity, R.string.AlreadyFirstLessonKey, Toast.LENGTH_SHORT).show();
    }

    /**
     * Offers the full version. Buy now asks the host activity through passData with
     * BUY_PRO_VERSION; the other button only closes the dialog.
     */
    private void showBuyProVersionMessage(){
        final String sMessage = saveActivity.getString(R.string.IfPurchaseNowKey);

        final AlertDialog.Builder normalDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        normalDialogBuilder.setMessage(sMessage);
        normalDialogBuilder.setPositiveButton(saveActivity.getString(R.string.BuyNowKey),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DataPassListener listener = (DataPassListener) saveActivity;
                        listener.passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
                    }
                });
        normalDialogBuilder.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });
        normalDialogBuilder.show();
    }

    /**
     * Finds the next lesson (the next subcategory, or the first of the next category) and loads it
     * with a slide animation. Returns 0 when loaded and -1 at the last lesson. Returns -2 when the
     * free version reaches a subcategory ID at or above m_iStartDisabledSubgroupID; for example,
     * ID 21 with a threshold of 20 is refused.
     */
    private int doGoNextLesson(){
        int iReturnCode = -1, iCurTWIndex = -1, iCurTWSubIndex = -1, iCurType = -1, iCurCategory = -1, iCurSubCategory = -1;

        ContentCategory contentCategory = Utilities.m_arrayCategory.get(m_iCurMainCatIndex);
        if (m_iCurSubCatIndex < (contentCategory.arraySubCategory.size()-1)){       //To Next Lesson
            iCurTWIndex = m_iCurMainCatIndex;
            iCurTWSubIndex = m_iCurSubCatIndex + 1;
            SubCategory subCategory = contentCategory.arraySubCategory.get(iCurTWSubIndex);
            iCurCategory = m_iCurMainCategory;
            iCurSubCategory = subCategory.m_iSubCatID;
            iCurType = subCategory.m_iType;
        }
        else if (m_iCurMainCatIndex < (Utilities.m_arrayCategory.size() - 1)){
            iCurTWIndex = m_iCurMainCatIndex + 1;
            iCurTWSubIndex = 0;
            ContentCategory category = Utilities.m_arrayCategory.get(iCurTWIndex);
            //First lesson of the next category
            SubCategory subCategory = category.arraySubCategory.get(iCurTWSubIndex);
            iCurCategory = category.m_iCategoryID;
            iCurSubCategory = subCategory.m_iSubCatID;
            iCurType = subCategory.m_iType;
        }

        if (iCurTWIndex != -1){
            if (!Utilities.m_bIsFullVersion){
                //Check if free user has permit to enter next lesson
                SubCategory subCategory = Utilities.m_arrayCategory.get(iCurTWIndex).arraySubCategory.get(iCurTWSubIndex);
                if (subCategory.m_iSubCatID >= Utilities.m_iStartDisabledSubgroupID)
                    iReturnCode = -2;
            }
            if (iReturnCode != -2){
                Animation animation = AnimationUtils.loadAnimation(saveActivity, R.anim.slide_in_right);
                webView.startAnimation(animation);
                loadLessonContent(iCurCategory, iCurSubCategory);
                iReturnCode = 0;
            }
        }
        return iReturnCode;
    }

    /**
     * Turns the result of doGoNextLesson into feedback: a purchase offer for -2 and a toast for
     * -1.
     */
    private void goNextLesson(){
        int iResult = doGoNextLesson();
        if (iResult == -2)
            showBuyProVersionMessage();
        else if (iResult == -1)
            Toast.makeText(saveActivity, R.string.AlreadyLastLessonKey, Toast.LENGTH_SHORT).show();
    }

    private void resetWebContent(){
        m_sWebContentBody = "";
    }

    /**
     * Loads a lesson by IDs. It stops audio and clears the body; when the subcategory changes, it
     * updates the IDs and list positions via getCategoryIndex. Lesson type 1 is shown as a
     * conversation and types 2 and 3 as a phrase table; other types load nothing.
     */
    private void loadLessonContent(int iNewCategory, int iNewSubCategory){
        Utilities utilities = new Utilities();

        stopNormalAndShadowAudioFunction();
        resetWebContent();

        // With the same subcategory the stored positions are reused, as when the page is rebuilt
        // for the lesson already shown.
        if (m_iCurSubCategory != iNewSubCategory) {
            m_iCurMainCategory = iNewCategory;
            m_iCurSubCategory = iNewSubCategory;
            IndexPath indexPath = utilities.getCategoryIndex(iNewCategory, iNewSubCategory);
            m_iCurMainCatIndex = indexPath.section;
            m_iCurSubCatIndex = indexPath.row;
        }

        m_iCurLessonType = (Utilities.m_arrayCategory.get(m_iCurMainCatIndex).arraySubCategory.get(m_iCurSubCatIndex)).m_iType;
        if (m_iCurLessonType == 1){                     //Conversation
            showConversation();
        }
        if ((m_iCurLessonType == 2) || (m_iCurLessonType == 3))     //Phrase table
            showPhraseTable();

        // Reading positions are reset after the page load has started. A preset target found later
        // in onPageFinished can therefore still set m_iCurSentIndex.
        m_nNextReadIndex = -1;
        m_iCurSentIndex = -1;
    }

    /**
     * Fills the lesson title template: %indicator_width, %image with the 1-based category
     * position, %number with the 1-based numbering index, and %text with one or two title spans.
     */
    private String getLessonTitleHtml(int iTransLanguage, int iFontSize, final String sBackGndName, int iDisplayMode){
        Utilities utilities = new Utilities();
        SubCategory subCategory = Utilities.m_arrayCategory.get(m_iCurMainCatIndex).arraySubCategory.get(m_iCurSubCatIndex);
        String sFormattedText;
        String sFrameName = (Utilities.m_bContentTableWithTargetLanguageOnly ? "templates/lesson-title-without-source-lang-template.htm" : "templates/lesson-title-template.htm");
        final String kLessonTitleTemplateHtml = OtekLib.getTextFromFileInResource(sFrameName, saveActivity);

        sFormattedText = kLessonTitleTemplateHtml.replace("%indicator_width", Constants.kIndicatorColumnWidth)
                .replace("%image", String.valueOf(m_iCurMainCatIndex + 1));

        String sOneLanguageHTMLTemplate = "<span class=\"TWOBYTECAT1\">%phrase2</span>";
        String sSourceLanguageHTMLTemplate = "<span class=\"TWOBYTECAT1\">%phrase1</span>";
        String sTwoLanguageHTMLTemplate = "<span class=\"TWOBYTECAT1\">%phrase1</span><br/><span class=\"TWOBYTECAT2\">%phrase2</span>";
        String sSecondTitle;
        // %phrase1 is the lesson's own-language name, cleaned as the lesson index shows it.
        String sFirstTitle = new OtekLib(saveActivity).removeTextWithingMarks(subCategory.m_sJpnName.replace("<K>", "").replace("</K>", ""), "<H>", "</H>", true);
        // The target-language-only flag selects the second name alone; otherwise display mode 2
        // shows the first name and mode 1 both names.
        String sSourceString = (Utilities.m_bContentTableWithTargetLanguageOnly ? sOneLanguageHTMLTemplate : (iDisplayMode == 2 ? sSourceLanguageHTMLTemplate : sTwoLanguageHTMLTemplate));
        // The second name is m_sTChName unless iTransLanguage is 3, which selects m_sSChName.
        sSecondTitle = (iTransLanguage != 3 ? subCategory.m_sTChName : subCategory.m_sSChName);
        sFormattedText = sFormattedText.replace("%number", String.format("%d", subCategory.iNumberingIndex + 1))
                .replace("%text", sSourceString.replace("%phrase1", sFirstTitle).replace("%phrase2", sSecondTitle));
        return sFormattedText;
    }

    /**
     * The opened image when on, the closed image when off.
     */
    private void setDisplayHiraganaButtonImage(boolean bIsOn){
        int iImageId = (bIsOn ? R.drawable.hiragana_openned : R.drawable.hiragana_closed);
        btnDisplayHiragana.setBackground(ResourcesCompat.getDrawable(getResources(), iImageId, null));
    }

    /**
     * Mode 2 gets the source-only image; any other mode gets the source-and-translation image.
     */
    private void setDisplayModeButtonImage(int iMode){
        int iImageId = (iMode == 2 ? R.drawable.source_display_mode : R.drawable.source_trans_display_mode);
        btnDisplayMode.setBackground(ResourcesCompat.getDrawable(getResources(), iImageId, null));
    }

    /**
     * Sizes 1 and 2 map to the larger images and anything else to normal, matching the cycle in
     * clickFontSize.
     */
    private void setFontSizeButtonImage(int iFontSize){
        int iImageId;
        switch (iFontSize){
            case 1:
                iImageId = R.drawable.more_font_bigger;
                break;
            case 2:
                iImageId = R.drawable.more_font_biggest;
                break;
            default:
                iImageId = R.drawable.more_font_normal;
                break;
        }
        btnFontSize.setBackground(ResourcesCompat.getDrawable(getResources(), iImageId, null));
    }

    /**
     * Each speed step from 0 to 4 has its own image; any other value shows the 1x image.
     */
    private void setPlaySpeedButtonImage(int iSpeed){
        int iImageId;
        switch (iSpeed){
            case 4:
                iImageId = R.drawable.more_speed_050x;
                break;
            case 3:
                iImageId = R.drawable.more_speed_070x;
                break;
            case 2:
                iImageId = R.drawable.more_speed_085x;
                break;
            case 0:
                iImageId = R.drawable.more_speed_120x;
                break;
            default:
                iImageId = R.drawable.more_speed_1x;
                break;
        }
        btnPlaySpeed.setBackground(saveActivity.getResources().getDrawable(iImageId));
    }

    /**
     * Builds the phrase-table body: a wrapper div, the title, a spacer table, the rows from
     * Utilities.setPhraseWebContent, then the bottom template. The result replaces
     * m_sWebContentBody, which showContent loads.
     */
    private void setPhraseWebContent(int iTransLanguage, int iFontSize, int iType, int iDisplayMode){
        Utilities utilities = new Utilities();
        StringBuilder sTable = new StringBuilder("");
        sTable.append("<div id=\"foo\">");
        sTable.append(getLessonTitleHtml(iTransLanguage, iFontSize, "contenttitlebg.png", iDisplayMode));
        sTable.append("<table>");
        sTable.append("<tr><td height=\"4\"></td></tr>");
        sTable.append("</table>\n");

        String kBottomTableTemplate = getTopBottomTemplateHtml();
        // arrayReadIndex and the top-bottom link template are handed to the Utilities builder
        // together with the display settings.
        sTable.append(utilities.setPhraseWebContent(saveActivity, m_iCurSubCategory, iTransLanguage, iFontSize, iType, m_bDisplayHiragana, arrayPhrase, arrayKeyData, arrayBookmark, m_sBigPictureIDs.toString(), 1, arrayReadIndex, iDisplayMode, kBottomTableTemplate));
        kBottomTableTemplate = getBottomTemplateHtml();
        sTable.append(kBottomTableTemplate);
        sTable.append("</div>\n");

        m_sWebContentBody = sTable.toString();
    }

    /**
     * Conversation counterpart of setPhraseWebContent, with the same layout, built from
     * arrayDialog.
     */
    private void setConversationWebContent(int iTransLanguage, int iFontSize, int iDisplayMode){
        Utilities utilities = new Utilities();

        String sLessonTitleHtml = getLessonTitleHtml(iTransLanguage, iFontSize, "contenttitlebg.png", iDisplayMode);
        String kBottomTableTemplate = getTopBottomTemplateHtml();
        m_sWebContentBody = "<div id=\"foo\">" + sLessonTitleHtml;
        m_sWebContentBody += "<table>";
        m_sWebContentBody += "<tr><td height=\"4\"></td></tr>";
        m_sWebContentBody += "</table>\n";
        m_sWebContentBody += utilities.setConversationWebContent(saveActivity, m_iCurSubCategory, iTransLanguage, iFontSize, m_bDisplayHiragana, arrayDialog, arrayKeyData, arrayBookmark, 1, iDisplayMode, arrayReadIndex, kBottomTableTemplate);
        kBottomTableTemplate = getBottomTemplateHtml();
        m_sWebContentBody = m_sWebContentBody + kBottomTableTemplate;
        m_sWebContentBody += "</div>\n";
    }

    /**
     * Reads the phrase table and its big picture IDs and loads bookmark state into the key and
     * bookmark lists. It then builds the body and loads it, with the loading panel shown until
     * onPageFinished.
     */
    private void showPhraseTable(){
        Utilities utilities = new Utilities();

        layoutLoadingPanel.setVisibility(View.VISIBLE);
        utilities.readPhraseTable(saveActivity, String.valueOf(m_iCurSubCategory), arrayPhrase, m_sBigPictureIDs);
        utilities.loadPhraseTableBookmarkInfo(saveActivity, m_iCurMainCategory, m_iCurSubCategory, 2, arrayPhrase, arrayKeyData, arrayBookmark);
        setPhraseWebContent(Utilities.m_iTransLanguage, Utilities.m_iFontSize, m_iCurLessonType, m_iDisplayMode);
        showContent();
    }

    /**
     * Conversation counterpart: reads the dialogs into arrayDialog, loads bookmark state, then
     * builds and shows the page.
     */
    private void showConversation(){
        Utilities utilities = new Utilities();

        layoutLoadingPanel.setVisibility(View.VISIBLE);
        utilities.readConversation(saveActivity, String.valueOf(m_iCurSubCategory), arrayDialog);
        utilities.loadConversationBookmarkInfo(saveActivity, m_iCurMainCategory, m_iCurSubCategory, 1, arrayDialog, arrayKeyData, arrayBookmark);
        setConversationWebContent(Utilities.m_iTransLanguage, Utilities.m_iFontSize, m_iDisplayMode);
        showContent();
    }

    /**
     * Call this every time you have new html data for the webview. You can tweak
     * the css to get the rendering results you want.
     */
    private void showContent() {
        OtekLib otekLib = new OtekLib(saveActivity);
        String sData = otekLib.CreateHtmlHead(saveActivity, Integer.valueOf(m_iMainLayoutWidth), -1, Utilities.m_iFontSize, 0, 0, 0, 0, "templates/header-template.htm", "contentstyle", "", "");
        sData += m_sWebContentBody;
        sData += "</body></html>";
        // A base URL in the app's assets lets the page use stylesheets and images by relative
        // path.
        webView.loadDataWithBaseURL("file:///android_asset/",sData, "text/html", "utf-8", null);
    }

    /**
     * Both template loaders fill %table_btn_class with their own button class and %image_width
     * with kBottomTemplateImageWidth.
     */
    private String getBottomTemplateHtml(){
        String kBottomTemplateStr = OtekLib.getTextFromFileInResource("templates/lesson-bottom-template.htm", saveActivity);
        kBottomTemplateStr = kBottomTemplateStr.replace("%table_btn_class", "table_btn_iphone").replace("%image_width", kBottomTemplateImageWidth);
        return kBottomTemplateStr;
    }

    private String getTopBottomTemplateHtml(){
        String kBottomTemplateStr = OtekLib.getTextFromFileInResource("templates/lesson-top-bottom-template.htm", saveActivity);
        kBottomTemplateStr = kBottomTemplateStr.replace("%table_btn_class", "table_btn_top_bottom").replace("%image_width", kBottomTemplateImageWidth);
        return kBottomTemplateStr;
    }

    /**
     * Adds or removes a bookmark in the user database. The ID split on ^ gives the item index in
     * field 1 and the sub index in field 2.
     */
    private void updateChangeToBookmark(String tableID, int iAdd){
        Utilities utilities = new Utilities();
        UserDataAccess userData = new UserDataAccess(saveActivity);

        if (iAdd == 1) {
            String[]    arrayTemp = OtekLib.OtekStringSplit(tableID, "^");
            int         iIndex = Integer.parseInt(arrayTemp[1]);
            int         iSubIndex1 = Integer.parseInt(arrayTemp[2]);
            // The stored data starts with the category position, subcategory position and lesson
            // type joined by ^, such as 0^2^1^, followed by the item's text from the phrase table
            // or conversation.
            String      sData = String.format("%d^%d^%d^", m_iCurMainCatIndex, m_iCurSubCatIndex, m_iCurLessonType);
            String      sTemp = "";
            if (m_iCurLessonType != 1)
                sTemp = utilities.getPhraseTableTextData(saveActivity, arrayPhrase, iIndex, iSubIndex1, 0);
            else
                sTemp = utilities.getConversationTextData(saveActivity, arrayDialog, iIndex, iSubIndex1, 0);
            sTemp = sTemp.replace("\u24ea", "\u24de");

            sData = sData + sTemp;
            userData.addItemToBookmark(tableID, sData);
        }
        else
            userData.removeItemFromBookmark(tableID);

        // The bookmark list's saved selection and first visible row are removed, since the list
        // has changed.
        SharedPreferences prefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = prefs.edit();
        editor.remove("LastBookmarkSelection");
        editor.remove("LastBookmarkFirstVisibleRow");
        editor.commit();
    }

    /**
     * Carries a table ID so onPageFinished can post the scroll with a delay.
     */
    class ScrollToTableRunnable implements Runnable {
        private String sTableID;

        public ScrollToTableRunnable(String idString){
            sTableID = idString;
        }

        @Override
        public void run() {
            scrollToTable(sTableID, 0);
        }
    }


    /**
     * Messages from the host and the player service. PURCHASE_DONE, in any letter case, removes
     * the ads.
     */
    @Override
    public void passData(String from, String to, String action, String value, Bundle extra) {
        if (action.equalsIgnoreCase("PURCHASE_DONE")){
            removeAds();
        }
        // Follows the service's reading position and needs a non-null extra holding WordID,
        // TableID and ReadIndex.
        if (action.equals("HighlighAndScrollToTable")){
            String sIndicatorID = extra.getString("WordID");
            String sTableID = extra.getString("TableID");
            m_iCurSentIndex = extra.getInt("ReadIndex");
            value.length();

            if (sIndicatorID.length() > 0) highlightSentence(sIndicatorID);
            if (sTableID.length() > 0) scrollToTable(sTableID, 0);
        }
        // The service has finished reading, so reading stops. With auto play next, the next lesson
        // is loaded and read after 1300 ms.
        if (action.equals("OnCompletionListener")){
            int iResult;
            stopAllAudioActions(true);

            if (Utilities.m_bAutoPlayNext) {
                iResult = doGoNextLesson();
                if (iResult == 0) {
                    if (mDelayedReadAllHandler != null) {
                        mDelayedReadAllHandler.removeCallbacks(delayedReadAll);
                        mDelayedReadAllHandler = null;
                    }
                    mDelayedReadAllHandler = new Handler();
                    mDelayedReadAllHandler.postDelayed(delayedReadAll, 1300);
                }
            }
        }
    }

}
