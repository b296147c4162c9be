/*
 * Another set of shared constants for the library: status codes, letter-case types, tab and bar
 * sizes, TTS speed rates, preference names, rating-prompt thresholds, and language, translation
 * and dictionary codes. Many groups repeat GlobalConstants with the same values, though a few
 * constants differ between the two classes.
 */
package com.selvilia.oteklibrary2;

public class OtekConst {

    // *** General Constants ***
    public final static int SUCCEED = 0;// 程序正确
    /**
     * Failure is 528 here but 128 in GlobalConstants, so the two CM_FAIL values cannot be compared
     * with each other.
     */
    public final static int CM_FAIL = 528;// 程序错误

    public final static int T_CHINESE_LANGUAGE = 2; //繁体中文


    /**
     * Each letter-case type has two names, with matching values 0, 1 and 2 in both sets, so either
     * set can be used interchangeably.
     */
    public final static int kUpperCaseType = 1;
    public final static int kAllUpperCaseType = 2;
    public final static int kLowerCaseType = 0;

    public final static int UPPER_CASE_TYPE = 1;
    public final static int ALL_UPPER_CASE_TYPE = 2;
    public final static int LOWER_CASE_TYPE = 0;


    public final static int kNavigationBarHeight = 50;
    public final static float kTAB_WIDTH = 70.0F;
    public final static float kTAB_WIDTH_55INCH = 74.0F; //increase tab width for 5.5" screen
    public final static float kTAB_WIDTH_PAD = 85.0F;
    public final static int kTAB_HORIZONTAL_PADDING = 3;
    public final static int kTAB_TOP_PADDING = 2;
    public final static int kTAB_BOTTOM_PADDING = 3;

    public final static int kTabTextFontSize = 14;
    public final static int kTabTextFontSize_Tablet = 15;

    public final static int kPreviousWordDirection = 1;
    public final static int kNextWordDirection = 2;
    public final static int DEFAULT_THREADID = 2347;

    public final static int kOrderBySavingTime = 1;
    public final static int kOrderByWord = 2;

    /**
     * TTS speed rates are floats; the default of 0.85 sits above the minimum of 0.35.
     */
    public final static float kMinimumTTSSpeedRate = (float) 0.35;
    public final static float kDefaultTTSSpeedRate = (float) 0.85;

    public final static String PREFERENCES_NAME = "TranswhizPrefsFile";

    public final static String WORDDB_NAME = "EngSChWord.mp3";
    public final static String kLastHelpTopicIndexKey = "LastHelpTopicIndex";
    public final static String kAutoLookupClipboardKey = "AutoLookupClipboard";
    public final static String kConsectiveLookupKey = "ConsectiveLookup";

    //Storage type
    public final static int FILES_DIR_TYPE = 1;
    public final static int EXTERNAL_STORAGE_TYPE = 2;

    //Active counts needed before prompting a user for a review
    public final static int k1stActiveCountToPromptAskRatingKey = 30;
    public final static int k2ndActiveCountToPromptAskRatingKey = 60;
    public final static int k3rdActiveCountToPromptAskRatingKey = 90;
    public final static int k4thActiveCountToPromptAskRatingKey = 120;
    public final static int k5thActiveCountToPromptAskRatingKey = 150;

    //Language Code
    public final static int ENGLISH_LANGUAGE = 1;
    public final static int S_CHINESE_LANGUAGE = 3;
    public final static int JAPANESE_LANGUAGE = 4;
    /**
     * CHINESE_LANGUAGE uses 1002, far outside the codes 1 to 4 used by the other languages here,
     * so it never matches any of them.
     */
    public final static int CHINESE_LANGUAGE = 1002; //繁体中文

    //Trans code
    public final static int ENGLISH_TO_T_CHINESE_TRANS = 1;
    public final static int ENGLISH_TO_S_CHINESE_TRANS = 2;
    public final static int T_CHINESE_TO_ENGLISH_TRANS = 3;
    public final static int S_CHINESE_TO_ENGLISH_TRANS = 4;
    public final static int JAPANESE_TO_T_CHINESE_TRANS = 5;
    public final static int JAPANESE_TO_S_CHINESE_TRANS = 6;
    public final static int T_CHINESE_TO_JAPANESE_TRANS = 7;
    public final static int S_CHINESE_TO_JAPANESE_TRANS = 8;
    public final static int T_CHINESE_TO_S_CHINESE_TRANS = 9;
    public final static int S_CHINESE_TO_T_CHINESE_TRANS = 10;
    public final static int JAPANESE_TO_ENGLISH_TRANS = 11;
    public final static int ENGLISH_TO_JAPANESE_TRANS = 12;

    //查词方式 funcMode
    public final static int LOOKUP_FUNCMODE = 2;
    public final static int TRANSLATION_FUNCMODE = 1;

    //字典类型Dict Type
    public final static int BASIC_DICT_TYPE = 1;
    public final static int PROF_DICT_TYPE = 2;

    /**
     * Direction codes equal GlobalConstants' kSameDictDirection and kReverseDictDirection.
     */
    public final static int REVERSE_DICT_DIRECTION = 2;
    public final static int SAME_DICT_DIRECTION = 1;


    public final static int MAX_TAB_HEIGHT = 57;
    public final static int LANG_TITLE_CHAR_COUNT = 38;

    public final static int MAX_TRANSLATION_SENTENCE_LENGTH = 4096;
    public final static int MAX_SIMILAR_WORD_COUNT = 30;
    //Language
    public final static int AMERICAN_ENGLISH = 0;
    public final static int STANDARD_ENGLISH = 1;


}
