/*
 * Shows an app-info screen: a short topic list (about, how to use, rate, and optional purchase and
 * restore rows) beside a WebView that renders the chosen HTML help page from the assets. In
 * landscape the list is an inline panel; in portrait it opens as a dialog fragment, which reports
 * the picked topic back through detailHandler. Row selection, the persisted last topic and the
 * panel's shown or hidden state are kept in fields shared by the list, the dialog path and the
 * delayed runnables. onAttach must run before onCreateView, because list building and page loading
 * read the saved activity.
 */
package com.selvilia.oteklibrary2;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;
import android.widget.Toast;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AppInfoTabletFragment extends Fragment implements View.OnClickListener {
	String m_sAboutFile, m_sHelpFile;

	TextView txtTitle;
	LinearLayout LessonListPanel;
	ListView lessonListView;
	WebView myWebView;
	RelativeLayout layoutLoadingPanel;
	Button btnLessonList;
	FragmentTransaction transaction;
	FragmentManager fragmentManager;
	AppinfoListDialogFragment newFragment;
	/**
	 * Row data for the adapter; index i here lines up with index i in m_arrayFunction, so both
	 * lists must be cleared and filled together.
	 */
	final List<Map<String, Object>> items = new ArrayList<Map<String, Object>>();
	List<Integer> m_arrayFunction = new ArrayList<Integer>();
	/**
	 * Toggle state for the inline panel: 0 means it is showing and the next toggle hides it, 1
	 * means it is hidden and the next toggle shows it.
	 */
	int m_iShowLessonList = 0;
	int m_iCurSelectedRow = 0;
	boolean IsLANDSCAPE = false;
	public int m_iSupportPurchaseFullVersion = 0;
	Activity saveActivity = null;

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View appinfoView = inflater.inflate(R.layout.appinfo_tablet, container,
				false);
		OtekLib otekLib = new OtekLib(getActivity());
		if (otekLib.getOrientation() == Configuration.ORIENTATION_LANDSCAPE) {
			IsLANDSCAPE = true;
		} else {
			IsLANDSCAPE = false;
		}
		btnLessonList = ((Button) appinfoView.findViewById(R.id.BtnAppinfoList));
		btnLessonList.setOnClickListener(this);

		m_sAboutFile = getActivity().getString(R.string.aboutfilepad) + ".htm";
		m_sHelpFile = getActivity().getString(R.string.helpfilepad) + ".htm";
		txtTitle = (TextView) appinfoView.findViewById(R.id.AppinfoTitle);
		txtTitle.setText(getActivity().getResources().getString(
				R.string.about));

		LessonListPanel = (LinearLayout) appinfoView
				.findViewById(R.id.AppinfoListPanel);

		lessonListView = (ListView) appinfoView.findViewById(R.id.appinfoList);
		lessonListView.setOnItemClickListener(lessonItemClicked);

		layoutLoadingPanel = (RelativeLayout) appinfoView
				.findViewById(R.id.layoutLoadingPanel);
		myWebView = (WebView) appinfoView.findViewById(R.id.webContent);
		WebSettings webSetting = myWebView.getSettings();
		webSetting.setJavaScriptEnabled(true);
		webSetting.setDomStorageEnabled(true);
		webSetting.setBuiltInZoomControls(true);
		// hide the built-in zoom buttons
		webSetting.setDisplayZoomControls(false);
		myWebView.setWebViewClient(mWebClient);

		myWebView.setWebChromeClient(new WebChromeClient() {
			public boolean onJsAlert(WebView view, String url, String message,
					final JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}
		});
		LessonListPanel.setVisibility(View.GONE);
		setLessonList();
		detailHandler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				if (msg.what == 1) {
					// from dialog
					Transfer2Detail(msg.arg1);
				}
			}
		};
		// Runs after setLessonList, so the landscape branch shows a panel that already has its
		// rows.
		resetLessonList();
		SharedPreferences settings = getActivity().getSharedPreferences("TranswhizPrefsFile",
				Activity.MODE_PRIVATE);
		// setting ListView
		m_iCurSelectedRow = settings.getInt("LastHelpTopicIndex", -1);
		// Stored indexes of 3 or more (purchase and restore rows) are dropped, so they are never
		// restored as the current row.
		if (m_iCurSelectedRow >= 3) {
			m_iCurSelectedRow = -1;
		}
		if (m_iCurSelectedRow >= 0) {
			setLessonListSelection(m_iCurSelectedRow);
		}

		// Only a saved index of 1 opens the how-to-use page; 0, 2 and -1 all fall back to the
		// about page.
		if (m_iCurSelectedRow == 1) {
			Transfer2Detail(1); // how to use
		} else
			Transfer2Detail(0);
		return appinfoView;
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

	private void setLessonListSelection(int index) {
		if (index < 0 || index >= items.size())
			return;
		int first = lessonListView.getFirstVisiblePosition();
		int last = lessonListView.getLastVisiblePosition();
		// With no laid-out children, ListView reports the last visible position as the first minus
		// one, so rows cannot be touched yet and both steps are posted to run after layout.
		if (last < first) {
			// scroll to selected row first
			Handler handler = new Handler();
			handler.postDelayed(delayedScrollToItem, TranswhizConst.kScrollToItemDelayTime);
			// then select it
			handler = new Handler();
			handler.postDelayed(delayedSelectLesson, TranswhizConst.kSelectLessonDelayTime);
			return;
		}
		// Clears any highlight left on the visible children before marking the new row.
		for (int i = 0; i <= (last - first); i++) {
			View view = lessonListView.getChildAt(i);
			if (view.isSelected()) {
				view.setSelected(false);
			}
		}
		m_iCurSelectedRow = index;
		if (index >= first && index <= last) {
			// Example: first visible 3, index 5 gives child offset 2.
			int offset = index - first;
			View chapterView = lessonListView.getChildAt(offset);
			chapterView.setSelected(true);
		} else {
			// if it can't be selected on the first page, wait until it has
			// scrolled
			lessonListView.setSelection(index);
			Handler handler = new Handler();
			handler.postDelayed(delayedSelectLesson, TranswhizConst.kSelectLessonDelayTimeAfterScrollToItem);
		}
	}

	private Runnable delayedScrollToItem = new Runnable() {
		public void run() {
			if (m_iCurSelectedRow >= 0) {
				lessonListView.setSelection(m_iCurSelectedRow);
			}
		}
	};
	private Runnable delayedSelectLesson = new Runnable() {
		public void run() {
			if (m_iCurSelectedRow >= 0) {
				int first = lessonListView.getFirstVisiblePosition();
				// Converts the adapter position to a child offset net of header views; e.g. row 4
				// with first visible 2 and one header gives offset 4 - 1 = 3.
				first -= lessonListView.getHeaderViewsCount();
				int offset = m_iCurSelectedRow - first;
				// Skips the highlight if the row is still off screen after the delay.
				if (offset >= 0 && offset < lessonListView.getChildCount()) {
					View chapterView = lessonListView.getChildAt(offset);
					chapterView.setSelected(true);
				}
			}
		}
	};

	private void goRateApp() {
		// Opens this package's own store page; if no app handles the market scheme, a toast is
		// shown instead of failing.
		Uri uri = Uri.parse("market://details?id="
				+ saveActivity.getPackageName());
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		try {
			startActivity(intent);
		} catch (ActivityNotFoundException anfe) {
			Toast.makeText(saveActivity, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
		}
	}

	// use links in "about" to open a publisher's page in the market
	private void goOurApp(String strPublisher) {
		Intent myIntent1 = new Intent(Intent.ACTION_VIEW);
		myIntent1.setData(Uri.parse(String.format(
				"market://search?q=pub:%s", strPublisher)));
		startActivity(myIntent1);
	}

	private void buyAnApp(String strPartid) {
		Intent myIntent1 = new Intent(Intent.ACTION_VIEW);
		myIntent1
				.setData(Uri.parse(String.format("market://details?id=%s",
						strPartid)));
		startActivity(myIntent1);
	}

	private void showLessonList() { // when click "Show Lesson Menu"
		if (IsLANDSCAPE) {
			// Hides the inline panel only in landscape; in portrait the dialog replaces the panel.
			if (m_iShowLessonList == 0) {// hide LessonList
				LessonListPanel.setVisibility(View.GONE);
				LessonListPanel.requestLayout();
				m_iShowLessonList = 1;
			} else {
				LessonListPanel.setVisibility(View.VISIBLE);
				LessonListPanel.requestLayout();
				m_iShowLessonList = 0;
			}
		} else {
			FragmentTransaction transaction = getFragmentManager().beginTransaction();
			// Removes any earlier dialog with the same tag so that only one list dialog is shown
			// at a time.
			Fragment prev = getFragmentManager().findFragmentByTag("dialog");
			if (prev != null) {
				transaction.remove(prev);
			}
			transaction.addToBackStack(null);
			// The dialog gets the current row to mark and detailHandler to post the picked topic
			// back to.
			newFragment = AppinfoListDialogFragment.newInstance(
					m_iCurSelectedRow, detailHandler);
			// kept by the system, so a recreated dialog still finds detailHandler
			newFragment.setTargetFragment(this, 0);
			// Copied so the dialog can build the same purchase rows as this list.
			newFragment.m_iSupportPurchaseFullVersion = m_iSupportPurchaseFullVersion;
			newFragment.show(transaction, "dialog");
		}
	}

	@Override
	public void onConfigurationChanged(Configuration newConfig) {
		super.onConfigurationChanged(newConfig);
		OtekLib otekLib = new OtekLib(saveActivity);
		if (otekLib.getOrientation() == Configuration.ORIENTATION_LANDSCAPE)
			IsLANDSCAPE = true;
		else
			IsLANDSCAPE = false;
	}

	public Handler detailHandler;

	/**
	 * Does nothing before onCreateView has bound the button.
	 */
	public void resetLessonList() {
		if (btnLessonList == null)
			return;
		if (IsLANDSCAPE) {
			// if currently is opened
			if (newFragment != null) {
				newFragment.dismiss();
			}
			btnLessonList.setVisibility(View.GONE);
			// Sets the state to hidden so that the showLessonList call just below makes the panel
			// visible and resets the state to 0.
			m_iShowLessonList = 1;
			showLessonList();
		} else { // portrait
			btnLessonList.setVisibility(View.VISIBLE);
			// In portrait the inline panel is hidden, since the button opens the dialog instead.
			if (m_iShowLessonList == 0) { // hide LessonList
				LessonListPanel.setVisibility(View.GONE);
				LessonListPanel.requestLayout();
				m_iShowLessonList = 1;
			}
		}
	}

	/**
	 * Rebuilds the rows for a new purchase mode, which may add or remove the purchase and restore
	 * rows.
	 */
	public void refreshView(int _iSupportPurchaseFullVersion) {
		m_iSupportPurchaseFullVersion = _iSupportPurchaseFullVersion;
		setLessonList();
	}

	AdapterView.OnItemClickListener lessonItemClicked = new AdapterView.OnItemClickListener() {

		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			view.setSelected(true);
			m_iCurSelectedRow = position;
			// Maps the row position to its action through the parallel list, so the right action
			// is found whatever rows were added.
			int ifuncId = m_arrayFunction.get(position);
			switch (ifuncId) {
			case GlobalConstants.kHelp_About_Function: // About
			case GlobalConstants.kHelp_HowToUse_Function: // How to use
				// Saves the row index before the page is loaded so the topic comes back the next
				// time the view is created.
				saveSectionAndLessonIndex();
				Transfer2Detail(position);
				break;
			case GlobalConstants.kHelp_RateUs_Function: // Rate
				goRateApp();
				break;
			case GlobalConstants.kHelp_Purchase_Function: // purchase full version
				((DataPassListener) saveActivity)
						.passData("AppInfoFragment", "", "BUY_PRO_VERSION", "1",
								null);
				break;
			case GlobalConstants.kHelp_RestorePurchase_Function: // Restore purchase of ad-free feature
				((DataPassListener) saveActivity).passData("AppInfoFragment", "",
						"RESTORE_PURCHASE", "1", null);
				break;
			default:
				break;
			}
		}
	};

	private void setLessonList() {
		items.clear();
		m_arrayFunction.clear();
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("AppinfoItemTitle", saveActivity.getResources().getString(
				R.string.about));
		items.add(map);
		m_arrayFunction.add(GlobalConstants.kHelp_About_Function);

		map = new HashMap<String, Object>();
		map.put("AppinfoItemTitle", saveActivity.getResources().getString(
				R.string.howtouse));
		items.add(map);
		m_arrayFunction.add(GlobalConstants.kHelp_HowToUse_Function);

		map = new HashMap<String, Object>();
		map.put("AppinfoItemTitle", saveActivity.getResources().getString(
				R.string.RateAppKey));
		items.add(map);
		m_arrayFunction.add(GlobalConstants.kHelp_RateUs_Function);

		// Mode 0 gives three rows, mode 1 adds purchase and restore for five rows, and any other
		// nonzero mode adds only the purchase row.
		if (m_iSupportPurchaseFullVersion != 0) {
			map = new HashMap<String, Object>();
			map.put("AppinfoItemTitle", saveActivity.getResources()
					.getString(R.string.PurchaseTopicKey));
			items.add(map);
			m_arrayFunction.add(GlobalConstants.kHelp_Purchase_Function);
			if (m_iSupportPurchaseFullVersion == 1) {
				map = new HashMap<String, Object>();
				map.put("AppinfoItemTitle", saveActivity.getResources()
						.getString(R.string.RestorePurchaseKey));
				items.add(map);
				m_arrayFunction.add(GlobalConstants.kHelp_RestorePurchase_Function);
			}
		}

		SimpleAdapter adapter = new SimpleAdapter(saveActivity,
				items, R.layout.appinfo_list_item, new String[] {
						"AppinfoItemTitle"
				}, new int[] {
						R.id.AppinfoItemTitle
				});
		lessonListView.setAdapter(adapter);
	}

	private void saveSectionAndLessonIndex() {
		SharedPreferences settings = saveActivity.getSharedPreferences(
				"TranswhizPrefsFile", Activity.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("LastHelpTopicIndex", m_iCurSelectedRow);
		// commit writes the value at once, before the method returns.
		editor.commit();

	}

	@Override
	public void onClick(View v) {

		if (v.getId() == R.id.BtnAppinfoList) {
			showLessonList();
		}

	}

	public void Transfer2Detail(int moduleIndex) {
		String fileName = "", strPrefix = "";
		if (moduleIndex == 0) { // "about"
			txtTitle.setText(saveActivity.getResources().getString(
					R.string.about));
			fileName = m_sAboutFile;
		} else if (moduleIndex == 1) {// How to use
			txtTitle.setText(saveActivity.getResources().getString(
					R.string.howtouse));
			fileName = m_sHelpFile;
		}

		int lastIndexslash = fileName.lastIndexOf("/");
		if (lastIndexslash > 0) {
			strPrefix = fileName.substring(0,
					fileName.lastIndexOf("/") + 1);
		}
		strPrefix = "file:///android_asset/" + strPrefix;
		FileLib fileLib = new FileLib(saveActivity);
		String sData = fileLib.readAllTextFromFileInAssets(fileName);
		getResources();
		DisplayMetrics rMetrics = new DisplayMetrics(); // defines a DisplayMetrics
												// object

		float scaleFactor = 1f;

		WindowManager wm = (WindowManager) saveActivity
				.getSystemService(Context.WINDOW_SERVICE);
		Display dis = wm.getDefaultDisplay();
		// set the width of webview as the device width
		dis.getMetrics(rMetrics);
		Point csize = new Point();
		dis.getSize(csize);
		// The size is in pixels for the default display.
		int mMainWidth = csize.x;	// may include nav bar

		// Converts pixels to density-independent units; e.g. 1080 px at density 3.0 gives 360, and
		// with scaleFactor 1 the value is not changed further.
		int iWebWidth = (int) (((float) mMainWidth / rMetrics.density) / scaleFactor);

		String sWidth = String.format("%d",iWebWidth);
		// Each "%webwidth" placeholder in the page text becomes that width, letting the page fit
		// its layout to the screen.
		sData = sData.replace("%webwidth", sWidth);
		try {
			myWebView.loadDataWithBaseURL(strPrefix, sData,
					"text/html", "utf-8", "about:blank");
		} catch (Exception err) {
		}
	}

	// page downloading control
	WebViewClient mWebClient = new WebViewClient() {

		// handle click async link
		@Override
		public boolean shouldOverrideUrlLoading(WebView view, String url) {
			// Custom link schemes in the pages are handled here and return true so that the
			// WebView does not try to load them.
			if (url.startsWith("writereview:")) {

				goRateApp();

				return true;
			} else if (url.startsWith("company:")) {
				// Takes the text after the first colon; e.g. "company:abc" gives publisher "abc"
				// for a market search.
				String strPublisher = url.substring(url.indexOf(":") + 1);
				goOurApp(strPublisher);
				return true;

			} else if (url.startsWith("buy:")) {
				// Likewise "buy:xyz" opens the market details page for package id "xyz".
				String strPartid = url.substring(url.indexOf(":") + 1);
				buyAnApp(strPartid);

				return true;

			}

			try {
				url = URLDecoder.decode(url, "utf-8");
			} catch (UnsupportedEncodingException e) {
				return false;
			}

			// Any other link returns false, so the WebView loads it itself.
			return false;
		}

		// end handle click async link
		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			super.onPageStarted(view, url, favicon);
			// The loading overlay is shown while a page loads and hidden again in onPageFinished.
			if (layoutLoadingPanel != null)
				layoutLoadingPanel.setVisibility(View.VISIBLE);
		}

		@Override
		public void onPageFinished(WebView view, String url) {

			if (layoutLoadingPanel != null)
				layoutLoadingPanel.setVisibility(View.GONE);
		}

	};
}
