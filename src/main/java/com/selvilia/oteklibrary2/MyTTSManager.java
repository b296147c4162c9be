/*
 * Probes every installed text-to-speech engine, one at a time, to record which of a caller's
 * locales each engine can speak. initMyTTS builds one MyTTSEngineInfo per requested locale and
 * reads the engine list through a throwaway TextToSpeech. It then starts the first engine with
 * this object as its init listener. Each onInit callback checks all locales against the current
 * engine, shuts it down and starts the next, so engines are probed strictly in sequence; after the
 * last one, the handler receives a Message with arg1 = 1 and listEngineInfo holds the results.
 */
package com.selvilia.oteklibrary2;

import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.speech.tts.TextToSpeech;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Finds out which installed TTS engines support each requested language.
 */
public class MyTTSManager implements TextToSpeech.OnInitListener {

    private Context myCntext;
    private TextToSpeech mTts;

    /**
     * 1 while a scan is running, 0 otherwise; onInit ignores callbacks that arrive while it is 0.
     */
    private int initTTSEngine = 0;
    private Handler initHandler = null;

    private List<TextToSpeech.EngineInfo> listInstalledEngines;
    private int currEnginesIndex;


    /**
     * Parallel lists: entry j of listEngineInfo records the engines for entry j of
     * listLanguageToDetect.
     */
    private ArrayList<Locale> listLanguageToDetect = new ArrayList<Locale>();
    public ArrayList<MyTTSEngineInfo> listEngineInfo = new ArrayList<MyTTSEngineInfo>();


    /**
     * Starts a scan and returns before it finishes; calling it again clears the previous results.
     * With no engines installed, the scan never starts and the handler is never notified.
     */
    public void initMyTTS(final Context context, final Handler handler, List<Locale> listLanguageCode) {


        listLanguageToDetect.clear();
        listEngineInfo.clear();

        for (int j = 0; j < listLanguageCode.size(); j++) {
            listLanguageToDetect.add(listLanguageCode.get(j));

            MyTTSEngineInfo engineInfo = new MyTTSEngineInfo();
            engineInfo.locale = listLanguageCode.get(j);
            listEngineInfo.add(engineInfo);
        }

        myCntext = context;
        initHandler = handler;
        initTTSEngine = 0;
        mTts = new TextToSpeech(myCntext, null);

        listInstalledEngines = mTts.getEngines();

        mTts.stop();
        mTts.shutdown();

        if (listInstalledEngines.size() > 0) {
            initTTSEngine = 1;
            currEnginesIndex = 0;

            mTts = new TextToSpeech(myCntext, this, listInstalledEngines.get(currEnginesIndex).name);


        }

    }

    @Override
    public void onInit(int status) {
        if (initTTSEngine == 1) {

            // If an engine fails to initialise, the scan stops there: the engine is released and the
            // handler is never notified.
            if (status == TextToSpeech.SUCCESS) {
                //check which of the requested languages this engine supports
                String ttsEngineName = listInstalledEngines.get(currEnginesIndex).name;

                for (int j = 0; j < listLanguageToDetect.size(); j++) {

                    int result = mTts.isLanguageAvailable(listLanguageToDetect.get(j));

                    // isLanguageAvailable returns 0, 1 or 2 when the locale is usable and negative
                    // codes when it is missing or unsupported, so an engine answering 1 for a
                    // locale is added to that locale's list.
                    if (result != TextToSpeech.LANG_MISSING_DATA &&
                            result != TextToSpeech.LANG_NOT_SUPPORTED && result >= 0) {

                        listEngineInfo.get(j).arrayEngineName.add(listInstalledEngines.get(currEnginesIndex).name);
                    }

                }


                if (currEnginesIndex == (listInstalledEngines.size() - 1)) {

                    initTTSEngine = 0;

                    mTts.stop();
                    mTts.shutdown();

                    if (initHandler != null) {
                        Message msg = new Message();
                        msg.arg1 = 1;
                        initHandler.sendMessage(msg);

                    }
                } else {
                    currEnginesIndex++;

                    mTts.stop();
                    mTts.shutdown();
                    mTts = new TextToSpeech(myCntext, this, listInstalledEngines.get(currEnginesIndex).name);

                }


            } else {
                initTTSEngine = 0;
                mTts.stop();
                mTts.shutdown();
            }
        }

    }


    public static class MyTTSEngineInfo {
        public Locale locale;
        public ArrayList<String> arrayEngineName = new ArrayList<String>();

        public MyTTSEngineInfo() {

        }
    }
}
