/*
 * Holds constants shared across the app: a preferences file name, three data-type codes, three
 * delay values, two limits and two default file names.
 */
package com.selvilia.oteklibrary2;

public class TranswhizConst {

    public static final String PREFERENCES_NAME = "TranswhizPrefsFile";

    //   There are 3 data types
    public static final int kDETAIL_DATA_TYPE = 1;
    public static final int kDERIVATIVE_DATA_TYPE = 2;
    public static final int kSYNONYM_ANTONYM_DATA_TYPE = 3;


    /**
     * These three delays are not final, so code anywhere can change them for every reader.
     */
    public static int kScrollToItemDelayTime = 900;
    public static int kSelectLessonDelayTime = 1300;
    public static int kSelectLessonDelayTimeAfterScrollToItem = 400;

    public static final int kMaxWordCountToReadTranslation = 100;
    public static final int MAX_PREFIX_WORD_COUNT = 150;

    public static final String kDefaultRecordWordFileName = "recorded_word_file" + ".caf";
    public static final String kDefaultAudioFileName      = "word_audio_file" + ".mp3";
}
