/*
 * Shows two tables of sound characters in a WebView (page 0 from phonettable-ipad.htm, any other
 * page from pinyintable-ipad.htm) and plays each character's MP3 from the assets. The page buttons
 * rebuild the read-order list and post a delayed Runnable that fills placeholders in the HTML
 * template and loads it. Taps inside the page arrive as custom URLs in the WebViewClient, which
 * highlights a cell and schedules its audio. The MediaPlayer completion listener then either walks
 * m_nNextReadIndex through the list or replays the same sound. stopAllAudioActions resets the
 * shared playback state: the read index, the pending read and the button icons.
 */
package com.selvilia.koreanword.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.res.ResourcesCompat;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.selvilia.koreanword.R;
import com.selvilia.koreanword.Utilities;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.GestureWebView;
import com.selvilia.oteklibrary2.OtekLib;

import java.util.ArrayList;
import java.util.List;

public class PhonetTabletFragment extends Fragment implements View.OnClickListener, DataPassListener
{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";
    private String mParam1;
    private String mParam2;

    GestureWebView myWebView;
    TextView labelLessonTitle;
    final int kMaxWebViewWidth = 800;
    Button btnSetting = null;
    Button btnReadAll;
    Button btnPlayLoop;
    int m_iMainLayoutWidth;
    int m_iTransLanguage;
    int m_iContentType;
    int m_iFontSize;
    Button btnPhonet;
    Button btnPinyin;
    /**
     * Each cell ID is added twice in a row, and finishPlaying advances one entry per completed
     * sound, so every cell is heard twice; the highlight and the longer pause happen only on even
     * positions.
     */
    List<String> m_arrayReadIndex = new ArrayList<String>();
    int m_iCurSentIndex = -1;
    /**
     * Starts at -1 so that the "already on this page" early return in doClickPhonet and
     * doClickPinyin cannot skip the first display.
     */
    int m_iCurPageIndex = -1;
    /**
     * The pinyin grid is m_iTotalRows by m_iTotalColumns, 14 x 10 = 140 cells, so its read list
     * holds 280 entries.
     */
    int m_iTotalColumns = 10;
    int m_iTotalRows = 14;
    /**
     * -1 means no read-all is running: a tapped cell is either played once or repeated by the
     * loop. A value of 0 or more is the position in m_arrayReadIndex being read.
     */
    int m_nNextReadIndex = -1;
    boolean m_bShowWaiting = false;
    /**
     * True while a tapped cell is being repeated in loop mode; the loop button then shows the stop
     * icon, and pressing it stops playback instead of toggling the loop.
     */
    boolean m_bShowStopIconOnPlayLoopButton = false;
    boolean m_bPlayLoop = false;
    /**
     * Last cell tapped or reached by read-all; doClickReadAll starts from its first position in
     * the list, and an empty value means start from the top.
     */
    String m_sCurVoiceID = "";

    final int kKanaChar_Start_X_Pos = 5;
    final int kKanaCharacterSpacing = 3;

    /**
     * Posts the table redraws; onDestroy removes both redraw Runnables from it.
     */
    private Handler mHandlerTime = new Handler();
    Activity saveActivity = null;
    /**
     * At most one delayed read is pending: every scheduler removes delayedRead from the old
     * handler and drops it before creating a new one.
     */
    private Handler mDelayedReadHandler = null;
    private View.OnClickListener clickPlayLoop = new View.OnClickListener()
    {

        @Override
        public void onClick(View v)
        {
            doClickPlayLoop();
        }


    };
    /**
     * Clears its own handler reference before playing, so later code sees no pending read. It
     * re-registers finishPlaying each time so that the end of this sound decides what plays next.
     */
    private Runnable delayedRead = new Runnable()
    {

        @Override

        public void run()
        {
            if (mDelayedReadHandler != null)
            {
                mDelayedReadHandler.removeCallbacks(delayedRead);
                mDelayedReadHandler = null;
            }

            Utilities.setAudioCompletionListener(finishPlaying);
            Utilities.playAudio();
        }
    };

