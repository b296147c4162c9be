/*
 * Searches word entries in Korean or Chinese, lists the hits, and keeps a history of recent
 * keywords for each search language. The Find button or the Enter key runs searchRecord, which
 * queries DataAccess, fills the parallel key and row lists, rebuilds the adapter and switches from
 * the history list to the result list. The "AppPrefsFile" preferences hold the history, the last
 * keyword with hits, the search language, and the selected or first visible result row. onDestroy
 * writes these values, and onCreateView reads them back to rerun that search and restore the
 * scroll position. Tapping a result stores the lesson location in Utilities statics and asks the
 * host activity to open that lesson.
 */
package com.selvilia.koreanword.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvilia.koreanword.Constants;
import com.selvilia.koreanword.DataAccess;
import com.selvilia.koreanword.R;
import com.selvilia.koreanword.Utilities;
import com.selvilia.koreanword.data.ContentCategory;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.list.MySimpleListAdapter;
import com.selvilia.oteklibrary2.segmented.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * The host activity must implement DataPassListener, because row taps and the purchase dialog cast
 * the attached context to it. saveActivity is set in onAttach and used by every preference, dialog
 * and keyboard call.
 */
public class SearchFragment extends Fragment {
    // the fragment initialization parameters, e.g. ARG_ITEM_NUMBER
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    ListView myListView;
    /**
     * Holds one display row per hit, with "original" and "translation" keys. Row i matches
     * arrayKey.get(i), and the row-tap handler relies on that.
     */
    ArrayList<Map<String, String>> listViewItems = new ArrayList<Map<String, String>>();
    /**
     * Filled by DataAccess.getDataContainKeyword. Each entry is a "^"-separated string of integers
     * that locates a lesson, parsed in didSelectRowAtIndexPath.
     */
    ArrayList<String> arrayKey = new ArrayList<String>();
    /**
     * arrayLanguage1 feeds the "translation" column of each row and arrayLanguage2 the "original"
     * column.
     */
    ArrayList<String> arrayLanguage1 = new ArrayList<String>();
    ArrayList<String> arrayLanguage2 = new ArrayList<String>();

    EditText editInputWord;
    Button btnClearHistory;
    Button btnFind;
    Button btnClear;

    RadioButton btnLanguage1;
    RadioButton btnLanguage2;

    SegmentedRadioGroup langTypeSegment;

    RelativeLayout layoutNavigationBar;
    LinearLayout layoutRecentSearch;
    ListView listViewRecentSearch;
    /**
     * Recent keywords for the current search language, newest first. Each is a map with a single
     * "title" key, and the list is saved as one string joined by ";;".
     */
    ArrayList<Map<String, String>> listViewItems_RecentSearch = new ArrayList<Map<String, String>>();
    MySimpleListAdapter listItemAdapterRecentSearch;
    MySimpleListAdapter listItemAdapter;

    TextView labelEmptyContent;

    /**
     * Row index saved for the next launch. -1 means no row was chosen, and every search with hits
     * resets it to -1.
     */
    int m_iSelectedRow = -1;
    /**
     * Row that delayedSelectLesson highlights once a scroll has been posted.
     */
    int m_iCurSelectedRow;
    int m_iCurSentIndex;
    int m_iLastScrollPosition;
    int m_iMainLayoutWidth;
    /**
     * While true, gaining focus on the input box does not swap the results for the history list.
     * It is set before the last keyword is restored and cleared one second later by
     * delayedClearSetEditorFlag.
     */
    boolean m_bSetEditTextByProgram = false;

    private final String kIndicatorColumnWidth = "8";
    private final String kBottomTemplateImageWidth = "40";
    /**
     * Upper bound on stored recent keywords per language.
     */
    private final int kMaxRecentSearchToSave = 10;
    private final int kSentenceCountToAddTopBottomLink = 15;

