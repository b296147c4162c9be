/*
 * Runs a modal keyword search over the word data and offers a per-language recent-search history.
 * The user types a term, picks which language column to match with a two-button segment, and
 * searchRecord queries DataAccess and fills parallel arrays that back a highlighted result list.
 * The history, the last keyword, the selected row, the first visible row and the language choice
 * live in the "AppPrefsFile" preferences. onStop writes most of them, and onCreateView reads them
 * back and reruns the last search. Tapping a result either sends its location through the
 * ResultReceiver with code 1 and dismisses the dialog, or, for a locked row when
 * Utilities.m_bIsFullVersion is false, shows a purchase prompt whose Buy button sends code 3.
 * m_bSetEditTextByProgram and m_bInitialized stop listeners from acting while that restore runs.
 */
package com.selvilia.koreanword.fragment;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.selvilia.koreanword.Constants;
import com.selvilia.koreanword.DataAccess;
import com.selvilia.koreanword.R;
import com.selvilia.koreanword.Utilities;
import com.selvilia.koreanword.data.ContentCategory;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.list.MySimpleListAdapter;
import com.selvilia.oteklibrary2.segmented.SegmentedRadioGroup;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Results go back through the ResultReceiver stored in the arguments under "Receiver"; with none
 * supplied, a selection just closes the dialog.
 */
public class SearchDialogFragment extends DialogFragment
{
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Gets code 1 with the preset location bundle when a result is chosen, and code 3 with an
     * empty bundle from the purchase prompt; null when the arguments lack "Receiver".
     */
    ResultReceiver resultReceiver;

    Button btnBack;
    Button btnClear;
    Button btnFind;
    EditText editInputWord;
    SegmentedRadioGroup langTypeSegment;

    LinearLayout layoutRecentSearch;
    ListView listViewRecentSearch;
    ListView myListView;
    TextView labelEmptyContent;

    private String mParam1;
    private String mParam2;

    private final String kIndicatorColumnWidth = "8";
    private final String kBottomTemplateImageWidth = "40";

    /**
     * Result adapter, rebuilt by setListContent on each refresh; setListSelection,
     * delayedSelectLesson and the row click listener read whichever instance is current.
     */
    MySimpleListAdapter listItemAdapter;
    /**
     * Recent-search adapter, rebuilt by setListContent_RecentSearch each time the history list
     * changes.
     */
    MySimpleListAdapter listItemAdapterRecentSearch;

    /**
     * Cap on history entries kept per language, enforced in searchRecord before each insert.
     */
    private final int kMaxRecentSearchToSave = 10;

    /**
     * Context captured in onAttach and used for preferences, system services, strings and dialogs,
     * so every method that touches it needs the fragment to be attached first.
     */
    Context saveActivity = null;

    int m_iCurMainCategory = 0;
    int m_iCurMainCatIndex = 0;
    int m_iCurLessonType = 0;

    int m_nNextReadIndex = -1;

    // 選中 List 行
    int m_iSelectedRow = -1;

    // 修改輸入框會觸發事件，加上一個變數避免有些事情不應該進行
    boolean m_bSetEditTextByProgram = false;

    /**
     * Filled by DataAccess.getDataContainKeyword; entry i holds the "^"-separated location key of
     * result row i, parsed on tap.
     */
    ArrayList<String> arrayKey = new ArrayList<>();
    /**
     * Parallel to arrayKey; entry i is shown in the "translation" column of row i.
     */
    ArrayList<String>  arrayLanguage1 = new ArrayList<>();
    /**
     * Parallel to arrayKey; entry i is shown in the "original" column of row i.
     */
    ArrayList<String>  arrayLanguage2 = new ArrayList<>();

    /**
     * Rows behind myListView, one map per hit with keys "original" and "translation", in the same
     * order as arrayKey.
     */
    ArrayList<Map<String, String>> listViewItems = new ArrayList<>();
    /**
     * History rows, newest first, each a map with the single key "title"; it is reloaded from
     * preferences whenever the language changes.
     */
    ArrayList<Map<String, String>> listViewItems_RecentSearch = new ArrayList<>();

