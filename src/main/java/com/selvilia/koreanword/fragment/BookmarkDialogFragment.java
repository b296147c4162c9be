/*
 * Shows the user's bookmarked items as a list inside a sized dialog, where the user can jump to an
 * item, delete items, or have their audio read in sequence. Tapping a row in normal mode sends the
 * item's location to the caller through the ResultReceiver with code 1 and closes the dialog. In
 * edit mode, taps toggle each item's iSelect flag and Remove deletes the flagged items; onStop
 * then reports the change with code 2. Reading runs either through the background service or by
 * chaining clips: finishPlaying loads the next clip and posts delayedRead. The selected row and
 * scroll position are saved in the "AppPrefsFile" preferences so they can be restored on the next
 * open.
 */
package com.selvilia.koreanword.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v4.content.ContextCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvilia.koreanword.Constants;
import com.selvilia.koreanword.DataAccess;
import com.selvilia.koreanword.R;
import com.selvilia.koreanword.UserDataAccess;
import com.selvilia.koreanword.Utilities;
import com.selvilia.koreanword.data.BookmarkItem;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.list.SelectedAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Implements DataPassListener so the background music service, which receives this fragment in
 * doClickReadAll, can report back through passData.
 */
public class BookmarkDialogFragment extends DialogFragment implements DataPassListener
{
	/**
	 * Keys under which newInstance stores its two strings in the arguments bundle, read back in
	 * onCreate.
	 */
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String mParam1;
	private String mParam2;

	private final String kIndicatorColumnWidth = "8";
	private final String kBottomTemplateImageWidth = "40";
	private final int kMaxConversationPictureHeight = 130;
	private final int kSentenceCountToAddTopBottomLink = 15;

	/**
	 * Model behind the list: setListContent builds one adapter row per item in the same order, so
	 * adapter positions are indexes into this list, and any change to it must be followed by
	 * setListContent.
	 */
	List<BookmarkItem> arrayBookmarkItem = new ArrayList<BookmarkItem>();

	Button btnEdit, btnReadAll, btnPlayLoop, btnBack, btnSelectAll, btnUnselect, btnRemove, btnCloseToolbar;
	RelativeLayout layoutActionToolbar;
	LinearLayout layoutListView;
	ListView list_wordList;
	SelectedAdapter2 listItemAdapter2;
	/**
	 * One map per row with the keys "original", "translation" and "selected", which are bound to
	 * row views by the adapter built in setListContent.
	 */
	ArrayList<Map<String, String>> listViewItems;
	TextView labelEmptyContent;
	HorizontalScrollView scrollViewButton;
	Context saveActivity = null;
	/**
	 * Taken from the arguments bundle under "Receiver"; code 1 carries the chosen item's location
	 * and code 2 reports that bookmarks were deleted.
	 */
	ResultReceiver resultReceiver;

	int m_iCurMainCategory = 0;
	int m_iCurMainCatIndex = 0;
	int m_iCurLessonType = 0;
	/**
	 * Set from passData and reset to -1 by stopAudioFunction.
	 */
	int m_nNextReadIndex = -1;
	/**
	 * Row index, or -1 for none; while reading it is the row being played, and finishPlaying moves
	 * to the row after it.
	 */
	int m_iSelectedRow = -1;
	int m_iLastScrollPosition;
	int m_iWebContentHeight;
	int m_iMainLayoutWidth;
	boolean m_bPlayLoop;
	/**
	 * Set only after a confirmed deletion, so onStop sends code 2 only when the stored bookmarks
	 * changed.
	 */
	boolean m_bBookmarkChanged = false;
	int m_iCurSentIndex;
	/**
	 * Chooses the row backgrounds and checkboxes in setListContent and whether a tap toggles a
	 * flag or opens the item.
	 */
	boolean bInEditing = false;

	public BookmarkDialogFragment()
	{
		// Required empty public constructor
	}

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment BookmarkDialogFragment.
	 */
	public static BookmarkDialogFragment newInstance(String param1, String param2)
	{
		// The "Receiver" entry that onCreateView reads is not put here, so a caller that wants
		// results adds it to the arguments before the dialog is shown.
		BookmarkDialogFragment fragment = new BookmarkDialogFragment();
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

	@Override
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Every preference, resource, data-access and window call here goes through this context,
		// so those calls need the fragment to have been attached.
		saveActivity = context;
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, final ViewGroup container,
							 Bundle savedInstanceState)
	{
		View rootView = inflater.inflate(R.layout.bookmark_dialog, container, false);

		// Window features must be requested before the dialog's content is set, which is why this
		// runs in onCreateView rather than later.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		Bundle bundle = this.getArguments();
		if (bundle != null)
		{
			resultReceiver = bundle.getParcelable("Receiver");
		}

		// 화면 크기 읽기
		OtekLib.getScreenSizeInDp(saveActivity);

		// Views must be found before listeners are attached and before loadBookmarkContent builds
		// the adapter, since both use these fields.
		findViews(rootView);
		setListeners();
		loadBookmarkContent();

		// The Remove button always shows its label followed by the count of flagged rows in
		// parentheses; it starts at 0.
		String  label = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
		btnRemove.setText(label);

		SharedPreferences prefs = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
		// A saved selected row takes precedence; the saved scroll row is used only when there is
		// no selection and the list is not empty.
		m_iSelectedRow = prefs.getInt("LastBookmarkSelection", -1);
		if (m_iSelectedRow != -1)
		{
			// Delayed so the list has had time to lay out; setListSelection posts again if it
			// still has not.
			new Handler().postDelayed(delayedSetListSelection, 500);
		}
		else
		{
			if(arrayBookmarkItem.size() > 0)
			{
				// no saved selection, so only restore the saved scroll position
				int nVisibleRow = prefs.getInt("LastBookmarkFirstVisibleRow", -1);
				if (nVisibleRow != -1)
				{
					new Handler().postDelayed(new ScrollToItemRunnable(nVisibleRow), 500);
				}
			}
		}
		return rootView;
	}

