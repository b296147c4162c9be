/*
 * Shows the lesson index: each category in Utilities.m_arrayCategory becomes a sticky header, and
 * each of its subcategories becomes a numbered row, built into the lists headers and items that
 * back a CategoryListAdapter. The host context, captured in onAttach, must implement
 * DataPassListener. A row tap saves the row in SharedPreferences, copies that lesson's IDs into
 * Utilities' preset fields and sends SHOW_LESSON_CONTENT, while a REFRESH_VIEW message rebuilds
 * the table. m_iCurSelectedRow is shared by the click listener, setListSelection and three delayed
 * runnables, which scroll and highlight once the list has laid out its rows.
 */
package com.selvilia.koreanword.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.selvilia.koreanword.Constants;
import com.selvilia.koreanword.R;
import com.selvilia.koreanword.Utilities;
import com.selvilia.koreanword.data.ContentCategory;
import com.selvilia.koreanword.data.SubCategory;
import com.selvilia.koreanword.list.CategoryListAdapter;
import com.selvilia.koreanword.list.EntryItem;
import com.selvilia.koreanword.list.Item;
import com.selvilia.koreanword.list.SectionItem;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.OtekLib;

import java.util.ArrayList;

import se.emilsjolander.stickylistheaders.ExpandableStickyListHeadersListView;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link ContentTableFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class ContentTableFragment extends Fragment implements DataPassListener {
    ExpandableStickyListHeadersListView lessonListView;

    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    /**
     * items holds one EntryItem per subcategory in display order, so a list position indexes it
     * directly; headers holds one SectionItem per category, and header ids are treated as category
     * indexes 0..headers.size()-1.
     */
    ArrayList<Item> items = new ArrayList<Item>();
    ArrayList<Item> headers = new ArrayList<Item>();

    /**
     * Set in onAttach and used both as the Context and, by cast, as the DataPassListener host, so
     * a host that does not implement that interface fails with ClassCastException on the first row
     * tap.
     */
    Context saveActivity = null;
    CategoryListAdapter listItemAdapter;
    /**
     * m_iCurSelectedRow is an index into items, or -1 when no lesson has been chosen.
     */
    int m_iCurSelectedRow, m_iMainLayoutWidth;

    public ContentTableFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment ContentTableFragment.
     */
    public static ContentTableFragment newInstance(String param1, String param2) {
        ContentTableFragment fragment = new ContentTableFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Arguments are null when the fragment is created with the bare constructor instead of
        // newInstance.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        saveActivity = context;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View v = inflater.inflate(R.layout.fragment_content_table, container, false);
        // Order matters: lessonListView must be found before listeners are attached, and
        // SetListContent must fill items and create listItemAdapter before setListSelection uses
        // them.
        findViews(v);
        setListeners();

        SetListContent();

        // Restores the row saved by the click listener; the default -1, and any index past the end
        // of a now shorter list, are ignored by setListSelection.
        m_iCurSelectedRow = saveActivity.getSharedPreferences("AppPrefsFile", 0).getInt("LastLessonIndex", -1);

        setListSelection(m_iCurSelectedRow);
        return v;
    }

    private void findViews(View v) {
        lessonListView = (ExpandableStickyListHeadersListView) v.findViewById(R.id.listContentTable);
    }

    private void setListeners() {
        lessonListView.setOnItemClickListener(didSelectRowAtIndexPath);

        // Accordion behaviour: tapping a collapsed header first collapses every expanded header
        // and then expands the tapped one. For example, with section 2 open, tapping header 0
        // collapses 2 and expands 0, while tapping an open header just collapses it.
        if (Utilities.m_bIndexTableHeaderCanBeClosed) {
            lessonListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener() {
                @Override
                public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                    if (lessonListView.isHeaderCollapsed(headerId)) {
                        for (int i = 0; i < headers.size(); i++) {
                            if (!lessonListView.isHeaderCollapsed((long) i)) {
                                lessonListView.collapse((long) i);
                            }
                        }
                        lessonListView.expand(headerId);
                        // The 200 ms wait lets the list re-lay itself out after the expansion
                        // before delayedAdjustVisibleRow reads the last visible position.
                        new android.os.Handler().postDelayed(delayedAdjustVisibleRow, 200);
                    } else {
                        lessonListView.collapse(headerId);
                    }
                }
            });
        }
    }

    /**
     * Does nothing for an out-of-range row. Otherwise, when headers are collapsible, it keeps only
     * the row's section expanded, records the row, and then picks one of three ways to scroll to
     * and highlight it.
     */
    private void setListSelection(int iRow) {
        if (iRow >= 0 && iRow < items.size()) {
            if (Utilities.m_bIndexTableHeaderCanBeClosed) {
                EntryItem item = (EntryItem) items.get(iRow);
                int iHeaderIndex = item.get_section_index();
                for (int i = 0; i < headers.size(); i++) {
                    if (i != iHeaderIndex) {
                        lessonListView.collapse((long) i);
                    }// end if
                }// end for
                if (lessonListView.isHeaderCollapsed((long) iHeaderIndex)) {
                    lessonListView.expand((long) iHeaderIndex);
                }
            }// end if
            int iFirstVisiblePosition = lessonListView.getFirstVisiblePosition();
            int iLastVisiblePosition = lessonListView.getLastVisiblePosition();

            m_iCurSelectedRow = iRow;

            // A last position below the first means no rows are laid out yet, for example right
            // after setAdapter in onCreateView, so both the scroll and the selection are deferred
            // by the delays in Constants.
            if (iLastVisiblePosition < iFirstVisiblePosition) {
                new android.os.Handler().postDelayed(delayedScrollToItem, Constants.kScrollToItemDelayTime);
                new android.os.Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTime);
            } else if (iRow >= iFirstVisiblePosition && iRow <= iLastVisiblePosition) {
                lessonListView.setListItemClick(iRow);
                listItemAdapter.setSelectedPosition(iRow);
            } else {
                lessonListView.setSelection(iRow);
                new android.os.Handler().postDelayed(delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
            }
        }// end if
    }

    /**
     * Rebuilds both lists from Utilities.m_arrayCategory and installs a new adapter. The lists are
     * cleared first so that repeated REFRESH_VIEW calls do not duplicate rows.
     */
    public void SetListContent() {
        try {
            OtekLib lib = new OtekLib(saveActivity);

            Point screenSize = OtekLib.getScreenSizeInDp(saveActivity);
            headers.clear();
            items.clear();

            for (int iCategoryIndex = 0; iCategoryIndex < Utilities.m_arrayCategory.size(); iCategoryIndex++) {
                ContentCategory category = Utilities.m_arrayCategory.get(iCategoryIndex);
                String sEntryTitle = "";
                // Language 3 shows the m_sSChName title; every other value, including unknown
                // ones, falls back to m_sTChName.
                switch (Utilities.m_iTransLanguage) {
                    case 0:
                    case 1:
                    case 2:
                    default:
                        sEntryTitle = category.m_sTChName;
                        break;
                    case 3:
                        sEntryTitle = category.m_sSChName;
                        break;
                }// end switch
                // Unless only the target language is wanted, the m_sJpnName title, with literal
                // <K> and </K> tags removed and passed through removeTextWithingMarks for the
                // <H>…</H> marks, goes on the first line and the translation on the second.
                if (!Utilities.m_bContentTableWithTargetLanguageOnly) {
                    String sOriginalLanguageTitle = category.m_sJpnName.replace("<K>", "").replace("</K>", "");
                    String sTargetTileWithTag = lib.removeTextWithingMarks(sOriginalLanguageTitle, "<H>", "</H>", true);
                    sEntryTitle = sTargetTileWithTag + "\n" + sEntryTitle;
                }// end if

                SectionItem si = new SectionItem(iCategoryIndex, sEntryTitle, category.m_iCategoryID);
                headers.add(si);
                for (int i = 0; i < category.arraySubCategory.size(); i++) {
                    SubCategory subCategory = category.arraySubCategory.get(i);
                    String sSubcategoryTitle = "";
                    switch (Utilities.m_iTransLanguage) {
                        case 0:
                        case 1:
                        case 2:
                        default:
                            sSubcategoryTitle = subCategory.m_sTChName;
                            break;
                        case 3:
                            sSubcategoryTitle = subCategory.m_sSChName;
                            break;
                    }
                    if (!Utilities.m_bContentTableWithTargetLanguageOnly) {
                        String sOriginalTitle = subCategory.m_sJpnName.replace("<K>", "").replace("</K>", "");
                        String sTargetTileWithTag = lib.removeTextWithingMarks(sOriginalTitle, "<H>", "</H>", true);
                        sSubcategoryTitle = sTargetTileWithTag + "\n" + sSubcategoryTitle;
                    }// end if
                    // The number comes from iNumberingIndex, not the loop index, so an
                    // iNumberingIndex of 4 gives "5. " followed by the title, whatever the row's
                    // position in the category.
                    sSubcategoryTitle = String.format("%d. %s", subCategory.iNumberingIndex + 1, sSubcategoryTitle);
                    // The row records its category index and its index within that category, which
                    // the click listener uses to find the SubCategory again; the last argument is
                    // 0 for every row built here.
                    EntryItem ei = new EntryItem(iCategoryIndex, i, sSubcategoryTitle, 0);
                    items.add(ei);
                }// end for
            }// end for

            int iTableWindowWidth = screenSize.x;
            int iHeaderHeightInPixel = saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableHeaderHeght);
            float fRatio = saveActivity.getResources().getDisplayMetrics().density;
            // Converts the header height from pixels to dp by dividing by the density, truncating;
            // for example, 96 px at density 2.0 gives 48 dp.
            int iHeaderHeightInDp = (int) (iHeaderHeightInPixel / fRatio);
            int iRowHeightInDp = 0;
            int iRowLayoutID = R.layout.list_item_course_entry;
            int iHeaderLayoutID = R.layout.list_item_section;
            // Font size 1 selects the "bigger" row and header layouts and 2 the "biggest"; any
            // other value keeps the default layouts and the standard row height.
            switch (Utilities.m_iFontSize) {
                case 1:
                    iRowHeightInDp = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeghtBigger) / fRatio);
                    iRowLayoutID = R.layout.list_item_course_entry_bigger;
                    iHeaderLayoutID = R.layout.list_item_section_bigger;
                    break;
                case 2:
                    iRowHeightInDp = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeghtBiggest) / fRatio);
                    iRowLayoutID = R.layout.list_item_course_entry_biggest;
                    iHeaderLayoutID = R.layout.list_item_section_biggest;
                    break;
                default:
                    iRowHeightInDp = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeght) / fRatio);
                    break;
            }// end switch

            listItemAdapter = new CategoryListAdapter(saveActivity, items, headers, iHeaderLayoutID, iRowLayoutID, iTableWindowWidth, iHeaderHeightInDp, R.drawable.index_header_bkground, 1.6f, iRowHeightInDp, R.drawable.lessonindex_rowbkground, R.drawable.lessonindex_rowbkground_selected, 1.7f);
            // In the free version the adapter is told the first row index to render as disabled;
            // taps on locked lessons are still caught by showAlertIfUnavailableCourse.
            if (!Utilities.m_bIsFullVersion) {
                Utilities utilities = new Utilities();
                int iStartRow = utilities.getStartDisabledCategoryIndexForFree();
                listItemAdapter.setStartDisabledRow(iStartRow);
            }// end if
            lessonListView.setAdapter(listItemAdapter);
            if (items.size() > 0) {
                lessonListView.setDividerHeight(0);
            }

            // Every section starts collapsed; setListSelection later expands only the section of
            // the selected row.
            if (Utilities.m_bIndexTableHeaderCanBeClosed) {
                for (int i = 0; i < headers.size(); i++) {
                    lessonListView.collapse((long) i);
                }// end for
            }// end if
        } catch (Exception e) {
            e.printStackTrace();
        }// end try..... catch......
    }

    /**
     * Prompts for the full version; "buy" forwards BUY_PRO_VERSION to the host, and the other
     * button only closes the dialog. It uses getActivity(), so it needs the fragment to be
     * attached.
     */
    private void showBuyProVersionMessage() {
        String message = saveActivity.getString(R.string.IfPurchaseNowKey);

        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        builder.setMessage(message);

        builder.setPositiveButton(saveActivity.getString(R.string.BuyNowKey),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        DataPassListener dataPassListener = (DataPassListener) saveActivity;
                        dataPassListener.passData("LessonFragment", "", "BUY_PRO_VERSION", "0", null);
                    }
                }
        );
        builder.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                    }
                }
        );
        builder.show();
    }

    /**
     * Returns true, after showing the purchase prompt, only in the free version and only when the
     * subcategory's ID is at least m_iStartDisabledSubgroupID. With a start ID of 10, a lesson
     * with ID 12 is blocked and one with ID 9 opens; the full version always gets false.
     */
    private Boolean showAlertIfUnavailableCourse(int iMainIndex, int iSubIndex) {
        boolean bRet = false;
        if (!Utilities.m_bIsFullVersion) {
            ContentCategory category = Utilities.m_arrayCategory.get(iMainIndex);
            SubCategory subCategory = category.arraySubCategory.get(iSubIndex);
            if (subCategory.m_iSubCatID >= Utilities.m_iStartDisabledSubgroupID) {
                bRet = true;
            }// end if
            if (bRet) {
                showBuyProVersionMessage();
            }// end if
        }
        return bRet;
    }// end of showAlertIfUnavailableCourse

    /**
     * Handles a tap on a row: locked lessons only get the prompt, and any other lesson is
     * highlighted, saved, copied into the Utilities presets and announced to the host.
     */
    AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int iIndex, long id) {
            // A negative id only moves the highlight and returns, without opening any lesson.
            if (id < 0) {
                m_iCurSelectedRow = iIndex;
                listItemAdapter.setSelectedPosition(iIndex);
                return;
            }// end if

            if (!Utilities.m_bIsFullVersion) {
                EntryItem entryItem = (EntryItem) items.get(iIndex);
                boolean bRet = showAlertIfUnavailableCourse(entryItem.section_index, entryItem.item_index);
                if (bRet) {
                    return;
                }// end if
            }

            m_iCurSelectedRow = iIndex;
            listItemAdapter.setSelectedPosition(iIndex);
            EntryItem entryItem = (EntryItem) items.get(iIndex);
            ContentCategory category = Utilities.m_arrayCategory.get(entryItem.get_section_index());
            SubCategory subCategory = category.arraySubCategory.get(entryItem.item_index);

            SharedPreferences prefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = prefs.edit();
            // The saved value is the row position in items, which onCreateView reads back; if the
            // category data changes shape, the same number points at a different lesson. commit()
            // writes the preference synchronously.
            editor.putInt("LastLessonIndex", m_iCurSelectedRow);
            editor.commit();

            Utilities.m_iPresetMainCategory = category.m_iCategoryID;
            Utilities.m_iPresetSubCategory = subCategory.m_iSubCatID;
            // -1 leaves the lesson screen at its default scroll position.
            Utilities.m_iPresetIndexForScroll = -1;//default
            Utilities.m_iPresetType = subCategory.m_iType;

            DataPassListener dataPassListener = (DataPassListener) saveActivity;
            dataPassListener.passData("ContentTableFragment", "", "SHOW_LESSON_CONTENT", String.valueOf(iIndex), null);
        }
    };

    /**
     * Only REFRESH_VIEW, matched ignoring case, is handled, and every other command is ignored.
     * SetListContent collapses all headers, so setListSelection is needed afterwards to re-expand
     * and re-highlight the current row.
     */
    @Override
    public void passData(String source, String subSource, String command, String value, Bundle bundle) {
        if (command.equalsIgnoreCase("REFRESH_VIEW")) {
            SetListContent();
            setListSelection(m_iCurSelectedRow);
        }
    }// end of passData

    /**
     * Runs after a header expands. If the last visible row is the first row of an expanded
     * section, it finds that row's index in items and scrolls it to the top, so a newly opened
     * section shows its rows instead of ending at the bottom edge.
     */
    private Runnable delayedAdjustVisibleRow = new Runnable() {
        @Override
        public void run() {
            int iLastVisibleRowIndex = lessonListView.getLastVisiblePosition();
            EntryItem entryItem = (EntryItem) items.get(iLastVisibleRowIndex);
            if (lessonListView.isHeaderCollapsed(entryItem.get_section_index())) {
                return;
            }// end if
            if (entryItem.item_index == 0) {
                int iStartIndex = -1;
                for (int i = 0; i < items.size(); i++) {
                    EntryItem ei = (EntryItem) items.get(i);
                    if (ei.section_index == entryItem.section_index && ei.item_index == entryItem.item_index) {
                        iStartIndex = i;
                        break;
                    }// end if
                }// end for
                if (iStartIndex != -1) {
                    lessonListView.setSelection(iStartIndex);
                }// end if
            }// end if
        }
    };

    /**
     * Scrolls so that the selected row is shown with the row before it when both are in the same
     * section. For example, if row 5 follows row 4 in the same category, the list starts at 4; if
     * row 5 begins its category, the list starts at 5.
     */
    private Runnable delayedScrollToItem = new Runnable() {
        @Override
        public void run() {
            if (m_iCurSelectedRow >= 0) {
                int iStartPosition = m_iCurSelectedRow;
                if (m_iCurSelectedRow > 0) {
                    EntryItem prevEntry = (EntryItem) items.get(m_iCurSelectedRow - 1);
                    EntryItem curEntry = (EntryItem) items.get(m_iCurSelectedRow);
                    if (prevEntry.get_section_index() == curEntry.get_section_index()) {
                        iStartPosition = m_iCurSelectedRow - 1;
                    }// end if
                }// end if
                lessonListView.setSelection(iStartPosition);
            }// end if
        }
    };

    /**
     * Clicks and highlights the recorded row after a delay, skipping entries whose
     * pro_version_only flag is nonzero.
     */
    private Runnable delayedSelectLesson = new Runnable() {
        @Override
        public void run() {
            if (m_iCurSelectedRow >= 0) {
                EntryItem ei = (EntryItem) items.get(m_iCurSelectedRow);
                if (ei.pro_version_only == 0) {
                    lessonListView.setListItemClick(m_iCurSelectedRow);
                    listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
                }// end if
            }// end if
        }
    };
} // end of ContentTableFragment class.......
