/*
 * Builds a settings screen whose controls mirror static values in Utilities, and writes changes
 * both to the private "AppPrefsFile" preferences and back into those static fields. onAttach
 * stores the host activity. onCreateView uses it for sizing, and every button handler casts it to
 * DataPassListener to report outcomes such as DONE_SETTING with "1" or "0". Font size, translation
 * language, auto-play and the three spinners are saved as soon as they change. Background play is
 * saved only by Done, which also saves auto-play, language and font size. The host can call
 * passData with REFRESH_VIEW to hide the purchase rows once the full version is unlocked.
 */
package com.selvilia.koreanword.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.SwitchCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.selvilia.koreanword.R;
import com.selvilia.koreanword.Utilities;
import com.selvilia.oteklibrary2.DataPassListener;
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.segmented.SegmentedRadioGroup;

import java.util.ArrayList;

public class SettingFragment extends Fragment implements DataPassListener {
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    private String mParam1;
    private String mParam2;

    private int m_iLastFuncIndex = 0;
    /**
     * Width of the main column in dp: the screen width capped at 390 in onCreateView, used as the
     * fallback row width for the tailored backgrounds.
     */
    private int m_iMainLayoutWidth = 0;

    SwitchCompat switchBackgroundPlay, switchAutoPlayNext;
    Spinner spinnerWordSentReadingTimes, spinnerUnitReadingTimes, spinnerReadAllTimeDelay;
    SegmentedRadioGroup segmentTransLanguage, segmentFontSize;
    Button btnDone, btnCancel, btnPurchase, btnRestorePurchase;
    RelativeLayout layoutPurchase, layoutRestorePurchase;

    /**
     * Host activity captured in onAttach; every handler casts it to DataPassListener, so a host
     * that does not implement that interface fails with a ClassCastException at the first report.
     */
    Activity saveActivity = null;

    public SettingFragment() {
    }