	private void findViews(View rootView)
	{
		btnEdit = (Button) rootView.findViewById(R.id.btnEdit);
		btnReadAll = (Button) rootView.findViewById(R.id.btnReadAll);
		btnPlayLoop = (Button) rootView.findViewById(R.id.btnPlayLoop);
		btnBack = (Button) rootView.findViewById(R.id.btnBack);
		btnSelectAll = (Button) rootView.findViewById(R.id.btnSelectAll);
		btnUnselect = (Button) rootView.findViewById(R.id.btnUnselect);
		btnRemove = (Button) rootView.findViewById(R.id.btnRemove);
		btnCloseToolbar = (Button) rootView.findViewById(R.id.btnCloseToolbar);
		labelEmptyContent = (TextView) rootView.findViewById(R.id.labelEmptyContent);
		list_wordList = (ListView) rootView.findViewById(R.id.myListView);
		layoutListView = (LinearLayout) rootView.findViewById(R.id.layoutListView);
		layoutActionToolbar = (RelativeLayout) rootView.findViewById(R.id.actionToolbar);
	}

	private void setListeners()
	{
		list_wordList.setOnItemClickListener(didSelectRowAtIndexPath);

		btnEdit.setOnClickListener(clickEdit);
		btnReadAll.setOnClickListener(clickReadAll);
		btnPlayLoop.setOnClickListener(clickPlayLoop);
		btnBack.setOnClickListener(clickBack);
		btnCloseToolbar.setOnClickListener(clickCloseToolbar);
		btnSelectAll.setOnClickListener(clickSelectAll);
		btnUnselect.setOnClickListener(clickUnselect);
		btnRemove.setOnClickListener(clickRemove);

	}

	@Override
	public void onPause()
	{
		boolean isPlaying = false;
		// Audio is left running only when background play is on and the service is playing;
		// otherwise the foreground reading stops while the dialog is paused.
		if (Utilities.m_bBackgroundPlay)
		{
			if (Utilities.playMusicService != null && Utilities.playMusicService.isPlaying())
			{
				isPlaying = true;
			}
		}

		if (!isPlaying)
		{
			// false keeps the service itself untouched; only onDestroy and user actions stop it.
			stopAudioFunction(false);
		}

		super.onPause();
	}

	@Override
	public void onStop()
	{
		// Leaving edit mode first clears every iSelect flag, rebuilds the normal list and stops
		// audio, so nothing half-edited survives the stop.
		if (bInEditing)
		{
			switchEditMode();
		}

		if(list_wordList != null)
		{
			// -1 is saved for an empty list, so onCreateView skips restoring the scroll.
			int nFirstVisible = -1;
			if(arrayBookmarkItem.size() > 0)
			{
				// save the first visible row so the scroll position can be restored later
				nFirstVisible = list_wordList.getFirstVisiblePosition();
			}

			// save last position
			SharedPreferences.Editor editor = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
			editor.putInt("LastBookmarkFirstVisibleRow", nFirstVisible);
			editor.commit();
		}

		// Code 2 carries an empty bundle; the receiver only learns that deletions happened, not
		// which ones.
		if (m_bBookmarkChanged)
		{
			if (resultReceiver != null)
			{
				Bundle b = new Bundle();
				resultReceiver.send(2, b);
			}
		}

		super.onStop();
	}

	@Override
	public void onDestroy()
	{
		// Unlike onPause, this passes true, so the background service is stopped too.
		stopAudioFunction(true);
		super.onDestroy();
	}

	/**
	 * Scrolls the list to a row after a delay; row 0 is skipped because setListContent already
	 * leaves the list at the top, and indexes past the end, such as a saved row after deletions,
	 * are ignored.
	 */
	class ScrollToItemRunnable implements Runnable
	{
		private int iRowIndex;

		public ScrollToItemRunnable(int iRow)
		{
			iRowIndex = iRow;
		}

		public void run()
		{
			if ((iRowIndex > 0) && (iRowIndex < arrayBookmarkItem.size()) )
			{
				list_wordList.setSelection(iRowIndex);
			}
		}
	}

	@Override
	public void onResume()
	{
		super.onResume();

		setDialogSize();
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig)
	{
		super.onConfigurationChanged(newConfig);

		setDialogSize();
	}

