/*
 * Shows a left-aligned lesson index in a dialog that does not dim the screen, builds it from the
 * shared category table in Utilities, and reports the chosen row to its owner through a Handler.
 * newInstance stores the starting row in the arguments and keeps the handler. onAttach keeps the
 * Activity, which onCreateView uses to fill the headers and items lists, attach a
 * CategoryListAdapter and restore the selection. When headers can be closed, at most one section
 * is left open, and scrolling or selecting that needs laid-out rows is deferred with posted
 * Runnables. In the free version, locked rows bring up a purchase prompt instead of being
 * reported.
 */
package com.selvilia.koreanword.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.LinearLayout;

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

public class LessonListDialogFragment extends DialogFragment implements View.OnClickListener
{
    LinearLayout layoutDialog;
    ExpandableStickyListHeadersListView lessonListView = null;
    CategoryListAdapter listItemAdapter;

    int m_iShowLessonList = 0;
    int m_iGroupType = 0;
    /**
     * Row to restore. It is read from the arguments in onCreate and replaced by setListSelection,
     * and a negative value means no selection. The delayed Runnables read it when they run, so a
     * later call changes the row they act on.
     */
    int m_iCurSelectedRow = 0;
    private Handler mDelayedSetSelection = null;

    /**
     * Set in onAttach, which runs before onCreateView and onResume. setListContent and
     * setDialogSize take resources and screen size from it.
     */
    Activity saveActivity = null;
    FragmentManager fragmentManager;
    FragmentTransaction transaction;
    /**
     * Holds one EntryItem per subcategory, in category order, and is rebuilt by setListContent.
     * The click listener and the Runnables use list positions as indexes into it.
     */
    ArrayList<Item> items = new ArrayList<>();
    /**
     * Holds one SectionItem per category. The loop index of each header is also the header ID
     * passed to collapse, expand and isHeaderCollapsed.
     */
    ArrayList<Item> headers = new ArrayList<>();
    Handler detailHandler;

