/*
 * Shows the tablet settings dialog. onCreateView sizes the panel and its row backgrounds to the
 * screen, fills the spinners, and sets the switches and the language and font segments from the
 * static fields in Utilities before their listeners are attached. Each listener writes its new
 * value at once to the "AppPrefsFile" preferences and to the matching Utilities field, so Done and
 * Cancel only dismiss and nothing is rolled back. setDialogSize fits the window on each resume and
 * configuration change. The caller hears of events through the ResultReceiver passed as the
 * "Receiver" argument: 3 for purchase, 4 for restore and 1 whenever the fragment stops.
 */
package com.selvilia.koreanword.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Point;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.ResultReceiver;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import com.selvilia.oteklibrary2.OtekLib;
import com.selvilia.oteklibrary2.segmented.SegmentedRadioGroup;

import java.util.ArrayList;

public class SettingFragmentTablet extends DialogFragment {
    private int m_iLastFuncIndex = 0;
    private int m_iMainLayoutWidth = 0; // width in dp
    private boolean m_bTemporaryFileCleared = false;

    /**
     * Set in onAttach. onCreateView and setDialogSize use it for resources, screen size and the
     * window service, so they rely on the fragment being attached first.
     */
    Activity saveActivity = null;
    /**
     * Taken from the "Receiver" argument and left null when there are no arguments; every send is
     * guarded by a null check.
     */
    ResultReceiver resultReceiver;

    SegmentedRadioGroup segmentTransLanguage;
    SegmentedRadioGroup segmentPlaySpeed;
    SegmentedRadioGroup segmentFontSize;

    SwitchCompat switchAutoPlayNext;
    SwitchCompat switchBackgroundPlay;

    Spinner spinnerWordSentReadingTimes;
    Spinner spinnerUnitReadingTimes;
    Spinner spinnerReadAllTimeDelay;

    Button btnDone;
    Button btnCancel;
    Button btnPurchase;
    Button btnRestorePurchase;

    RelativeLayout layoutPlaySpeed;
    RelativeLayout layoutPurchase;
    RelativeLayout layoutRestorePurchase;

    public SettingFragmentTablet() {
        // Empty constructor required for DialogFragment
    }

    public static SettingFragmentTablet newInstance() {
        SettingFragmentTablet frag = new SettingFragmentTablet();

        return frag;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.setting_dialog, container, false);
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

        Bundle receiverBundle = this.getArguments();
        if (receiverBundle != null) {
            resultReceiver = receiverBundle.getParcelable("Receiver");
        }

        // Must run before any use of the view fields below, including setListeners.
        findViews(view);

        OtekLib otekLib = new OtekLib(saveActivity);
        // The screen size is in dp, so the width cap and all drawable sizes below work in dp.
        Point dimension = OtekLib.getScreenSizeInDp(saveActivity);
        float density = saveActivity.getResources().getDisplayMetrics().density;
        m_iMainLayoutWidth = dimension.x;
        LinearLayout layoutBackground = (LinearLayout) view.findViewById(R.id.layoutBackground);
        LinearLayout.LayoutParams paramsBackground = (LinearLayout.LayoutParams) layoutBackground.getLayoutParams();
        // Caps the panel at 390 dp. On a 600 dp wide screen the background gets the pixel width of
        // 390 dp and m_iMainLayoutWidth becomes 390; on a 360 dp screen the inflated params are
        // kept and the width stays 360.
        int mainLayoutMaxWidth = 390;
        if (dimension.x > mainLayoutMaxWidth)
        {
            paramsBackground.width = OtekLib.convDpToPx(saveActivity, mainLayoutMaxWidth);
            m_iMainLayoutWidth = mainLayoutMaxWidth;
        }
        layoutBackground.setLayoutParams(paramsBackground);

        int horizontalPadding = saveActivity.getResources().getDimensionPixelSize(R.dimen.setting_mainlayout_horizontal_padding);
        // Converts the padding from pixels to dp, truncating: 32 px at density 2.0 gives 16 dp.
        horizontalPadding = (int) (horizontalPadding / density);