    /**
     * Packs the two strings into the argument bundle, which the framework keeps across recreation;
     * onCreate reads them back into mParam1 and mParam2.
     */
    public static SettingFragment newInstance(String param1, String param2) {
        SettingFragment fragment = new SettingFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A fragment built with the public no-arg constructor has no arguments, so both params
        // stay null.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_setting, container, false);

        // The root must be focusable and hold focus for its key listener to receive the Back key.
        view.setFocusableInTouchMode(true);
        view.requestFocus();
        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {
                if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN) {
                    // Back (once, on key down) pops every fragment from the back stack, not just
                    // this one, then reports a cancel ("0") to the host.
                    getFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ((DataPassListener)saveActivity).passData("SettingFragment", "", "DONE_SETTING", "0", null);
                    // Returning true consumes the event, so the key goes no further once handled
                    // here.
                    return true;
                }
                return false;
            }
        });

        findViews(view);

        OtekLib otekLib = new OtekLib(saveActivity);
        Point pointView = OtekLib.getScreenSizeInDp(saveActivity);
        float fDensity = saveActivity.getResources().getDisplayMetrics().density;

        // The column takes the full screen width in dp, but wider screens are fixed at 390dp, e.g.
        // a 411dp-wide screen gets a 390dp column and m_iMainLayoutWidth 390.
        m_iMainLayoutWidth = pointView.x;
        LinearLayout layoutMain = (LinearLayout) view.findViewById(R.id.layoutBackground);
        LinearLayout.LayoutParams paramsMain = (LinearLayout.LayoutParams) layoutMain.getLayoutParams();
        if (pointView.x > 390) {
            paramsMain.width = OtekLib.convDpToPx(saveActivity, 390);
            m_iMainLayoutWidth = 390;
        }
        layoutMain.setLayoutParams(paramsMain);

        // Converts the padding dimension from pixels to dp so it can be subtracted from
        // m_iMainLayoutWidth, e.g. 48px at density 3.0 gives 16dp.
        int iHorizontalPadding = (int)((float)saveActivity.getResources().getDimensionPixelSize(R.dimen.setting_mainlayout_horizontal_padding) / fDensity);

        RelativeLayout layoutTemp = (RelativeLayout) view.findViewById(R.id.layoutAutoPlayNext);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(layoutTemp.getLayoutParams());
        // Row sizes come from layout params in pixels and are converted to dp for
        // getTailoredDrawable. MATCH_PARENT or WRAP_CONTENT is negative and divides to zero or
        // less, so the width falls back to the column minus padding on both sides, e.g. 390 - 2*16
        // = 358dp.
        int iWidth = (int)((float)params.width / fDensity);
        int iHeight = (int)((float)params.height / fDensity);
        if (iWidth <= 0) iWidth = m_iMainLayoutWidth - iHorizontalPadding * 2;
        Drawable drawable = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iWidth, iHeight, 2.0f);
        // This one drawable, tailored to the auto-play row's height, is shared by the next three
        // rows, so those rows do not get a background sized to their own height.
        layoutTemp.setBackground(drawable);
        layoutTemp = (RelativeLayout) view.findViewById(R.id.layoutWordSentReadingTimes);
        layoutTemp.setBackground(drawable);
        layoutTemp = (RelativeLayout) view.findViewById(R.id.layoutUnitReadingTimes);
        layoutTemp.setBackground(drawable);

        layoutTemp = (RelativeLayout) view.findViewById(R.id.layoutReadAllTimeDelay);
        layoutTemp.setBackground(drawable);

        // The remaining rows reuse iWidth but each gets a drawable tailored to its own height.
        layoutTemp = (RelativeLayout) view.findViewById(R.id.layoutBackgroundPlay);
        params = new RelativeLayout.LayoutParams(layoutTemp.getLayoutParams());
        iHeight = (int)((float)params.height / fDensity);
        drawable = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iWidth, iHeight, 2.0f);
        layoutTemp.setBackground(drawable);

        layoutTemp = (RelativeLayout) view.findViewById(R.id.layoutTransLanguage);
        params = new RelativeLayout.LayoutParams(layoutTemp.getLayoutParams());
        iHeight = (int)((float)params.height / fDensity);
        drawable = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iWidth, iHeight, 2.0f);
        layoutTemp.setBackground(drawable);

        layoutTemp = (RelativeLayout) view.findViewById(R.id.layoutFontSize);
        params = new RelativeLayout.LayoutParams(layoutTemp.getLayoutParams());
        iHeight = (int)((float)params.height / fDensity);
        drawable = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iWidth, iHeight, 2.0f);
        layoutTemp.setBackground(drawable);

        layoutTemp = (RelativeLayout) view.findViewById(R.id.layoutPurchase);
        params = new RelativeLayout.LayoutParams(layoutTemp.getLayoutParams());
        iHeight = (int)((float)params.height / fDensity);
        drawable = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iWidth, iHeight, 2.0f);
        layoutTemp.setBackground(drawable);

        layoutTemp = (RelativeLayout) view.findViewById(R.id.layoutRestorePurchase);
        params = new RelativeLayout.LayoutParams(layoutTemp.getLayoutParams());
        iHeight = (int)((float)params.height / fDensity);
        drawable = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, iWidth, iHeight, 2.0f);
        layoutTemp.setBackground(drawable);


        // Both reading-times spinners list 1 to 10, so list position is the value minus one.
        ArrayList<String> alTimes = new ArrayList<String>();
        for (int i = 1; i <= 10; i++) alTimes.add(String.valueOf(i));
        ArrayAdapter<String> wordSentSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.small_spinner_dropdown_item, alTimes);
        spinnerWordSentReadingTimes.setAdapter(wordSentSpinnerAdapter);
        ArrayAdapter<String> unitSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.small_spinner_dropdown_item, alTimes);
        spinnerUnitReadingTimes.setAdapter(unitSpinnerAdapter);

        // The delay spinner lists 0.5 then 1 to 10 seconds: position 0 means 500 ms and position n
        // means n*1000 ms, matching changeReadAllTimeDelay.
        alTimes = new ArrayList<String>();
        alTimes.add("0.5");
        for (int i = 1; i <= 10; i++) alTimes.add(String.valueOf(i));
        ArrayAdapter<String> readAllSpinnerAdapter = new ArrayAdapter<String>(getActivity(), R.layout.small_spinner_dropdown_item, alTimes);
        spinnerReadAllTimeDelay.setAdapter(readAllSpinnerAdapter);


        switchAutoPlayNext.setChecked(Utilities.m_bAutoPlayNext);
        switchBackgroundPlay.setChecked(Utilities.m_bBackgroundPlay);

        // Only 3 selects Simplified Chinese; any other stored value shows Traditional, which the
        // handlers save as 2.
        if (Utilities.m_iTransLanguage == 3) segmentTransLanguage.check(R.id.btnSimplifiedChinese);
        else segmentTransLanguage.check(R.id.btnTraditionalChinese);

        // Font size 2 and 1 map to the two larger buttons; any other value shows normal, which is
        // saved as 0.
        if (Utilities.m_iFontSize == 2) segmentFontSize.check(R.id.fontBiggest);
        else if (Utilities.m_iFontSize == 1) segmentFontSize.check(R.id.fontBigger);
        else segmentFontSize.check(R.id.fontNormal);

        // Expects stored counts from 1 to 10, since the position is the count minus one.
        spinnerWordSentReadingTimes.setSelection(Utilities.m_iWordSentReadingTimes - 1);
        spinnerUnitReadingTimes.setSelection(Utilities.m_iUnitReadingTimes - 1);
        // Dividing by 1000 and truncating to int maps the delay back to a position: 500 ms gives 0
        // (the 0.5 entry) and 3000 ms gives 3 (the "3" entry).
        spinnerReadAllTimeDelay.setSelection((int)(Utilities.m_readAllTimeDelay / 1000));

        // Listeners are attached only after the widgets show the stored values, so the initial
        // setChecked and check calls above do not reach the save handlers.
        setListeners();

        // Purchase and restore rows are hidden when the full version is already owned; passData
        // repeats this check for an unlock that happens while the screen is open.
        if (Utilities.m_bIsFullVersion) {
            layoutPurchase.setVisibility(View.GONE);
            layoutRestorePurchase.setVisibility(View.GONE);
        }

        return view;
    }

    /**
     * Runs before onCreateView in the fragment lifecycle, so saveActivity is set by the time the
     * views are built.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        saveActivity = activity;
    }

    /**
     * Caches each control from the inflated view; must run before the widgets are given their
     * initial values and before setListeners.
     */
    protected void findViews(View view) {
        layoutPurchase = (RelativeLayout) view.findViewById(R.id.layoutPurchase);
        layoutRestorePurchase = (RelativeLayout) view.findViewById(R.id.layoutRestorePurchase);
        switchBackgroundPlay = (SwitchCompat) view.findViewById(R.id.switchBackgroundPlay);
        switchAutoPlayNext = (SwitchCompat) view.findViewById(R.id.switchAutoPlayNext);
        spinnerWordSentReadingTimes = (Spinner) view.findViewById(R.id.spinnerWordSentReadingTimes);
        spinnerUnitReadingTimes = (Spinner) view.findViewById(R.id.spinnerUnitReadingTimes);
        spinnerReadAllTimeDelay = (Spinner) view.findViewById(R.id.spinnerReadAllTimeDelay);
        segmentTransLanguage = (SegmentedRadioGroup) view.findViewById(R.id.segmentTransLanguage);
        segmentFontSize = (SegmentedRadioGroup) view.findViewById(R.id.segmentFontSize);
        btnDone = (Button) view.findViewById(R.id.btnDone);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnPurchase = (Button) view.findViewById(R.id.btnPurchase);
        btnRestorePurchase = (Button) view.findViewById(R.id.btnRestorePurchase);
    }

    private void setListeners() {
        btnDone.setOnClickListener(clickDone);
        btnCancel.setOnClickListener(clickCancel);
        switchBackgroundPlay.setOnCheckedChangeListener(changeBackgroundPlay);
        switchAutoPlayNext.setOnCheckedChangeListener(changeAutoPlayNext);
        segmentFontSize.setOnCheckedChangeListener(changeFontSize);
        segmentTransLanguage.setOnCheckedChangeListener(changeTransLanguage);
        spinnerWordSentReadingTimes.setOnItemSelectedListener(changeWordSentReadingTimes);
        spinnerUnitReadingTimes.setOnItemSelectedListener(changeUnitReadingTimes);
        spinnerReadAllTimeDelay.setOnItemSelectedListener(changeReadAllTimeDelay);
        btnPurchase.setOnClickListener(clickPurchase);
        btnRestorePurchase.setOnClickListener(clickRestorePurchase);
    }

    /**
     * Left empty: the switch state is read and saved only in clickDone.
     */
    private CompoundButton.OnCheckedChangeListener changeBackgroundPlay = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Background play is saved when Done is pressed
        }
    };

    private RadioGroup.OnCheckedChangeListener changeFontSize = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Maps the checked button to 0 normal, 1 bigger or 2 biggest, saves it under FontSize
            // and updates Utilities at once, without waiting for Done.
            int iFontSize = 0;
            if (checkedId == R.id.fontBiggest) iFontSize = 2;
            else if (checkedId == R.id.fontBigger) iFontSize = 1;

            SharedPreferences.Editor prefsEditor = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
            prefsEditor.putInt("FontSize", iFontSize);
            prefsEditor.apply();
            Utilities.m_iFontSize = iFontSize;
        }
    };


    private RadioGroup.OnCheckedChangeListener changeTransLanguage = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // Defaults to 2 (Traditional Chinese) unless Simplified is checked, which gives 3;
            // saved right away under TransLanguage.
            int iTransLang = 2;
            if (checkedId == R.id.btnSimplifiedChinese) iTransLang = 3;

            SharedPreferences.Editor prefsEditor = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
            prefsEditor.putInt("TransLanguage", iTransLang);
            prefsEditor.apply();
            Utilities.m_iTransLanguage = iTransLang;
        }
    };

    private CompoundButton.OnCheckedChangeListener changeAutoPlayNext = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Saves AutoPlayNext immediately; Done writes it again from the same switch state.
            SharedPreferences.Editor prefsEditor = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
            prefsEditor.putBoolean("AutoPlayNext", isChecked);
            prefsEditor.apply();
            Utilities.m_bAutoPlayNext = isChecked;
        }
    };

    private AdapterView.OnItemSelectedListener changeWordSentReadingTimes = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Position 0 stands for one reading, so e.g. position 2 saves 3 readings.
            int iTimes = pos + 1;

            SharedPreferences.Editor prefsEditor = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
            prefsEditor.putInt("WordSentReadingTimes", iTimes);
            prefsEditor.apply();
            Utilities.m_iWordSentReadingTimes = iTimes;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private AdapterView.OnItemSelectedListener changeUnitReadingTimes = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // Same 1-based mapping as the word/sentence spinner, saved under UnitReadingTimes.
            int iTimes = pos + 1;

            SharedPreferences.Editor prefsEditor = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
            prefsEditor.putInt("UnitReadingTimes", iTimes);
            prefsEditor.apply();
            Utilities.m_iUnitReadingTimes = iTimes;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private AdapterView.OnItemSelectedListener changeReadAllTimeDelay = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int pos, long id) {
            // E.g. position 0 gives 500 ms and position 4 gives 4000 ms; the value is stored as a
            // long under ReadAllTimeDelay.
            long lDelayInMs = 500;
            if (pos == 0) lDelayInMs = 500;
            else lDelayInMs = pos * 1000;

            SharedPreferences.Editor prefsEditor = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
            prefsEditor.putLong("ReadAllTimeDelay", lDelayInMs);
            prefsEditor.apply();
            Utilities.m_readAllTimeDelay = lDelayInMs;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };


    private View.OnClickListener clickDone = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Done rereads the switches and segments directly, because background play has no
            // handler that saves it and Done must persist its current state.
            SharedPreferences prefs = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
            SharedPreferences.Editor prefsEditor = prefs.edit();

            boolean bAutoPlayNext = switchAutoPlayNext.isChecked();
            boolean bBackgroundPlay = switchBackgroundPlay.isChecked();

            int iTransLanguage = 2;
            if (segmentTransLanguage.getCheckedRadioButtonId() == R.id.btnSimplifiedChinese) iTransLanguage = 3;
            int iFontSize = 0;
            int iCheckedId = segmentFontSize.getCheckedRadioButtonId();
            if (iCheckedId == R.id.fontBiggest) iFontSize = 2;
            else if (iCheckedId == R.id.fontBigger) iFontSize = 1;

            prefsEditor.putBoolean("AutoPlayNext", bAutoPlayNext);
            prefsEditor.putBoolean("BackgroundPlay", bBackgroundPlay);
            prefsEditor.putInt("TransLanguage", iTransLanguage);
            prefsEditor.putInt("FontSize", iFontSize);


            // apply writes the preferences to disk in the background, so the Utilities fields
            // below are set directly for the rest of the app to read right away.
            prefsEditor.apply();

            // Both stores are updated before "1" is reported, so the host sees the new values when
            // it handles DONE_SETTING.
            Utilities.m_bAutoPlayNext = bAutoPlayNext;
            Utilities.m_bBackgroundPlay = bBackgroundPlay;
            Utilities.m_iTransLanguage = iTransLanguage;
            Utilities.m_iFontSize = iFontSize;

            ((DataPassListener)saveActivity).passData("SettingFragment", "", "DONE_SETTING", "1", null);
        }
    };

    /**
     * Cancel only reports "0"; values already saved by the immediate handlers stay saved and are
     * not rolled back.
     */
    private View.OnClickListener clickCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((DataPassListener)saveActivity).passData("SettingFragment", "", "DONE_SETTING", "0", null);
        }
    };

    /**
     * Hands the purchase request to the host as BUY_PRO_VERSION; the fragment does no billing
     * itself.
     */
    private View.OnClickListener clickPurchase = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((DataPassListener)saveActivity).passData("SettingFragment", "", "BUY_PRO_VERSION", "1", null);
        }
    };

    /**
     * Asks the host to restore an earlier purchase via RESTORE_PURCHASE; the rows are hidden later
     * through REFRESH_VIEW.
     */
    private View.OnClickListener clickRestorePurchase = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ((DataPassListener)saveActivity).passData("SettingFragment", "", "RESTORE_PURCHASE", "0", null);
        }
    };

    /**
     * Only REFRESH_VIEW, matched ignoring case, is handled: it hides the purchase rows once
     * Utilities reports the full version. Every other action is ignored, and nothing here shows
     * the rows again.
     */
    @Override
    public void passData(String strSender, String strTarget, String strAction, String strValue, Bundle bundle) {
        if (strAction.equalsIgnoreCase("REFRESH_VIEW")) {
            if (Utilities.m_bIsFullVersion) {
                layoutPurchase.setVisibility(View.GONE);
                layoutRestorePurchase.setVisibility(View.GONE);
            }
        }
    }
}
