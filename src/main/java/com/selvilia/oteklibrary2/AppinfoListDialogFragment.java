/*
 * Shows a narrow, left-anchored dialog that does not dim what is behind it and lists app info
 * actions: about, how to use, rate, and optionally purchase and restore. setLessonList fills the
 * row titles in items and, in the same order, the action codes in m_arrayFunction, so a row index
 * picks its action. A tap stores the About or How-to-use row in shared preferences and sends it to
 * a handler, opens the store page, or passes a purchase request to the host activity, and then
 * closes the dialog. When the view is created, the stored row is read back and highlighted, with
 * delayed runnables used if the list has not laid out its rows yet.
 */
package com.selvilia.oteklibrary2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppinfoListDialogFragment extends DialogFragment {
	ListView lessonListView;
	LinearLayout layoutDialog;
	int m_iShowLessonList = 0;
	/**
	 * Row last tapped or restored, where -1 means none; the delayed runnables read it when they
	 * fire.
	 */
	int m_iCurSelectedRow = 0;
	
	/**
	 * Read only when setLessonList runs, so it must be set before the view is created to take
	 * effect.
	 */
	public int m_iSupportPurchaseFullVersion = 0;		// 0: no purchase items; 1: purchase and restore items; otherwise purchase item only.
	/**
	 * Parallel to m_arrayFunction: entry i of both lists describes list row i, and both are
	 * cleared and refilled together.
	 */
	final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	List<Integer> m_arrayFunction = new ArrayList<Integer>();
	/**
	 * Receives what=1 with arg1 set to the tapped row (0 or 1).
	 */
	Handler detailHandler;
	
	FragmentManager fragmentManager;
	FragmentTransaction transaction;
	/**
	 * Set in onAttach; setLessonList, goRateApp and the click listener all read it, so they need
	 * the fragment attached first.
	 */
	Activity saveActivity = null;
	
	Button btnConsonant;
	Button btnVowel;
	Button btnComplex;
    
	/**
	 * The handler is held in a field, not the arguments bundle, so it is null on an instance the
	 * system recreates after a restart; a click then takes the target fragment's handler.
	 */
	static AppinfoListDialogFragment newInstance(
			int iSelectedRow, Handler handler) {
		AppinfoListDialogFragment f = new AppinfoListDialogFragment();

		// Supply the selected row as an argument.
		Bundle args = new Bundle();
		args.putInt("SelectedRow", iSelectedRow);
		f.setArguments(args);

		// See the note above: on a recreated instance this field starts out null.
		f.detailHandler = handler;

		return f;
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
		// onCreateView replaces this with the stored preference value, so the argument only lasts
		// until the view is created.
		m_iCurSelectedRow = getArguments().getInt("SelectedRow");
        
        int style = DialogFragment.STYLE_NORMAL;
        int theme = android.R.style.Theme_Holo_Dialog_NoActionBar;
        setStyle(style, theme);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.appinfo_list_dialog, container, false);

		WindowManager.LayoutParams wmlp = getDialog().getWindow().getAttributes();
		wmlp.gravity = Gravity.LEFT;
		// LayoutParams width is in raw pixels, so the panel is 150 px wide on every density.
		wmlp.width = 150;
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
		// With FLAG_NOT_TOUCH_MODAL cleared, touches outside go to this window, which lets
		// setCanceledOnTouchOutside close the dialog.
		getDialog().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
		getDialog().getWindow().setAttributes(wmlp);
		getDialog().setCanceledOnTouchOutside(true);

        lessonListView = (ListView) v.findViewById(R.id.LessonList);
        lessonListView.setOnItemClickListener(lessonItemClicked);
        
        layoutDialog = (LinearLayout) v.findViewById(R.id.LessonListPanel);

        // Must run before setLessonListSelection, whose bounds check uses items.size().
        setLessonList();
		SharedPreferences prefs = getActivity().getSharedPreferences("TranswhizPrefsFile", Context.MODE_PRIVATE);
		m_iCurSelectedRow = prefs.getInt("LastHelpTopicIndex", -1);
		// The click handler only ever stores rows 0 or 1. A value of 3 or more becomes -1, and -1
		// (also the default when nothing is stored) skips the highlight.
		if (m_iCurSelectedRow >= 3) m_iCurSelectedRow = -1;
        if (m_iCurSelectedRow >= 0) setLessonListSelection(m_iCurSelectedRow);
        return v;
    }

    @Override
    public void onAttach(Activity activity) {
    	super.onAttach(activity);
    	saveActivity = activity;
    }
    
    @Override
    public void onDetach() {
    	super.onDetach();
    }

    
	private void goRateApp()
	{
		// If no installed app handles the market scheme, startActivity throws and a toast is shown
		// instead.
		Uri uri = Uri.parse("market://details?id=" + saveActivity.getPackageName());
		Intent rateAppIntent = new Intent(Intent.ACTION_VIEW, uri);

		try {
			startActivity(rateAppIntent);
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(saveActivity, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
		}
	}
    
    /**
     * Rows 0, 1 and 2 are always About, How to use and Rate. Purchase is added as row 3 when the
     * flag is non-zero, and Restore as row 4 only when the flag is 1. For example, flag 2 gives
     * four rows and flag 0 gives three.
     */
    private void setLessonList()
    {
        items.clear();
        m_arrayFunction.clear();
        final Map<String, Object> item0 = new HashMap<String, Object>();
        item0.put("AppinfoItemTitle", saveActivity.getResources().getString(R.string.about));
        items.add(item0);
        m_arrayFunction.add(GlobalConstants.kHelp_About_Function);
        final Map<String, Object> item1 = new HashMap<String, Object>();
        item1.put("AppinfoItemTitle", saveActivity.getResources().getString(R.string.howtouse));
        items.add(item1);
        m_arrayFunction.add(GlobalConstants.kHelp_HowToUse_Function);
        final Map<String, Object> item3 = new HashMap<String, Object>();
        item3.put("AppinfoItemTitle", saveActivity.getResources().getString(R.string.RateAppKey));
        items.add(item3);
        m_arrayFunction.add(GlobalConstants.kHelp_RateUs_Function);

        if (m_iSupportPurchaseFullVersion != 0) {
            final Map<String, Object> item4 = new HashMap<String, Object>();
            item4.put("AppinfoItemTitle", saveActivity.getResources().getString(R.string.PurchaseTopicKey));
            items.add(item4);
            m_arrayFunction.add(GlobalConstants.kHelp_Purchase_Function);
            if (m_iSupportPurchaseFullVersion == 1) {
                final Map<String, Object> item5 = new HashMap<String, Object>();
                item5.put("AppinfoItemTitle", saveActivity.getResources().getString(R.string.RestorePurchaseKey));
                items.add(item5);
                m_arrayFunction.add(GlobalConstants.kHelp_RestorePurchase_Function);
            }
        }
		
        // Binds the "AppinfoItemTitle" value of each map to the view with that id in each row
        // layout.
        SimpleAdapter adapter = new SimpleAdapter(saveActivity, items, R.layout.appinfo_list_item, new String[] {"AppinfoItemTitle"}, new int[] {R.id.AppinfoItemTitle});
        lessonListView.setAdapter(adapter);
    }

    AdapterView.OnItemClickListener lessonItemClicked = new AdapterView.OnItemClickListener()
    {
        public void onItemClick(AdapterView<?> parent, View view, int index, long id)
        {
            m_iCurSelectedRow = index;
            view.setSelected(true);
            
            // Maps the tapped row to its action code through the parallel list that setLessonList
            // built.
            int iFunction = m_arrayFunction.get(index);
            switch(iFunction)
            {
                case GlobalConstants.kHelp_About_Function:
                case GlobalConstants.kHelp_HowToUse_Function:
                    SharedPreferences.Editor prefsEditor = saveActivity.getSharedPreferences("TranswhizPrefsFile", Context.MODE_PRIVATE).edit();
                    prefsEditor.putInt("LastHelpTopicIndex", m_iCurSelectedRow);
                    // commit writes synchronously, so the next onCreateView reads this row back.
                    prefsEditor.commit();
                
                    // Rows 0 and 1 are always About and How to use, so this check holds in both
                    // cases.
                    if ((index == 0) || (index == 1)) {
                        // Requires the target fragment to be an AppInfoTabletFragment; without
                        // one, this line fails.
                        if (detailHandler == null) detailHandler = ((AppInfoTabletFragment) getTargetFragment()).detailHandler;	// recreated dialog
                        Message m = new Message();
                        m.what = 1;
                        m.arg1 = index;
                        detailHandler.sendMessage(m);
                    }
                    break;
                case GlobalConstants.kHelp_RateUs_Function:
                    goRateApp();
                    break;
                case GlobalConstants.kHelp_Purchase_Function:
                    ((DataPassListener) saveActivity).passData("AppInfoFragment", "", "BUY_PRO_VERSION", "1", null);
                    break;
                case GlobalConstants.kHelp_RestorePurchase_Function:
                    ((DataPassListener) saveActivity).passData("AppInfoFragment", "", "RESTORE_PURCHASE", "1", null);
                    break;
                default:
                    break;
            }

            // Runs after every row, including unknown codes.
            AppinfoListDialogFragment.this.dismiss();
        }
    };

    /**
     * Rows outside 0..items.size()-1 are ignored.
     */
    private void setLessonListSelection(int iRow)
    {
        if ((iRow >= 0) && (iRow < items.size()))
        {
            int iFirstRowCompletelyShown = lessonListView.getFirstVisiblePosition();
            int iLastRowCompletelyShown = lessonListView.getLastVisiblePosition();
            // An empty visible range means the list has not laid out its rows yet, so the scroll
            // and the highlight are both deferred, using delays from TranswhizConst.
            if (iLastRowCompletelyShown < iFirstRowCompletelyShown)
            {
                Handler handler = new Handler();
                handler.postDelayed(delayedScrollToItem, TranswhizConst.kScrollToItemDelayTime);
                handler = new Handler();
                handler.postDelayed(delayedSelectLesson, TranswhizConst.kSelectLessonDelayTime);
            }
            else
            {
                // Clears any earlier highlight on each visible child; the count is last − first +
                // 1 children.
                for (int i = 0; i <= (iLastRowCompletelyShown - iFirstRowCompletelyShown); i++) 
                {
                    View childView = lessonListView.getChildAt(i);
                    if (childView.isSelected()) childView.setSelected(false);
                }
                m_iCurSelectedRow = iRow;
                // Example: with rows 0–2 visible and row 4 asked for, setSelection scrolls first,
                // and the highlight waits until the new rows are laid out.
                if ((m_iCurSelectedRow < iFirstRowCompletelyShown) || (m_iCurSelectedRow > iLastRowCompletelyShown))
                {
                    lessonListView.setSelection(m_iCurSelectedRow);
                    Handler handler = new Handler();
                    handler.postDelayed(delayedSelectLesson, TranswhizConst.kSelectLessonDelayTimeAfterScrollToItem);
                }
                else
                {
                    // The child index is relative to the first visible row; for example, row 2
                    // with first visible 1 gives child 1.
                    View v = lessonListView.getChildAt(m_iCurSelectedRow - iFirstRowCompletelyShown);
                    v.setSelected(true);
                }
            }
        }
    }
    
    private Runnable delayedScrollToItem = new Runnable()
    {
        public void run()
        {
            if (m_iCurSelectedRow >= 0) lessonListView.setSelection(m_iCurSelectedRow);
        }
    };
    
    private Runnable delayedSelectLesson = new Runnable()
    {
        public void run()
        {
            if (m_iCurSelectedRow >= 0)
            {
                // The bounds check below keeps getChildAt from being called with an index that has
                // no child.
                int iFirstRowCompletelyShown = lessonListView.getFirstVisiblePosition() - lessonListView.getHeaderViewsCount();	// b/c of header
                int iRow = (m_iCurSelectedRow - iFirstRowCompletelyShown);
                if ((iRow >=0) && (iRow < lessonListView.getChildCount()))
                {
                    lessonListView.getChildAt(iRow).setSelected(true);
                }
            }
        }
    };
}
