/*
 * Shows three pronunciation tables, switched by three tab buttons: a vowel table, a consonant
 * table and a chart. The vowel and consonant tables come from HTML asset files and load into
 * myWebView. The chart is built as HTML for webViewPinyin and shows a 4-column by 7-row window
 * onto a 10 by 14 grid; two scroll strips, swipes and edge arrows page that window. Sounds play as
 * asset MP3 files through Utilities. readCharacter queues a file, delayedRead plays it, and the
 * finishPlaying completion listener chains the next item of m_arrayReadIndex, or replays one sound
 * in loop mode. The chosen tab and strip pages are kept in the "AppPrefsFile" preferences.
 * onAttach must set saveActivity before any other member runs.
 */
package com.selvilia.koreanword.fragment;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvilia.koreanword.R;
import com.selvilia.koreanword.Utilities;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.GestureWebView;
import com.selvilia.oteklibrary2.MyHorizontalScrollView;
import com.selvilia.oteklibrary2.MyScrollView;
import com.selvilia.oteklibrary2.OtekLib;

import java.util.ArrayList;
import java.util.List;

public class PhonetFragment extends Fragment implements View.OnClickListener, DataPassListener {
    /**
     * Host activity captured in onAttach; used for resources, preferences, the window's
     * keep-screen-on flag and DataPassListener calls.
     */
    Activity saveActivity;
    int m_iFontSize, m_iTransLanguage;
    int m_iContentType;
    int m_iMainLayoutWidth;
    /**
     * Widest the table web view may be, in dp; setWebViewSize centres anything wider with equal
     * side margins.
     */
    final int kMaxWebViewWidth = 800;
    Button btnSetting=null;
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * Audio IDs for the shown tab in reading order, each stored twice in a row so every sound
     * plays twice; even positions start a new character.
     */
    List<String> m_arrayReadIndex = new ArrayList<String>();
    /**
     * Handler holding the single pending delayedRead post; it is nulled after the post runs or is
     * cancelled, so at most one read is queued.
     */
    private Handler mDelayedReadHandler;
    int m_iCurSentIndex = -1;
    int m_iCurPageIndex = -1;   // 0、vowel; 1、consonant; 2、pinyin
    /**
     * Current page of the column strip (0 to m_iTotalVowelPage - 1) and of the row strip (0 to
     * m_iTotalConsonantPage - 1).
     */
    int m_iCurVowelPage = 0;
    int m_iCurConsonantPage = 0;
    /**
     * 1-based grid column and row of the chart window's top-left cell, derived from the two page
     * numbers by computeStartColumnIndexAndRowIndex.
     */
    int m_iStartColumnIndex, m_iStartRowIndex;
    /**
     * Cells per strip page: 4 columns across, 7 rows down; the chart window has exactly this size.
     */
    int m_iCharCountOnVowelScrollBar = 4;
    int m_iCharCountOnConsonantScrollBar = 7;
    /**
     * Page counts and grid size: 3 column pages over 10 columns and 2 row pages over 14 rows, so
     * the last column page overlaps the one before it.
     */
    int m_iTotalVowelPage = 3;
    int m_iTotalConsonantPage = 2;
    int m_iTotalColumns = 10, m_iTotalRows = 14;
    /**
     * Position in m_arrayReadIndex of the sound now playing in a Read All run; -1 means no run,
     * and only a single tapped sound (if any) is playing.
     */
    int m_nNextReadIndex = -1;
    boolean m_bShowWaiting = false;
    /**
     * True while a single tapped sound repeats in loop mode and the loop button shows the stop
     * icon; the next tap on that button then stops the sound instead of toggling loop mode.
     */
    boolean m_bShowStopIconOnPlayLoopButton=false;
    /**
     * Loop mode: replays the tapped sound, or restarts Read All from the first item, instead of
     * stopping at the end.
     */
    boolean m_bPlayLoop = false;
    /**
     * ID of the last tapped or read sound; Read All starts from its first occurrence, and an empty
     * value means start at item 0.
     */
    String m_sCurVoiceID = "";

    final int kKanaChar_Start_X_Pos = 5;
    final int kKanaCharacterSpacing = 3;

    FrameLayout layoutPhonetTable;
    MyHorizontalScrollView scrollviewVowel;
    MyScrollView scrollviewConsonant;
    LinearLayout PhonetView, PinyinView;

    TextView labelLessonTitle;
    Button btnReadAll, btnVowel, btnConsonant, btnPinyin, btnPlayLoop;
    ImageView leftBoundView, rightBoundView, upBoundView, downBoundView;
    GestureWebView myWebView, webViewPinyin;

    public PhonetFragment() {
        // Required empty public constructor
    }