	/**
	 * Sizes the dialog on every resume and configuration change: the width is a fixed 590 dp, and
	 * the height is the screen height in dp minus 40, capped at
	 * Constants.kBookmarkViewHeight_Tablet, then converted to pixels. For example, a 700 dp tall
	 * screen gives 660 dp unless the cap is lower.
	 */
	private void setDialogSize()
	{
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager windowmanager = (WindowManager) saveActivity.getSystemService(Context.WINDOW_SERVICE);
		Display defaultDisplay = windowmanager.getDefaultDisplay();
		defaultDisplay.getMetrics(metrics);

		Point outSize = new Point();
		defaultDisplay.getSize(outSize);

		// getDialog() must be non-null here; the callers run only while the dialog exists.
		Window dialogWindow = getDialog().getWindow();
		if (dialogWindow != null)
		{
			Point screenSizeInDp = OtekLib.getScreenSizeInDp(saveActivity);
			int width = OtekLib.convDpToPx(saveActivity, 590);		// fixed width
			int height = screenSizeInDp.y - 40;
			if (height > Constants.kBookmarkViewHeight_Tablet)
			{
				height = Constants.kBookmarkViewHeight_Tablet;
			}
			height = OtekLib.convDpToPx(saveActivity, height);
			dialogWindow.setLayout(width, height);
			dialogWindow.setGravity(Gravity.CENTER);
		}
	}

	private void loadBookmarkContent()
	{
		UserDataAccess userDataAccess = new UserDataAccess(saveActivity);
		// Fills arrayBookmarkItem from the fixed table name given here; the list is then rebuilt
		// in normal mode.
		userDataAccess.readBookmarkItems("Table9999_99_99_99_99_99", arrayBookmarkItem);

		bInEditing = false;
		setListContent();
	}

	private Runnable delayedSetListSelection = new Runnable()
	{
		public void run()
		{
			setListSelection(m_iSelectedRow);
		}
	};

	/**
	 * Selects a row once it can be shown: out-of-range rows return without changing
	 * m_iSelectedRow. If the list is not laid out yet, it scrolls at 800 ms and selects at 1000 ms
	 * so the select follows the scroll; a visible row is selected at once, and in edit mode it is
	 * marked as checked.
	 */
	private void setListSelection(int nRow)
	{
		if (nRow < 0 || nRow >= arrayBookmarkItem.size())	return;

		int nFirstVisible = list_wordList.getFirstVisiblePosition();
		int nLastVisible = list_wordList.getLastVisiblePosition();
		m_iSelectedRow = nRow;
		if (nLastVisible < nFirstVisible)		// list view is not laid out yet
		{
			new Handler().postDelayed(new ScrollToItemRunnable(nRow), 800);
			new Handler().postDelayed(delayedSelectLesson, 1000);
		}
		else
		{
			if (nRow >= nFirstVisible && nRow <= nLastVisible)
			{
				if (bInEditing)
				{
					listItemAdapter2.setSelectedPosition(nRow, true);
				}
				else
				{
					listItemAdapter2.setSelectedPosition(nRow);
				}
			}
			else
			{
				// row is off screen: scroll to it first, then select it
				list_wordList.setSelection(nRow);
				new Handler().postDelayed(delayedSelectLesson, 200);
			}
		}
	}

	/**
	 * Reads m_iSelectedRow when it runs, not when it was posted, so a newer selection made in the
	 * meantime wins.
	 */
	private Runnable delayedSelectLesson = new Runnable()
	{
		public void run()
		{
			if (m_iSelectedRow >= 0)
			{
				listItemAdapter2.setSelectedPosition(m_iSelectedRow);
			}
		}
	};