    // search feature
    int m_iSearchLang;
    /**
     * 0 when the first segment button is checked (Chinese column searched), 1 for the second
     * (Korean column); stored as "RecentSearchLang" and used as the digit in the history key.
     */
    int m_nSearchLangType;
    int m_iCurSentIndex;
    /**
     * Row that delayedSelectLesson highlights once its delay expires; set only by
     * setListSelection.
     */
    int m_iCurSelectedRow;
    boolean bInEditing = false;
    /**
     * Stays false while onCreateView checks the restored button, so changeLangType only records
     * the type and does not reload history that onCreateView loads itself right after.
     */
    boolean m_bInitialized = false;

    private final int kSentenceCountToAddTopBottomLink = 15;

    String m_sVocabularyWebContentBody = "";
    String m_sKeyTermWebContentBody = "";
    String m_sConversationWebContentBody = "";
    String m_sUsefulExpressionWebContentBody = "";
    String m_sUsefulInformationWebContentBody = "";

    String m_sCurReadVoiceID = "";

    int m_iLastScrollPosition;

    int m_iMainLayoutWidth;


    public SearchDialogFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment SearchDialogFragment.
     */
    public static SearchDialogFragment newInstance(String param1, String param2) {
        // A "Receiver" parcelable is not added here; onCreateView reads it from these same
        // arguments, so a caller that wants results must put it into the bundle.
        SearchDialogFragment fragment = new SearchDialogFragment();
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

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Kept for later use by the prefs, keyboard, size and dialog helpers.
        saveActivity = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.search_dialog, container, false);

        // Window features have to be requested before the dialog's content is installed, and
        // onCreateView runs before the DialogFragment sets its content view.
        this.getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle args = getArguments();
        if(args != null){
            // Left null when the arguments carry no receiver, in which case tapping a result only
            // dismisses.
            resultReceiver = args.getParcelable("Receiver");
        }

        findViews(rootView);
        setListeners();

        // Mode 0 is the private mode; onStop, searchRecord and doChangeLangType all use this same
        // file name.
        SharedPreferences sharedPref = saveActivity.getSharedPreferences("AppPrefsFile", 0);

        m_nSearchLangType = sharedPref.getInt("RecentSearchLang", 0);
        if( m_nSearchLangType == 0 )
        {
            // check() fires changeLangType, which stores the type but returns early because
            // m_bInitialized is still false.
            langTypeSegment.check(R.id.btnLanguage1);
        }
        else
        {
            langTypeSegment.check(R.id.btnLanguage2);
        }

        // Loads the history list for the restored language, since the listener above skipped it.
        doChangeLangType(m_nSearchLangType);

        m_bInitialized = true;

        String strLastSearchKeyword = sharedPref.getString("LastSearchKeyword", "");
        if( strLastSearchKeyword.length() > 0 ) {
            // Raised before setText so focus changes caused by the restore do not swap the results
            // for the history panel; delayedClearSetEditorFlag lowers it after 1000 ms.
            m_bSetEditTextByProgram = true;
            editInputWord.setText(strLastSearchKeyword);
            // Passing false suppresses the not-found alert on restore; a successful restore also
            // moves the keyword to the head of the history again.
            searchRecord(strLastSearchKeyword, false);

            // Restoring a selected row takes priority over the saved scroll position;
            // setListSelection ignores rows outside the new result count.
            int iLastSelectedRow = sharedPref.getInt("LastSearchResultSelectedRow", -1);
            if( iLastSelectedRow >= 0 )
                setListSelection(iLastSelectedRow);
            else if( listViewItems.size() > 0 ) {
                // onStop saves -1 when there were no results, and ScrollToItemRunnable ignores row
                // 0, so only a saved first visible row of 1 or more causes a scroll.
                int iLastScrollPosition = sharedPref.getInt("LastSearchFirstVisibleRow", -1);
                if (iLastScrollPosition != -1) {
                    Runnable r = new ScrollToItemRunnable(iLastScrollPosition, false);
                    Handler h = new Handler();
                    // The 500 ms delay gives the new adapter time to lay out before setSelection
                    // is applied.
                    h.postDelayed(r, 500);
                }
            }
        }

        // Runs even when nothing was restored, so the user's first focus within about a second
        // does not open the history panel.
        new Handler().postDelayed(delayedClearSetEditorFlag, 1000);