    /**
     * The row goes into the arguments so it survives recreation. The handler is assigned straight
     * to the field, so a recreated instance starts with it null.
     */
    public static LessonListDialogFragment newInstance(int iMode, int selectedRow, Handler detailHandler)
    {
        LessonListDialogFragment instance = new LessonListDialogFragment();

        Bundle bundle = new Bundle();
        bundle.putInt("iMode", iMode );
        bundle.putInt("SelectedRow", selectedRow );
        instance.setArguments(bundle);
        instance.detailHandler = detailHandler;

        return instance;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        m_iCurSelectedRow = getArguments().getInt("SelectedRow");
        // The style must be set before the dialog is built, which DialogFragment does after
        // onCreate.
        setStyle(DialogFragment.STYLE_NORMAL, android.R.style.Theme_Holo_Dialog_NoActionBar);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View rootView = inflater.inflate(R.layout.lesson_list_dialog, container, false);
        // Pins the window to the left edge at 150 px wide without dimming the activity. Clearing
        // FLAG_NOT_TOUCH_MODAL sends outside touches to this window, which lets
        // setCanceledOnTouchOutside close it.
        WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
        params.gravity = Gravity.LEFT;
        params.width = 150;
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        getDialog().getWindow().setAttributes(params);
        getDialog().setCanceledOnTouchOutside(true);

        lessonListView = (ExpandableStickyListHeadersListView)rootView.findViewById(R.id.listContentTable);
        lessonListView.setOnItemClickListener(didSelectRowAtIndexPath);
        layoutDialog = (LinearLayout)rootView.findViewById(R.id.LessonListPanel);

        // The order matters: setListSelection reads the items and headers that setListContent
        // fills, and it expects the listeners to be in place.
        setListeners();

        setListContent();


        // A negative row skips selection. setListSelection also ignores rows past the end of
        // items.
        if(m_iCurSelectedRow >=0)
            setListSelection(m_iCurSelectedRow);
        return rootView;

    }
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        saveActivity = activity;
    }

    private void setListeners()
    {
        // The header listener is attached only when headers are closable. Clicking a closed header
        // closes every open one, opens it, and runs delayedAdjustVisibleRow 200 ms later once its
        // rows are laid out. Clicking an open header just closes it.
        if (Utilities.m_bIndexTableHeaderCanBeClosed)
        {
            lessonListView.setOnHeaderClickListener(new StickyListHeadersListView.OnHeaderClickListener(){
                @Override
                public void onHeaderClick(StickyListHeadersListView l, View header, int itemPosition, long headerId, boolean currentlySticky) {
                    if (lessonListView.isHeaderCollapsed(headerId))
                    {
                        for (int i = 0; i < headers.size(); i++)
                        {
                            if (lessonListView.isHeaderCollapsed((long)i) == false)
                                lessonListView.collapse((long)i);
                        }
                        lessonListView.expand(headerId);
                        new android.os.Handler().postDelayed(delayedAdjustVisibleRow, 200);
                    }
                    else
                        lessonListView.collapse(headerId);
                }
            });
        }
    }

    @Override
    public void onClick(View v)
    {
        v.getId();
    }

    private void setDialogSize()
    {
        // Runs on tablets only. The width resource is read in px and divided by density to get dp,
        // then 10 dp are added. For example, 300 px at density 2.0 gives 150 dp, so the window
        // asks for 160 dp. The height is the screen height in dp minus 40.
        if (Utilities.m_bIsPad)
        {
            final int width;
            final int height;

            DisplayMetrics metrics = new DisplayMetrics();
            Display display = ((WindowManager) saveActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
            display.getMetrics(metrics);
            display.getSize(new Point());

            final float scale = saveActivity.getResources().getDisplayMetrics().density;
            Window window = getDialog().getWindow();
            if (window != null)
            {
                height = OtekLib.getScreenSizeInDp(saveActivity).y - 40;
                width = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonListDialogWidth)/ scale);
                window.setLayout(OtekLib.convDpToPx(saveActivity, width + 10), OtekLib.convDpToPx(saveActivity, height));
            }
        }
    }

    /**
     * Reapplies the tablet size on every resume. It overrides the 150-px width set in
     * onCreateView.
     */
    public void onResume()
    {
        super.onResume();

        setDialogSize();
    }

    /**
     * Rebuilds both lists from Utilities.m_arrayCategory, then creates and attaches the adapter.
     * Any exception is caught and printed, so a failure part way through can leave the lists
     * partly filled and the list view without this adapter.
     */
    public void setListContent()
    {
        try
        {
            OtekLib otekLib = new OtekLib(saveActivity);

            Point dim = OtekLib.getScreenSizeInDp(saveActivity);
            int custHeight = dim.y;

            // Clearing first keeps a second call from appending duplicate rows.
            headers.clear();
            items.clear();
            for(int i = 0; i < Utilities.m_arrayCategory.size(); i++)
            {
                ContentCategory category = Utilities.m_arrayCategory.get(i);

                String sTargetName = "";
                // A language value of 3 selects m_sSChName. Every other value uses m_sTChName. The
                // same rule applies to subcategories below.
                if (Utilities.m_iTransLanguage != 3)
                    sTargetName = category.m_sTChName;
                else
                    sTargetName = category.m_sSChName;

                // Unless only the target language is wanted, the Japanese name goes on a first
                // line. The <K> and </K> tags are dropped while their text is kept, and the
                // <H>-marked text is passed to OtekLib.removeTextWithingMarks.
                if (Utilities.m_bContentTableWithTargetLanguageOnly == false)
                {
                    String jpnName = category.m_sJpnName.replace("<K>","").replace("</K>","");
                    jpnName = otekLib.removeTextWithingMarks(jpnName,"<H>","</H>", true);
                    sTargetName = jpnName + "\n" + sTargetName;
                }

                // Header IDs are the loop index i, not the category ID. Entries refer back to
                // their header through this index.
                SectionItem sectItem = new SectionItem(i, sTargetName,  category.m_iCategoryID);
                headers.add(sectItem);

                for (int j = 0; j < category.arraySubCategory.size(); j++)
                {
                    SubCategory subCategory = category.arraySubCategory.get(j);

                    String subGrName = "";
                    if (Utilities.m_iTransLanguage != 3)
                        subGrName = subCategory.m_sTChName;
                    else
                        subGrName = subCategory.m_sSChName;

                    if (Utilities.m_bContentTableWithTargetLanguageOnly == false)
                    {
                        String jpnName = subCategory.m_sJpnName.replace("<K>","").replace("</K>","");
                        jpnName = otekLib.removeTextWithingMarks(jpnName,"<H>","</H>", true);
                        subGrName = jpnName + "\n" + subGrName;
                    }

                    // Numbering starts at iNumberingIndex plus one, so index 0 appears as "1. "
                    // followed by the name.
                    subGrName = String.format("%d. %s", subCategory.iNumberingIndex+1, subGrName);

                    // Stores the category position i and the subcategory position j. The click
                    // check reads them back as section_index and item_index to look up the
                    // SubCategory again.
                    EntryItem entryItem = new EntryItem( i, j, subGrName, 0);
                    items.add( entryItem );
                }
            }

            // Create array adapter
            int headerHeight, rowHeight;
            int groupItemLayout, normalItemLayout;

            // Dimension resources come back in px and are divided by density, so the adapter
            // receives dp. For example, 96 px at density 2.0 gives 48.
            final float scale = saveActivity.getResources().getDisplayMetrics().density;
            headerHeight =(int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableHeaderHeght)/scale);

            // Font sizes 1 and 2 pick the larger layouts and row heights. Any other value uses the
            // default ones.
            switch (Utilities.m_iFontSize)
            {
                case 1:
                {
                    groupItemLayout = R.layout.list_item_section_bigger;
                    normalItemLayout = R.layout.list_item_course_entry_bigger;
                    rowHeight = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeghtBigger) / scale);
                }
                break;
                case 2:
                {
                    groupItemLayout = R.layout.list_item_section_biggest;
                    normalItemLayout = R.layout.list_item_course_entry_biggest;
                    rowHeight = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeghtBiggest) / scale);
                }
                break;
                default:
                {
                    groupItemLayout = R.layout.list_item_section;
                    normalItemLayout = R.layout.list_item_course_entry;
                    rowHeight = (int) (saveActivity.getResources().getDimensionPixelSize(R.dimen.LessonIndexTableRowHeght) / scale);
                }
            }

            listItemAdapter = new CategoryListAdapter(saveActivity, items, headers,
                                                    groupItemLayout, normalItemLayout,
                                                    custHeight, headerHeight, R.drawable.index_header_bkground, 1.6f,
                                                    rowHeight, R.drawable.lessonindex_rowbkground, R.drawable.lessonindex_rowbkground_selected, 1.7f);

            // The free version gives the adapter the first disabled index from Utilities. The
            // click check separately compares subcategory IDs against
            // Utilities.m_iStartDisabledSubgroupID.
            if (Utilities.m_bIsFullVersion == false)
            {
                Utilities myUtil = new Utilities();
                int startDisabledCategoryIndexForFree = myUtil.getStartDisabledCategoryIndexForFree();
                listItemAdapter.setStartDisabledRow(startDisabledCategoryIndexForFree);
            }

            lessonListView.setAdapter(listItemAdapter);

            if (items.size() > 0)
                lessonListView.setDividerHeight(0);

            // With closable headers every section starts collapsed. setListSelection then reopens
            // the section that holds the current row.
            if (Utilities.m_bIndexTableHeaderCanBeClosed)
            {
                for (int i = 0; i < headers.size(); i++)
                    lessonListView.collapse((long)i);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }

    }