	/**
	 * Rebuilds the rows and a fresh adapter from arrayBookmarkItem, which drops any highlight held
	 * by the old adapter. Each sData is split on "^", and its fourth field is split on ";;". For
	 * example, "1^2^3^Hi;;Hola;;x;;orig;;v7" gives original "orig" and translation "Hi", or "Hola"
	 * when m_iTransLanguage is 3; "v7" at index 4 is the voice ID used by the reading code.
	 */
	private void setListContent()
	{
		OtekLib lib = new OtekLib(saveActivity);

		listViewItems = new ArrayList<Map<String, String>>();
		for(int i = 0; i < arrayBookmarkItem.size(); i++)
		{
			BookmarkItem bookmarkItem = arrayBookmarkItem.get(i);

			String sData = bookmarkItem.sData;
			String[] arrayData = lib.OtekStringSplit(sData, "^");
			// Assumes at least four "^" fields; the reading code instead takes the last field, so
			// both agree only when the fourth field is the last.
			String sLastData = arrayData[3];

			String sOrigText = "";
			String sText = "";
			String[] arrayTemp = lib.OtekStringSplit(sLastData, ";;");
			if(arrayTemp.length > 3)
			{
				sOrigText = arrayTemp[3];
			}

			if(Utilities.m_iTransLanguage != 3)
			{
				sText = arrayTemp[0];
			}
			else
			{
				sText = arrayTemp[1];
			}

			Map<String, String> item = new HashMap<String, String>();
			item.put("original", sOrigText);
			item.put("translation", sText);
			// iSelect is stored as "0" or "1"; its target view id is -1, so no view shows it as
			// text.
			item.put("selected", String.valueOf(bookmarkItem.iSelect));
			listViewItems.add(item);
		}

		int nResID = R.layout.wordtranslist_item;

		Resources r = saveActivity.getResources();
		float dp = r.getDisplayMetrics().density;
		int iRowHeight = 0;
		int iSelectedBgResID = 0, iNormalBgResID = 0;
		float fHeightRatio = 1.0f;

		// Font size 1 selects the bigger layout, 2 the biggest, and any other value the default
		// one. The row height is the background dimension converted back to dp and truncated, and
		// the ratio divides a fixed value by it; for example, a 100 dp row gives 109 / 100 = 1.09
		// in the default case.
		switch (Utilities.m_iFontSize)
		{
			default:
				nResID = R.layout.wordtranslist_item;

				if (bInEditing)
				{
					iNormalBgResID = R.drawable.remove_bookmark_rowbkground;
					iSelectedBgResID = R.drawable.remove_bookmark_rowbkground_selected;
				}
				else
				{
					iNormalBgResID = R.drawable.bookmark_rowbkground;
					iSelectedBgResID = R.drawable.bookmark_rowbkground_selected;
				}
				iRowHeight = (int) (r.getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeight) / dp);	// the height is the bitmap height not the listview height.

				fHeightRatio = 109.0f / iRowHeight;
				break;

			case 1:
				nResID = R.layout.wordtranslist_item_bigger;

				if (bInEditing)
				{
					iNormalBgResID = R.drawable.remove_bookmark_rowbkground_bigger;
					iSelectedBgResID = R.drawable.remove_bookmark_rowbkground_selected_bigger;
				}
				else
				{
					iNormalBgResID = R.drawable.bookmark_rowbkground_bigger;
					iSelectedBgResID = R.drawable.bookmark_rowbkground_selected_bigger;
				}
				iRowHeight = (int) (r.getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBigger) / dp);	// the height is the bitmap height not the listview height.

				fHeightRatio = 116.0f / iRowHeight;
				break;

			case 2:
				nResID = R.layout.wordtranslist_item_biggest;