        return rootView;
    }


    /**
     * Ends the restore window opened in onCreateView so later focus gains switch to the history
     * panel again.
     */
    private Runnable delayedClearSetEditorFlag = new Runnable() {
        @Override
        public void run() {
            m_bSetEditTextByProgram = false;
        }
    };


    private void findViews(View rootView)
    {
        btnBack = (Button)rootView.findViewById(R.id.btnBack);
        btnFind = (Button)rootView.findViewById(R.id.btnFind);
        btnClear = (Button)rootView.findViewById(R.id.btnClear);

        layoutRecentSearch = (LinearLayout)rootView.findViewById(R.id.layoutRecentSearch);
        langTypeSegment = (SegmentedRadioGroup)rootView.findViewById(R.id.langTypeSegment);

        listViewRecentSearch = (ListView)rootView.findViewById(R.id.listViewRecentSearch);
        myListView = (ListView)rootView.findViewById(R.id.myListView);

        editInputWord = (EditText)rootView.findViewById(R.id.editInputWord);
    }

    private void setListeners() {

        langTypeSegment.setOnCheckedChangeListener(changeLangType);

        editInputWord.setOnClickListener(clickInputWord);

        editInputWord.setOnKeyListener(onSoftKeyboardDonePress);

        // Focus gained by the user shows the history panel; focus lost does nothing.
        editInputWord.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if( hasFocus && !m_bSetEditTextByProgram ) {
                    searchBarTextDidBeginEditing();
                }
            }
        });


        btnBack.setOnClickListener(clickBack);
        btnFind.setOnClickListener(clickFind);
        btnClear.setOnClickListener(clickClear);

        listViewRecentSearch.setOnItemClickListener(didSelectRowAtIndexPath_RecentSearch);

        // Any drag or fling of the history list hides the soft keyboard to free space.
        listViewRecentSearch.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if( scrollState != SCROLL_STATE_IDLE ) {
                    hideSoftKeyboard(saveActivity, editInputWord);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                                 int totalItemCount) {

            }
        });


        myListView.setOnItemClickListener(didSelectRowAtIndexPath);

        // Same keyboard hiding for the result list.
        myListView.setOnScrollListener(new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if( scrollState != SCROLL_STATE_IDLE ) {
                    hideSoftKeyboard(saveActivity, editInputWord);
                }
             }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount,
                    int totalItemCount) {

            }
        });
    }


    @Override
    public void onStop() {
        // -1 means there is no result list to scroll back into next time.
        int iLastScrollPosition = -1;
        if( listViewItems.size() > 0 )
            iLastScrollPosition = myListView.getFirstVisiblePosition();

        SharedPreferences sharedPref = saveActivity.getSharedPreferences("AppPrefsFile", 0);
        SharedPreferences.Editor editor = sharedPref.edit();

        // m_iSelectedRow is -1 unless a row has been picked since the last successful search.
        editor.putInt("LastSearchResultSelectedRow", m_iSelectedRow);
        editor.putInt("LastSearchFirstVisibleRow", iLastScrollPosition);
        editor.putInt("RecentSearchLang", m_nSearchLangType);
        // commit() writes synchronously before the fragment stops, so the values are there when
        // onCreateView runs again.
        editor.commit();

        super.onStop();
    }

    @Override
    public void onResume() {
        super.onResume();

        // Add below line of code to set the size of dialog
        setDialogSize();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        // Add below line of code to set the size of dialog
        setDialogSize();
    }



    /**
     * Fixed 590 dp width; height is the screen height in dp minus 40, capped at 640, e.g. a 732 dp
     * screen gives 692 and is capped to 640, while 600 dp gives 560.
     */
    private void setDialogSize() {
        DisplayMetrics displaymetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) saveActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(displaymetrics);

        Point size = new Point();
        display.getSize(size);

        Window window = getDialog().getWindow();
        if (window != null) {
            Point dpSize = OtekLib.getScreenSizeInDp(saveActivity);
            int iHeight = dpSize.y - 40;

            if( iHeight > 640 )
                iHeight = 640;

            // OtekLib converts the dp values to pixels because Window.setLayout takes pixels.
            window.setLayout(OtekLib.convDpToPx(saveActivity, 590.0f), OtekLib.convDpToPx(saveActivity, iHeight));

            window.setGravity(Gravity.CENTER);
        }
    }

    /**
     * Hides the results and shows the recent-search panel; searchRecord reverses this on a hit.
     */
    private void searchBarTextDidBeginEditing() {

        myListView.setVisibility(View.GONE);
        layoutRecentSearch.setVisibility(View.VISIBLE);
    }

    private void showSoftKeyboard(EditText editText)
    {
        InputMethodManager keyboard = (InputMethodManager)saveActivity.getSystemService(Context.INPUT_METHOD_SERVICE);
        keyboard.showSoftInput(editText, 0);
    }


    /**
     * Static so the scroll listeners can call it; the keyboard is dismissed through the edit
     * text's window token.
     */
    public static void hideSoftKeyboard(Context context, EditText editText) {
        InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    private View.OnClickListener clickInputWord = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            searchBarTextDidBeginEditing();
        }
    };

    private View.OnKeyListener onSoftKeyboardDonePress = new View.OnKeyListener() {
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
            // KEYCODE_9 is handled together with KEYCODE_ENTER. Any key event with either code is
            // consumed, so the EditText never receives that key; only the press runs a search.
            if (keyEvent != null && (keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER
                    || keyEvent.getKeyCode() == KeyEvent.KEYCODE_9)) {
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                    doClickFind();
                // Returning true for the release as well keeps the key from reaching the EditText.
                return true;
            }

            return false;
        }
    };

    private View.OnClickListener clickBack = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            getDialog().dismiss();
        }
    };

    private View.OnClickListener clickFind = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            doClickFind();
        }
    };

    /**
     * Clearing and refocusing the field can trigger the focus listener, which shows the history
     * panel unless the restore flag is still set.
     */
    private View.OnClickListener clickClear = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            editInputWord.setText("");
            editInputWord.requestFocus();
            showSoftKeyboard(editInputWord);
        }
    };

    /**
     * Highlights the tapped row and copies its keyword into the field without searching; Find or
     * Enter runs the search.
     */
    private AdapterView.OnItemClickListener didSelectRowAtIndexPath_RecentSearch =  new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            listItemAdapterRecentSearch.setSelectedPosition(position);

            Map<String, String> dictionary = listViewItems_RecentSearch.get(position);
            editInputWord.setText(dictionary.get("title"));
        }
    };

    /**
     * An empty field does nothing; the text is not trimmed, so spaces alone are still searched.
     */
    private void doClickFind() {

        String strKeyTerm = editInputWord.getText().toString();
        if( strKeyTerm.length() <= 0 )
            return;

        searchRecord(strKeyTerm, true);
    }

    /**
     * Chooses the language and highlight column from Utilities.m_iTransLanguage and
     * m_nSearchLangType, queries up to Constants.kMaxSearchCountToDisplay hits, and on a hit
     * updates the history, preferences and result list. With no hit it empties the results and,
     * when bShowNotFoundMessage is set, shows an alert naming the searched language.
     */
    private void searchRecord(String strKeyTerm, boolean bShowNotFoundMessage) {
        String strFindLang = "";
        int iDisplayIndex = -1;
        // Both branches use the same highlight mapping: searching Chinese highlights display
        // column 1 ("translation"), searching Korean highlights column 0 ("original").
        if( Utilities.m_iTransLanguage == 3 ) {
            if (m_nSearchLangType == 0) {
                m_iSearchLang = Constants.S_CHINESE_LANGUAGE;
                iDisplayIndex = 1;
                strFindLang = getString(R.string.ChineseLangKey);
            } else {
                m_iSearchLang = Constants.KOREAN_LANGUAGE;
                iDisplayIndex = 0;
                strFindLang = getString(R.string.KoreanLangKey);
            }
        }
        // trans language 4 keeps the previous search column and no highlight
        else if( Utilities.m_iTransLanguage != 4 ) {
            if (m_nSearchLangType == 0) {
                m_iSearchLang = Constants.T_CHINESE_LANGUAGE;
                iDisplayIndex = 1;
                strFindLang = getString(R.string.ChineseLangKey);
            } else {
                m_iSearchLang = Constants.KOREAN_LANGUAGE;
                iDisplayIndex = 0;
                strFindLang = getString(R.string.KoreanLangKey);
            }
        }

        DataAccess dataAccess = new DataAccess(saveActivity);
        // Refills arrayKey, arrayLanguage1 and arrayLanguage2 in parallel and returns the hit
        // count, which bounds the row loop below.
        int iSearchedRecords = dataAccess.getDataContainKeyword(m_iSearchLang, strKeyTerm, Constants.kMaxSearchCountToDisplay, arrayKey, arrayLanguage1, arrayLanguage2, Utilities.m_iTransLanguage);

        // Only a successful search is added to recent history and saved as LastSearchKeyword. A
        // search with no hits leaves the history untouched and empties the results, whose keys
        // getDataContainKeyword has emptied.
        if (iSearchedRecords == 0) {
            // The adapter is rebuilt over the empty list so old hits disappear even though the
            // panels are not switched.
            listViewItems.clear();
            setListContent(iDisplayIndex, strKeyTerm);
        }
        if (iSearchedRecords > 0) {

            // The keyboard is hidden only when there are results to read.
            hideSoftKeyboard(saveActivity, editInputWord);

            // Removes an earlier identical keyword (case-sensitive) so a repeat moves to the
            // front, e.g. history [a, b, c] and a search for b give [b, a, c].
            for (int iItem = 0; iItem < listViewItems_RecentSearch.size(); iItem++) {
                Map<String, String> dictionary = listViewItems_RecentSearch.get(iItem);
                if (dictionary.get("title").equals(strKeyTerm)) {
                    listViewItems_RecentSearch.remove(iItem);
                    break;
                }
            }

            // The size is trimmed before the insert, so a full list of 10 loses its last entry
            // and at most 10 entries are stored.
            if( listViewItems_RecentSearch.size() >= kMaxRecentSearchToSave )
                listViewItems_RecentSearch.remove(listViewItems_RecentSearch.size() - 1);

            Map<String, String> dictionary = new HashMap<String, String>();
            dictionary.put("title", strKeyTerm);
            // New keyword goes to index 0, keeping the list newest first.
            listViewItems_RecentSearch.add(0, dictionary);

            setListContent_RecentSearch();

            SharedPreferences sharedPref = saveActivity.getSharedPreferences("AppPrefsFile", 0);
            // One history string per language, "RecentKeyWordLangIndex0" or
            // "RecentKeyWordLangIndex1", matching the key doChangeLangType reads.
            String strKey = String.format("RecentKeyWordLangIndex%d", m_nSearchLangType);

            // Titles are joined with ";;", e.g. [b, a] becomes "b;;a"; doChangeLangType splits on
            // the same separator.
            String strRecentSearchList = "";
            for (int i = 0; i < listViewItems_RecentSearch.size(); i++) {
                Map<String, String> dictTemp = listViewItems_RecentSearch.get(i);
                if (strRecentSearchList.length() > 0)
                    strRecentSearchList += ";;";
                strRecentSearchList += dictTemp.get("title");
            }

            SharedPreferences.Editor editor = sharedPref.edit();
            editor.putString(strKey, strRecentSearchList);
            // LastSearchKeyword changes only on a search with hits, so onCreateView reruns the
            // last successful term.
            editor.putString("LastSearchKeyword", strKeyTerm);
            editor.commit();

            // 加到表格中
            listViewItems.clear();
            for (int i = 0; i < iSearchedRecords; i++) {
                Map<String, String> dictItem = new HashMap<String, String>();

                // arrayLanguage2 feeds "original" and arrayLanguage1 feeds "translation", which
                // are display columns 0 and 1 for the highlight.
                dictItem.put("original", arrayLanguage2.get(i));
                dictItem.put("translation", arrayLanguage1.get(i));
                listViewItems.add(dictItem);
            }

            setListContent(iDisplayIndex, strKeyTerm);

            // Switches from the history panel to the fresh results.
            layoutRecentSearch.setVisibility(View.GONE);
            myListView.setVisibility(View.VISIBLE);

            // Clears the previous selection because row indexes now refer to new hits.
            m_iSelectedRow = -1;
        } else if( bShowNotFoundMessage ) {
            AlertDialog alertDialog = new AlertDialog.Builder(saveActivity, R.style.MyAlertDialogStyle).create();
            // SearchTitleKey is a format string that receives the searched language name, which is
            // empty under trans language 4.
            alertDialog.setTitle(String.format(saveActivity.getString(R.string.SearchTitleKey), strFindLang));
            alertDialog.setMessage(getString(R.string.SearchNotFoundKey));
            alertDialog.setButton(AlertDialog.BUTTON_POSITIVE, getString(R.string.OkKey),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.show();
        }
    }





    /**
     * Always records the new type; before initialization it stops there, after it reloads that
     * language's history.
     */
    private RadioGroup.OnCheckedChangeListener changeLangType = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
            if( checkedId == R.id.btnLanguage1 )
                m_nSearchLangType = 0;
            else
                m_nSearchLangType = 1;

            if( !m_bInitialized )
                return;

            doChangeLangType(m_nSearchLangType);
        }
    };

    /**
     * Replaces the in-memory history with the stored string for iLangType; the current result list
     * is left as it is.
     */
    private void doChangeLangType(int iLangType) {
        SharedPreferences sharedPref = saveActivity.getSharedPreferences("AppPrefsFile", 0);
        String strKey = String.format("RecentKeyWordLangIndex%d", iLangType);
        String strRecentSearchList = sharedPref.getString(strKey, "");

        listViewItems_RecentSearch.clear();
        // An empty stored string yields an empty list rather than one blank entry.
        if( strRecentSearchList.length() > 0 ) {
            String[] array = OtekLib.OtekStringSplit(strRecentSearchList, ";;");
            for (int i = 0; i < array.length; i++) {
                Map<String, String> dictionary = new HashMap<String, String>();
                dictionary.put("title", array[i]);
                listViewItems_RecentSearch.add(dictionary);
            }
        }

        setListContent_RecentSearch();
    }

    /**
     * Builds a new adapter over the shared history list; the numeric sizing arguments are passed
     * straight to MySimpleListAdapter.
     */
    private void setListContent_RecentSearch() {
        OtekLib.getScreenSizeInDp(saveActivity);

        listItemAdapterRecentSearch = new MySimpleListAdapter(
                saveActivity, listViewItems_RecentSearch,
                R.layout.list_item_recent_search,
                new String[]{
                        "title"},
                new int[]{R.id.labelTitle},
                580, 44,
                R.drawable.search_recentword_ipad_rowbkground,
                R.drawable.search_recentword_ipad_rowbkground_selected, 75f / 44);

        listViewRecentSearch.setAdapter(listItemAdapterRecentSearch);

        // Moves the list to its first (newest) entry whenever it is non-empty.
        if( listViewItems_RecentSearch.size() > 0 )
            listViewRecentSearch.setSelection(0);
    }



    /**
     * Scrolls myListView to a row when run, checking the row against the result count at that
     * moment because the list may have changed during the delay.
     */
    class ScrollToItemRunnable implements Runnable{

        private int iRowIndex;
        private boolean bAvoidAtBeginning = false;

        public ScrollToItemRunnable(int iRowIndex, boolean bAvoidAtBeginning) {
            this.iRowIndex = iRowIndex;
            this.bAvoidAtBeginning = bAvoidAtBeginning;
        }

        @Override
        public void run(){
            // Row 0 and rows past the current results are ignored.
            if( iRowIndex > 0 && iRowIndex < listViewItems.size() ) {
                // With bAvoidAtBeginning the list lands one row earlier, e.g. row 7 scrolls to 6,
                // leaving the previous row above the target in view.
                if( bAvoidAtBeginning ) {
                    int iScrollToRow = iRowIndex;
                    if( iScrollToRow > 0 )
                        iScrollToRow--;
                    myListView.setSelection(iScrollToRow);
                }
                else
                    myListView.setSelection(iRowIndex);
            }
        }
    }

    /**
     * Reads m_iCurSelectedRow when it runs, so the most recent setListSelection call decides the
     * row that is highlighted.
     */
    private Runnable delayedSelectLesson =  new Runnable() {
        @Override
        public void run()
        {
            if( m_iCurSelectedRow >= 0 )
                listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
        }
    };

    /**
     * Selects and highlights a result row, picking how by whether the list is laid out and whether
     * the row is already on screen.
     */
    private void setListSelection(int iSelectRow)
    {
        if( iSelectRow < 0 || iSelectRow >= listViewItems.size() )
            return;

        int iFirstVisibleItem = myListView.getFirstVisiblePosition();
        int iLastVisibleItem = myListView.getLastVisiblePosition();

        m_iCurSelectedRow = iSelectRow;
        m_iSelectedRow = iSelectRow;

        // Before layout the visible range is empty, e.g. first 0 and last -1, so both the scroll
        // and the highlight are posted with their configured delays.
        if( iLastVisibleItem < iFirstVisibleItem ) {
            // list is not laid out yet, so scroll and select later
            ScrollToItemRunnable r = new ScrollToItemRunnable(iSelectRow, true);
            Handler h = new Handler();
            h.postDelayed(r, Constants.kScrollToItemDelayTime);
            new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTime);
        }
        else if( iSelectRow >= iFirstVisibleItem && iSelectRow <= iLastVisibleItem ) {
            // Row already visible: highlight at once without scrolling.
            listItemAdapter.setSelectedPosition(iSelectRow);
        }
        else {
            // Off-screen row: scroll now and highlight after
            // kSelectLessonDelayTimeAfterScrollToItem.
            myListView.setSelection(iSelectRow);
            new Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
        }

    }

    /**
     * Builds the result adapter for the current font size and highlights strKeyWordToSet in column
     * iDisplayIndex.
     */
    private void setListContent(int iDisplayIndex, String strKeyWordToSet) {
        int iLayoutID;
        int iBkground;
        int iBkgroundSelected;
        int iRowHeight;
        OtekLib.getScreenSizeInDp(saveActivity);
        float fMultiplier = saveActivity.getResources().getDisplayMetrics().density;

        int iLineWidth = 580;

        // Font size 1 and 2 choose the larger row layouts; any other value uses the default
        // layout.
        if( Utilities.m_iFontSize == 1 )
        {
            iLayoutID = R.layout.wordtranslist_item_bigger;
            iBkground = R.drawable.bookmark_rowbkground_bigger;
            iBkgroundSelected = R.drawable.bookmark_rowbkground_selected_bigger;
            iRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBigger);
            // The compound assignment converts the pixel height to dp and truncates to int, e.g.
            // 97 px at density 2 gives 48.
            iRowHeight /= fMultiplier;
            // fMultiplier is reused to hold a constant divided by the dp height, e.g. 116 / 48 is
            // about 2.42, and is handed to the adapter.
            fMultiplier = 116f / iRowHeight;
        }
        else if( Utilities.m_iFontSize == 2 )
        {
            iLayoutID = R.layout.wordtranslist_item_biggest;
            iBkground = R.drawable.bookmark_rowbkground_biggest;
            iBkgroundSelected = R.drawable.bookmark_rowbkground_selected_biggest;
            iRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBiggest);
            iRowHeight /= fMultiplier;
            fMultiplier = 123f / iRowHeight;
        }
        else
        {
            iLayoutID = R.layout.wordtranslist_item;
            iBkground = R.drawable.bookmark_rowbkground;
            iBkgroundSelected = R.drawable.bookmark_rowbkground_selected;
            iRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeight);
            iRowHeight /= fMultiplier;
            fMultiplier = 109f / iRowHeight;
        }


        listItemAdapter = new MySimpleListAdapter(
                saveActivity, listViewItems,
                iLayoutID,
                new String[]{"original", "translation"},
                new int[]{R.id.WordItem, R.id.TransItem},
                iLineWidth, iRowHeight,
                iBkground,
                iBkgroundSelected, fMultiplier);

        // Highlighting uses an RGB(165, 42, 42) color and white; iDisplayIndex is -1 under trans
        // language 4.
        listItemAdapter.setHighlightedKeyword(iDisplayIndex, strKeyWordToSet, Color.rgb(165, 42, 42), Color.WHITE);

        myListView.setAdapter(listItemAdapter);

        // The divider is removed only when rows exist; an empty list keeps the ListView default.
        if( listViewItems.size() > 0 )
            myListView.setDividerHeight(0);
    }

    /**
     * Uses the first "^" field of the row key as the subgroup ID for the lock check; unlocked rows
     * are marked, highlighted and returned 100 ms later, so the highlight is visible before the
     * dialog closes.
     */
    private AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int iSelectedRow, long l) {
            if( !Utilities.m_bIsFullVersion &&
                    Integer.parseInt(OtekLib.OtekStringSplit(arrayKey.get(iSelectedRow), "^")[0]) >= Utilities.m_iStartDisabledSubgroupID )
            {
                showBuyProVersionMessage();
            }
            else {
                m_iSelectedRow = iSelectedRow;
                listItemAdapter.setSelectedPosition(iSelectedRow);

                Runnable r = new ReturnToCallerRunnable(iSelectedRow);
                Handler h = new Handler();
                h.postDelayed(r, 100);
            }
        }
    };

    class ReturnToCallerRunnable implements Runnable{

        private int iRowIndex;

        public ReturnToCallerRunnable(int iRowIndex) {
            this.iRowIndex = iRowIndex;
        }

        @Override
        public void run(){
            // A second quick tap finds the dialog closed by the first one and sends nothing.
            if (SearchDialogFragment.this.getDialog() == null || !SearchDialogFragment.this.getDialog().isShowing())
                return;
            int iMainCategory;
            int iSubCategory;
            int iMainCatIndex;
            int iLessonType;
            int iSubLstItemIndex;
            int iSubItemIndex;

            // key: subCategory^subLstItemIndex^subItemIndex^mainCatIndex^(unused)^lessonType
            String strKey = arrayKey.get(iRowIndex);
            // For example "12^3^0^2^5^1" gives subcategory 12, list index 3, item index 0, main
            // category index 2 and lesson type 1.
            String[] strArrPair = OtekLib.OtekStringSplit(strKey, "^");
            iSubCategory = Integer.parseInt(strArrPair[0]);
            iSubLstItemIndex = Integer.parseInt(strArrPair[1]);
            iSubItemIndex = Integer.parseInt(strArrPair[2]);
            iMainCatIndex = Integer.parseInt(strArrPair[3]);
            Integer.parseInt(strArrPair[4]);
            iLessonType = Integer.parseInt(strArrPair[5]);

            // The fourth field is a position in Utilities.m_arrayCategory, and the bundle carries
            // that category's m_iCategoryID rather than the index.
            ContentCategory mainCategoryObj = Utilities.m_arrayCategory.get(iMainCatIndex);

            getDisplayLanguageIndex(m_nSearchLangType);

            iMainCategory = mainCategoryObj.m_iCategoryID;

            if( resultReceiver != null ) {
                Bundle bundle = new Bundle();
                bundle.putInt("PresetMainCategory", iMainCategory);
                bundle.putInt("PresetSubCategory", iSubCategory);
                bundle.putInt("PresetType", iLessonType);
                bundle.putInt("PresetIndexForScroll", iSubLstItemIndex);
                bundle.putInt("PresetSubIndexForScroll", iSubItemIndex);
                // The sub-sub scroll index is fixed at 0 in every result bundle.
                bundle.putInt("PresetSubSubIndexForScroll", 0);

                resultReceiver.send(1, bundle);
            }

            // Dismisses whether or not a receiver was present.
            SearchDialogFragment.this.getDialog().dismiss();
        }
    }

    /**
     * Buy sends code 3 with an empty bundle and closes the search dialog; the other button only
     * closes this prompt.
     */
    private void showBuyProVersionMessage() {
        String strMessage = saveActivity.getString(R.string.IfPurchaseNowKey);
        android.app.AlertDialog.Builder builder = new android.app.AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        builder.setMessage(strMessage);

        builder.setPositiveButton(saveActivity.getString(R.string.BuyNowKey), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if( resultReceiver != null ) {
                    Bundle bundle = new Bundle();
                    resultReceiver.send(3, bundle);
                }

                getDialog().dismiss();
            }
        });
        builder.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // User cancelled the dialog
            }
        });
        builder.show();
    }

    /**
     * Maps type 0 to display column 1 and any other type to 0, the same mapping searchRecord uses
     * for iDisplayIndex outside trans language 4.
     */
    private int getDisplayLanguageIndex(int iSearchLangType) {
        int iLangIndex;
        if( iSearchLangType == 0 )
            iLangIndex = 1;
        else
            iLangIndex = 0;

        return iLangIndex;
    }


}