    // Redraws the page shown with the current settings.
    private final Runnable delayedShowKanaTable = new Runnable()
    {
        @Override
        public void run()
        {
            delayedShowPhonetTable.run();
        }
    };
    /**
     * Chooses the template and the WebView width by page, e.g. page 0 gives a 680 dp wide view and
     * "680" for %screenwidth, any other page gives 768. When the screen is taller than wide (in
     * dp), the table class is kana_table_widescreen with top margin 10; otherwise the landscape
     * class with margin 1. Translation language 3 switches the four image names to their _cn
     * variants.
     */
    private final Runnable delayedShowPhonetTable = new Runnable()
    {
        @Override
        public void run()
        {
            String filename;
            int screenwidth;
            int imgwidth;
            final String screenW;


            if (m_iCurPageIndex == 0)
            {
                screenwidth = 680;
                filename = "phonettable-ipad.htm";
                screenW = "680";
            }
            else
            {
                screenwidth = 768;
                filename = "pinyintable-ipad.htm";
                screenW = "768";
            }

            // The width is given in dp and converted to pixels for the layout, and the view is
            // centered in its parent.
            LinearLayout.LayoutParams llparams = new LinearLayout.LayoutParams(OtekLib.convDpToPx(saveActivity, screenwidth), ViewGroup.LayoutParams.MATCH_PARENT);
            llparams.gravity = Gravity.CENTER_HORIZONTAL;
            myWebView.setLayoutParams(llparams);

            String text = OtekLib.getTextFromFileInResource(filename, saveActivity);

            imgwidth = 55;

            Point pt = OtekLib.getScreenSizeInDp(getActivity());
            String sTableClass, sTopMargin;
            if (pt.x < pt.y)
            {
                sTableClass = "kana_table_widescreen";
                sTopMargin = "10";
            }
            else
            {
                sTableClass = "kana_table_widescreen_landscape";
                sTopMargin = "1";
            }

            String vowel_v1_img, vowel_v2_img, consonant_c1_img, consonant_c2_img;
            if (Utilities.m_iTransLanguage != 3)
            {
                vowel_v1_img = "vowel_v1";
                vowel_v2_img = "vowel_v2";
                consonant_c1_img = "consonant_c1";
                consonant_c2_img = "consonant_c2";
            }
            else
            {
                vowel_v1_img = "vowel_v1_cn";
                vowel_v2_img = "vowel_v2_cn";
                consonant_c1_img = "consonant_c1_cn";
                consonant_c2_img = "consonant_c2_cn";
            }

            // String.replace substitutes every occurrence of each placeholder, so a template may
            // use the same placeholder more than once.
            String html = text.replace("%screenwidth", screenW)
                              .replace("%imgwidth", imgwidth + "")
                              .replace("%tableclass", sTableClass)
                              .replace("%vowel_v1_img", vowel_v1_img)
                              .replace("%vowel_v2_img", vowel_v2_img)
                              .replace("%consonant_c1_img", consonant_c1_img)
                              .replace("%consonant_c2_img", consonant_c2_img)
                              .replace("%topmargin", sTopMargin);
            // The asset base URL lets relative image and script references in the template resolve
            // against the app's assets folder.
            myWebView.loadDataWithBaseURL("file:///android_asset/", html, "text/html", "utf-8", null);
        }
    };
    private View.OnClickListener clickPhonet = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            doClickPhonet();
        }
    };
    private View.OnClickListener clickPinyin = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            doClickPinyin();
        }
    };
    /**
     * In read-all mode with the list ["1","1","2","2",...]: after index 0 ends, index 1 is "1"
     * again (odd, no highlight, 50 ms delay); then index 2 is "2" (even, highlight after 100 ms,
     * 1000 ms pause). Past the last entry, loop mode restarts at 0 and scrolls to the top;
     * otherwise reading stops.
     */
    private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener()
    {
        @Override
        public void onCompletion(MediaPlayer mp)
        {
            boolean bFinishReadWord  = false;
            if (m_nNextReadIndex != -1)
            {
                m_nNextReadIndex++;
                if (m_nNextReadIndex < m_arrayReadIndex.size())
                {
                    String sID = m_arrayReadIndex.get(m_nNextReadIndex);
                    m_sCurVoiceID = sID;

                    int nTimeInterval = 50;
                    if (m_nNextReadIndex % 2 == 0)
                    {
                        SetHighlightRunnable setHighlight = new SetHighlightRunnable(sID);
                        new Handler().postDelayed(setHighlight, 100);
                        nTimeInterval = 1000;
                    }

                    readCharacter(sID, nTimeInterval);
                }
                else
                {
                    if (m_bPlayLoop)
                    {
                        // move to first word and highlight it.
                        m_nNextReadIndex = 0;
                        myWebView.loadUrl("javascript:window.scrollTo(0.0, 0.0)");
                        String strID = m_arrayReadIndex.get(m_nNextReadIndex);
                        m_sCurVoiceID = strID;
                        SetHighlightRunnable setHighlight = new SetHighlightRunnable(strID);
                        new Handler().postDelayed(setHighlight, 100);

                        readCharacter(strID, 1000);
                    }
                    else
                    {
                        bFinishReadWord = true;
                    }
                }
            }
            else
            if (m_bPlayLoop)
            {
                if (mDelayedReadHandler != null)
                {
                    mDelayedReadHandler.removeCallbacks(delayedRead);
                    mDelayedReadHandler = null;
                }
                mDelayedReadHandler = new Handler();
                mDelayedReadHandler.postDelayed(delayedRead, 1000);
            }
            else
            {
                bFinishReadWord = true;
            }

            if (bFinishReadWord)
            {
                stopAllAudioActions();
            }
        }
    };
    /**
     * Calls the page's setHighlight script with the cell ID and "phonetimages". It is posted about
     * 100 ms after the read is scheduled, and it checks for a WebView that is not null.
     */
    class SetHighlightRunnable implements Runnable
    {
        private String sID;
        public SetHighlightRunnable(String ID)
        {
            this.sID = ID;
        }

        @Override
        public void run()
        {
            if (myWebView != null)
            {
                String script = "javascript:setHighlight('" + sID + "', \"phonetimages\");";
                myWebView.loadUrl(script);
            }
        }
    }
    private View.OnClickListener clickReadAll = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            doClickReadAll();
        }
    };
    private String readAndSetVoiceFile(final String sJSON)
    {
        return "";
    }
    private void highlightWord(String sParam)
    {

    }


    /**
     * The URL is split on ":" into an action and an argument, e.g. "vid:12" gives action "vid" and
     * text "12"; with no colon the text is "". "readmore" (in any case) shows the pro-version
     * message. "img" and "bookmark" are consumed with no action. Any unknown action returns false
     * so the WebView handles the URL itself.
     */
    WebViewClient mWebClient = new WebViewClient()
    {
        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url)
        {
            String[] stringArray = OtekLib.OtekStringSplit(url, ":"); // Splits the path into parts
            String strText;
            String action = stringArray[0];
            if (stringArray.length > 1)
            {
                strText = stringArray[1];
            }
            else
            {
                strText = "";
            }

            new Utilities();

            if (action.toLowerCase().equals("readmore"))
            {
                showBuyProVersionMessage();

                return true;
            }

            if (action.equals("img"))
            {

            }
            else
            if (action.equals("vid") || action.equals("readall"))
            {
                // stopAllAudioActions sets m_nNextReadIndex to -1, so a tap always starts
                // single-cell mode and ends any running read-all.
                stopAllAudioActions();

                m_sCurVoiceID = strText;

                SetHighlightRunnable setHighlight = new SetHighlightRunnable(strText);
                new Handler().postDelayed(setHighlight, 100);

                readCharacter(strText,500);
                // With loop on, the loop button switches to the stop icon and sets the flag, so
                // its next press stops the repetition.
                if (m_bPlayLoop)
                {
                    btnPlayLoop.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.phonet_stopread, null));
                    m_bShowStopIconOnPlayLoopButton = true;
                }
            }
            else
            if (action.equals("bookmark"))
            {

            }
            else
            {
                return false;
            }


            return true;
        }

        // The WebView is hidden in onCreateView and shown only here, after a page has finished
        // loading. The layer type is hardware on API 19 and above and software below it.
        @Override
        public void onPageFinished(WebView view, String url) {
            myWebView.setVisibility(View.VISIBLE);
            view.setBackgroundColor(ContextCompat.getColor(saveActivity, R.color.transparent));
            if(Build.VERSION.SDK_INT >= 19) {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            else{
                view.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    };
    /**
     * Language and font size are saved before the dialog opens, so result code 1 redraws the table
     * only if either one changed. Codes 3 and 4 are forwarded to the host activity, which must
     * implement DataPassListener because of the cast.
     */
    private View.OnClickListener clickSetting = new View.OnClickListener()
    {
        @Override
        public void onClick(View v)
        {
            m_iTransLanguage = Utilities.m_iTransLanguage;
            m_iFontSize = Utilities.m_iFontSize;

            FragmentTransaction ft = getFragmentManager().beginTransaction();

            SettingFragmentTablet settingFragmentTablet = SettingFragmentTablet.newInstance();

            Bundle args = new Bundle();
            // Send result receiver to the setting dialog
            ResultReceiver resultReceiver = new ResultReceiver(new Handler())
            {
                @Override
                protected void onReceiveResult(int resultCode, Bundle resultData)
                {
                    if (resultCode == 1)
                    {
                        if (m_iTransLanguage != Utilities.m_iTransLanguage || m_iFontSize != Utilities.m_iFontSize)
                        {
                            showRulePage();
                        }
                    }

                    if (resultCode == 3)
                    {
                        DataPassListener dataPassListener;

                        dataPassListener = (DataPassListener)saveActivity;
                        dataPassListener.passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
                    }

                    if (resultCode == 4)
                    {
                        DataPassListener dataPassListener;

                        dataPassListener = (DataPassListener)saveActivity;
                        dataPassListener.passData("LessonFragment", "", "RESTORE_PURCHASE", "0", null);
                    }
                }
            };
            args.putParcelable("Receiver", resultReceiver);
            settingFragmentTablet.setArguments(args);
            settingFragmentTablet.show(ft, "dialog");

        }
    };

    public PhonetTabletFragment()
    {
        // Required empty public constructor

    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment PhonetTabletFragment.
     */
    public static PhonetTabletFragment newInstance(String param1, String param2)
    {
        PhonetTabletFragment fragment = new PhonetTabletFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        if (getArguments() != null)
        {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    /**
     * The WebView is set up and findViews runs before the saved page is restored, because
     * doClickPhonet and doClickPinyin use the buttons, the title label and the WebView. A saved
     * index other than 1 opens the phonetic page. setListeners then replaces the fragment's own
     * listener on btnPlayLoop with clickPlayLoop.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
   {
        // Inflate the layout for this fragment
        View mainView = inflater.inflate(R.layout.fragment_phonet_tablet, container, false);


       btnPlayLoop = (Button)mainView.findViewById(R.id.btnPlayLoop);
       btnPlayLoop.setVisibility(View.VISIBLE);
       btnPlayLoop.setOnClickListener(this);

       myWebView = (GestureWebView) mainView.findViewById(R.id.webViewPhonet);
       myWebView.getSettings().setJavaScriptEnabled(true);
       myWebView.getSettings().setDomStorageEnabled(true);
       myWebView.setWebViewClient(mWebClient);

        myWebView.setVisibility(View.INVISIBLE);

        findViews(mainView);

        SharedPreferences myPrefs = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        int nCurPhonetTablePageIndex = myPrefs.getInt("LastPhonetTablePageIndex", 0);
        if (nCurPhonetTablePageIndex != 1)
        {
            doClickPhonet();
        }
        else
        {
            doClickPinyin();
        }

        setListeners();

        m_sCurVoiceID = "";

       return mainView;
    }

    /**
     * btnSetting is looked up only on tablets and stays null otherwise, which is why setListeners
     * checks it.
     */
    private void findViews(View mainView)
    {
        labelLessonTitle = (TextView) mainView.findViewById(R.id.labelLessonTitle);
        if (Utilities.m_bIsPad)
        {
            btnSetting = (Button)mainView.findViewById(R.id.btnSetting);
        }

        btnReadAll = (Button)mainView.findViewById(R.id.btnReadAll);

        btnPhonet = (Button)mainView.findViewById(R.id.btnPhonet);
        btnPinyin = (Button)mainView.findViewById(R.id.btnPinyin);
    }
    private void setListeners()
    {
        btnReadAll.setOnClickListener(clickReadAll);
        btnPlayLoop.setOnClickListener(clickPlayLoop);
        if (btnSetting != null)
        {
            btnSetting.setOnClickListener(clickSetting);
        }

        btnPhonet.setOnClickListener(clickPhonet);
        btnPinyin.setOnClickListener(clickPinyin);
    }

    /**
     * Stops playback and clears the keep-screen-on flag whenever the fragment stops.
     */
    @Override
    public void onStop()
    {
        stopAllAudioActions();
        super.onStop();
    }

    /**
     * Removes the pending read and the table redraws so that none of them runs after the fragment
     * is destroyed.
     */
    @Override
    public void onDestroy()
    {
        if (mDelayedReadHandler != null)
        {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }

        mHandlerTime.removeCallbacks(delayedShowKanaTable);
        mHandlerTime.removeCallbacks(delayedShowPhonetTable);
        super.onDestroy();
    }

    /**
     * The activity is kept for asset reading, preferences, window flags and the DataPassListener
     * casts.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        saveActivity = activity;

    }

    @Override
    public void onDetach()
    {
        super.onDetach();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public void onClick(View v)
    {
        int viewId;

        viewId = v.getId();
        switch (viewId)
        {
            default:
                break;
        }


    }
    /**
     * If the stop icon is showing, this press stops playback, keeps loop mode on and restores the
     * loop icon. Otherwise it toggles m_bPlayLoop and switches between the loop and unloop icons.
     */
    private void doClickPlayLoop()
    {
        if (m_bShowStopIconOnPlayLoopButton)
        {
            m_bShowStopIconOnPlayLoopButton = false;
            stopAllAudioActions();
            btnPlayLoop.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.phonet_loop_status, null));
        }
        else
        {
            if (m_bPlayLoop)
            {
                m_bPlayLoop = false;
                btnPlayLoop.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.phonet_unloop_status, null));
            }
            else
            {
                m_bPlayLoop = true;
                btnPlayLoop.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.phonet_loop_status, null));
            }
        }
    }
    /**
     * Acts only while the stop icon is showing: it clears the flag, stops the audio and puts back
     * the loop icon (both branches use the same drawable).
     */
    private void restorePlayLoopIcon()
    {
        if (m_bShowStopIconOnPlayLoopButton)
        {
            m_bShowStopIconOnPlayLoopButton = false;
            Utilities.stopAudio();
            if (btnPlayLoop != null)
            {
                if (Utilities.m_bIsPad)
                {
                    btnPlayLoop.setBackgroundResource(R.drawable.phonet_loop_status);
                }
                else
                {
                    btnPlayLoop.setBackgroundResource(R.drawable.phonet_loop_status);
                }
            }
        }

    }
    /**
     * The redraw is posted 100 ms later instead of running at once.
     */
    private void showPhonetTable(int nPageIndex)
    {
        m_bShowWaiting = true;
        m_iCurPageIndex = nPageIndex;
        mHandlerTime.postDelayed(delayedShowPhonetTable, 100);
    }
    /**
     * Does nothing if the phonetic page is already shown. A running read-all is stopped first,
     * because its index refers to the list that is rebuilt below. The page choice is saved, and
     * the list becomes "1" to "40", each entry twice (80 entries). m_sCurVoiceID is cleared so
     * read-all starts from the top.
     */
    private void doClickPhonet()
    {
        if (m_iCurPageIndex == 0)
        {
            return;
        }

        if (m_nNextReadIndex != -1)
        {
            stopAllAudioActions();
        }

        btnPhonet.setSelected(true);
        btnPinyin.setSelected(false);
        labelLessonTitle.setText(getString(R.string.PhonetTableKey));

        m_iCurPageIndex = 0;
        showPhonetTable(m_iCurPageIndex);

        SharedPreferences.Editor editor = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putInt("LastPhonetTablePageIndex", m_iCurPageIndex);
        editor.commit();

        m_arrayReadIndex.clear();
        for (int nRow = 1; nRow <= 40; nRow++)
        {
            String sID = String.format("%d", nRow);
            m_arrayReadIndex.add(sID);
            m_arrayReadIndex.add(sID);
        }

        m_sCurVoiceID = "";
    }
    /**
     * Builds the IDs row by row, e.g. "pinyin-1-1", "pinyin-1-1", "pinyin-1-2", ..., up to
     * "pinyin-14-10". The page choice is saved before the delayed redraw is posted.
     */
    private void doClickPinyin()
    {
        if (m_iCurPageIndex == 1)
        {
            return;
        }

        if (m_nNextReadIndex != -1)
        {
            stopAllAudioActions();
        }

        btnPhonet.setSelected(false);
        btnPinyin.setSelected(true);
        labelLessonTitle.setText(getString(R.string.PinyinTableKey));

        m_iCurPageIndex = 1;

        m_arrayReadIndex.clear();
        for (int nRow = 1; nRow <= m_iTotalRows; nRow++)
        {
            for (int nCol = 1; nCol <= m_iTotalColumns; nCol++)
            {
                String sID = String.format("pinyin-%d-%d", nRow, nCol);
                m_arrayReadIndex.add(sID);
                m_arrayReadIndex.add(sID);
            }
        }

        SharedPreferences.Editor editor = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
        editor.putInt("LastPhonetTablePageIndex", m_iCurPageIndex);
        editor.commit();

        showPhonetTable(m_iCurPageIndex);

        m_sCurVoiceID = "";
    }
    /**
     * Returns early when the fragment has no activity or window, since the window flag is cleared
     * through the saved activity. After stopping it leaves m_nNextReadIndex at -1, which later
     * code reads as "no read-all running".
     */
    private void stopAllAudioActions()
    {
        if (getActivity() == null)
        {
            return ;
        }
        if (getActivity().getWindow() == null)
        {
            return ;
        }

        restorePlayLoopIcon();

        saveActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        if (mDelayedReadHandler != null)
        {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }
        Utilities.stopAudio();
        if (btnReadAll != null)
        {
            btnReadAll.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.phonet_readall, null));
        }
        Utilities.stopAudio();
        m_nNextReadIndex = -1;

    }


    /**
     * Works as a toggle: if read-all is already running, this press stops it. Otherwise reading
     * starts at the first match of m_sCurVoiceID, e.g. "3" on the phonetic page gives index 4. If
     * nothing was read yet, or the ID is not in the list (i reaches the list size), reading starts
     * at 0. The screen is kept on while reading.
     */
    private void doClickReadAll()
    {
        restorePlayLoopIcon();

        if (m_arrayReadIndex.size() <= 0)
        {
            return;
        }

        if (m_nNextReadIndex >= 0)
        {
            stopAllAudioActions();
            return ;
        }

        int nStartIndex = 0;
        if (!m_sCurVoiceID.isEmpty())
        {
            int i = 0;
            while (i < m_arrayReadIndex.size())
            {
                if (m_arrayReadIndex.get(i).compareTo(m_sCurVoiceID) == 0)
                {
                    break;
                }
                i++;
            }
            nStartIndex = i;
        }

        if (nStartIndex >= m_arrayReadIndex.size())
        {
            m_nNextReadIndex = 0;
        }
        else
        {
            m_nNextReadIndex = nStartIndex;
        }

        String sID = m_arrayReadIndex.get(m_nNextReadIndex);

        SetHighlightRunnable setHighlight = new SetHighlightRunnable(sID);
        new Handler().postDelayed(setHighlight, 100);

        readCharacter(sID,500);
        btnReadAll.setBackground(ResourcesCompat.getDrawable(getResources(), R.drawable.phonet_stopread, null));
        saveActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }
    /**
     * The ID maps to an asset path, e.g. "pinyin-2-3" gives "Audios/pinyin-2-3.mp3". The file is
     * set at once but played only after nTimeInterval milliseconds, and any earlier pending read
     * is cancelled.
     */
    private void readCharacter(final String sID, final long nTimeInterval)
    {
        final String sVoiceFile = String.format("Audios/%s.mp3", sID);

        Utilities.setAssetVoiceFile(saveActivity, sVoiceFile);
        if (mDelayedReadHandler != null)
        {
            mDelayedReadHandler.removeCallbacks(delayedRead);
            mDelayedReadHandler = null;
        }
        mDelayedReadHandler = new Handler();

        mDelayedReadHandler.postDelayed(delayedRead, nTimeInterval);
        return ;
    }
    /**
     * Redraws the current page through delayedShowKanaTable without changing the page index, e.g.
     * after a settings change.
     */
    private void showRulePage()
    {
        m_bShowWaiting = true;
        mHandlerTime.postDelayed(delayedShowKanaTable, 100);
    }



    /**
     * An empty ID returns without scrolling; otherwise the page's scrollToTable script receives
     * the ID twice and the gap.
     */
    private void scrollToTable(String sTableID, int nGap)
    {
        if (sTableID.length() <= 0)
        {
            return;
        }
        String script = String.format("javascript:scrollToTable(\"%s\", \"%s\", %d)", sTableID, sTableID, nGap);

        myWebView.loadUrl(script);
    }

    /**
     * Asks the host activity, through its DataPassListener, to show the pro-version message.
     */
    private void showBuyProVersionMessage()
    {
        DataPassListener dataPassListener;

        dataPassListener = (DataPassListener)saveActivity;
        dataPassListener.passData("kanaIndexFragment", "", "SHOW_BUY_PRO_VERSION_MESSAGE", "0", null);
    }
    /**
     * Only "REFRESH_VIEW", in any case, is handled: it redraws the current table; all other
     * commands are ignored.
     */
    @Override
    public void passData(String sFragmentFrom, String sFragmentTo, String sCommand, String sParam, Bundle args)
    {
        if (sCommand.equalsIgnoreCase("REFRESH_VIEW"))
        {
            showRulePage();
        }

    }
}