//==============================================================================
    AdapterView.OnItemClickListener  didSelectRowAtIndexPath = new AdapterView.OnItemClickListener()
    {
        @Override
        public void onItemClick(AdapterView<?> parent, final View view, final int position, long id)
        {
            // Rows with a negative id are only marked selected. For other rows, a locked one in
            // the free version shows the purchase prompt and returns before anything is selected
            // or sent.
            if (id >= 0 && Utilities.m_bIsFullVersion == false)
            {
                EntryItem entryItem = (EntryItem) items.get(position);
                Boolean bShowMessage = showAlertIfUnavailableCourse(entryItem.section_index, entryItem.item_index);
                if (bShowMessage)
                    return;
            }

            view.setSelected(true);
            if (id >= 0)
            {
                // The adapter highlight is set before the message is sent, and the dialog closes
                // after each reported row.
                listItemAdapter.setSelectedPosition(position);

                Message m = new Message();
                m.what = 1;
                m.arg1 = position;
                // The owner's handler receives what = 1 with the row position in arg1; the
                // position indexes items, which is the flattened order of every subcategory across
                // all categories. A dialog the system recreated has no handler from newInstance:
                // it takes its lesson screen's again, kept as the target fragment.
                if (detailHandler == null)
                    detailHandler = ((ContentDetailTabletFragment) getTargetFragment()).detailHandler;
                detailHandler.sendMessage(m);

                dismiss();
            }
        }
    };

    /**
     * Runs after a header expands. It reads the entry at the last visible position and stops if
     * that entry's section is collapsed. If the entry is the first row of its section, the loop
     * finds its index in items and scrolls it to the top. For example, if row 0 of section 3 sits
     * at the bottom edge, the newly opened section comes into view.
     */
    private Runnable delayedAdjustVisibleRow = new Runnable()
    {
        public void run()
        {
            int lastRow = lessonListView.getLastVisiblePosition();

            EntryItem entryItem = (EntryItem) items.get(lastRow);
            if (lessonListView.isHeaderCollapsed(entryItem.get_section_index()))
                return;

            if (entryItem.item_index == 0)
            {
                int rowIndex = -1;
                for (int idx = 0; idx < items.size(); idx++)
                {
                    EntryItem item = (EntryItem) items.get(idx);
                    if (item.section_index == entryItem.section_index && item.item_index == entryItem.item_index)
                    {
                        rowIndex = idx;
                        break;
                    }
                }

                if (rowIndex != -1)
                {
                    lessonListView.setSelection(rowIndex);
                }
            }
        }
    };

    /**
     * Scrolls so the row before the current one is on top when both rows share a section, which
     * leaves one row of context. Otherwise the current row goes on top. For example, with row 5
     * current and row 4 in the same section, the list scrolls to 4; if row 5 starts a new section,
     * it scrolls to 5.
     */
    private Runnable delayedScrollToItem = new Runnable()
    {
        public void run()
        {
            if (m_iCurSelectedRow >= 0)
            {
                int curSelRow = m_iCurSelectedRow;

                if (m_iCurSelectedRow > 0)
                {
                    EntryItem preEntryItem = (EntryItem) items.get(m_iCurSelectedRow - 1);
                    EntryItem entryItem = (EntryItem) items.get(m_iCurSelectedRow);

                    if (preEntryItem.get_section_index() == entryItem.get_section_index())
                        curSelRow = m_iCurSelectedRow - 1;

                }

                lessonListView.setSelection(curSelRow);
            }
        }
    };
    /**
     * Clicks the current row and highlights it in the adapter, but only when its entry's
     * pro_version_only is 0.
     */
    private Runnable delayedSelectLesson = new Runnable()
    {
        public void run()
        {
            if (m_iCurSelectedRow >= 0)
            {
                EntryItem entryItem = (EntryItem) items.get(m_iCurSelectedRow);

                if (entryItem.pro_version_only == 0)
                {
                    lessonListView.setListItemClick(m_iCurSelectedRow);
                    listItemAdapter.setSelectedPosition(m_iCurSelectedRow);
                }
            }
        }
    };

    /**
     * The purchase button casts the hosting Activity to DataPassListener, so the Activity must
     * implement that interface. The other button only closes the prompt.
     */
    private void showBuyProVersionMessage()
    {
        String msg = saveActivity.getString(R.string.IfPurchaseNowKey);
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity(), R.style.MyAlertDialogStyle);
        alertDialogBuilder.setMessage(msg);

        alertDialogBuilder.setPositiveButton(saveActivity.getString(R.string.BuyNowKey), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                ((DataPassListener) saveActivity).passData("LessonFragment" , "", "BUY_PRO_VERSION", "0", null);
            }
        }) ;
        alertDialogBuilder.setNegativeButton(saveActivity.getString(R.string.ConsiderLaterKey), new DialogInterface.OnClickListener()
        {
            public void onClick(DialogInterface dialog, int id)
            {
                // nothing todo
            }
        });

        final AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Looks up the SubCategory by category and subcategory position and treats it as locked when
     * its m_iSubCatID is at or above the start ID. For example, with the start ID at 20, ID 20
     * prompts and ID 19 passes. In the full version it always returns false.
     */
    private Boolean  showAlertIfUnavailableCourse(int subCatID, int subGroupID)
    {
        Boolean retVal = false;
        if (Utilities.m_bIsFullVersion == false )
        {
            SubCategory subCategory = Utilities.m_arrayCategory.get(subCatID).arraySubCategory.get(subGroupID);
            if (subCategory.m_iSubCatID >= Utilities.m_iStartDisabledSubgroupID)
                retVal = true;

            if (retVal)
                showBuyProVersionMessage();
        }
        return retVal;
    }

    private void setListSelection(int newRow)
    {
        if (newRow >= 0 && newRow < items.size())
        {
            // Collapses every section except the row's own and opens that one if it is closed. The
            // list then shows only that section's rows.
            if (Utilities.m_bIndexTableHeaderCanBeClosed)
            {
                // Header Collapse
                EntryItem entryItem = (EntryItem) items.get(newRow);
                int sectionIndex = entryItem.get_section_index();
                for (int idx = 0; idx < headers.size(); idx++)
                {
                    if (idx != sectionIndex)
                        lessonListView.collapse((long)idx);
                }
                if (lessonListView.isHeaderCollapsed((long) sectionIndex))
                    lessonListView.expand((long) sectionIndex);
            }

            int firstVisible = lessonListView.getFirstVisiblePosition();
            int lastVisible = lessonListView.getLastVisiblePosition();
            // The row is stored before any Runnable is posted, because the Runnables read it when
            // they run.
            m_iCurSelectedRow = newRow;
            // A last position below the first means no rows are laid out yet, as on the first call
            // from onCreateView. In that case both the scroll and the selection wait for the
            // delays in Constants.
            if (lastVisible < firstVisible)
            {
                new android.os.Handler().postDelayed( delayedScrollToItem, Constants.kScrollToItemDelayTime);
                new android.os.Handler().postDelayed( delayedSelectLesson, Constants.kSelectLessonDelayTime);
            }
            else if (newRow >= firstVisible && newRow <= lastVisible)
            {
                lessonListView.setListItemClick(newRow);
                listItemAdapter.setSelectedPosition(newRow);
            }
            else
            {
                // An off-screen row is scrolled to now and selected after the post-scroll delay.
                lessonListView.setSelection(newRow);
                new android.os.Handler().postDelayed( delayedSelectLesson, Constants.kSelectLessonDelayTimeAfterScrollToItem);
            }
        }
    }
}
