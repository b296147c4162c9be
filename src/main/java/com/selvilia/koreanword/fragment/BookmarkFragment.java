/*
 * Shows the user's saved bookmarks as a list of original and translated text and lets the user
 * open a row's lesson, read every row's audio in order, or switch to an edit mode to tick rows and
 * delete them. Rows are read from the user database into arrayBookmarkItem, and setListContent
 * rebuilds a SelectedAdapter2 from that list whenever it or the edit mode changes. Audio plays
 * either in the foreground, where finishPlaying queues the next row through mDelayedReadHandler,
 * or through the background music service from a playlist. m_iSelectedRow is the current row, and
 * it is saved in the "AppPrefsFile" preferences together with the first visible row so a later
 * view can restore them. onAttach must store the context in saveActivity before onCreateView and
 * the click handlers use it.
 */
package com.selvilia.koreanword.fragment;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.selvilia.koreanword.DataAccess;
import com.selvilia.koreanword.R;
import com.selvilia.koreanword.UserDataAccess;
import com.selvilia.koreanword.Utilities;
import com.selvilia.koreanword.data.BookmarkItem;
import com.selvilia.koreanword.data.ContentCategory;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.list.SelectedAdapter2;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class BookmarkFragment  extends Fragment implements DataPassListener {
	// the fragment initialization parameters
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private final String kIndicatorColumnWidth = "8";
	private final String kBottomTemplateImageWidth = "40";
	private final int kMaxConversationPictureHeight = 130;
	private final int kSentenceCountToAddTopBottomLink = 15;
	
	Button btnEdit, btnReadAll, btnPlayLoop, btnSelectAll, btnUnselect, btnRemove, btnCloseToolbar;

	ListView list_wordList;
	RelativeLayout layoutNavigationBar, layoutActionToolbar;
	LinearLayout layoutListView;
	
	TextView labelEmptyContent;


	/**
	 * Bookmark rows in display order. sPrimaryKey splits on "^" into sub category, LG and index
	 * IDs. sData splits on "^" into category, main ID and lesson type, and its last field splits
	 * on ";;" into parts whose part 4 is the voice ID. iSelect is 1 for a row ticked in edit mode
	 * and 0 otherwise.
	 */
	List<BookmarkItem> arrayBookmarkItem = new ArrayList<BookmarkItem>();

	/**
	 * Set in onAttach; used as the Context for resources and preferences, and cast to
	 * DataPassListener when a row is opened.
	 */
	Context saveActivity = null;
	
	int m_iCurMainCategory = 0, m_iCurMainCatIndex = 0, m_iCurLessonType = 0;
	int m_iWebContentHeight, m_iMainLayoutWidth, m_iLastScrollPosition;

	private String mParam1;
	private String mParam2;

	HorizontalScrollView scrollViewButton;
	
	boolean m_bReadingAll;
	/**
	 * Toggled by clickPlayLoop and read again at every clip end, so a change affects foreground
	 * reading as soon as the current row finishes.
	 */
	boolean m_bPlayLoop;
	int m_iCurSentIndex = 0, m_nNextReadIndex = -1;
	/**
	 * Index of the current row, or -1 for none; persisted under "LastBookmarkSelection".
	 * setListSelection updates it, which is how finishPlaying knows which row comes next.
	 */
	int m_iSelectedRow = -1;
	boolean bInEditing = false;
	/**
	 * Non-null while a delayed read is queued. The click handlers treat it as "busy" along with
	 * IsPlayingAudio, and every new post first removes the old callbacks so that at most one read
	 * is pending.
	 */
	private Handler mDelayedReadHandler = null;
	
	/**
	 * Rebuilt by setListContent on every reload, so any selection set on it must be reapplied
	 * after a rebuild.
	 */
	SelectedAdapter2 listItemAdapter2;
	ArrayList<Map<String, String>> listViewItems;

	/**
	 * Highlights m_iSelectedRow once a scroll has had time to finish; setListSelection posts it
	 * after a scroll, and a -1 row is skipped.
	 */
	private Runnable delayedSelectLesson = new Runnable() {

		public void run() {
			if (m_iSelectedRow >= 0)
				listItemAdapter2.setSelectedPosition(m_iSelectedRow);
		}
	};

	/**
	 * Posted by onCreateView 500 ms after the view is built, so the saved selection is applied
	 * once the list has children to measure.
	 */
	private Runnable delayedSetListSelection = new Runnable() {
		@Override
		public void run() {
			setListSelection(m_iSelectedRow);
		}
	};


	// ///////////////////////////////////////////
	// Click handlers

	private AdapterView.OnItemClickListener didSelectRowAtIndexPath = new AdapterView.OnItemClickListener() {

		// Acts in one of three ways. If anything is playing or queued, it stops the audio,
		// highlights the tapped row and calls doClickReadAll, so reading restarts from that row.
		// In normal mode it opens the row's lesson. In edit mode it toggles the row's tick and
		// updates the Remove button.
		public void onItemClick(AdapterView<?> parent, View view, int position,
								long id) {
			boolean bHasBackgroundPlay = false;

			if (Utilities.m_bBackgroundPlay)
				bHasBackgroundPlay = Utilities.playMusicService.isPlaying();

			if (bHasBackgroundPlay
					|| Utilities.IsPlayingAudio()
					|| mDelayedReadHandler != null) {
				stopAudioFunction(true);

				m_iSelectedRow = position;
				listItemAdapter2.setSelectedPosition(position); 

				doClickReadAll();
				return;
			}

			int nRows = arrayBookmarkItem.size();

			if (!bInEditing) {
				m_iSelectedRow = position;
				listItemAdapter2.setSelectedPosition(position);

				BookmarkItem item = arrayBookmarkItem.get(position);
				// get sub category, LG and index IDs from primary key
				String[] arrayParam = OtekLib.OtekStringSplit(item.sPrimaryKey,
						"^");
				// A key with fewer than three "^" parts throws ArrayIndexOutOfBoundsException, and
				// a part that is not a number throws NumberFormatException; the same applies to
				// sData below.
				int iSubCategoryID = Integer.parseInt(arrayParam[0]);
				int iLGID = Integer.parseInt(arrayParam[1]);
				int iIndexID = Integer.parseInt(arrayParam[2]);

				arrayParam = OtekLib.OtekStringSplit(item.sData, "^");
				int iCategoryID = Integer.parseInt(arrayParam[0]);
				int iMainID = Integer.parseInt(arrayParam[1]);
				int iLessonType = Integer.parseInt(arrayParam[2]);

				// The category is looked up by the first sData field, and its m_iCategoryID, not
				// the looked-up ID itself, becomes the preset main category.
				ContentCategory item_cat = Utilities.m_arrayCategory
						.get(iCategoryID);

				m_iSelectedRow = position;
				// The Utilities presets are filled in before passData so they are already set when
				// the host activity handles SHOW_LESSON_CONTENT.
				Utilities.m_iPresetMainCategory = item_cat.m_iCategoryID;
				Utilities.m_iPresetSubCategory = iSubCategoryID;
				Utilities.m_iPresetType = iLessonType;
				Utilities.m_iPresetIndexForScroll = iLGID;
				Utilities.m_iPresetSubIndexForScroll = iIndexID;
				Utilities.m_iPresetSubSubIndexForScroll = 0;

				SharedPreferences appSettings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = appSettings.edit();
				// commit() writes synchronously, so the selection is saved before the screen
				// changes.
				editor.putInt("LastBookmarkSelection", m_iSelectedRow);
				editor.commit();

				((DataPassListener) saveActivity).passData("ContentTableFragment", "", 
						"SHOW_LESSON_CONTENT", String.valueOf(position), null);
			} else {
				BookmarkItem item = arrayBookmarkItem.get(position);

				if (item.iSelect == 0) {
					listItemAdapter2.setSelectedPosition(position, true);
					item.iSelect = 1;
				} else {
					listItemAdapter2.setSelectedPosition(position, false);
					item.iSelect = 0;
				}

				// count selected rows and set Remove button title
				int nCount = 0;
				// The ticked count is recomputed over the whole list instead of being tracked. For
				// example, ticking a second row out of five gives the title "Remove (2)" and
				// enables the button.
				for(int i=0; i < nRows; i++)
				{
					item = arrayBookmarkItem.get(i);
					if(item.iSelect == 1)
						nCount ++;
				}

				// set UI status on action toolbar
				String sRemoveTitle = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), nCount);
				btnRemove.setText(sRemoveTitle);

				if (nCount > 0)
				{
					btnRemove.setEnabled(true);
				}
				else
					btnRemove.setEnabled(false);
			}
		}
	};

	/**
	 * Runs when a clip ends and queues the next row's clip. After the last row, if looping is on,
	 * the next clip is row 0's, with a delay of 1300 ms for speed 1 and 1500 ms otherwise. With
	 * rows left, the next clip is row m_iSelectedRow + 1's, with a delay of 500 ms for speed 1 and
	 * 700 ms otherwise. For example, at row 4 of 5 with looping on and speed 0, row 0 plays after
	 * 1500 ms. A target row without a voice ID, or the end of the list with looping off, stops
	 * reading.
	 */
	private MediaPlayer.OnCompletionListener finishPlaying = new MediaPlayer.OnCompletionListener() {
		public void onCompletion(MediaPlayer player) {
			int iSpeedType = Utilities.m_iReadSpeed;
			long delay = 1500;
			boolean bDoStopPlay = false;
			Utilities utils = new Utilities();

			int nNewVisibleIndex = -1;

			// This is true on the last row, and also when m_iSelectedRow has run past the list.
			if (m_iSelectedRow >= arrayBookmarkItem.size() - 1) {
				if (m_bPlayLoop) {
					String[] arraySplit = OtekLib.OtekStringSplit(
							arrayBookmarkItem.get(0).sData, "^");
					String sLastItem = arraySplit[arraySplit.length - 1];
					arraySplit = OtekLib.OtekStringSplit(sLastItem, ";;");
					// Fewer than five ";;" parts means the row has no voice ID at part 4.
					if (arraySplit.length > 4) {
						String sVoiceFile = arraySplit[4];
						readAndSetVoiceFile(sVoiceFile);

						if (iSpeedType == 1)
							delay = 1300;
						else if (iSpeedType == 2)
							delay = 1500;

						// Any pending read is cancelled first, so only the newly prepared clip is
						// played.
						if (mDelayedReadHandler != null) {
							mDelayedReadHandler
									.removeCallbacks(delayedRead);
							mDelayedReadHandler = null;
						}

						mDelayedReadHandler = new Handler();
						mDelayedReadHandler.postDelayed(
								delayedRead, delay);

						// Besides scrolling, this sets m_iSelectedRow to 0, so the next completion
						// continues from row 1.
						setListSelection(0);

						nNewVisibleIndex = 0;
					} else
						bDoStopPlay = true;
				} else {
					bDoStopPlay = true;
				}
			} else {
				int nNextRow = m_iSelectedRow + 1;
				BookmarkItem nextItem = arrayBookmarkItem
						.get(nNextRow);
				String[] arraySplit = OtekLib.OtekStringSplit(
						nextItem.sData, "^");
				String sLastItem = arraySplit[arraySplit.length - 1];
				arraySplit = OtekLib.OtekStringSplit(sLastItem, ";;");
				if (arraySplit.length > 4) {
					String sVoiceFile = arraySplit[4];
					readAndSetVoiceFile(sVoiceFile);

					if (iSpeedType == 1)
						delay = 500;
					else
						delay = 700;

					if (mDelayedReadHandler != null) {
						mDelayedReadHandler.removeCallbacks(delayedRead);
						mDelayedReadHandler = null;
					}

					mDelayedReadHandler = new Handler();
					mDelayedReadHandler.postDelayed(delayedRead, delay);

					// This moves m_iSelectedRow forward; without it the same next row would be
					// chosen again at every completion.
					setListSelection(nNextRow);
					nNewVisibleIndex = nNextRow;
				} else
					bDoStopPlay = true;
			}

			// The saved index is updated only when another clip was queued; otherwise reading
			// stops, which also resets the Read All icon.
			if (!bDoStopPlay) {
				// if successfully started new audio cell, set new selected row
				// index on sharedPrefferenc data
				SharedPreferences appSettings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = appSettings.edit();
				editor.putInt("LastBookmarkSelection", nNewVisibleIndex);
				editor.commit();
			}
			else {
				stopAudioFunction(true);
			}
		}	
	};

	/**
	 * The handler reference is cleared before playing, so during playback the busy checks rely on
	 * IsPlayingAudio alone. The completion listener is registered again before each play so that
	 * finishPlaying keeps the chain going.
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

	private View.OnClickListener clickEdit = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			 switchEditMode();
		}
	};

	private View.OnClickListener clickReadAll = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			doClickReadAll();
		}
	};	
	

	private View.OnClickListener clickPlayLoop = new View.OnClickListener() {
		public void onClick(View v) {
			if(m_bPlayLoop)
			{// this status is set PlayLoop Off, set background for switch
				btnPlayLoop.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_unloop_status));
				m_bPlayLoop = false;
			}
			else              {// this status is set PlayLoop On, set background for switch
				m_bPlayLoop = true;
				btnPlayLoop.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_loop_status));
			}

			// When the background service is in use, it gets the new loop setting as well.
			if (Utilities.m_bBackgroundPlay && Utilities.playMusicService != null) {
				Utilities.playMusicService.setPlayLoop(m_bPlayLoop);
			}
		}
	};	

	private View.OnClickListener clickCloseToolbar = new View.OnClickListener() {
		public void onClick(View v) {
			switchEditMode();
		}
	};	
	
	/**
	 * Ticks every row in both the model and the adapter and titles Remove with the full row count;
	 * with an empty list the button stays disabled.
	 */
	private View.OnClickListener clickSelectAll = new View.OnClickListener() {
		public void onClick(View v) {
			int nRows = arrayBookmarkItem.size();

			int[] arraySelect = new int[nRows];

			for (int i=0;i<nRows; i++) {
				(arrayBookmarkItem.get(i)).iSelect = 1;
				arraySelect[i] = 1;
			}


			listItemAdapter2.setSelections(arraySelect);

			// set UI status on action toolbar
			String sRemoveTitle = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), nRows);
			btnRemove.setText(sRemoveTitle);

			if (nRows > 0)
			{
				btnRemove.setEnabled(true);
			}
			else
				btnRemove.setEnabled(false);
		}
	};	

	private View.OnClickListener clickUnselect = new View.OnClickListener() {
		public void onClick(View v) {
			// Clears the ticks on the items and in the adapter, then resets Remove to a count of 0
			// and disables it.
			clearSelection();

			String sRemoveTitle = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
			btnRemove.setText(sRemoveTitle);	
			btnRemove.setEnabled(false);
		}
	};		

	/**
	 * Asks for confirmation and then deletes every ticked row from the user database and from
	 * arrayBookmarkItem. OK and Cancel share one handler, which acts only on BUTTON_POSITIVE.
	 */
	private View.OnClickListener clickRemove = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder alert = new AlertDialog.Builder(
					saveActivity);

			alert.setTitle("");
			alert.setMessage(saveActivity.getResources()
					.getString(R.string.suretodeleteselected));

			DialogInterface.OnClickListener confirmHandler = new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog,
						int whichButton) {
					// User clicked OK so remove the selected items
					if (whichButton == DialogInterface.BUTTON_POSITIVE) {
						UserDataAccess userDB = new UserDataAccess(
								saveActivity);
						int nItems = arrayBookmarkItem.size();

						// Removing index i shifts the later rows down by one, so i is stepped back
						// to revisit the same index and nItems is reduced to match the list size.
						// For example, with rows 1 and 2 ticked out of 4, row 1 is removed, index
						// 1 is checked again and now holds the old row 2, which is removed too.
						for (int i=0;i<nItems; i++) {
							BookmarkItem item = arrayBookmarkItem.get(i);

							if (item.iSelect == 1) {
								userDB.removeItemFromBookmark(item.sPrimaryKey);
								arrayBookmarkItem.remove(i);
								i--;
								nItems--;
							}
						}

						// reload the list
						setListContent();

						String sRemoveTitle = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
						btnRemove.setText(sRemoveTitle);	
						btnRemove.setEnabled(false);
						
						// switch back to normal state
						if (arrayBookmarkItem.size() <= 0) {
							switchEditMode();
						}

						// The saved selection is dropped because removal shifts row indices, so an
						// old index could point at a different bookmark.
						m_iSelectedRow = -1;
						SharedPreferences appSettings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
						SharedPreferences.Editor editor = appSettings.edit();
						editor.remove("LastBookmarkSelection");
						editor.commit();
					}
				}
			};

			alert.setPositiveButton(saveActivity.getResources()
					.getString(R.string.ok), confirmHandler);
			alert.setNegativeButton(saveActivity.getResources()
					.getString(R.string.cancel), confirmHandler);
			alert.show();
		}
	};	

	/**
	 * Use this factory method to create a new instance of
	 * this fragment using the provided parameters.
	 *
	 * @param param1 Parameter 1.
	 * @param param2 Parameter 2.
	 * @return A new instance of fragment BookmarkFragment.
	 */
	public static BookmarkFragment newInstance(String param1, String param2) {
		BookmarkFragment fragment = new BookmarkFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);

		return fragment;
	}

	public BookmarkFragment() {
		// Required empty public constructor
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
	public void onAttach(Context context)
	{
		super.onAttach(context);
		// Every later use of saveActivity relies on this running before onCreateView.
		saveActivity = context;
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
							 Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_bookmark, container, false);
		// The screen width in dp becomes m_iMainLayoutWidth, which setListContent uses to compute
		// row widths.
		Point mainSize = OtekLib.getScreenSizeInDp(saveActivity);
		float fDensity =  saveActivity.getResources().getDisplayMetrics().density;
		OtekLib otekLib = new OtekLib(getActivity());

		int iBottomHeight = Utilities.m_iStatusBarInDp;
		int iTabHeight = Utilities.m_iTabHeightInDp;
		int iUpperBarHeight = 0;
		Point newWebSize = new Point();
		newWebSize.x = mainSize.x;
		newWebSize.y = mainSize.y - iTabHeight - iUpperBarHeight - iBottomHeight;

		LinearLayout layoutMain = (LinearLayout) rootView.findViewById(R.id.layoutBackground);
		LinearLayout.LayoutParams mainLayoutParam = (LinearLayout.LayoutParams) layoutMain.getLayoutParams();

		m_iMainLayoutWidth = newWebSize.x;

		// The views must be found before listeners are attached and before loadBookmarkContent
		// fills the list and sets its visibility.
		findViews(rootView);
		setListeners();

		// The navigation bar takes the width from the background layout's params.
		layoutNavigationBar.getLayoutParams().width = mainLayoutParam.width;

		loadBookmarkContent();

		String sRemoveTitle = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
		btnRemove.setText(sRemoveTitle);

		SharedPreferences appSettings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
		// This is -1 when nothing was saved or after a removal cleared it. A saved selection takes
		// priority over restoring the scroll position.
		m_iSelectedRow = appSettings.getInt("LastBookmarkSelection", -1);

		if(m_iSelectedRow != -1)
		{
			Handler handler = new Handler();
			handler.postDelayed(delayedSetListSelection, 500);
		}
		else {
			// restore the last first visible row
			if(arrayBookmarkItem.size() > 0) {
				int iFirstRow = appSettings.getInt("LastBookmarkFirstVisibleRow", -1);
				if(iFirstRow != -1) {
					// The scroll is posted after 500 ms so the list has its adapter data laid out
					// first.
					ScrollToItemRunnable scrollRunnable = new ScrollToItemRunnable(iFirstRow);
					Handler handler = new Handler();
					handler.postDelayed(scrollRunnable, 500);
				}
			}
		}

		return rootView;
	}

	private void findViews(View rootView) {
		btnEdit =  (Button) rootView.findViewById(R.id.btnEdit);
		btnReadAll =  (Button) rootView.findViewById(R.id.btnReadAll);
		btnPlayLoop =  (Button) rootView.findViewById(R.id.btnPlayLoop);
		
		btnSelectAll = (Button) rootView.findViewById(R.id.btnSelectAll);
		btnUnselect = (Button) rootView.findViewById(R.id.btnUnselect);
		btnRemove = (Button) rootView.findViewById(R.id.btnRemove);
		btnCloseToolbar = (Button) rootView.findViewById(R.id.btnCloseToolbar);	
		
		labelEmptyContent = (TextView) rootView.findViewById(R.id.labelEmptyContent);

		list_wordList = (ListView) rootView.findViewById(R.id.myListView);
		
		layoutListView =  (LinearLayout) rootView.findViewById(R.id.layoutListView);
		layoutNavigationBar =  (RelativeLayout) rootView.findViewById(R.id.layoutNavigationBar);
		
		layoutActionToolbar =  (RelativeLayout) rootView.findViewById(R.id.actionToolbar);
	}

	private void setListeners() {
		list_wordList.setOnItemClickListener(didSelectRowAtIndexPath);
		btnEdit.setOnClickListener(clickEdit);
		btnReadAll.setOnClickListener(clickReadAll);
		btnPlayLoop.setOnClickListener(clickPlayLoop);
		
		btnCloseToolbar.setOnClickListener(clickCloseToolbar);
		btnSelectAll.setOnClickListener(clickSelectAll);
		btnUnselect.setOnClickListener(clickUnselect);
		btnRemove.setOnClickListener(clickRemove);
	}

	@Override
	public void onPause() {
		// While the background service is playing, it is left running. Otherwise, passing false
		// stops the foreground audio and any pending read but not the service.
		boolean bHasBackgroundPlay = false;

		if (Utilities.m_bBackgroundPlay && Utilities.playMusicService != null)
			bHasBackgroundPlay = Utilities.playMusicService.isPlaying();

		if (!bHasBackgroundPlay)
			stopAudioFunction(false); // use to pause audio function

		super.onPause();
	}

	@Override
	public void onDestroy() {
		// Edit mode is left first so that every item's iSelect is cleared.
		if (bInEditing)
			switchEditMode();

		stopAudioFunction(true);

		if(list_wordList != null) {
			int iFirstVisibleRow = -1;
			// -1 is saved for an empty list, and onCreateView skips the scroll restore for that
			// value.
			if (arrayBookmarkItem.size() > 0)
				iFirstVisibleRow = list_wordList.getFirstVisiblePosition();

			SharedPreferences appSettings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = appSettings.edit();
			editor.putInt("LastBookmarkFirstVisibleRow", iFirstVisibleRow);
			editor.commit();
		}

		super.onDestroy();
	}


	/**
	 * Reads the bookmarks from the user database into arrayBookmarkItem, resets to normal mode and
	 * builds the adapter; bInEditing must be false before setListContent picks the row
	 * backgrounds.
	 */
	private void loadBookmarkContent()
	{
		UserDataAccess userDB = new UserDataAccess(saveActivity);
		userDB.readBookmarkItems("Table9999_99_99_99_99_99", arrayBookmarkItem);

		bInEditing = false;
		setListContent();
	}

	/**
	 * Makes nIndex the current row and highlights it, and ignores out-of-range indexes without
	 * changing m_iSelectedRow. If the list has no laid-out children, so the last visible position
	 * is below the first, it scrolls after 800 ms and highlights after 1000 ms. A visible row is
	 * highlighted at once, as a tick in edit mode. An off-screen row is jumped to and highlighted
	 * after 200 ms.
	 */
	private void setListSelection(int nIndex)
	{
		if(nIndex >= 0 && nIndex < arrayBookmarkItem.size()) {
			int iFirstVisibleIndex = list_wordList.getFirstVisiblePosition();
			int iLastVisibleIndex = list_wordList.getLastVisiblePosition();

			m_iSelectedRow = nIndex;

			if (iLastVisibleIndex < iFirstVisibleIndex) {
				// list not laid out yet, scroll and select later
				ScrollToItemRunnable scrollRunnable = new ScrollToItemRunnable(nIndex);

				Handler handler = new Handler();
				handler.postDelayed(scrollRunnable, 800);

				Handler handler2 = new Handler();
				handler2.postDelayed(delayedSelectLesson, 1000);
			} else if (nIndex >= iFirstVisibleIndex && nIndex <= iLastVisibleIndex) {
				if(bInEditing)
					listItemAdapter2.setSelectedPosition(nIndex, true);
				else
					listItemAdapter2.setSelectedPosition(nIndex);
			} else {
				list_wordList.setSelection(nIndex);

				Handler handler = new Handler();
				handler.postDelayed(delayedSelectLesson, 200);
			}
		}
	}

	/**
	 * Builds one map per bookmark. "original" takes ";;" part 3 of sData's fourth "^" field, or ""
	 * when that part is missing. "translation" takes part 0, or part 1 when m_iTransLanguage is 3.
	 * "selected" takes iSelect as text and maps to -1 rather than a view ID. The row layout and
	 * backgrounds follow the font size and the edit mode, and the adapter is then replaced.
	 */
	private void setListContent()
	{
		OtekLib otekLib = new OtekLib(saveActivity);
		String[] from = new String[] { "original", "translation", "selected" };
		int[] to = new int[] { R.id.WordItem, R.id.TransItem, -1 };
		int resourceID = R.layout.wordtranslist_item;

		listViewItems = new ArrayList<Map<String, String>>();
		for(int i = 0; i < arrayBookmarkItem.size(); i++) {
			BookmarkItem item = arrayBookmarkItem.get(i);

			String[] arraySplitItems = OtekLib.OtekStringSplit(item.sData, "^");
			String[] arraySplitSubs = OtekLib.OtekStringSplit(arraySplitItems[3], ";;");

			String sOriginal = "";

			if(arraySplitSubs.length > 3)
				sOriginal = arraySplitSubs[3];

			String sTranslated = "";
			if(Utilities.m_iTransLanguage != 3)
				sTranslated = arraySplitSubs[0];
			else
				sTranslated = arraySplitSubs[1];

			Map<String, String> map = new HashMap<String, String>();
			map.put(from[0], sOriginal);
			map.put(from[1], sTranslated);
			map.put(from[2], String.valueOf(item.iSelect));
			listViewItems.add(map);
		}

		int iNavigationWidth = m_iMainLayoutWidth;
		// The main width minus two 6-unit margins gives the row width, and 40 less gives the text
		// width; for example, 360 becomes 348 and then 308.
		int rowRealWidth = iNavigationWidth - 6 - 6;
		int rowWidth = rowRealWidth - 40;
		float fDensity =  saveActivity.getResources().getDisplayMetrics().density;
		int iBkgroundResID;
		int iBkgroundSelectResID;
		int nRowHeight = 0;
		// row layout and background by font size
		switch (Utilities.m_iFontSize) {
			case 2:
			{
				resourceID = R.layout.wordtranslist_item_biggest;
				if(bInEditing) {
					iBkgroundResID = R.drawable.remove_bookmark_rowbkground_biggest;
					iBkgroundSelectResID = R.drawable.remove_bookmark_rowbkground_selected_biggest;
				}
				else {
					iBkgroundResID = R.drawable.bookmark_rowbkground_biggest;
					iBkgroundSelectResID = R.drawable.bookmark_rowbkground_selected_biggest;
				}
				nRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBiggest);
			}
			break;
			case 1:
			{
				resourceID = R.layout.wordtranslist_item_bigger;
				if(bInEditing) {
					iBkgroundResID = R.drawable.remove_bookmark_rowbkground_bigger;
					iBkgroundSelectResID = R.drawable.remove_bookmark_rowbkground_selected_bigger;
				}
				else {
					iBkgroundResID = R.drawable.bookmark_rowbkground_bigger;
					iBkgroundSelectResID = R.drawable.bookmark_rowbkground_selected_bigger;
				}
				nRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeightBigger);
			}
			break;
			default:
			{
				resourceID = R.layout.wordtranslist_item;
				if(bInEditing) {
					iBkgroundResID = R.drawable.remove_bookmark_rowbkground;
					iBkgroundSelectResID = R.drawable.remove_bookmark_rowbkground_selected;
				}
				else {
					iBkgroundResID = R.drawable.bookmark_rowbkground;
					iBkgroundSelectResID = R.drawable.bookmark_rowbkground_selected;
				}
				nRowHeight = saveActivity.getResources().getDimensionPixelSize(R.dimen.BookmarkRowBkgroundHeight);
			}
			break;
		}

		// The compound assignment converts pixels to dp and truncates to int; for example, 150 px
		// at density 3.0 gives 50.
		nRowHeight /= fDensity;

		Point originImagePoint = otekLib.getImageSize(saveActivity, iBkgroundResID);
		// Scale from the background image to the row; for example, an image height of 100 over a
		// 50-dp row gives 2.0.
		float fFactor = ((float)originImagePoint.y) / nRowHeight;

		Boolean bMultipleSelect = false;
		int nCheckBoxWidth = 6;
		if(bInEditing)
		{
			// Edit mode widens the check box column from 6 to 66 and enables multiple selection.
			nCheckBoxWidth = 66;
			bMultipleSelect = true;
		}

		listItemAdapter2 = new SelectedAdapter2(saveActivity, listViewItems, resourceID, from, to, iNavigationWidth, nRowHeight, rowWidth,
				iBkgroundResID, iBkgroundSelectResID, fFactor, bMultipleSelect, nCheckBoxWidth);
		list_wordList.setAdapter(listItemAdapter2);

		if(arrayBookmarkItem.size() > 0)
		{
			labelEmptyContent.setVisibility(View.GONE);
			layoutListView.setVisibility(View.VISIBLE);
			// The list is scrolled back to the top on every rebuild, so callers that want to keep
			// a position must restore it afterwards.
			list_wordList.setSelection(0);
		}
		else
		{
			labelEmptyContent.setVisibility(View.VISIBLE);
			layoutListView.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * Passes the voice ID to the data database for the file "word_audio_file.mp3" and then sets
	 * that file as the current voice file. Every call uses the same file name.
	 */
	private String readAndSetVoiceFile(String sVoiceFileName) {
		// read the audio data and write it to a file
		DataAccess dataDB = new DataAccess(saveActivity);
		dataDB.getVoiceData(sVoiceFileName, "word_audio_file.mp3");

		Utilities.setVoiceFile(saveActivity, "word_audio_file.mp3", true);
		return Utilities.FILE_PATH + "word_audio_file.mp3";
	}

	/**
	 * Cancels a queued read and stops the foreground audio, and when bFromDestroy is true also
	 * stops the background service. It then restores the Read All icon and clears keep-screen-on.
	 * It returns without doing anything when the fragment has no activity or window.
	 */
	private void stopAudioFunction(boolean bFromDestroy) {
		if(getActivity() == null)
			return;

		if(getActivity().getWindow() == null)
			return;

		if (mDelayedReadHandler != null) {
			mDelayedReadHandler.removeCallbacks(delayedRead);
			mDelayedReadHandler = null;
		}

		if(bFromDestroy && Utilities.m_bBackgroundPlay && Utilities.playMusicService != null)
		{
			Utilities.playMusicService.stopAllAudioActions();
		}

		Utilities.stopAudio();

		m_nNextReadIndex = -1;

		if(btnReadAll != null){
			btnReadAll.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_read_all));
		}

		getActivity().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


	/**
	 * Works as a toggle. If anything is playing or queued, it stops and returns. Otherwise it
	 * starts reading from m_iSelectedRow, which is clamped to 0 when out of range. An empty list,
	 * or a start row without a voice ID, returns before anything starts.
	 */
	private void doClickReadAll() {
		// Edit mode is left first, so reading always runs in the normal list.
		if(bInEditing)
			switchEditMode();

		boolean bHasBackgroundPlay = false;

		if (Utilities.m_bBackgroundPlay)
			bHasBackgroundPlay = Utilities.playMusicService.isPlaying();

		if (bHasBackgroundPlay || Utilities.IsPlayingAudio() || mDelayedReadHandler != null) {
			stopAudioFunction(true);
			return;
		}

		if(arrayBookmarkItem.size() <= 0)
			return;

		if (m_iSelectedRow < 0 || m_iSelectedRow >= arrayBookmarkItem.size())
			m_iSelectedRow = 0;

		String[] arraySplit = OtekLib.OtekStringSplit(arrayBookmarkItem.get(m_iSelectedRow).sData, "^");
		String sContent = arraySplit[arraySplit.length - 1];
		arraySplit = OtekLib.OtekStringSplit(sContent, ";;");
		if (arraySplit.length < 5)
			return;

		if(Utilities.m_bBackgroundPlay)
		{
			List<String> playlist = new ArrayList<String>();
			int nItemCount = arrayBookmarkItem.size();
			int nStartIndex = 0;
			// nStartIndex is the start row's position in the playlist, not in the list. For
			// example, if rows 0 to 3 exist, row 1 has no voice ID and row 2 is selected, the
			// playlist holds rows 0, 2 and 3, and nStartIndex is 1.
			for (int i = 0; i < nItemCount; i++) {
				String[] arrayRowItems = OtekLib.OtekStringSplit(arrayBookmarkItem.get(i).sData, "^");
				String[] arrayRowParts = OtekLib.OtekStringSplit(arrayRowItems[arrayRowItems.length - 1], ";;");
				// A row without a voice ID (fewer than five ";;" parts) is left out, as the
				// foreground reading stops at it.
				if (arrayRowParts.length < 5)
					continue;
				if (i == m_iSelectedRow)
					nStartIndex = playlist.size();
				// Each playlist entry is "voiceId^^rowIndex", taking part 4 of every row's last "^"
				// field so the service can report which row is playing.
				String sRow = String.format("%s^^%d", arrayRowParts[4], i);

				playlist.add(sRow);
			}

			// This fragment is passed as the listener, so the service reports progress and
			// completion through passData.
			Utilities.playMusicService.setArrayList(new ArrayList<String>(playlist), 0, nStartIndex, m_bPlayLoop, 0, this);
		}
		else
		{
			// play the selected row now
			String sVoiceFile = arraySplit[4];
			readAndSetVoiceFile(sVoiceFile);

			int delay = 500;

			if (mDelayedReadHandler != null) {
				mDelayedReadHandler.removeCallbacks(delayedRead);
				mDelayedReadHandler = null;
			}

			mDelayedReadHandler = new Handler();
			// The first clip is played after 500 ms; finishPlaying then queues each following row.
			mDelayedReadHandler.postDelayed(delayedRead, delay);
		}

		setListSelection(m_iSelectedRow);

		btnReadAll.setBackground(ContextCompat.getDrawable(saveActivity, R.drawable.bookmark_stop_read));
		// The screen is kept on while reading; stopAudioFunction clears the flag.
		getActivity().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
	}


	private void clearSelection()
	{
		int nRows = arrayBookmarkItem.size();

		int[] arraySelect = new int[nRows];

		for (int i=0;i<nRows; i++) {
			(arrayBookmarkItem.get(i)).iSelect = 0;
			arraySelect[i] = 0;
		}

		listItemAdapter2.setSelections(arraySelect);
	}

	/**
	 * Clears the iSelect flags but not the adapter's state; switchEditMode rebuilds the adapter
	 * from these flags right after.
	 */
	private void SetNormalState() {
		int nRows = arrayBookmarkItem.size();

		for (int i=0;i<nRows; i++) {
			(arrayBookmarkItem.get(i)).iSelect = 0;
		}

		layoutActionToolbar.setVisibility(View.GONE);
		list_wordList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
		bInEditing = false;

		String sRemoveTitle = String.format("%s (%d)", saveActivity.getString(R.string.RemoveKey), 0);
		btnRemove.setText(sRemoveTitle);

		String sNewTitle =  saveActivity.getResources().getString(R.string.EditKey);
		btnEdit.setText(sNewTitle);
	}

	private void SetEditState() {
		layoutActionToolbar.setVisibility(View.VISIBLE);
		list_wordList.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		bInEditing = true;

		String sNewTitle =  saveActivity.getResources().getString(R.string.DoneKey);
		btnEdit.setText(sNewTitle);
	}

	/**
	 * Stops any audio and switches between normal and edit mode. Leaving edit mode clears the
	 * highlight and the ticks, and entering it clears the ticks. The first visible row is
	 * remembered because setListContent scrolls to the top, and it is restored afterwards.
	 */
	private void switchEditMode() {
		stopAudioFunction(true);

		int nCurPosition = this.list_wordList.getFirstVisiblePosition();

		if (bInEditing) {
			m_iSelectedRow = -1;
			listItemAdapter2.setSelectedPosition(m_iSelectedRow);
			SetNormalState();
		}
		else {
			clearSelection();
			SetEditState();
		}

		setListContent();

		list_wordList.setSelection(nCurPosition);
	}


	/**
	 * Receives messages from the background playback service. "HighlighAndScrollToTable" parses
	 * TableID as a row index, highlights that row and saves it as the last selection; an empty
	 * TableID moves nothing. "OnCompletionListener" stops all audio and resets the controls.
	 */
	@Override
	public void passData(String fromFragment, String fromTag, String customCode, String passData, Bundle data) {
		if(customCode.equals("HighlighAndScrollToTable")) {
			String sWordID = data.getString("WordID");	
			String sRowID = data.getString("TableID");
			m_nNextReadIndex = data.getInt("ReadIndex");
			int iSubIndex = passData.length();
			int iMainSubIndex = sWordID.length();

			// only when a row ID was passed
			if(sRowID.length() > 0)
			{
				int nIndex = Integer.parseInt(sRowID);

				// move selected view
				setListSelection(nIndex);

				// set last selected row for next time
				SharedPreferences appSettings = saveActivity.getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = appSettings.edit();
				editor.putInt("LastBookmarkSelection", nIndex);
				editor.commit();
			}
		}
		if(customCode.equals("OnCompletionListener")) {
			stopAudioFunction(true);
		}

	}

	/**
	 * Scrolls the list to a row after a delay. Index 0 and out-of-range indexes are ignored; row 0
	 * is where setListContent already leaves the list.
	 */
	class ScrollToItemRunnable implements Runnable {
		private int iRowIndex;
		public ScrollToItemRunnable(int rowIndex) {
			iRowIndex = rowIndex;
		}

		@Override
		public void run() {
			if(iRowIndex > 0 && iRowIndex < arrayBookmarkItem.size())
				list_wordList.setSelection(iRowIndex);
		}
	}
}