				if (bInEditing)
				{
					iNormalBgResID = R.drawable.remove_bookmark_rowbkground_biggest;
					iSelectedBgResID = R.drawable.remove_bookmark_rowbkground_selected_biggest;
				}
				else
				{
					iNormalBgResID = R.drawable.bookmark_rowbkground_biggest;
					iSelectedBgResID = R.drawable.bookmark_rowbkground_selected_biggest;
				}
				iRowHeight = (int) (r.getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBiggest) / dp);	// the height is the bitmap height not the listview height.

				fHeightRatio = 123.0f / iRowHeight;
				break;
		}

		int nBoxOffset = 0;
		Boolean bShowCheckBox = false;
		// Checkboxes and their 56 px right offset appear only in edit mode, because the adapter is
		// rebuilt on every mode switch.
		if (bInEditing)
		{
			bShowCheckBox = true;
			nBoxOffset = 56;		// for right offset
		}

		listItemAdapter2 = new SelectedAdapter2(saveActivity, listViewItems, nResID, new String[] { "original", "translation", "selected" }, new int[] { R.id.WordItem, R.id.TransItem, -1 }, Constants.kBookmarkViewWidth_Tablet, iRowHeight, 528, iNormalBgResID, iSelectedBgResID, fHeightRatio, bShowCheckBox, nBoxOffset);
		list_wordList.setAdapter(listItemAdapter2);

		if (arrayBookmarkItem.size() > 0)
		{
			labelEmptyContent.setVisibility(View.GONE);
			layoutListView.setVisibility(View.VISIBLE);
			// Resetting to row 0 is why switchEditMode saves and restores the first visible row
			// around this call.
			list_wordList.setSelection(0);
			list_wordList.setDividerHeight(0);
		}
		else
		{
			labelEmptyContent.setVisibility(View.VISIBLE);
			// INVISIBLE rather than GONE keeps the list's space in the layout while the empty
			// label shows.
			layoutListView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Fetches the clip for a voice ID into the single file "word_audio_file.mp3" and loads it into
	 * the player, so each call replaces the previous clip; returns its full path under
	 * Utilities.FILE_PATH.
	 */
	private String readAndSetVoiceFile(String audioID)
	{
		DataAccess dataAccess = new DataAccess(saveActivity);
		dataAccess.getVoiceData(audioID, "word_audio_file.mp3");
		Utilities.setVoiceFile(saveActivity, "word_audio_file.mp3", true);

		return Utilities.FILE_PATH + "word_audio_file.mp3";
	}

	private void stopAudioFunction(boolean bStopService)
	{
		// With no activity or window, such as after detaching, this returns before touching
		// handlers or audio.
		if (getActivity() == null) return;
		if (getActivity().getWindow() == null) return;

		if (mDelayedReadHandler != null)
		{
			// Cancelling and nulling the handler matters: the click handlers treat a non-null
			// mDelayedReadHandler as "still playing".
			mDelayedReadHandler.removeCallbacks(delayedRead);		// remove pending read callback
			mDelayedReadHandler = null;
		}

		if (bStopService)
		{
			if (Utilities.playMusicService != null)
			{
				Utilities.playMusicService.stopAllAudioActions();
			}
		}
		Utilities.stopAudio();

		m_nNextReadIndex = -1;
		if(btnReadAll != null)
			btnReadAll.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_read_all));

		// Undoes the keep-screen-on flag that doClickReadAll adds when reading starts.
		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Receives commands from the background service. "HighlighAndScrollToTable" uses its TableID
	 * string as a row index, where an empty string changes nothing and a non-numeric one makes
	 * parseInt throw, then highlights and saves that row. "OnCompletionListener" stops all audio,
	 * including the service.
	 */
	@Override
	public void passData(String sourceTag, String sourceAction, String command, String targetTag, Bundle data)
	{
		if(command.equals("HighlighAndScrollToTable"))
		{
			String sSubCategory = data.getString("WordID");
			String sTableIndex = data.getString("TableID");
			m_nNextReadIndex = data.getInt("ReadIndex");

			int nLength = targetTag.length();
			nLength = sSubCategory.length();

			if(sTableIndex.length() > 0)
			{
				int sel = Integer.parseInt(sTableIndex);
				setListSelection(sel);

				SharedPreferences.Editor editor = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putInt("LastBookmarkSelection", sel);
				editor.commit();
			}
		}

		if(command.equals("OnCompletionListener"))
		{
			stopAudioFunction(true);
		}
	}

	/**
	 * Chains foreground reading: when a clip ends, the row after m_iSelectedRow is loaded and
	 * played after 700 ms, or 500 ms when m_iReadSpeed is 1. At the last row it wraps to row 0
	 * only when looping is on, after 1500 ms or 1300 ms. For example, with 3 rows and row 2 done,
	 * looping plays row 0 and no looping stops. A row whose last field has fewer than five ";;"
	 * parts also ends the reading.
	 */
	private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener()
	{
		@Override
		public void onCompletion(MediaPlayer mp)
		{
			Boolean bJustStop = true;
			new Utilities();
			int nCurIndex = m_iSelectedRow;
			int nNext = 0;
			if (nCurIndex >= arrayBookmarkItem.size() - 1)
			{
				if (m_bPlayLoop)
				{
					BookmarkItem bookmarkItem = arrayBookmarkItem.get(0);

					String sData = bookmarkItem.sData;
					String[] arrayData = OtekLib.OtekStringSplit(sData, "^");
					int nLastIndex = arrayData.length - 1;
					String sLastData = arrayData[nLastIndex];

					String[] arrayTemp = OtekLib.OtekStringSplit(sLastData, ";;");
					int iLen = arrayTemp.length;
					if(iLen > 4)
					{
						String sVoiceID = arrayTemp[4];
						String filePath = readAndSetVoiceFile(sVoiceID);
						long nDelay = 1500;
						if(Utilities.m_iReadSpeed == 1)
						{
							nDelay = 1300;
						}
						if(mDelayedReadHandler != null)
						{
							mDelayedReadHandler.removeCallbacks(delayedRead);		// remove pending read callback
							mDelayedReadHandler = null;
						}
						mDelayedReadHandler = new Handler();
						mDelayedReadHandler.postDelayed(delayedRead, nDelay);
						// nNext is still 0 here, so the highlight returns to the first row.
						setListSelection(nNext);
						bJustStop = false;
					}
				}
			}
			else
			{
				nNext = nCurIndex + 1;
				BookmarkItem bookmarkItem = arrayBookmarkItem.get(nNext);

				String sData = bookmarkItem.sData;
				String[] arrayData = OtekLib.OtekStringSplit(sData, "^");
				int nLastIndex = arrayData.length - 1;
				String sLastData = arrayData[nLastIndex];

				String[] arrayTemp = OtekLib.OtekStringSplit(sLastData, ";;");
				int iLen = arrayTemp.length;
				if(iLen > 4)
				{
					String sVoiceID = arrayTemp[4];
					String filePath = readAndSetVoiceFile(sVoiceID);
					long nDelay = 700;
					if(Utilities.m_iReadSpeed == 1)
					{
						nDelay = 500;
					}
					if(mDelayedReadHandler != null)
					{
						mDelayedReadHandler.removeCallbacks(delayedRead);		// remove pending read callback
						mDelayedReadHandler = null;
					}
					mDelayedReadHandler = new Handler();
					mDelayedReadHandler.postDelayed(delayedRead, nDelay);
					setListSelection(nNext);
					bJustStop = false;
				}
			}

			// The row now playing is saved, so reopening the dialog restores the place reached in
			// the reading.
			if (!bJustStop)
			{
				SharedPreferences.Editor editor = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
				editor.putInt("LastBookmarkSelection", nNext);
				editor.commit();
			}
			else		// nothing more to play
			{
				stopAudioFunction(true);
			}
		}
	};

	/**
	 * Non-null only while a read is scheduled; each path that schedules one cancels and replaces
	 * the old handler, so at most one delayedRead is pending from it.
	 */
	private Handler mDelayedReadHandler = null;
	/**
	 * Clears the handler before playing, sets finishPlaying as the completion listener on each
	 * run, and plays whatever clip readAndSetVoiceFile last loaded.
	 */
	private Runnable delayedRead = new Runnable()
	{
		public void run()
		{
			if(mDelayedReadHandler != null)
			{
				mDelayedReadHandler.removeCallbacks(delayedRead);		// remove pending read callback
				mDelayedReadHandler = null;
			}
			Utilities.setAudioCompletionListener(finishPlaying);
			Utilities.playAudio();
		}
	};

	/**
	 * If any audio is active (the service, the foreground player or a pending read), a tap stops
	 * it and restarts reading from the tapped row; once stopped, doClickReadAll finds nothing
	 * playing and starts. Otherwise an edit-mode tap toggles the row's flag and recounts the
	 * flagged rows, and a normal tap highlights the row and returns it to the caller.
	 */
	private AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener()
	{
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			boolean bIsPlaying = false;
			if(Utilities.m_bBackgroundPlay) {
				bIsPlaying = Utilities.playMusicService.isPlaying();
			}

			if(!bIsPlaying)
			{
				bIsPlaying = Utilities.IsPlayingAudio() ? true : false;
				if(!bIsPlaying) {
					bIsPlaying = (mDelayedReadHandler != null) ? true : false;
				}
			}

			if(bIsPlaying)
			{
				stopAudioFunction(true);
				m_iSelectedRow = position;
				listItemAdapter2.setSelectedPosition(position);
				doClickReadAll();
				return;
			}

			int nSize = arrayBookmarkItem.size();
			if (bInEditing)
			{
				BookmarkItem bookmarkItem = arrayBookmarkItem.get(position);

				if (bookmarkItem.iSelect == 0)
				{
					listItemAdapter2.setSelectedPosition(position, true);
					bookmarkItem.iSelect = 1;
				}
				else
				{
					listItemAdapter2.setSelectedPosition(position, false);
					bookmarkItem.iSelect = 0;
				}

				// refresh remove button
				int nSelectedRowCnt = 0;
				// The count is redone over the whole list on each tap rather than adjusted by one.
				for (int i = 0; i < nSize; i++)
				{
					BookmarkItem tempItem = arrayBookmarkItem.get(i);
					if (tempItem.iSelect == 1)
					{
						nSelectedRowCnt++;
					}
				}

				String  label = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), nSelectedRowCnt);
				btnRemove.setText(label);

				if (nSelectedRowCnt > 0)
				{
					btnRemove.setEnabled(true);
				}
				else
				{
					btnRemove.setEnabled(false);
				}
			}
			else
			{
				m_iSelectedRow = position;
				listItemAdapter2.setSelectedPosition(position);

				ReturnToCallerRunnable runnable = new ReturnToCallerRunnable(position);
				// Delayed by 100 ms, so the highlight is applied before the item is sent and the
				// dialog closes.
				new Handler().postDelayed(runnable, 100);
			}
		}
	};

	/**
	 * Sends the tapped item's location to the caller. sPrimaryKey "5^12^3" gives sub category 5,
	 * scroll index 12 and sub index 3; sData "2^x^1^..." gives type 1 and looks up
	 * m_arrayCategory.get(2) for the main category id. The sub-sub index is always 0, and sData
	 * field 1 is parsed but not used.
	 */
	class ReturnToCallerRunnable implements Runnable
	{
		private int iRowIndex;

		public ReturnToCallerRunnable(int iRow)
		{
			iRowIndex = iRow;
		}

		public void run()
		{
			// A second quick tap finds the dialog closed by the first one and sends nothing.
			if (getDialog() == null || !getDialog().isShowing())
				return;
			BookmarkItem bookmarkItem = arrayBookmarkItem.get(iRowIndex);

			String sPrimaryKey = bookmarkItem.sPrimaryKey;
			String[] arr = OtekLib.OtekStringSplit(sPrimaryKey, "^");
			int nCategory = Integer.parseInt(arr[0]);
			int nIndexForScroll = Integer.parseInt(arr[1]);
			int nSubIndexForScroll = Integer.parseInt(arr[2]);

			String sData = bookmarkItem.sData;
			arr = OtekLib.OtekStringSplit(sData, "^");
			int nMainCategory = Integer.parseInt(arr[0]);
			Integer.parseInt(arr[1]);
			int nType = Integer.parseInt(arr[2]);
			int nSubSubIndexForScroll = 0;

			int nCategoryID = Utilities.m_arrayCategory.get(nMainCategory).m_iCategoryID;

			if (resultReceiver != null)
			{
				Bundle b = new Bundle();
				b.putInt("PresetMainCategory", nCategoryID);
				b.putInt("PresetSubCategory", nCategory);
				b.putInt("PresetType", nType);
				b.putInt("PresetIndexForScroll", nIndexForScroll);
				b.putInt("PresetSubIndexForScroll", nSubIndexForScroll);
				b.putInt("PresetSubSubIndexForScroll", nSubSubIndexForScroll);

				resultReceiver.send(1, b);
			}

			// save last item
			SharedPreferences.Editor editor = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
			// Saves m_iSelectedRow, which the tap set to this row, so the next open re-highlights
			// it.
			editor.putInt("LastBookmarkSelection", m_iSelectedRow);
			editor.commit();

			getDialog().dismiss();
		}
	}

	private View.OnClickListener clickBack = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			getDialog().dismiss();
		}
	};

	private View.OnClickListener clickEdit = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switchEditMode();
		}
	};

	private View.OnClickListener clickReadAll = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			doClickReadAll();
		}
	};

	private View.OnClickListener clickPlayLoop = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Foreground reading checks m_bPlayLoop only when it reaches the last row, so a toggle
			// takes effect at the next wrap; the service gets the new value at once.
			if (m_bPlayLoop)
			{
				btnPlayLoop.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_unloop_status));
				m_bPlayLoop = false;
			}
			else
			{
				m_bPlayLoop = true;
				btnPlayLoop.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_loop_status));
			}

			if(Utilities.m_bBackgroundPlay && (null != Utilities.playMusicService))
			{
				Utilities.playMusicService.setPlayLoop(m_bPlayLoop);
			}
		}
	};

	private View.OnClickListener clickCloseToolbar = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			switchEditMode();
		}
	};

	private View.OnClickListener clickSelectAll = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Flags every item in the model and in the adapter together, so the count equals the
			// list size; an empty list leaves Remove disabled.
			int nSize = arrayBookmarkItem.size();
			int[] wSelected = new int[nSize];
			for (int i = 0; i < nSize; i++)
			{
				BookmarkItem bookmarkItem = arrayBookmarkItem.get(i);
				bookmarkItem.iSelect = 1;
				wSelected[i] = 1;
			}

			listItemAdapter2.setSelections(wSelected);

			String  label = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), nSize);
			btnRemove.setText(label);

			if (nSize > 0)
			{
				btnRemove.setEnabled(true);
			}
			else
			{
				btnRemove.setEnabled(false);
			}
		}
	};

	private View.OnClickListener clickUnselect = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			clearSelection();

			String  label = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
			btnRemove.setText(label);
			btnRemove.setEnabled(false);
		}
	};

	private View.OnClickListener clickRemove = new View.OnClickListener()
	{
		public void onClick(View v)
		{
			// Asks for confirmation; the same listener serves both buttons, and only the positive
			// one deletes.
			AlertDialog.Builder builder = new AlertDialog.Builder(saveActivity);
			builder.setTitle("");
			builder.setMessage(saveActivity.getResources().getString(R.string.suretodeleteselected));

			DialogInterface.OnClickListener dialogListener = new DialogInterface.OnClickListener()
			{
				public void onClick(DialogInterface dlg, int result)
				{
					if(result == AlertDialog.BUTTON_POSITIVE)
					{
						UserDataAccess userDataAccess = new UserDataAccess(saveActivity);

						int nSize = arrayBookmarkItem.size();
						// Removing in place shifts later items down, so i and nSize step back to
						// check the item now at i. For example, flags [1,1,0] remove index 0,
						// recheck index 0 (the former row 1) and remove it, then keep the last
						// item.
						for (int i = 0; i < nSize; i++)
						{
							BookmarkItem bookmarkItem = arrayBookmarkItem.get(i);
							if (bookmarkItem.iSelect == 1)
							{
								userDataAccess.removeItemFromBookmark(bookmarkItem.sPrimaryKey);

								arrayBookmarkItem.remove(i);
								i--;
								nSize--;
							}
						}

						// Rebuilds the adapter so its rows match the shortened list again.
						setListContent();

						String label = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
						btnRemove.setText(label);
						btnRemove.setEnabled(false);

						if (arrayBookmarkItem.size() <= 0)
						{
							// When no items remain, this leaves edit mode; bInEditing is still
							// true here, so switchEditMode takes the normal-mode branch.
							switchEditMode();
						}

						// Indexes have shifted after deletion, so both the in-memory and the saved
						// selection are cleared.
						m_iSelectedRow = -1;

						// also clear saved row
						SharedPreferences.Editor editor = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
						editor.remove("LastBookmarkSelection");
						editor.commit();

						m_bBookmarkChanged = true;
					}
				}
			};

			builder.setPositiveButton(saveActivity.getResources().getString(R.string.ok), dialogListener);
			builder.setNegativeButton(saveActivity.getResources().getString(R.string.cancel), dialogListener);
			builder.show();
		}
	};

	/**
	 * Toggles reading: if anything is playing or pending, it stops everything and returns.
	 * Otherwise it starts at m_iSelectedRow, or row 0 when that is out of range, and returns early
	 * for an empty list or a start row without a voice ID, which leaves the button unchanged.
	 * Background play hands the whole playlist to the service, while foreground play loads one
	 * clip and posts delayedRead after 500 ms.
	 */
	private void doClickReadAll()
	{
		if (bInEditing)
		{
			// switchEditMode also calls stopAudioFunction, so the check below starts from a
			// stopped state.
			switchEditMode();
		}

		boolean bIsPlaying = false;
		if(Utilities.m_bBackgroundPlay) {
			bIsPlaying = Utilities.playMusicService.isPlaying();
		}

		if(!bIsPlaying)
		{
			bIsPlaying = Utilities.IsPlayingAudio() ? true : false;
			if(!bIsPlaying) {
				bIsPlaying = (mDelayedReadHandler != null) ? true : false;
			}
		}

		if(bIsPlaying)
		{
			stopAudioFunction(true);
			return;
		}

		if (arrayBookmarkItem.size() <= 0)
		{
			return;
		}

		int nCurIndex = m_iSelectedRow;
		if (nCurIndex < 0 || nCurIndex >= arrayBookmarkItem.size())
		{
			m_iSelectedRow = 0;		// reset index to first row
		}
		BookmarkItem bookmarkItem = arrayBookmarkItem.get(m_iSelectedRow);

		String sData = bookmarkItem.sData;
		String[] arrayData = OtekLib.OtekStringSplit(sData, "^");
		int nLastIndex = arrayData.length - 1;
		String sLastData = arrayData[nLastIndex];

		String[] arrayTemp = OtekLib.OtekStringSplit(sLastData, ";;");
		int iLen = arrayTemp.length;
		// At least five ";;" fields are required: index 4 is the voice ID.
		if(iLen < 5)
		{
			return;
		}

		String sVoiceID = arrayTemp[4];

		if(Utilities.m_bBackgroundPlay) {
			List<String> fileList = new ArrayList<>();
			int nStartIndex = 0;
			for(int k=0 ; k<arrayBookmarkItem.size() ; k++) {
				BookmarkItem item = arrayBookmarkItem.get(k);
				String[] tempStr = OtekLib.OtekStringSplit(item.sData, "^");
				int tempLastIndex = tempStr.length - 1;
				String tempLastData = tempStr[tempLastIndex];

				String[] temp = OtekLib.OtekStringSplit(tempLastData, ";;");
				// A row without a voice ID (fewer than five ";;" parts) is left out, as the
				// foreground reading stops at it.
				if(temp.length < 5)
					continue;
				// nStartIndex is a position in the filtered playlist, not a row index: with rows 0
				// to 2, where row 1 has no voice and row 2 is selected, the list is "a^^0","c^^2"
				// and the start is 1.
				if(k == m_iSelectedRow)
					nStartIndex = fileList.size();
				// Each entry is the voice ID at index 4 followed by "^^" and the row index. For
				// example, voice "abc" at row 2 gives "abc^^2".
				String fn = String.format("%s^^%d", temp[4], k);
				fileList.add(fn);
			}

			// The service receives this fragment as its listener, which is how passData gets its
			// row and completion commands.
			Utilities.playMusicService.setArrayList(new ArrayList<String>(fileList), 0, nStartIndex, m_bPlayLoop, 0, this);
		}
		else {
			String filePath = readAndSetVoiceFile(sVoiceID);
			if (mDelayedReadHandler != null) {
				mDelayedReadHandler.removeCallbacks(delayedRead);        // remove pending read callback
				mDelayedReadHandler = null;
			}
			mDelayedReadHandler = new Handler();
			mDelayedReadHandler.postDelayed(delayedRead, 500);
		}

		setListSelection(m_iSelectedRow);

		btnReadAll.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_stop_read));

		// Keeps the screen on while reading; stopAudioFunction clears the flag again.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}

	/**
	 * Clears every flag in both the model and the adapter, so the counts and the checkboxes stay
	 * in step.
	 */
	private void clearSelection()
	{
		int nSize = arrayBookmarkItem.size();
		int[] wSelected = new int[nSize];
		for (int i = 0; i < nSize; i++)
		{
			BookmarkItem bookmarkItem = arrayBookmarkItem.get(i);
			bookmarkItem.iSelect = 0;
			wSelected[i] = 0;
		}

		listItemAdapter2.setSelections(wSelected);
	}

	/**
	 * Returns to normal mode: it clears the flags, hides the toolbar, switches to single choice
	 * and resets the Remove label to 0. The list itself is rebuilt by the caller.
	 */
	private void SetNormalState()
	{
		int nSize = arrayBookmarkItem.size();
		Integer nValue = 0;
		for (int i = 0; i < nSize; i++)
		{
			BookmarkItem bookmarkItem = arrayBookmarkItem.get(i);
			bookmarkItem.iSelect = nValue;
		}

		layoutActionToolbar.setVisibility(View.GONE);
		list_wordList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		bInEditing = false;

		{
			String  label = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), nValue);
			btnRemove.setText(label);
			btnEdit.setText(saveActivity.getResources().getString(R.string.EditKey));
		}
	}

	/**
	 * Does not clear the flags itself; switchEditMode calls clearSelection just before it.
	 */
	private void SetEditState()
	{
		layoutActionToolbar.setVisibility(View.VISIBLE);
		list_wordList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		bInEditing = true;

		{
			btnEdit.setText(saveActivity.getResources().getString(R.string.DoneKey));
		}
	}

	/**
	 * Stops all audio, including the service, then flips the mode. The state setters must run
	 * before setListContent, because that method picks backgrounds and checkboxes from bInEditing.
	 */
	private void switchEditMode()
	{
		stopAudioFunction(true);

		// This holds the first visible row. It is captured before setListContent
		// replaces the adapter, which resets the list to row 0, and it is restored afterwards so
		// the user keeps their place.
		int nFirstVisible = list_wordList.getFirstVisiblePosition();
		if (bInEditing)
		{
			m_iSelectedRow = -1;
			// Leaving edit mode also drops the highlighted row, so reading restarts from row 0
			// afterwards.
			listItemAdapter2.setSelectedPosition(-1);

			SetNormalState();
		}
		else
		{
			clearSelection();

			SetEditState();
		}

		setListContent();

		list_wordList.setSelection(nFirstVisible);
	}
}