    /**
     * Packs the two strings into the argument Bundle, which onCreate reads back after the fragment
     * is created again.
     */
    public static PhonetFragment newInstance(String param1, String param2) {
        PhonetFragment fragment = new PhonetFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Receives swipes from webViewPinyin with the direction in arg1: 1 left, 2 right, 3 up, 4
     * down; any other value is ignored. A left swipe shows the next column page and an up swipe
     * the next row page.
     */
    @SuppressLint("HandlerLeak")
    Handler swipeHandler = new Handler() {
        public void handleMessage(Message msg) {
            if (msg.arg1 == 1) {
                //向左挥动 j
                swipeLeft();
            } else if (msg.arg1 == 2) {
                //向右挥动 h
                swipeRight();
            } else if (msg.arg1 == 3) {
                //向上挥动 u
                swipeUp();
            } else if (msg.arg1 == 4) {
                //向下挥动 n
                swipeDown();
            }

        }
    };
    /**
     * Edge arrows: tapping the top arrow goes back a row page and the bottom arrow goes forward,
     * the same as a down or up swipe; the left and right arrows map to the matching horizontal
     * swipes in the same way.
     */
    private View.OnClickListener clickUpBoundView = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            swipeDown();
        }
    };
    private View.OnClickListener clickDownBoundView = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            swipeUp();
        }
    };
    private View.OnClickListener clickLeftBoundView = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            swipeRight();
        }
    };
    private View.OnClickListener clickRightBoundView = new Button.OnClickListener() {
        @Override
        public void onClick(View v) {
            swipeLeft();
        }
    };
    private View.OnClickListener clickPlayLoop= new Button.OnClickListener(){
        @Override
        public void onClick(View v) {
            doClickPlayLoop();

        }
    };

    /**
     * Plays the file that readCharacter set through Utilities.setAssetVoiceFile, first clearing
     * the handler reference so that a new read can be queued.
     */
    private Runnable delayedRead = new Runnable() {
        public void run() {
            if (mDelayedReadHandler != null) {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }
            // The completion listener is set again before each play, so every sound ending reaches
            // finishPlaying, which decides what comes next.
            Utilities.setAudioCompletionListener(finishPlaying);
            Utilities.playAudio();
        }
    };


    /**
     * Loads vowel.htm when page index 0 is shown and consonant.htm for any other index, fills its
     * placeholders, and shows it in myWebView.
     */
    final private Runnable delayedShowPhonetTable = new Runnable() {
        public void run() {
            OtekLib lib = new OtekLib(saveActivity);
            String sFileName = "consonant.htm";
            if (m_iCurPageIndex == 0) {
                sFileName = "vowel.htm";
            }
            String sHtml = OtekLib.getTextFromFileInResource(sFileName, saveActivity);

            DisplayMetrics metrics = new DisplayMetrics();
            Display display = ((WindowManager) saveActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(metrics);
            Point myPoint = new Point();
            display.getSize(myPoint);
            // Screen width in dp, for example 1080 px at density 3.0 gives 360, which replaces
            // %webwidth.
            int iWidth = (int) (myPoint.x / metrics.density);

            int iImgWidth = 54;
            int iType = lib.getiPhoneScreenSizeType(saveActivity);
            // Image width is 54, or 60 when OtekLib reports a screen size type of 3 or more.
            if (iType >= 3) {
                iImgWidth = 60;
            }
            sHtml = sHtml.replace("%webwidth", String.format("%d", iWidth));
            sHtml = sHtml.replace("%imgwidth", String.format("%d", iImgWidth));
            sHtml = sHtml.replace("%topmargin", "0");
            String sV1 = "vowel_v1";
            String sV2 = "vowel_v2";
            String sC1 = "consonant_c1";
            String sC2 = "consonant_c2";

            // With Utilities.m_iTransLanguage equal to 3, the four image names get a "_cn" suffix,
            // for example "vowel_v1" becomes "vowel_v1_cn".
            if(Utilities.m_iTransLanguage==3){
                sV1 = "vowel_v1_cn";
                sV2 = "vowel_v2_cn";
                sC1 = "consonant_c1_cn";
                sC2 = "consonant_c2_cn";
            }
            sHtml = sHtml.replace("%vowel_v1_img", sV1);
            sHtml = sHtml.replace("%vowel_v2_img", sV2);
            sHtml = sHtml.replace("%consonant_c1_img", sC1);
            sHtml = sHtml.replace("%consonant_c2_img", sC2);

            // The asset base URL lets the page's relative image and script paths resolve from the
            // app's assets.
            myWebView.loadDataWithBaseURL("file:///android_asset/", sHtml, "text/html", "utf-8", null);

        }
    };

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The two arguments are only copied into fields here.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(R.layout.fragment_phonet, container,
                false);
        btnPlayLoop = (Button)layout.findViewById(R.id.btnPlayLoop);
        btnPlayLoop.setVisibility(View.VISIBLE);
        btnPlayLoop.setOnClickListener(this);
        myWebView = (GestureWebView) layout.findViewById(R.id.webViewPhonet);
        myWebView.getSettings().setJavaScriptEnabled(true);
        myWebView.getSettings().setDomStorageEnabled(true);
        myWebView.setWebViewClient(mWebClient);
        // The table view stays invisible until mWebClient.onPageFinished shows it, so it only
        // appears once a page has loaded.
        myWebView.setVisibility(View.INVISIBLE);

        findViews(layout);
        // The fragment outlives its view under a screen pushed over it (Settings): a new view
        // draws the saved table again and shows the loop state kept.
        m_iCurPageIndex = -1;
        // m_bPlayLoop survives on the fragment object, so the new button gets the loop icon again.
        if (m_bPlayLoop) btnPlayLoop.setBackgroundResource(R.drawable.phonet_loop_status);

        SharedPreferences prefs = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        int iTableIndex = prefs.getInt("LastPhonetTablePageIndex", 0);
        m_iCurVowelPage = prefs.getInt("LastVowelPageIndex", 0);
        m_iCurConsonantPage = prefs.getInt("LastConsonantPageIndex", 0);
        // Stored pages outside the valid range fall back to page 0, so
        // computeStartColumnIndexAndRowIndex never builds a window off the grid.
        if (m_iCurVowelPage < 0 || m_iCurVowelPage >= m_iTotalVowelPage) {
            m_iCurVowelPage = 0;
        }
        if (m_iCurConsonantPage < 0 || m_iCurConsonantPage >= m_iTotalConsonantPage) {
            m_iCurConsonantPage = 0;
        }
        // Start indexes must be set before the table switch below. doClickPinyin and the grid
        // HTML depend on them. The strips scroll once laid out: before that a scroll clamps to 0.
        scrollviewVowel.post(new Runnable() {
            public void run() {
                setVowelScrollViewPage(m_iCurVowelPage);
                setConsonantScrollViewPage(m_iCurConsonantPage);
            }
        });
        // The chart is built now for the restored pages, whatever tab is chosen below;
        // doClickPinyin only makes it visible.
        computeStartColumnIndexAndRowIndex();
        showPinyinWebView();

        // Because m_iCurPageIndex was set to -1 just above, whichever doClick method runs passes
        // its "already shown" guard. Stored index 1 opens consonants, 2 opens the chart, and any
        // other value opens vowels.
        switch (iTableIndex) {
            case 1:
                doClickConsonant();
                break;
            case 2:
                doClickPinyin();
                break;
            default:
                doClickVowel();
                break;
        }

        setListeners();

        // On a tablet the table area is fixed at 430 dp wide and centred.
        if(Utilities.m_bIsPad){
            int iWidth = OtekLib.convDpToPx(saveActivity,430f);
            LinearLayout.LayoutParams lparams = new LinearLayout.LayoutParams(iWidth, LinearLayout.LayoutParams.MATCH_PARENT);
            lparams.gravity = Gravity.CENTER_HORIZONTAL;
            layoutPhonetTable.setLayoutParams(lparams);
        }
        m_sCurVoiceID = "";

        return layout;
    }

    /**
     * Finds every widget. The settings button exists only on a tablet, so btnSetting stays null
     * elsewhere and setListeners checks for that.
     */
    private void findViews(View layout) {
        labelLessonTitle = (TextView) layout.findViewById(R.id.labelLessonTitle);
        if(Utilities.m_bIsPad) {
            btnSetting = (Button) layout.findViewById(R.id.btnSetting);
        }
        btnReadAll = (Button) layout.findViewById(R.id.btnReadAll);
        btnVowel = (Button) layout.findViewById(R.id.btnVowel);
        btnConsonant = (Button) layout.findViewById(R.id.btnConsonant);
        btnPinyin = (Button) layout.findViewById(R.id.btnPinyin);

        PhonetView = (LinearLayout) layout.findViewById(R.id.PhonetView);
        PinyinView = (LinearLayout) layout.findViewById(R.id.PinyinView);
        layoutPhonetTable = (FrameLayout) layout.findViewById(R.id.layoutPhonetTable);
        scrollviewVowel = (MyHorizontalScrollView) layout.findViewById(R.id.scrollviewVowel);
        scrollviewConsonant = (MyScrollView) layout.findViewById(R.id.scrollviewConsonant);
        leftBoundView = (ImageView) layout.findViewById(R.id.leftBoundView);
        rightBoundView = (ImageView) layout.findViewById(R.id.rightBoundView);
        upBoundView = (ImageView) layout.findViewById(R.id.upBoundView);
        downBoundView = (ImageView) layout.findViewById(R.id.downBoundView);
        webViewPinyin = (GestureWebView) layout.findViewById(R.id.webViewPinyin);
        webViewPinyin.getSettings().setJavaScriptEnabled(true);
        webViewPinyin.getSettings().setDomStorageEnabled(true);
        webViewPinyin.setWebViewClient(mWebClientPinyin);
        webViewPinyin.setVisibility(View.INVISIBLE);
        // Tells the chart view to report vertical swipes as well, which swipeHandler turns into
        // row paging.
        webViewPinyin.setVerticalSwipe(true);
    }

    /**
     * Wires the buttons, the edge arrows, the swipe handler and the paging logic of the two
     * strips. It runs after the first table switch in onCreateView.
     */
    private void setListeners() {

        btnReadAll.setOnClickListener(clickReadAll);
        // Replaces the listener set on btnPlayLoop in onCreateView; from here on, taps go to
        // doClickPlayLoop.
        btnPlayLoop.setOnClickListener(clickPlayLoop);
        if(btnSetting!=null) {
            btnSetting.setOnClickListener(clickSetting);
        }
        btnVowel.setOnClickListener(clickVowel);
        btnConsonant.setOnClickListener(clickConsonant);
        btnPinyin.setOnClickListener(clickPinyin);
        leftBoundView.setOnClickListener(clickLeftBoundView);
        rightBoundView.setOnClickListener(clickRightBoundView);
        upBoundView.setOnClickListener(clickUpBoundView);
        downBoundView.setOnClickListener(clickDownBoundView);
        //set Listener for WebView swipe
        Display display = getActivity().getWindowManager().getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        // The chart view gets swipeHandler and the display density; the handler's arg1 values
        // select the direction.
        webViewPinyin.setSwipeHandler(swipeHandler, metrics.density);

        // While the column strip scrolls, the scroll offset is turned into a page number, and the
        // chart is rebuilt only when that page changes.
        scrollviewVowel.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {

                // A strip that is not laid out yet (width 0) is ignored, so scrolls made during
                // setup cannot change the page.
                if (scrollviewVowel.getWidth() <= 0) {
                    return;
                }
                float fDensity = saveActivity.getResources().getDisplayMetrics().density;
                int columnViewWidth = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.VowelScrollBarWidth) / fDensity);
                int sx = (int) (scrollviewVowel.getScrollX() / fDensity);
                // Rounds the offset to the nearest page, moving 3 dp early. With a page width of
                // 100 dp: an offset of 0 gives (0-50+3)/100+1 = 0.53, page 0; an offset of 47
                // gives 1.0, page 1; an offset of 147 gives page 2.
                int iPage = (int) ((sx - columnViewWidth / 2.0F + 3) / columnViewWidth + 1.0F);    //round algorithm

                if (m_iCurVowelPage != iPage) {
                    m_iCurVowelPage = iPage;
                    setVowelScrollViewPage(m_iCurVowelPage);
                    computeStartColumnIndexAndRowIndex();
                    showPinyinWebView();
                }
            }
        });
        // When the finger lifts, the strip starts its scroller task; the stop listener below snaps
        // to a page. Returning false lets the strip still handle the touch itself.
        scrollviewVowel.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollviewVowel.startScrollerTask();
                }
                // Not consuming the event keeps the strip's own scrolling and flinging working.
                return false;
            }
        });

        // When the column strip stops, the same rounding picks the nearest page and scrollTo snaps
        // the strip onto it. The chart itself was already rebuilt by the scroll listener.
        scrollviewVowel.setOnScrollStoppedListener(new MyHorizontalScrollView.OnScrollStoppedListener() {
            public void onScrollStopped() {

                float fDensity = saveActivity.getResources().getDisplayMetrics().density;
                int columnViewWidth = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.VowelScrollBarWidth) / fDensity);
                int sx = (int) (scrollviewVowel.getScrollX() / fDensity);
                int iPage = (int) ((sx - columnViewWidth / 2.0F + 3) / columnViewWidth + 1.0F);  //round algorithm
                m_iCurVowelPage = iPage;
                setVowelScrollViewPage(m_iCurVowelPage);
            }
        });


        // Same paging for the row strip, using its vertical offset and the row-page height.
        scrollviewConsonant.getViewTreeObserver().addOnScrollChangedListener(new ViewTreeObserver.OnScrollChangedListener() {
            @Override
            public void onScrollChanged() {
                if (scrollviewConsonant.getWidth() <= 0) {
                    return;
                }

                float fDensity = saveActivity.getResources().getDisplayMetrics().density;
                int rowViewHeight = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.ConsonantScrollBarHeight) / fDensity);
                int sy = (int) (scrollviewConsonant.getScrollY() / fDensity);
                // Same nearest-page rounding as the column strip, applied to the vertical offset
                // and the row-page height.
                int iPage = (int) ((sy - rowViewHeight / 2.0F + 3) / rowViewHeight + 1.0F);   //round algorithm

                if (m_iCurConsonantPage != iPage) {
                    m_iCurConsonantPage = iPage;
                    setConsonantScrollViewPage(m_iCurConsonantPage);
                    computeStartColumnIndexAndRowIndex();
                    showPinyinWebView();
                }
            }
        });
        scrollviewConsonant.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (event.getAction() == MotionEvent.ACTION_UP) {
                    scrollviewConsonant.startScrollerTask();
                }
                return false;
            }
        });
        scrollviewConsonant.setOnScrollStoppedListener(new MyScrollView.OnScrollStoppedListener() {
            @Override
            public void onScrollStopped() {

                float fDensity = saveActivity.getResources().getDisplayMetrics().density;
                int rowViewHeight = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.ConsonantScrollBarHeight) / fDensity);
                int sy = (int) (scrollviewConsonant.getScrollY() / fDensity);
                int iPage = (int) ((sy - rowViewHeight / 2.0F + 3) / rowViewHeight + 1.0F);   //round algorithm
                m_iCurConsonantPage = iPage;
                setConsonantScrollViewPage(m_iCurConsonantPage);
            }
        });
    }


    /**
     * Stops any audio, then saves both strip pages. The tab index is saved on every tab switch
     * instead.
     */
    @Override
    public void onStop() {
        stopAllAudioActions();
        SharedPreferences.Editor editor = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putInt("LastVowelPageIndex", m_iCurVowelPage);
        editor.putInt("LastConsonantPageIndex", m_iCurConsonantPage);
        // commit writes to disk before returning, so the pages are stored before the fragment
        // stops.
        editor.commit();

        super.onStop();
    }

    /**
     * Cancels a queued read and both delayed redraws, so none of them runs after the fragment is
     * destroyed.
     */
    @Override
    public void onDestroy() {

        if (mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }
        mHandlerTime.removeCallbacks(delayedShowKanaTable);
        mHandlerTime.removeCallbacks(delayedShowPhonetTable);
        super.onDestroy();
    }

    /**
     * Keeps the activity for the members that need a Context, including runnables that run after a
     * delay.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        saveActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Fits myWebView to at most kMaxWebViewWidth dp. For example, a 1000 dp screen gets 100 dp
     * margins on each side and m_iMainLayoutWidth 800; a narrower screen gets no margins and its
     * own width.
     */
    private void setWebViewSize() {
        Point myPoint = OtekLib.getScreenSizeInDp(saveActivity);
        m_iMainLayoutWidth = myPoint.x;
        int iMargin = 0;
        if (myPoint.x > kMaxWebViewWidth) {
            iMargin = (myPoint.x - kMaxWebViewWidth) / 2;
            m_iMainLayoutWidth = kMaxWebViewWidth;
        }
        iMargin = OtekLib.convDpToPx(saveActivity, iMargin);
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) myWebView.getLayoutParams();
        params.leftMargin = iMargin;
        params.rightMargin = iMargin;
        myWebView.setLayoutParams(params);
    }

    @Override
    public void onClick(View v) {
        v.getId();
    }

    /**
     * Row paging forward or back: nothing happens at the first or last page. Otherwise the window
     * and the chart are rebuilt, and the strip then scrolls to match.
     */
    private void swipeUp() {
        if (m_iCurConsonantPage < m_iTotalConsonantPage - 1) {
            m_iCurConsonantPage++;
            computeStartColumnIndexAndRowIndex();
            showPinyinWebView();
            setConsonantScrollViewPage(m_iCurConsonantPage);
        }
    }

    private void swipeDown() {
        if (m_iCurConsonantPage > 0) {
            m_iCurConsonantPage--;
            computeStartColumnIndexAndRowIndex();
            showPinyinWebView();
            setConsonantScrollViewPage(m_iCurConsonantPage);
        }
    }

    /**
     * Column paging uses the same steps as row paging. A left swipe reveals the columns to the
     * right.
     */
    private void swipeLeft() {
        if (m_iCurVowelPage < m_iTotalVowelPage - 1) {
            m_iCurVowelPage++;
            computeStartColumnIndexAndRowIndex();
            showPinyinWebView();
            setVowelScrollViewPage(m_iCurVowelPage);

        }
    }

    private void swipeRight() {
        if (m_iCurVowelPage > 0) {
            m_iCurVowelPage--;
            computeStartColumnIndexAndRowIndex();
            showPinyinWebView();
            setVowelScrollViewPage(m_iCurVowelPage);
        }
    }

    /**
     * When a tapped sound is repeating (stop icon shown), a tap stops it and shows the loop icon
     * again, with loop mode left on. Otherwise a tap toggles loop mode and its icon.
     */
    private void doClickPlayLoop(){
        if(m_bShowStopIconOnPlayLoopButton){
            m_bShowStopIconOnPlayLoopButton = false;
            stopAllAudioActions();
            btnPlayLoop.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.phonet_loop_status, null));
        }
        else{  //toggle loop status
            if(m_bPlayLoop){
                m_bPlayLoop = false;
                btnPlayLoop.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.phonet_unloop_status, null));

            }else{
                m_bPlayLoop = true;
                btnPlayLoop.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.phonet_loop_status, null));

            }
        }
    }


    /**
     * Acts only while a tapped sound is repeating: it stops that sound and turns the stop icon
     * back into the loop icon. It is called before any Read All starts or stops.
     */
    private void restorePlayLoopIcon(){
        if(m_bShowStopIconOnPlayLoopButton){
            m_bShowStopIconOnPlayLoopButton = false;
            Utilities.stopAudio();
            if (btnPlayLoop!=null) {
                if (Utilities.m_bIsPad) {
                    btnPlayLoop.setBackgroundResource(R.drawable.phonet_loop_status);
                } else {
                    btnPlayLoop.setBackgroundResource(R.drawable.phonet_loop_status);
                }
            }
        }
    }

    /**
     * Records the tab and renders its HTML after 100 ms on mHandlerTime; onDestroy cancels the
     * post.
     */
    private void showPhonetTable(int iIndex) {
        m_bShowWaiting = true;
        m_iCurPageIndex = iIndex;
        mHandlerTime.postDelayed(delayedShowPhonetTable, 100);
    }

    /**
     * Switches to the vowel table. It does nothing when vowels are already shown and stops a Read
     * All run in progress. It saves the tab, then fills the read list with IDs "1" to "21", 42
     * entries in all.
     */
    private void doClickVowel() {

        // This guard is why onCreateView resets m_iCurPageIndex to -1 before the first switch.
        if(m_iCurPageIndex==0) return;
        if(m_nNextReadIndex!=-1){
            stopAllAudioActions();
        }

        btnVowel.setSelected(true);
        btnConsonant.setSelected(false);
        btnPinyin.setSelected(false);
        PhonetView.setVisibility(View.VISIBLE);
        PinyinView.setVisibility(View.INVISIBLE);
        labelLessonTitle.setText(getString(R.string.VowelTableKey));
        m_iCurPageIndex = 0;
        showPhonetTable(m_iCurPageIndex);
        SharedPreferences.Editor editor = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putInt("LastPhonetTablePageIndex", m_iCurPageIndex);
        editor.commit();
        m_arrayReadIndex.clear();
        // Each ID is added twice, so finishPlaying plays every sound twice: a 50 ms gap inside a
        // pair and 1000 ms before the next character.
        for(int i=1; i<=21; i++){
            String sIndex = String.format("%d", i);
            m_arrayReadIndex.add(sIndex);
            m_arrayReadIndex.add(sIndex);
        }
        m_sCurVoiceID = "";

    }

    private void doClickConsonant() {
        if(m_iCurPageIndex==1) return;
        if(m_nNextReadIndex!=-1){
            stopAllAudioActions();
        }


        btnVowel.setSelected(false);
        btnConsonant.setSelected(true);
        btnPinyin.setSelected(false);
        PhonetView.setVisibility(View.VISIBLE);
        PinyinView.setVisibility(View.INVISIBLE);
        labelLessonTitle.setText(getString(R.string.ConsonantTableKey));
        m_iCurPageIndex = 1;
        showPhonetTable(m_iCurPageIndex);
        SharedPreferences.Editor editor = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putInt("LastPhonetTablePageIndex", m_iCurPageIndex);
        editor.commit();

        m_arrayReadIndex.clear();
        // Consonant IDs "22" to "40": 19 sounds, 38 entries.
        for(int i=22; i<=40; i++){
            String sIndex = String.format("%d", i);
            m_arrayReadIndex.add(sIndex);
            m_arrayReadIndex.add(sIndex);
        }
        m_sCurVoiceID = "";
    }


    /**
     * Shows the chart. It has no render step of its own, because showPinyinWebView builds the
     * chart whenever the window changes.
     */
    private void doClickPinyin() {
        if(m_iCurPageIndex==2) return;
        if(m_nNextReadIndex!=-1){
            stopAllAudioActions();
        }
        btnVowel.setSelected(false);
        btnConsonant.setSelected(false);
        btnPinyin.setSelected(true);
        PhonetView.setVisibility(View.INVISIBLE);
        PinyinView.setVisibility(View.VISIBLE);
        labelLessonTitle.setText(getString(R.string.PinyinTableKey));
        m_iCurPageIndex = 2;

        m_arrayReadIndex.clear();
        // Row-major order "pinyin-row-column", 14 × 10 = 140 IDs, 280 entries; finishPlaying
        // relies on this order to page the window as reading moves on.
        for(int i=1; i<=m_iTotalRows; i++){
            for(int j=1; j<=m_iTotalColumns; j++) {
                String sIndex = String.format("pinyin-%d-%d", i, j);
                m_arrayReadIndex.add(sIndex);
                m_arrayReadIndex.add(sIndex);
            }
        }
        m_sCurVoiceID = "";
        SharedPreferences.Editor editor = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putInt("LastPhonetTablePageIndex", m_iCurPageIndex);
        editor.commit();
    }

    /**
     * Builds the chart HTML for the current window and loads it into webViewPinyin, then updates
     * the edge arrows. It reads m_iStartRowIndex and m_iStartColumnIndex, so
     * computeStartColumnIndexAndRowIndex must run first.
     */
    private void showPinyinWebView() {
        OtekLib lib = new OtekLib(saveActivity);
        float fDensity = saveActivity.getResources().getDisplayMetrics().density;
        int columnViewWidth = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.VowelScrollBarWidth) / fDensity);
        // Each cell image gets a quarter of the strip's page width, so the 4 columns of a window
        // span one strip page.
        int iImgWidth = columnViewWidth / 4;
        int iTableLineSpace = 10;
        String sHtml = lib.CreateHtmlHead(saveActivity, columnViewWidth, -1, Utilities.m_iFontSize, 8, 8, 8, iTableLineSpace, "templates/phonettable-header-template.htm", "contentstyle", "#ffffff", "");

        StringBuffer sb = new StringBuffer("");
        sb.append(sHtml);
        String sTableStart = "<table cellspacing=\"0\" cellpadding=\"0\" style=\"background-color:#60cdb5;\">";
        sb.append(sTableStart);
        // Each cell links to "vid:pinyin-r-c", which mWebClientPinyin turns into playing that
        // sound. Its img id matches the audio ID, so setHighlight can find the cell by ID.
        String sCell = "<a href=\"vid:pinyin-%id\"><img id=\"pinyin-%id\" src=\"phonetimages/pinyin-%id.png\" width=\"%imgwidth\" /></a>";
        sCell = sCell.replace("%imgwidth",  String.format("%d", iImgWidth));

        int iRow = m_iStartRowIndex;
        int iToRow = m_iStartRowIndex + m_iCharCountOnConsonantScrollBar;
        int iColumn = m_iStartColumnIndex;
        int iToColumn = m_iStartColumnIndex + m_iCharCountOnVowelScrollBar;
        // Rows from start to start + 7 and columns from start to start + 4, both exclusive; for
        // example, pages (1, 1) give rows 8 to 14 and columns 5 to 8.
        for (int i = iRow; i < iToRow; i++) {
            sb.append("<tr>\n");
            for (int j = iColumn; j < iToColumn; j++) {
                sb.append("<td>\n");
                String s = sCell.replace("%id", String.format("%d-%d", i, j));
                sb.append(s);
                sb.append("</td>\n");
            }
            sb.append("</tr>\n");
        }
        sb.append("</table>\n");
        sb.append("</body>\n</html>\n");

        // A failure while loading is swallowed; the arrows are still updated.
        try {
            String s = sb.toString();
            webViewPinyin.loadDataWithBaseURL("file:///android_asset/", s, "text/html", "utf-8", null);
        } catch (Exception ex) {

        }
        updateDirectionIndicatorStatus();
    }

    /**
     * Shows all four arrows, then hides the left arrow on the first column page or the right arrow
     * on the last, and the top arrow on the first row page or the bottom arrow on the last.
     */
    private void updateDirectionIndicatorStatus() {
        leftBoundView.setVisibility(View.VISIBLE);
        rightBoundView.setVisibility(View.VISIBLE);
        if (m_iCurVowelPage == 0) {
            leftBoundView.setVisibility(View.INVISIBLE);
        } else if (m_iCurVowelPage >= m_iTotalVowelPage - 1) {
            rightBoundView.setVisibility(View.INVISIBLE);
        }
        upBoundView.setVisibility(View.VISIBLE);
        downBoundView.setVisibility(View.VISIBLE);
        if (m_iCurConsonantPage == 0) {
            upBoundView.setVisibility(View.INVISIBLE);
        } else if (m_iCurConsonantPage >= m_iTotalConsonantPage - 1) {
            downBoundView.setVisibility(View.INVISIBLE);
        }

    }

    /**
     * Scroll offset in pixels is the page number times the strip's page width; for example, page 2
     * scrolls two widths.
     */
    private void setVowelScrollViewPage(int iPage) {
        int width = saveActivity.getResources().getDimensionPixelSize(R.dimen.VowelScrollBarWidth) * iPage;
        scrollviewVowel.scrollTo(width, 0);
    }


    private void setConsonantScrollViewPage(int iPage) {
        int height = saveActivity.getResources().getDimensionPixelSize(R.dimen.ConsonantScrollBarHeight) * iPage;
        scrollviewConsonant.scrollTo(0, height);
    }

    /**
     * Start column = page × 4 + 1, pulled back so that the 4 columns end at column 10 at most.
     * Page 0 gives 1, page 1 gives 5, page 2 gives 9, and 10 - 9 + 1 = 2 < 4 pulls it back to 7.
     * Rows: page 0 gives 1 and page 1 gives 8, covering 8 to 14.
     */
    private void computeStartColumnIndexAndRowIndex() {
        m_iStartColumnIndex = m_iCurVowelPage * m_iCharCountOnVowelScrollBar + 1;
        int iTotalCharCount = m_iTotalColumns;
        int iMaxStartColumnIndex = iTotalCharCount - m_iStartColumnIndex + 1;
        if (iMaxStartColumnIndex < m_iCharCountOnVowelScrollBar) {
            // The pull-back is the shortfall, here 4 - 2 = 2, so the last window shows columns 7
            // to 10 and overlaps the previous one.
            m_iStartColumnIndex -= (m_iCharCountOnVowelScrollBar - iMaxStartColumnIndex);
        }
        m_iStartRowIndex = m_iCurConsonantPage * m_iCharCountOnConsonantScrollBar + 1;
        iTotalCharCount = m_iTotalRows;
        iMaxStartColumnIndex = iTotalCharCount - m_iStartRowIndex + 1;
        if (iMaxStartColumnIndex < m_iCharCountOnConsonantScrollBar) {
            m_iStartRowIndex -= (m_iCharCountOnConsonantScrollBar - iMaxStartColumnIndex);
        }
    }

    /**
     * Carries the delayed table and full redraw posts, which onDestroy removes.
     */
    private Handler mHandlerTime = new Handler();
    // Redraws with the current settings: the vowel or consonant table if one is shown, and the
    // chart, which is built once and only shown by its tab.
    private final Runnable delayedShowKanaTable = new Runnable() {
        @Override
        public void run() {
            // The table is rendered again only while the vowel or consonant table is shown; the
            // chart is always rebuilt.
            if (m_iCurPageIndex != 2) {
                delayedShowPhonetTable.run();
            }
            showPinyinWebView();
        }
    };

    private View.OnClickListener clickVowel = new Button.OnClickListener() {
        public void onClick(View v) {
            doClickVowel();
        }
    };
    private View.OnClickListener clickConsonant = new Button.OnClickListener() {
        public void onClick(View v) {
            doClickConsonant();
        }
    };
    private View.OnClickListener clickPinyin = new Button.OnClickListener() {
        public void onClick(View v) {
            doClickPinyin();
        }
    };

    /**
     * Runs when each sound ends and chooses the next step. In a Read All run it queues the next
     * entry or restarts for loop mode; after a single tapped sound it repeats in loop mode;
     * otherwise it stops everything.
     */
    private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener() {
        @Override
        public void onCompletion(MediaPlayer player) {
            boolean bStopAll = false;
            // A tapped link plays a single sound: that path first calls stopAllAudioActions, which
            // leaves m_nNextReadIndex at -1.
            if (m_nNextReadIndex != -1) { //show url link's audio will call stopAllAudio
                m_nNextReadIndex++;
                if (m_nNextReadIndex < m_arrayReadIndex.size()) {
                    String sID = m_arrayReadIndex.get(m_nNextReadIndex);
                    m_sCurVoiceID = sID;
                    //wait before reading the next item
                    long lTimeLength = 50;
                    // An even position starts a new character: it waits 1000 ms and moves the
                    // highlight. An odd position is the repeat of the same sound and follows after
                    // 50 ms.
                    if(m_nNextReadIndex%2==0) {
                        lTimeLength = 1000;
                        if(m_iCurPageIndex==2) {
                            boolean bChanged = false;
                            // A chart ID "pinyin-r-c" splits on "-" into the parts "pinyin", r and
                            // c.
                            String[] sRet = OtekLib.OtekStringSplit(sID, "-");
                            int iRow = Integer.parseInt(sRet[1]);
                            int iColumn = Integer.parseInt(sRet[2]);
                            int iVowelPage = m_iCurVowelPage;
                            int iConsonantPage = m_iCurConsonantPage;
                            // A column outside the window moves one column page forward, wrapping
                            // past the last page to 0. In row-major reading, column 5 after 4
                            // moves to page 1, column 9 moves to page 2 (columns 7 to 10), and
                            // column 1 of the next row wraps to page 0.
                            if (iColumn < m_iStartColumnIndex || iColumn >= m_iStartColumnIndex + m_iCharCountOnVowelScrollBar) {
                                iVowelPage = m_iCurVowelPage + 1;
                                if (iVowelPage >= m_iTotalVowelPage) {
                                    iVowelPage = 0;
                                }
                                setVowelScrollViewPage(iVowelPage);
                                bChanged = true;
                            }
                            // A row outside the window moves one row page forward, wrapping to 0;
                            // row 8 moves to page 1 (rows 8 to 14), and row 1 after the restart of
                            // a loop wraps back.
                            if (iRow < m_iStartRowIndex || iRow >= m_iStartRowIndex + m_iCharCountOnConsonantScrollBar) {
                                iConsonantPage = 1 + m_iCurConsonantPage;
                                if (iConsonantPage >= m_iTotalConsonantPage) {
                                    iConsonantPage = 0;
                                }
                                setConsonantScrollViewPage(iConsonantPage);
                                bChanged = true;
                            }
                            if (bChanged) {
                                m_iCurVowelPage = iVowelPage;
                                m_iCurConsonantPage = iConsonantPage;
                                computeStartColumnIndexAndRowIndex();
                                showPinyinWebView();
                            }
                            // The chart highlight waits 500 ms, giving a rebuilt chart time to
                            // load before setHighlight runs in it.
                            SetHighlightRunnable setHighlight = new SetHighlightRunnable(sID);
                            new Handler().postDelayed(setHighlight, 500);
                        }
                        else {
                            SetHighlightRunnable setHighlight = new SetHighlightRunnable(sID);
                            new Handler().postDelayed(setHighlight, 100);
                        }
                    }

                    readCharacter(sID, lTimeLength);
                } else {
                    // At the end of the list, loop mode restarts at entry 0 with the same paging
                    // and highlight steps, paging back to the first window if needed. Without loop
                    // mode the run stops.
                    if (m_bPlayLoop) {
                        m_nNextReadIndex = 0;
                        String sID = m_arrayReadIndex.get(m_nNextReadIndex);
                        m_sCurVoiceID = sID;
                        long lTimeLength = 1000;
                        if(m_iCurPageIndex==2) {
                            boolean bChanged = false;
                            String[] sRet = OtekLib.OtekStringSplit(sID, "-");
                            int iRow = Integer.parseInt(sRet[1]);
                            int iColumn = Integer.parseInt(sRet[2]);
                            int iVowelPage = m_iCurVowelPage;
                            int iConsonantPage = m_iCurConsonantPage;
                            if (iColumn < m_iStartColumnIndex || iColumn >= m_iStartColumnIndex + m_iCharCountOnVowelScrollBar) {
                                iVowelPage = m_iCurVowelPage + 1;
                                if (iVowelPage >= m_iTotalVowelPage) {
                                    iVowelPage = 0;
                                }
                                setVowelScrollViewPage(iVowelPage);
                                bChanged = true;
                            }
                            if (iRow < m_iStartRowIndex || iRow >= m_iStartRowIndex + m_iCharCountOnConsonantScrollBar) {
                                iConsonantPage = 1 + m_iCurConsonantPage;
                                if (iConsonantPage >= m_iTotalConsonantPage) {
                                    iConsonantPage = 0;
                                }
                                setConsonantScrollViewPage(iConsonantPage);
                                bChanged = true;
                            }
                            if (bChanged) {
                                m_iCurVowelPage = iVowelPage;
                                m_iCurConsonantPage = iConsonantPage;
                                computeStartColumnIndexAndRowIndex();
                                showPinyinWebView();
                            }
                            SetHighlightRunnable setHighlight = new SetHighlightRunnable(sID);
                            new Handler().postDelayed(setHighlight, 500);
                        }
                        else {
                            SetHighlightRunnable setHighlight = new SetHighlightRunnable(sID);
                            new Handler().postDelayed(setHighlight, 100);
                        }
                        readCharacter(sID, lTimeLength);
                    } else {
                        bStopAll = true;
                    }
                }
            } else if(m_bPlayLoop){
                //sleep one second and play again
                if(mDelayedReadHandler!=null){
                    mDelayedReadHandler.removeCallbacks(delayedRead);
                    mDelayedReadHandler = null;
                }
                // The voice file set by the last readCharacter is still in place, so delayedRead
                // replays the same sound after 1 s.
                mDelayedReadHandler = new Handler();
                mDelayedReadHandler.postDelayed(delayedRead, 1000);
            }
            else {
                bStopAll = true;
            }
            if (bStopAll) {
                stopAllAudioActions();
            }
        }
    };

    /**
     * Ends all playback: it restores the loop icon, lets the screen turn off again, cancels a
     * queued read, stops audio, resets the Read All icon and clears the run index.
     */
    private void stopAllAudioActions() {
        // Does nothing once the fragment has no activity or window, for example when a completion
        // fires after detaching.
        if(getActivity()==null) return;
        if(getActivity().getWindow()==null) return;

        restorePlayLoopIcon();
        saveActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if(mDelayedReadHandler!=null){
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }

        Utilities.stopAudio();
        if(btnReadAll!=null) {
            btnReadAll.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.phonet_readall, null));
        }
        Utilities.stopAudio();
        m_nNextReadIndex = -1;
    }

    /**
     * Read All button. It stops a run in progress; otherwise it starts a run from the last tapped
     * or read sound and keeps the screen on until the run stops.
     */
    private void doClickReadAll() {
        // A single sound repeating in loop mode is stopped first, so it does not run alongside the
        // sequence.
        restorePlayLoopIcon();

        int iCount = m_arrayReadIndex.size();
        if(iCount <=0){
            return;
        }
        // A run index of 0 or more means a run is playing, so this tap acts as stop.
        if (m_nNextReadIndex >= 0) {
            stopAllAudioActions();
        } else {
            int iStartIndex = 0;
            // The search stops at the first of the pair for that ID, so a resumed run still plays
            // that sound twice. With no match, the run starts at 0.
            if (m_sCurVoiceID.length() > 0) {
                int i;
                for (i = 0; i < iCount; i++) {
                    String sID = m_arrayReadIndex.get(i);
                    if (sID.compareTo(m_sCurVoiceID) == 0) {
                        iStartIndex = i;
                        break;
                    }
                }
            }
            if (iStartIndex >= iCount) {
                iStartIndex = 0;
            }
            m_nNextReadIndex = iStartIndex;
            String sID = m_arrayReadIndex.get(m_nNextReadIndex);
            long lDelayTime = 100;
            // The chart highlight waits longer, 500 ms against 100 ms for the tables, matching the
            // delays used in finishPlaying.
            if(m_iCurPageIndex==2) {
                lDelayTime = 500;
            }
            SetHighlightRunnable setHighlight = new SetHighlightRunnable(sID);
            new Handler().postDelayed(setHighlight, lDelayTime);

            readCharacter(sID, 500);
            btnReadAll.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.phonet_stopread, null));
            //keepScreenOn
            saveActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
    }
    /**
     * Sets Audios/<ID>.mp3 as the next file and posts delayedRead after the given delay. Any
     * earlier queued read is cancelled first, so only the latest request plays.
     */
    private void readCharacter(String sID, long lDelayTime) {
        String sFullPath = String.format("Audios/%s.mp3", sID);
        Utilities.setAssetVoiceFile(saveActivity, sFullPath);
        if (mDelayedReadHandler != null) {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }
        mDelayedReadHandler = new Handler();
        mDelayedReadHandler.postDelayed(delayedRead, lDelayTime);
    }

    private View.OnClickListener clickReadAll = new Button.OnClickListener() {
        public void onClick(View v) {
            doClickReadAll();
        }
    };

    /**
     * Posts a full redraw after 100 ms; it is used after a REFRESH_VIEW message and after a
     * settings change that affects the display.
     */
    private void showRulePage() {
        m_bShowWaiting = true;
        mHandlerTime.postDelayed(delayedShowKanaTable, 100);
    }

    /**
     * Calls the page script scrollToTable in the table view with the table name (passed twice) and
     * an index; an empty name does nothing.
     */
    private void scrollToTable(String sTableName, int index) {
        if (sTableName.length() <= 0) {
            return;
        }
        String sCmd = String.format("javascript:scrollToTable(\"%s\", \"%s\", %d)", sTableName, sTableName, index);
        myWebView.loadUrl(sCmd);
    }

    /**
     * Handles link taps in the vowel and consonant tables. Everything before the first ":" is the
     * scheme and the part after it is the argument. Handled schemes return true so that the
     * WebView does not navigate.
     */
    WebViewClient mWebClient = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean bRet = false;
            // For "vid:12" the prefix is "vid" and the argument "12"; with no ":" the argument
            // stays empty.
            String[] sRet = OtekLib.OtekStringSplit(url, ":");
            String sPrefix = sRet[0];
            String sPostfix = "";
            if (sRet.length > 1) {
                sPostfix = sRet[1];
            }
            Utilities utils = new Utilities();
            if (sPrefix.toLowerCase().equals("readmore")) {
                showBuyProVersionMessage();
                return true;
            } else if (sPrefix.equals("img")) {
                return true;
            } else if (sPrefix.equals("vid") || sPrefix.equals("readall")) {
                stopAllAudioActions();
                m_sCurVoiceID = sPostfix;
                SetHighlightRunnable setHighlight = new SetHighlightRunnable(sPostfix);
                new Handler().postDelayed(setHighlight, 100);
                readCharacter(sPostfix, 500);
                // In loop mode the loop button shows the stop icon, so its next tap stops the
                // repeat; see doClickPlayLoop.
                if(m_bPlayLoop){
                    btnPlayLoop.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.phonet_stopread, null));
                    m_bShowStopIconOnPlayLoopButton = true;
                }
                return true;
            } else if (sPrefix.equals("bookmark")) {
                return true;
            }
            // Any other scheme returns false, leaving the WebView to load the URL itself.
            return bRet;
        }

        // Makes the table visible after the first load and clears its background. It uses a
        // hardware layer from API 19 up and a software layer below that.
        @Override
        public void onPageFinished(WebView view, String url) {
            myWebView.setVisibility(View.VISIBLE);
            view.setBackgroundColor(ContextCompat.getColor(saveActivity, R.color.transparent));
            int iType = View.LAYER_TYPE_SOFTWARE;
            if (Build.VERSION.SDK_INT >= 19) {
                iType = View.LAYER_TYPE_HARDWARE;
            }
            view.setLayerType(iType, null);
        }
    };

    /**
     * Chart links are handled the same way as table links; in addition, "go" links are taken and
     * ignored.
     */
    WebViewClient mWebClientPinyin = new WebViewClient() {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            boolean bRet = false;
            String[] sRet = OtekLib.OtekStringSplit(url, ":");
            String sPrefix = sRet[0];
            String sPostfix = "";
            if (sRet.length > 1) {
                sPostfix = sRet[1];
            }
            Utilities utils = new Utilities();
            if (sPrefix.toLowerCase().equals("readmore")) {
                showBuyProVersionMessage();
                return true;
            } else if (sPrefix.equals("img")) {
                return true;
            } else if (sPrefix.equals("vid") || sPrefix.equals("readall")) {
                stopAllAudioActions();
                m_sCurVoiceID = sPostfix;
                SetHighlightRunnable setHighlight = new SetHighlightRunnable(sPostfix);
                new Handler().postDelayed(setHighlight, 100);
                readCharacter(sPostfix, 500);
                if(m_bPlayLoop){
                    btnPlayLoop.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.phonet_stopread, null));
                    m_bShowStopIconOnPlayLoopButton = true;
                }
                return true;
            } else if (sPrefix.equals("go")) {
                return true;
            } else if (sPrefix.equals("bookmark")) {
                return true;
            }
            return bRet;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            webViewPinyin.setVisibility(View.VISIBLE);
            view.setBackgroundColor(ContextCompat.getColor(saveActivity, R.color.transparent));
            int iType = View.LAYER_TYPE_SOFTWARE;
            if (Build.VERSION.SDK_INT >= 19) {
                iType = View.LAYER_TYPE_HARDWARE;
            }
            view.setLayerType(iType, null);
        }
    };

    /**
     * A REFRESH_VIEW message (any letter case) redraws the shown table and the chart; other
     * messages are ignored.
     */
    @Override
    public void passData(String sFromFragmentName, String sDataDescription, String sDataObjectName, String sDataValue, Bundle bundle) {
        if (sDataObjectName.equalsIgnoreCase("REFRESH_VIEW")) {
            showRulePage();
        }
    }

    /**
     * Highlights the cell with a given ID by running the page's setHighlight script. The ID is
     * fixed at creation, but the target view follows the tab shown when the runnable runs.
     */
    class SetHighlightRunnable implements Runnable {
        private String sID;

        public SetHighlightRunnable(String sID) {
            this.sID = sID;
        }

        @Override
        public void run() {
            // Returns without action while the views are not yet created.
            if (webViewPinyin == null) {
                return;
            }
            String sCmd = "javascript:setHighlight('" + sID + "', \"phonetimages\");";
            // The chart tab targets webViewPinyin; the vowel and consonant tabs target myWebView.
            if(m_iCurPageIndex==2) {
                webViewPinyin.loadUrl(sCmd);
            }else{
                myWebView.loadUrl(sCmd);
            }
        }
    }

    /**
     * Tablet settings button. It snapshots the language and font size, then opens the settings
     * dialog with a ResultReceiver in its arguments under "Receiver".
     */
    private View.OnClickListener clickSetting = new Button.OnClickListener() {
        public void onClick(View v) {
            m_iTransLanguage = Utilities.m_iTransLanguage;
            m_iFontSize = Utilities.m_iFontSize;

            FragmentTransaction ft = getFragmentManager().beginTransaction();
            SettingFragmentTablet newFragment = SettingFragmentTablet.newInstance();
            final Bundle bundle = new Bundle();
            // The receiver posts results through a Handler made here on the UI thread, so the
            // redraw below runs on that thread.
            ResultReceiver receiver = new ResultReceiver(new Handler()) {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData) {
                    // 1: settings changed, 3: buy pro version, 4: restore purchase
                    if (resultCode == 1) {
                        // A redraw happens only if the language or font size differs from the
                        // snapshot taken when the dialog opened.
                        if (m_iTransLanguage != Utilities.m_iTransLanguage || m_iFontSize != Utilities.m_iFontSize) {
                            showRulePage();
                        }
                    }
                    if (resultCode == 3) {
                        // Purchase requests go to the host activity, which must implement
                        // DataPassListener for these casts to succeed.
                        DataPassListener dataPassListener = (DataPassListener) saveActivity;
                        dataPassListener.passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
                    }
                    if (resultCode == 4) {
                        DataPassListener dataPassListener = (DataPassListener) saveActivity;
                        dataPassListener.passData("LessonFragment", "", "RESTORE_PURCHASE", "0", null);
                    }
                }
            };
            bundle.putParcelable("Receiver", receiver);
            newFragment.setArguments(bundle);
            newFragment.show(ft, "dialog");
        }
    };

    private String readAndSetVoiceFile(String sID){
        return "";
    }

    /**
     * Asks the host activity, through DataPassListener, to show its upgrade message; it is used
     * for "readmore" links.
     */
    private void showBuyProVersionMessage() {
        DataPassListener dataPassListener = (DataPassListener) saveActivity;
        dataPassListener.passData("kanaIndexFragment", "", "SHOW_BUY_PRO_VERSION_MESSAGE", "0", null);
    }

    private void highlightWord(String sID) {
    }

}