    private Handler mDelayedReadHandler = null;
    private Runnable delayedClearSetEditorFlag = new Runnable() {
        @Override
        public void run() {
            m_bSetEditTextByProgram = false;
        }
    };
    boolean bInEditing = false;
    boolean m_bInitialized = false;
    int m_nSearchLangType; // 0 for Language1, 1 for Language2.
    int m_iCurMainCategory = 0;
    int m_iCurMainCatIndex = 0;
    int m_iCurLessonType = 0;
    Context saveActivity = null;

    String m_sVocabularyWebContentBody = "";
    String m_sKeyTermWebContentBody = "";
    String m_sConversationWebContentBody = "";
    String m_sUsefulExpressionWebContentBody = "";
    String m_sUsefulInformationWebContentBody = "";

    int m_nNextReadIndex = -1;
    String m_sCurReadVoiceID = "";

    private View.OnClickListener clickInputWord = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchBarTextDidBeginEditing();
        }
    };

    private View.OnKeyListener onSoftKeyboardDonePress = new View.OnKeyListener() {
        public boolean onKey(View v, int keyCode, KeyEvent event) {
            // A null event is ignored. Both Enter and KEYCODE_9 start a search on key down.
            // Returning true consumes the down and the up so the box does not also handle it.
            if ((event == null) || ((event.getKeyCode() != KeyEvent.KEYCODE_ENTER) && (event.getKeyCode() != KeyEvent.KEYCODE_9))) {
                return false;
            }
            if (event.getAction() == KeyEvent.ACTION_DOWN)
                doClickFind();
            return true;
        }
    };

    private View.OnClickListener clickClearHistory = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Clear history.
            SharedPreferences prefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();

            // Both languages' histories are removed, not only the one shown. LastSearchKeyword
            // stays, so the last search is still rerun on the next launch.
            prefsEditor.remove("RecentKeyWordLangIndex0");
            prefsEditor.remove("RecentKeyWordLangIndex1");
            prefsEditor.commit();

            // The in-memory list is emptied and the adapter rebuilt, so the history view goes
            // blank at once.
            listViewItems_RecentSearch.clear();
            setListContent_RecentSearch();
        }
    };

    private View.OnClickListener clickFind = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickFind();
        }
    };

    private void doClickFind() {
        String key = editInputWord.getText().toString();
        // An empty box does nothing. Any other text, even spaces only, is searched with the
        // not-found dialog allowed.
        if (key.length() <= 0) return;

        searchRecord(key, true);
    }

    private View.OnClickListener clickClear = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // If the box did not already have focus, refocusing it fires the focus listener, which
            // brings back the history list unless the program-set flag is still on.
            editInputWord.setText("");
            editInputWord.requestFocus();
            showSoftKeyboard();
        }
    };

    private AdapterView.OnItemClickListener didSelectRowAtIndexPath_RecentSearch = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Choosing a history row only copies its keyword into the box. The search runs when
            // Find or Enter is pressed.
            listItemAdapterRecentSearch.setSelectedPosition(position);

            Map<String, String> map = listViewItems_RecentSearch.get(position);
            String sTitle = map.get("title");
            editInputWord.setText(sTitle);
        }
    };

    private RadioGroup.OnCheckedChangeListener changeLangType = new RadioGroup.OnCheckedChangeListener () {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            // Any checked id other than btnLanguage1 counts as language type 1.
            if (checkedId == R.id.btnLanguage1)
                m_nSearchLangType = 0;
            else
                m_nSearchLangType = 1;

            // During onCreateView the check() call reaches this listener before m_bInitialized is
            // set, so only the type is recorded and the history is not reloaded here.
            if (!m_bInitialized) return;

            doChangeLangType(m_nSearchLangType);
        }
    };

    /**
     * Both strings go into the argument bundle, so onCreate can read them back when the fragment
     * is recreated from its arguments.
     */
    public static SearchFragment newInstance(String param1, String param2) {
        SearchFragment fragment = new SearchFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    public SearchFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onAttach(Context activity) {
        super.onAttach(activity);
        saveActivity = activity;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View  view = inflater.inflate(R.layout.fragment_search, container, false);

        // The screen size is in dp. Only its width is kept, as m_iMainLayoutWidth, and both list
        // adapters take it as their row width.
        Point sizeInDp = OtekLib.getScreenSizeInDp(saveActivity);
        float density = saveActivity.getResources().getDisplayMetrics().density;

        int iStatusBarHeightInDp = Utilities.m_iStatusBarInDp;
        int iNotificationBarInDp = 0;
        new OtekLib(getActivity());

        Point pointOfView = new Point();
        pointOfView.x = sizeInDp.x;
        pointOfView.y = sizeInDp.y - Utilities.m_iTabHeightInDp - iNotificationBarInDp - iStatusBarHeightInDp;

        LinearLayout layoutBackground = (LinearLayout)view.findViewById(R.id.layoutBackground);
        LinearLayout.LayoutParams viewLayout = (LinearLayout.LayoutParams)layoutBackground.getLayoutParams();
        m_iMainLayoutWidth = pointOfView.x;

        // Views must be found before listeners are attached and before any list or preference code
        // touches them.
        findViews(view);
        setListeners();

        // Initialize parameters
        ViewGroup.LayoutParams layoutParams = layoutNavigationBar.getLayoutParams();
        // Gives the navigation bar the same layout width as the background layout.
        layoutParams.width = viewLayout.width;

        SharedPreferences recentSearchPrefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        m_nSearchLangType = recentSearchPrefs.getInt("RecentSearchLang", 0);
        if (m_nSearchLangType == 0)
            langTypeSegment.check(R.id.btnLanguage1);
        else
            langTypeSegment.check(R.id.btnLanguage2);

        // Loads the saved history explicitly, because the listener fired by check() above returned
        // early.
        doChangeLangType(m_nSearchLangType);

        // From here on, switching the segment reloads the history through changeLangType.
        m_bInitialized = true;

        String sLastKeyword = recentSearchPrefs.getString("LastSearchKeyword", "");
        if (sLastKeyword.length() > 0) {
            // Set before setText so focus events during the restore don't hide the results. The
            // delayed runnable posted at the end of this method clears it.
            m_bSetEditTextByProgram = true;
            editInputWord.setText(sLastKeyword);
            // Reruns the last keyword with hits, without the not-found dialog. On a hit this
            // rebuilds the rows and resets m_iSelectedRow to -1, which is why the saved row is
            // read from preferences only afterwards.
            searchRecord(sLastKeyword, false);
            int iSelectedRow = recentSearchPrefs.getInt("LastSearchResultSelectedRow", -1);
            // A saved selection takes priority: that row is scrolled to and highlighted.
            if (iSelectedRow >= 0)
                setListSelection(iSelectedRow);
            else {
                if (listViewItems.size() > 0) {
                    // With no saved selection but with results, the list returns to the row that
                    // was on top when onDestroy ran. The scroll is posted 500 ms later, and
                    // ScrollToItemRunnable ignores row 0, where setListContent already leaves the
                    // list.
                    int iFirstVisibleRow = recentSearchPrefs.getInt("LastSearchFirstVisibleRow", -1);
                    if (iFirstVisibleRow != -1) {
                        ScrollToItemRunnable runnable = new ScrollToItemRunnable(iFirstVisibleRow, false);
                        Handler mHandler = new Handler();
                        mHandler.postDelayed(runnable, 500);
                    }
                }
            }
        }

        Handler handler = new Handler();
        // Posted on every view creation, so the flag is cleared one second later whether or not a
        // keyword was restored.
        handler.postDelayed(delayedClearSetEditorFlag, 1000);

        return view;
    }

    private void findViews(View view) {
        btnClearHistory = (Button)view.findViewById(R.id.btnClearHistory);
        btnFind = (Button)view.findViewById(R.id.btnFind);
        btnClear = (Button)view.findViewById(R.id.btnClear);

        layoutNavigationBar = (RelativeLayout)view.findViewById(R.id.layoutNavigationBar);
        layoutRecentSearch = (LinearLayout)view.findViewById(R.id.layoutRecentSearch);
        langTypeSegment = (SegmentedRadioGroup)view.findViewById(R.id.langTypeSegment);
        listViewRecentSearch = (ListView)view.findViewById(R.id.listViewRecentSearch);

        myListView = (ListView)view.findViewById(R.id.myListView);
        editInputWord = (EditText)view.findViewById(R.id.editInputWord);

        btnLanguage1 = (RadioButton)view.findViewById(R.id.btnLanguage1);
        btnLanguage2 = (RadioButton)view.findViewById(R.id.btnLanguage2);
    }

    private void setListeners() {
        // Listener for segment controls
        langTypeSegment.setOnCheckedChangeListener(changeLangType);

        editInputWord.setOnClickListener(clickInputWord);
        editInputWord.setOnKeyListener(onSoftKeyboardDonePress);
        editInputWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Focus gained by the user switches to the history list. Focus during a
                // programmatic restore is skipped through m_bSetEditTextByProgram.
                if (hasFocus) {
                    if (!m_bSetEditTextByProgram)
                        searchBarTextDidBeginEditing();
                }
            }
        });

        btnClearHistory.setOnClickListener(clickClearHistory);
        btnFind.setOnClickListener(clickFind);
        btnClear.setOnClickListener(clickClear);

        listViewRecentSearch.setOnItemClickListener(didSelectRowAtIndexPath_RecentSearch);
        myListView.setOnItemClickListener(didSelectRowAtIndexPath);
    }

    @Override
    public void onDestroy() {
        // The first visible row is recorded only when there are results. Otherwise -1 is stored,
        // which onCreateView reads as nothing to scroll to.
        int iFirstVisibleRow = -1;
        if (listViewItems.size() > 0)
            iFirstVisibleRow = myListView.getFirstVisiblePosition();

        SharedPreferences recentSearchPrefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        SharedPreferences.Editor prefsEditor = recentSearchPrefs.edit();
        prefsEditor.putInt("LastSearchResultSelectedRow", m_iSelectedRow);
        prefsEditor.putInt("LastSearchFirstVisibleRow", iFirstVisibleRow);
        prefsEditor.putInt("RecentSearchLang", m_nSearchLangType);
        // commit() writes synchronously, so the values are stored before the fragment is torn
        // down.
        prefsEditor.commit();

        super.onDestroy();
    }

    /**
     * Out-of-range indices, including -1, are ignored. Both selection fields are set before any
     * scrolling so the delayed highlight can read them.
     */
    private void setListSelection(int iRowIndex) {
        if ((iRowIndex < 0) || (iRowIndex >= listViewItems.size())) return;

        int iFirstVisibleRow = myListView.getFirstVisiblePosition();
        int iLastVisibleRow = myListView.getLastVisiblePosition();

        m_iCurSelectedRow = iRowIndex;
        m_iSelectedRow = iRowIndex;

        // ListView reports the last visible position as first plus child count minus one, so with
        // no child views it is below the first. In that case both the scroll and the highlight are
        // posted with delays from Constants.
        if (iLastVisibleRow < iFirstVisibleRow) { // No visible row in list yet.
            ScrollToItemRunnable runnable = new ScrollToItemRunnable(iRowIndex, true);
            Handler mHandler = new Handler();
            mHandler.postDelayed(runnable, Constants.kScrollToItemDelayTime);
            mHandler.postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTime);
            return;
        }

        // A row already on screen is highlighted at once. An off-screen row is first moved to the
        // top with setSelection and highlighted after a delay.
        if ((iRowIndex >= iFirstVisibleRow) && (iRowIndex <= iLastVisibleRow))
            listItemAdapter.setSelectedPosition(iRowIndex);
        else {
            myListView.setSelection(iRowIndex);

            Handler mHandler = new Handler();
            mHandler.postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
        }
    }

    private Runnable delayedSelectLesson = new Runnable() {
        @Override
        public void run() {
            // Only a non-negative row is highlighted. setListSelection is the method here that
            // changes m_iCurSelectedRow, and it rejects rows outside the result list.
            if (m_iCurSelectedRow >= 0) {
                listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
            }
        }
    };

    /**
     * Scrolls the result list to a row when run. With bAvoidAtBeginning the list stops one row
     * earlier, so row 7 is requested as 6 and the target sits just below the top.
     */
    class ScrollToItemRunnable implements Runnable {

        private int iRowIndex;
        private boolean bAvoidAtBeginning = false;

        public ScrollToItemRunnable(int iRow, boolean bAvoid) {
            this.iRowIndex = iRow;
            this.bAvoidAtBeginning = bAvoid;
        }

        @Override
        public void run() {
            // Row 0 and rows beyond the current result count are ignored. The count is read when
            // the post runs, so a result list that shrank in the meantime is also covered.
            if ((iRowIndex > 0) && (iRowIndex < listViewItems.size())) {
                if (bAvoidAtBeginning) {
                    int iIndex = iRowIndex;
                    if (iIndex > 0) iIndex--;
                    myListView.setSelection(iIndex);
                } else
                    myListView.setSelection(iRowIndex);
            }
        }
    }

    /**
     * Shows the history list in place of the results. The result list becomes visible again only
     * after the next search with hits.
     */
    private void searchBarTextDidBeginEditing() {
        myListView.setVisibility(View.GONE);
        layoutRecentSearch.setVisibility(View.VISIBLE);
    }

    private void showSoftKeyboard()
    {
        InputMethodManager mgr = (InputMethodManager) saveActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getActivity().getCurrentFocus();
        // With no focused view, a new unattached View stands in, so the keyboard manager never
        // receives a null view. hideSoftKeyboard uses the same fallback.
        if (v == null) v = new View(saveActivity);
        mgr.showSoftInput(v, 0);
    }

    /* =========================================================================================================
     * Hide soft keyboard
     * ========================================================================================================= */
    private void hideSoftKeyboard() {
        InputMethodManager mgr = (InputMethodManager) saveActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        View v = getActivity().getCurrentFocus();
        if (v == null) v = new View(saveActivity);
        mgr.hideSoftInputFromWindow(v.getWindowToken(), 0);
    }

    /**
     * Database language code of the last search. It keeps its value between calls.
     */
    int m_iSearchLang;
    private void searchRecord(final String sSearchKeyword, boolean bShowNotFoundDlgBox) {
        String sLangName = "";
        int iDispLangType;
        // For translation languages other than 4, type 1 searches Korean with display type 0. Type
        // 0 searches Simplified Chinese when the translation language is 3 and Traditional Chinese
        // otherwise, with display type 1. Language 4 sets only display type -1, leaving
        // m_iSearchLang at its previous value and sLangName empty.
        if (Utilities.m_iTransLanguage == 3) {
            if (m_nSearchLangType != 0) {
                m_iSearchLang = Constants.KOREAN_LANGUAGE;
                sLangName = getString(R.string.KoreanLangKey);
                iDispLangType = 0;
            } else {
                m_iSearchLang = Constants.S_CHINESE_LANGUAGE;
                sLangName = getString(R.string.ChineseLangKey);
                iDispLangType = 1;
            }
        } else if (Utilities.m_iTransLanguage == 4)
            iDispLangType = -1;
        else if (m_nSearchLangType != 0) {
            m_iSearchLang = Constants.KOREAN_LANGUAGE;
            sLangName = getString(R.string.KoreanLangKey);
            iDispLangType = 0;
        } else {
            m_iSearchLang = Constants.T_CHINESE_LANGUAGE;
            sLangName = getString(R.string.ChineseLangKey);
            iDispLangType = 1;
        }

        DataAccess dataHandler = new DataAccess(saveActivity);
        // Fills arrayKey and both language lists and returns the hit count, capped at
        // kMaxSearchCountToDisplay. Only the first iResultCount entries are read below.
        int iResultCount = dataHandler.getDataContainKeyword(m_iSearchLang, sSearchKeyword, Constants.kMaxSearchCountToDisplay, arrayKey, arrayLanguage1, arrayLanguage2, Utilities.m_iTransLanguage);

        if (iResultCount > 0) {
            hideSoftKeyboard();

            // An earlier copy of the keyword is removed so it moves to the front instead of
            // appearing twice. For example, history [b, a] searched for a becomes [a, b].
            for (int i = 0; i < listViewItems_RecentSearch.size(); i++) {
                Map<String, String> map = listViewItems_RecentSearch.get(i);
                String sTmpTitle = map.get("title");
                if (sTmpTitle.equals(sSearchKeyword)) {
                    listViewItems_RecentSearch.remove(i);
                    break;
                }
            }

            // Trimming runs before the new keyword is inserted, so after the insert the list holds
            // at most kMaxRecentSearchToSave entries.
            if (listViewItems_RecentSearch.size() >= kMaxRecentSearchToSave)
                listViewItems_RecentSearch.remove(listViewItems_RecentSearch.size() - 1);

            Map<String, String> map = new HashMap<String, String>();
            map.put("title", sSearchKeyword);
            listViewItems_RecentSearch.add(0, map);

            setListContent_RecentSearch();

            SharedPreferences recentSearchPrefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            // The history is saved under RecentKeyWordLangIndex0 or RecentKeyWordLangIndex1,
            // matching the key that doChangeLangType loads for the same type.
            String sKeyName = String.format("RecentKeyWordLangIndex%d", m_nSearchLangType);

            String sRecentKeyWord = "";
            // Titles are joined with ";;" and no trailing separator, so [a, b] is stored as
            // "a;;b".
            for (int i = 0; i < listViewItems_RecentSearch.size(); i++) {
                Map<String, String> map2 = listViewItems_RecentSearch.get(i);
                String sTmpTitle = map2.get("title");
                if (sRecentKeyWord.length() > 0)
                    sRecentKeyWord += ";;";

                sRecentKeyWord += sTmpTitle;
            }

            SharedPreferences.Editor prefsEditor = recentSearchPrefs.edit();
            prefsEditor.putString(sKeyName, sRecentKeyWord);
            // Only keywords with hits become LastSearchKeyword, so onCreateView reruns a search
            // that had results when it was saved.
            prefsEditor.putString("LastSearchKeyword", sSearchKeyword);
            prefsEditor.commit();

            // The rows are rebuilt from scratch, with the original text from arrayLanguage2 and
            // the translation from arrayLanguage1.
            listViewItems.clear();
            for (int i = 0; i < iResultCount; i++) {
                Map<String, String> map2 = new HashMap<String, String>();
                map2.put("original", arrayLanguage2.get(i));
                map2.put("translation", arrayLanguage1.get(i));
                listViewItems.add(map2);
            }
            setListContent(iDispLangType, sSearchKeyword);

            layoutRecentSearch.setVisibility(View.GONE);
            myListView.setVisibility(View.VISIBLE);

            // A new result set makes any earlier selected row meaningless.
            m_iSelectedRow = -1;

            return;
        }

        // No hit: getDataContainKeyword emptied the keys, so the rows they described go too.
        listViewItems.clear();
        // The adapter is rebuilt with the empty list. Visibility is not changed, so whichever list
        // was shown stays shown.
        setListContent(iDispLangType, sSearchKeyword);

        if (bShowNotFoundDlgBox) {
            AlertDialog noResult = new AlertDialog.Builder(saveActivity, R.style.MyAlertDialogStyle).create();
            // The language name fills the SearchTitleKey format string. It is empty when the
            // translation language is 4.
            String sTitle = String.format(saveActivity.getString(R.string.SearchTitleKey), sLangName);
            noResult.setTitle(sTitle);
            noResult.setMessage(getString(R.string.SearchNotFoundKey));
            noResult.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OkKey), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            noResult.show();
        }
    }

    /**
     * Replaces the in-memory history with the list saved for the given type, and a missing or
     * empty preference gives an empty list. The results and the input box are left untouched.
     */
    private void doChangeLangType(int nType) {
        SharedPreferences recentSearchPrefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        String sKeyName = String.format("RecentKeyWordLangIndex%d", nType);
        String sRecentKeyWord = recentSearchPrefs.getString(sKeyName, "");
        listViewItems_RecentSearch.clear();

        if (sRecentKeyWord.length() > 0) {
            String[] arrayList = OtekLib.OtekStringSplit(sRecentKeyWord, ";;");
            for (int i = 0; i < arrayList.length; i++) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("title", arrayList[i]);

                listViewItems_RecentSearch.add(map);
            }
        }

        setListContent_RecentSearch();
    }

    /**
     * A new adapter is built on every call instead of notifying the old one, so the adapter field
     * always points at the current list.
     */
    private void setListContent_RecentSearch() {
        Context context = saveActivity;
        OtekLib.getScreenSizeInDp(context);
        int iMainLayoutWidth = m_iMainLayoutWidth;

        int iLayoutRsc = R.layout.list_item_recent_search;
        int iBkgroundRsc = R.drawable.search_recentword_ipad_rowbkground;
        int iBkgroundSelectedRsc = R.drawable.search_recentword_ipad_rowbkground_selected;
        int iRowHeightInDp = 44;
        // Ratio of the background image height to the 44 dp row, 75 / 44, about 1.70.
        float fBkgroundImgHeightRatio = 75.0f / (float)iRowHeightInDp;

        listItemAdapterRecentSearch = new MySimpleListAdapter(context, listViewItems_RecentSearch, iLayoutRsc,
                new String[] { "title" },
                new int[] { R.id.labelTitle},
                iMainLayoutWidth, iRowHeightInDp, iBkgroundRsc, iBkgroundSelectedRsc,
                fBkgroundImgHeightRatio);

        listViewRecentSearch.setAdapter(listItemAdapterRecentSearch);

        // The selection reset and zero divider are applied only to a non-empty list.
        if (listViewItems_RecentSearch.size() > 0) {
            listViewRecentSearch.setSelection(0);
            listViewRecentSearch.setDividerHeight(0);
        }
    }

    private void setListContent(int iDispLangType, String sKeyword) {
        Context context = saveActivity;
        OtekLib.getScreenSizeInDp(context);
        int iMainLayoutWidth = m_iMainLayoutWidth;
        float density = context.getResources().getDisplayMetrics().density;

        // Adjust setting according to font size.
        int iLayoutRsc;
        int iBkgroundRsc;
        int iBkgroundSelectedRsc;
        int iRowHeightInDp;
        float fBkgroundImgHeight;
        // Font sizes 1 and 2 pick the larger row layouts, and any other value uses the default.
        // The row height is a dimension converted from pixels to dp and truncated; for example,
        // 150 px at density 2.0 gives 75 dp.
        if (Utilities.m_iFontSize == 1) {
            iLayoutRsc = R.layout.wordtranslist_item_bigger;
            iBkgroundRsc = R.drawable.bookmark_rowbkground_bigger;
            iBkgroundSelectedRsc = R.drawable.bookmark_rowbkground_selected_bigger;
            iRowHeightInDp = (int)(context.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBigger) / density);
            fBkgroundImgHeight = 116.0f;
        } else if (Utilities.m_iFontSize == 2) {
            iLayoutRsc = R.layout.wordtranslist_item_biggest;
            iBkgroundRsc = R.drawable.bookmark_rowbkground_biggest;
            iBkgroundSelectedRsc = R.drawable.bookmark_rowbkground_selected_biggest;
            iRowHeightInDp = (int)(context.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBiggest) / density);
            fBkgroundImgHeight = 123.0f;
        } else {
            iLayoutRsc = R.layout.wordtranslist_item;
            iBkgroundRsc = R.drawable.bookmark_rowbkground;
            iBkgroundSelectedRsc = R.drawable.bookmark_rowbkground_selected;
            iRowHeightInDp = (int)(context.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeight) / density);
            fBkgroundImgHeight = 109.0f;
        }
        // For the default layout with a 75 dp row this gives 109 / 75, about 1.45. The division is
        // in floating point because the numerator is a float.
        float fBkgroundImgHeightRatio = fBkgroundImgHeight / iRowHeightInDp;

        listItemAdapter = new MySimpleListAdapter(context, listViewItems, iLayoutRsc,
                new String[] { "original", "translation" },
                new int[] { R.id.WordItem, R.id.TransItem },
                iMainLayoutWidth, iRowHeightInDp, iBkgroundRsc, iBkgroundSelectedRsc,
                fBkgroundImgHeightRatio);
        // Passes the display type chosen in searchRecord (0, 1 or -1) and the opaque ARGB colour
        // 0xFFA52A2A along with the keyword.
        listItemAdapter.setHighlightedKeyword(iDispLangType, sKeyword, 0xFFA52A2A, -1);

        myListView.setAdapter(listItemAdapter);

        if (listViewItems.size() > 0) {
            myListView.setSelection(0);
            myListView.setDividerHeight(0);
        }
    }

    private AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            // Get category information and call activity to display lesson content.
            m_iSelectedRow = position;
            // The row is highlighted and remembered before the version check, so a blocked row
            // still stays selected.
            listItemAdapter.setSelectedPosition(position);

            // The identifier must hold at least six "^"-separated integers, or parsing throws. For
            // example, "12^3^1^0^5^2" gives subcategory 12, position 3 in the main category,
            // position 1 in its group, main category index 0, main category id 5 and lesson type
            // 2.
            String sIdentifier = arrayKey.get(position);
            String[] arraySep1 = OtekLib.OtekStringSplit(sIdentifier, "^");
            final int nCurSubCategoryID = Integer.parseInt(arraySep1[0]);
            int nPositionInMainCategory = Integer.parseInt(arraySep1[1]);
            int iPositionInGroup = Integer.parseInt(arraySep1[2]);
            int iMainCatIndex = Integer.parseInt(arraySep1[3]);
            int iMainCatID = Integer.parseInt(arraySep1[4]);
            int iLessonType = Integer.parseInt(arraySep1[5]);

            // The category is looked up in Utilities.m_arrayCategory by index, and its
            // m_iCategoryID becomes the preset main category.
            ContentCategory cateInfo = Utilities.m_arrayCategory.get(iMainCatIndex);
            int iDisplayLanguageIndex = getDisplayLanguageIndex(m_nSearchLangType);

            // The free version can't open lessons from disabled subgroups.
            if (!Utilities.m_bIsFullVersion) {
                if (nCurSubCategoryID >= Utilities.m_iStartDisabledSubgroupID) {
                    showBuyProVersionMessage();
                    return;
                }
            }

            // These statics hand the lesson location to the lesson screen. They must be set before
            // passData, which carries only the row position.
            Utilities.m_iPresetMainCategory = cateInfo.m_iCategoryID;
            Utilities.m_iPresetSubCategory = nCurSubCategoryID;
            Utilities.m_iPresetType = iLessonType;
            Utilities.m_iPresetIndexForScroll = nPositionInMainCategory;
            Utilities.m_iPresetSubIndexForScroll = iPositionInGroup;
            Utilities.m_iPresetSubSubIndexForScroll = 0;
            DataPassListener activity = (DataPassListener)saveActivity;
            activity.passData("ContentTableFragment", "", "SHOW_LESSON_CONTENT", String.valueOf(position), null);
        }
    };

    /**
     * Maps search type 0 to display index 1 and every other value to 0.
     */
    private int getDisplayLanguageIndex(int nLangIndex) {
        int iIndex = 0;
        if (nLangIndex == 0)
            iIndex = 1;
        else
            iIndex = 0;

        return iIndex;
    }

    /**
     * Offers the upgrade. The buy button asks the host activity, through passData, to start the
     * purchase, and the other button only closes the dialog.
     */
    private void showBuyProVersionMessage() {
        String sMessage = saveActivity.getString(R.string.IfPurchaseNowKey);

        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        builder.setMessage(sMessage);

        // Add the buttons
        builder.setPositiveButton(saveActivity.getString(R.string.BuyNowKey), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                DataPassListener activity = (DataPassListener) saveActivity;
                activity.passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
            }
        });
        builder.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // Cancel buying operation.
            }
        });

        // Create and show the AlertDialog
        builder.show();
    }
}
