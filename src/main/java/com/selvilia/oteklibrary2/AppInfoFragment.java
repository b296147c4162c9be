/*
 * Shows one of two bundled HTML pages, "about" or "help", in a WebView that two toggle buttons
 * switch between, and restores the last page and scroll offset across sessions. onCreateView
 * inflates the layout, wires the views and listeners, then reads the saved page index and offset
 * from default shared preferences. It loads the chosen page through clickAbout2 or clickHelp2,
 * both of which call showHtmlFile. onStop writes the index and the current scroll offset back. The
 * WebViewClient shows a loading panel while a page loads, posts the one-time scroll restore when
 * loading ends, and turns custom link schemes into store intents.
 */
package com.selvilia.oteklibrary2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.RelativeLayout;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

public class AppInfoFragment extends Fragment {
	WebView webview;
	Button btnAbout, btnHelp;

	String m_sAboutFile, m_sHelpFile;
	/**
	 * Persisted under "LastHelpPageIndex" in onStop and read back in onCreateView.
	 */
	Integer m_iCurPageIndex = 0;		// 0: about, 1: help
	/**
	 * Pixel offset to apply once after the next page load; mSetScrollSelection resets it to 0, so
	 * later page switches do not reapply it.
	 */
	int m_LastScrollPosition  = 0;

	/**
	 * Set in onAttach and used wherever a Context is needed: asset reading, the window service,
	 * the package name and preferences in onStop.
	 */
	Activity saveActivity = null;
	RelativeLayout layoutLoadingPanel;