        RelativeLayout fgdLayout = (RelativeLayout) view.findViewById(R.id.layoutPlaySpeed);
        RelativeLayout.LayoutParams rlParams = new RelativeLayout.LayoutParams(fgdLayout.getLayoutParams());
        // MATCH_PARENT and WRAP_CONTENT are negative constants, so their dp value comes out zero
        // or below and the fallback applies. With a 390 dp panel and 16 dp padding the drawable is
        // 358 dp wide.
        int drawableWidth = (int) (rlParams.width / density);
        if (drawableWidth <= 0)
        {
            drawableWidth = m_iMainLayoutWidth - horizontalPadding * 2;
        }
        Drawable d1 = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, drawableWidth,
                (int) (rlParams.height / density), 2.0f);
        fgdLayout.setBackground(d1);

        fgdLayout = (RelativeLayout) view.findViewById(R.id.layoutAutoPlayNext);
        rlParams = new RelativeLayout.LayoutParams(fgdLayout.getLayoutParams());
        drawableWidth = (int) (rlParams.width / density);
        if (drawableWidth <= 0)
        {
            drawableWidth = m_iMainLayoutWidth - horizontalPadding * 2;
        }
        Drawable d = otekLib.getTailoredDrawable(saveActivity,
                R.drawable.setting_group_bkground, drawableWidth,
                (int) (rlParams.height / density), 2.0f);
        fgdLayout.setBackground(d);

        // The three reading rows reuse the AutoPlayNext drawable object as is, so they take its
        // height rather than their own.
        fgdLayout = (RelativeLayout) view.findViewById(R.id.layoutWordSentReadingTimes);
        fgdLayout.setBackground(d);

        fgdLayout = (RelativeLayout) view.findViewById(R.id.layoutUnitReadingTimes);
        fgdLayout.setBackground(d);

        fgdLayout = (RelativeLayout) view.findViewById(R.id.layoutReadAllTimeDelay);
        fgdLayout.setBackground(d);

        fgdLayout = (RelativeLayout) view.findViewById(R.id.layoutBackgroundPlay);
        // From here on drawableWidth keeps the value computed for the AutoPlayNext row; only the
        // height is read from each remaining row.
        rlParams = new RelativeLayout.LayoutParams(fgdLayout.getLayoutParams());
        d = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, drawableWidth,
                (int) (rlParams.height / density), 2.0f);
        fgdLayout.setBackground(d);

        fgdLayout = (RelativeLayout) view.findViewById(R.id.layoutTransLanguage);
        rlParams = new RelativeLayout.LayoutParams(fgdLayout.getLayoutParams());
        d = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, drawableWidth,
                (int) (rlParams.height / density), 2.0f);
        fgdLayout.setBackground(d);

        fgdLayout = (RelativeLayout) view.findViewById(R.id.layoutFontSize);
        rlParams = new RelativeLayout.LayoutParams(fgdLayout.getLayoutParams());
        d = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, drawableWidth,
                (int) (rlParams.height / density), 2.0f);
        fgdLayout.setBackground(d);

        fgdLayout = (RelativeLayout) view.findViewById(R.id.layoutPurchase);
        rlParams = new RelativeLayout.LayoutParams(fgdLayout.getLayoutParams());
        d = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, drawableWidth,
                (int) (rlParams.height / density), 2.0f);
        fgdLayout.setBackground(d);

        fgdLayout = (RelativeLayout) view.findViewById(R.id.layoutRestorePurchase);
        rlParams = new RelativeLayout.LayoutParams(fgdLayout.getLayoutParams());
        d = otekLib.getTailoredDrawable(saveActivity, R.drawable.setting_group_bkground, drawableWidth,
                (int) (rlParams.height / density), 2.0f);
        fgdLayout.setBackground(d);

        // Entries "1" to "10", so position p stands for p+1 readings, which the listeners and the
        // setSelection calls below rely on.
        ArrayList<String> readingTimes = new ArrayList<String>();
        int numReadingTimes = 10;
        for (int i = 1; i <= numReadingTimes; ++i) {
            String str = String.valueOf(i);
            readingTimes.add(str);
        }
        ArrayAdapter spinnerAdapterWordSentReadingTimes = new ArrayAdapter<String>(getActivity(), R.layout.small_spinner_dropdown_item,
                readingTimes);
        spinnerWordSentReadingTimes.setAdapter(spinnerAdapterWordSentReadingTimes);

        ArrayAdapter spinnerAdapterUnitReadingTimes = new ArrayAdapter<String>(getActivity(), R.layout.small_spinner_dropdown_item, readingTimes);
        spinnerUnitReadingTimes.setAdapter(spinnerAdapterUnitReadingTimes);

        // Eleven entries: position 0 is 0.5 s and position n is n seconds, matching
        // changeReadAllTimeDelay.
        ArrayList<String> readDelay = new ArrayList<String>();
        readDelay.add("0.5");
        int numReadDelay = 10;
        for (int i = 1; i <= numReadDelay; ++i) {
            String str = String.valueOf(i);
            readDelay.add(str);
        }
        ArrayAdapter spinnerAdapterReadAllTimeDelay = new ArrayAdapter<String>(getActivity(), R.layout.small_spinner_dropdown_item, readDelay);
        spinnerReadAllTimeDelay.setAdapter(spinnerAdapterReadAllTimeDelay);

        switchAutoPlayNext.setChecked(Utilities.m_bAutoPlayNext);
        switchBackgroundPlay.setChecked(Utilities.m_bBackgroundPlay);

        // Code 3 selects Simplified; any other value shows Traditional, which the listener would
        // save as 2.
        if (Utilities.m_iTransLanguage == 3) {
            segmentTransLanguage.check(R.id.btnSimplifiedChinese);
        } else {
            segmentTransLanguage.check(R.id.btnTraditionalChinese);
        }

        // Codes 2 and 1 map to the two larger sizes; any other value shows normal, which the
        // listener would save as 0.
        if (Utilities.m_iFontSize == 2) {
            segmentFontSize.check(R.id.fontBiggest);
        } else if (Utilities.m_iFontSize == 1) {
            segmentFontSize.check(R.id.fontBigger);
        } else {
            segmentFontSize.check(R.id.fontNormal);
        }

        SharedPreferences sharedPref = getActivity().getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE);
        m_iLastFuncIndex = sharedPref.getInt("LastFuncIndex", 0);
        // Listeners are attached after the language and font buttons are checked, so those calls
        // do not write back. The spinner calls below run after this point and can fire their
        // listeners; the speed listener is attached after its check.
        setListeners();

        // The speed codes are 4, 3, 2 and 0 for the named buttons, and any other value, including
        // 1, falls back to btn10.
        if (Utilities.m_iReadSpeed == 4) {
            segmentPlaySpeed.check(R.id.btn05);
        } else if (Utilities.m_iReadSpeed == 3) {
            segmentPlaySpeed.check(R.id.btn07);
        } else if (Utilities.m_iReadSpeed == 2) {
            segmentPlaySpeed.check(R.id.btn085);
        } else if (Utilities.m_iReadSpeed == 0) {
            segmentPlaySpeed.check(R.id.btn120);
        } else {
            segmentPlaySpeed.check(R.id.btn10);
        }
        segmentPlaySpeed.setOnCheckedChangeListener(changePlaySpeed);

        // Only the row is hidden when the audio rate is unsupported or the API level is below 24;
        // the speed listener and the stored speed are still set up.
        if (Utilities.m_bSupportSetAudioRate == false || Build.VERSION.SDK_INT < 24) {
            layoutPlaySpeed.setVisibility(View.GONE);
        }

        // Turns stored counts back into positions: 3 readings selects position 2, showing "3".
        spinnerWordSentReadingTimes.setSelection(Utilities.m_iWordSentReadingTimes-1);
        spinnerUnitReadingTimes.setSelection(Utilities.m_iUnitReadingTimes-1);
        // Division by 1000 and the int cast map the stored milliseconds to a position: 500 gives
        // 0, the "0.5" entry, and 3000 gives 3, the "3" entry.
        spinnerReadAllTimeDelay.setSelection((int) (Utilities.m_readAllTimeDelay/1000));

        // In the full version both purchase rows are hidden, so their buttons cannot be pressed.
        if (Utilities.m_bIsFullVersion) {
            layoutPurchase.setVisibility(View.GONE);
            layoutRestorePurchase.setVisibility(View.GONE);
        }

        return view;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        saveActivity = activity;
    }

    /**
     * Looks up every view field from the inflated layout; onCreateView calls it before anything
     * touches those fields.
     */
    protected void findViews(View view) {
        layoutPlaySpeed = (RelativeLayout) view.findViewById(R.id.layoutPlaySpeed);
        layoutPurchase = (RelativeLayout) view.findViewById(R.id.layoutPurchase);
        layoutRestorePurchase = (RelativeLayout) view.findViewById(R.id.layoutRestorePurchase);

        switchAutoPlayNext = (SwitchCompat) view.findViewById(R.id.switchAutoPlayNext);
        switchBackgroundPlay = (SwitchCompat) view.findViewById(R.id.switchBackgroundPlay);

        segmentPlaySpeed = (SegmentedRadioGroup) view.findViewById(R.id.playSpeedSegment);
        segmentTransLanguage = (SegmentedRadioGroup) view.findViewById(R.id.segmentTransLanguage);
        segmentFontSize = (SegmentedRadioGroup) view.findViewById(R.id.segmentFontSize);

        spinnerWordSentReadingTimes = (Spinner) view.findViewById(R.id.spinnerWordSentReadingTimes);
        spinnerUnitReadingTimes = (Spinner) view.findViewById(R.id.spinnerUnitReadingTimes);
        spinnerReadAllTimeDelay = (Spinner) view.findViewById(R.id.spinnerReadAllTimeDelay);

        btnDone = (Button) view.findViewById(R.id.btnDone);
        btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnPurchase = (Button) view.findViewById(R.id.btnPurchase);
        btnRestorePurchase = (Button) view.findViewById(R.id.btnRestorePurchase);
    }

    /**
     * Attaches every listener except the play speed one, which onCreateView attaches after its
     * initial check.
     */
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
     * Saves the switch state under "BackgroundPlay" and mirrors it in Utilities. apply writes the
     * file asynchronously, while the static field changes at once.
     */
    private CompoundButton.OnCheckedChangeListener changeBackgroundPlay = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            SharedPreferences.Editor editor = getActivity().
                    getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
            editor.putBoolean("BackgroundPlay", isChecked);
            editor.apply();
            Utilities.m_bBackgroundPlay = isChecked;
        }
    };

    /**
     * Maps the checked speed button back to its code, updates the playback rate through Utilities
     * and saves the code under "PlaySoundSpeed".
     */
    private RadioGroup.OnCheckedChangeListener changePlaySpeed = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            // The codes of the check in onCreateView: btn10 (and any other id) is 1.
            int iReadSpeed = 1;
            if (checkedId == R.id.btn05) {
                iReadSpeed = 4;
            } else if (checkedId == R.id.btn07) {
                iReadSpeed = 3;
            } else if (checkedId == R.id.btn085) {
                iReadSpeed = 2;
            } else if (checkedId == R.id.btn120) {
                iReadSpeed = 0;
            }
            Utilities.m_iReadSpeed = iReadSpeed;
            // The rate factor is looked up for the same code that is stored, so the saved code and
            // the active rate stay in step.
            Utilities.setRate(new Utilities().getReadSpeedFactor(iReadSpeed));

            SharedPreferences.Editor editor = getActivity().
                    getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
            editor.putInt("PlaySoundSpeed", iReadSpeed);
            editor.apply();
        }
    };

    /**
     * Normal, and any other id, saves 0; checking fontBigger stores 1 under "FontSize".
     */
    private RadioGroup.OnCheckedChangeListener changeFontSize = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            int iFontSize = 0;

            if (checkedId == R.id.fontBiggest) {
                iFontSize = 2;
            } else if (checkedId == R.id.fontBigger) {
                iFontSize = 1;
            }

            SharedPreferences.Editor editor = getActivity().
                    getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
            editor.putInt("FontSize", iFontSize);
            editor.apply();
            Utilities.m_iFontSize = iFontSize;
        }
    };

    /**
     * Any button other than Simplified Chinese saves 2.
     */
    private RadioGroup.OnCheckedChangeListener changeTransLanguage = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            int iTransLanguage = 2;

            if (checkedId == R.id.btnSimplifiedChinese) {
                iTransLanguage = 3;
            }

            SharedPreferences.Editor editor = getActivity().
                    getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
            editor.putInt("TransLanguage", iTransLanguage);
            editor.apply();
            Utilities.m_iTransLanguage = iTransLanguage;
        }
    };

    /**
     * Same pattern as changeBackgroundPlay, for the "AutoPlayNext" key.
     */
    private CompoundButton.OnCheckedChangeListener changeAutoPlayNext = new CompoundButton.OnCheckedChangeListener() {
        public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
            SharedPreferences.Editor editor = getActivity().
                    getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
            editor.putBoolean("AutoPlayNext", isChecked);
            editor.apply();
            Utilities.m_bAutoPlayNext = isChecked;
        }
    };

    private AdapterView.OnItemSelectedListener changeWordSentReadingTimes = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            // Position 0 means one reading, the inverse of setSelection(count - 1) in
            // onCreateView.
            int readingTimes = position + 1;

            SharedPreferences.Editor editor = getActivity().
                    getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
            editor.putInt("WordSentReadingTimes", readingTimes);
            editor.apply();
            Utilities.m_iWordSentReadingTimes = readingTimes;
        }

        // Nothing is saved when the selection clears, so the previous value stays in effect.
        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private AdapterView.OnItemSelectedListener changeUnitReadingTimes = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            // Same mapping for the unit count: position 4 stores 5.
            int readingTimes = position + 1;

            SharedPreferences.Editor editor = getActivity().
                    getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
            editor.putInt("UnitReadingTimes", readingTimes);
            editor.apply();
            Utilities.m_iUnitReadingTimes = readingTimes;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    private AdapterView.OnItemSelectedListener changeReadAllTimeDelay = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int position, long id) {
            // The first entry is 0.5 seconds, the others are whole seconds
            long delayInMs;
            if (position == 0)
            {
                delayInMs = 500;
            }
            else
            {
                // Position 3 gives 3000 ms; the long literal keeps the product in long arithmetic.
                delayInMs = position * 1000L;
            }

            SharedPreferences.Editor editor = getActivity().
                    getSharedPreferences("AppPrefsFile", Context.MODE_PRIVATE).edit();
            editor.putLong("ReadAllTimeDelay", delayInMs);
            editor.apply();
            Utilities.m_readAllTimeDelay = delayInMs;
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    };

    /**
     * Sizes the dialog window: the width comes from the SettingViewWidth_Tablet dimension, and the
     * height is the screen height in dp less 40, capped at 670 dp.
     */
    private void setDialogSize() {
        int screenHeightInDp;

        DisplayMetrics outMetrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) saveActivity.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        display.getMetrics(outMetrics);
        Point p = new Point();
        display.getSize(p);

        Window window = getDialog().getWindow();
        // The size is applied only when the dialog has a window.
        if (window != null) {
            Point dimension = OtekLib.getScreenSizeInDp(saveActivity);

            // A 1280 dp tall screen gives 1240, capped to 670; a 600 dp one gives 560.
            screenHeightInDp = dimension.y - 40;
            if (screenHeightInDp > 670)
            {
                screenHeightInDp = 670;
            }
            window.setLayout(saveActivity.getResources().getDimensionPixelSize(R.dimen.SettingViewWidth_Tablet),
                    OtekLib.convDpToPx(saveActivity, screenHeightInDp));
            window.setGravity(Gravity.CENTER);
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Sizing here, once the dialog is showing, and again on configuration change keeps the
        // window fitted after rotation.
        setDialogSize();
    }


    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        setDialogSize();
    }

    @Override
    public void onStop() {
        // Code 1 goes out with an empty bundle every time the fragment stops, including after a
        // purchase button has already sent 3 or 4 and dismissed.
        if (resultReceiver != null) {
            Bundle resultData = new Bundle();
            resultReceiver.send(1, resultData);
        }

        super.onStop();
    }

    /**
     * Done and Cancel both only dismiss. The listeners have already saved every change, so Cancel
     * does not undo anything.
     */
    private View.OnClickListener clickDone = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getDialog().dismiss();
        }
    };

    private View.OnClickListener clickCancel = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            getDialog().dismiss();
        }
    };

    /**
     * Sends 3 before dismissing, so the receiver sees 3 ahead of the 1 from onStop.
     */
    private View.OnClickListener clickPurchase = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (resultReceiver != null) {
                Bundle resultData = new Bundle();
                resultReceiver.send(3, resultData);
            }

            getDialog().dismiss();
        }
    };

    /**
     * Same as purchase, with code 4.
     */
    private View.OnClickListener clickRestorePurchase = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (resultReceiver != null) {
                Bundle resultData = new Bundle();
                resultReceiver.send(4, resultData);
            }

            getDialog().dismiss();
        }
    };
}