	final String kFocusColor = "red";
	final String kNormalPhonetTextColor = "#7f6e91";

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}
	
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container,
	      Bundle savedInstanceState) {

	    View homeView = inflater.inflate(R.layout.appinfo, container, false);

	    findViews(homeView);
	    setViewListeners();

		// Resource names get ".htm" appended and are later read from the assets folder by
		// showHtmlFile.
		m_sAboutFile =  getActivity().getString(R.string.aboutfile) + ".htm";
		m_sHelpFile =  getActivity().getString(R.string.helpfile) + ".htm";

	    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getActivity());
		// -1 marks "nothing saved yet", so a first launch falls through to the help page.
		int nIndex = sharedPref.getInt("LastHelpPageIndex", -1);
		if (nIndex == -1) nIndex = 1;

		int mLastOffset = sharedPref.getInt("LastHelpPageOffset", 0);
		// A stored 0 leaves the field at 0, which means no scroll restore is scheduled.
		if (mLastOffset > 0) m_LastScrollPosition = mLastOffset;
		// Any index other than 0, including corrupt values, shows help.
		if (nIndex == 0) {
			// show about page
			clickAbout2();
		} else {
			// show help page
			clickHelp2();
		}
	    
	    return homeView;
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

	private void findViews(View homeView) {
		btnAbout = (Button) homeView.findViewById(R.id.btnAbout);
		btnHelp = (Button) homeView.findViewById(R.id.btnHelp);
		webview = (WebView) homeView.findViewById(R.id.webContent);
		webview.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

		layoutLoadingPanel = (RelativeLayout) homeView.findViewById(R.id.layoutLoadingPanel);
	}

	 private void setViewListeners() {		
		btnAbout.setOnClickListener(clickAbout);
		btnHelp.setOnClickListener(clickHelp);	
		
		WebSettings webSettings = webview.getSettings();
		webSettings.setJavaScriptEnabled(true);
		webSettings.setDomStorageEnabled(true);
		webSettings.setBuiltInZoomControls(true);	// set the zoom control
		webSettings.setDisplayZoomControls(false);

		//handling hyperlink in webview
		webview.setWebViewClient(loadURL);
	}

	private void goOurApp(String sPubName) {
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setData(Uri.parse(String.format("market://search?q=pub%s", ":" + sPubName)));
		startActivity(intent);
	}

	private void buyAnApp(String sAppName) {
		Intent intent = new Intent("android.intent.action.VIEW");
		intent.setData(Uri.parse(String.format("market://details?id=%s", sAppName)));
		startActivity(intent);
	}

	/**
	 * Reads the asset as text and loads it with a base URL so that relative links and images
	 * resolve inside the asset folder.
	 */
	private void showHtmlFile(String sFileName) {
		FileLib fh = new FileLib(saveActivity);
		String sAssetData = fh.readAllTextFromFileInAssets(sFileName);
		String sBasePath = "file:///android_asset/";
		int nLastIndex = sFileName.lastIndexOf("/");
		if (nLastIndex > 0) {
			sBasePath += sFileName.substring(0, nLastIndex + 1);
		}
		
		// check to send the display information to html
		getResources();
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) saveActivity.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(metrics);
		Point sizeScreen = new Point();
		display.getSize(sizeScreen);
		// Converts the screen width from pixels to density-independent units, e.g. 1080 px at
		// density 3.0 gives 360.
		float xdpi_webwidth = sizeScreen.x / metrics.density; 
		
		int web_width = (int) xdpi_webwidth;
		// Every "%webwidth" placeholder in the HTML is replaced with that width, so the page can
		// size itself to the screen.
		sAssetData = sAssetData.replace("%webwidth", String.format("%d", web_width) );
		
		try {
			webview.clearCache(true);	// to avoid the data caching for data
			// Load failures are swallowed and leave the previous content in place.
			webview.loadDataWithBaseURL(sBasePath, sAssetData, "text/html", "utf-8", "about:blank");
		} catch (Exception e) {
		}

	}
	
	private View.OnClickListener clickAbout = new View.OnClickListener() {
		public void onClick(View v) {
			clickAbout2();
		}
	};

	private View.OnClickListener clickHelp = new View.OnClickListener() {
		public void onClick(View v) {
			clickHelp2();
		}
	}; 

	 private void clickAbout2() {
		btnAbout.setSelected(true);
		btnHelp.setSelected(false);
		
		showHtmlFile(m_sAboutFile);
		m_iCurPageIndex = 0;		// 0: about, 1: help
	}

	private void clickHelp2() {
		btnAbout.setSelected(false);
		btnHelp.setSelected(true);  
		
		showHtmlFile(m_sHelpFile);
		m_iCurPageIndex = 1;		// 0: about, 1: help
		
	}
	
	 /**
	  * Scrolls only if a positive offset is pending, then clears it so the restore happens at most
	  * once.
	  */
	 private Runnable mSetScrollSelection = new Runnable() {
	        public void run() {
	            if (m_LastScrollPosition > 0) {
	                webview.scrollTo(0, m_LastScrollPosition);
	            }
	            m_LastScrollPosition = 0;
	        }
	    };

	@Override
	public void onStop() {

		SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(saveActivity);
		SharedPreferences.Editor e = sharedPref.edit();
		e.putInt("LastHelpPageIndex", m_iCurPageIndex);
		
		// Saves the scroll of whichever page is showing, which pairs with the index saved above.
		int offset =  webview.getScrollY();
		e.putInt("LastHelpPageOffset", offset);
		
		e.commit();

		super.onStop();
	}

		private WebViewClient loadURL = new WebViewClient() {

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean bReturn = false;
				// Returning true stops the WebView from loading the URL itself; links that match
				// none of the three schemes return false and load normally.
				if (url.startsWith("writereview:")) {
					final String appPackageName = saveActivity.getPackageName(); // getPackageName() from Context or Activity object
					Uri uri = Uri.parse("market://details?id=" + appPackageName);
					startActivity(new Intent(Intent.ACTION_VIEW, uri));
					bReturn = true;
				} else if (url.startsWith("company:")) {
					// Takes the text after the first colon, e.g. "buy:com.x.app" yields
					// "com.x.app".
					String sPubName = url.substring(url.indexOf(":") + 1);
					goOurApp(sPubName);
					bReturn = true;
					
				} else if (url.startsWith("buy:")) {
					String sAppName = url.substring(url.indexOf(":") + 1);
					buyAnApp(sAppName);
					bReturn = true;
					
				}  else {
					try {
						url = URLDecoder.decode(url, "utf-8");
					} catch (UnsupportedEncodingException e) {
					}
				}
				return bReturn;
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				super.onPageStarted(view, url, favicon);
				// The panel is null-checked because the client can fire before or after the views
				// are bound.
				if (layoutLoadingPanel != null) {
					layoutLoadingPanel.setVisibility(View.VISIBLE);
				}

			}

			@Override
			public void onPageFinished(WebView view, String url) {
				super.onPageFinished(view, url);
				
				if (m_LastScrollPosition > 0) {
		            // Restores the scroll 100 ms after load completes rather than immediately.
		            new Handler().postDelayed(mSetScrollSelection, 100);
		        }
				
				if (layoutLoadingPanel != null) {
					layoutLoadingPanel.setVisibility(View.GONE);
				}

			}
	};



}
