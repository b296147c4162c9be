/*
 * Groups of shared integer codes, size and timing numbers, and string keys used across the
 * library, held as static fields with no methods or instance state. Codes from different groups
 * reuse the same small numbers: for example, 1 is both ENGLISH_LANGUAGE and kNormalBookmarkType,
 * so a value only has meaning together with the group it came from. Several groups repeat ones
 * defined in OtekConst.
 */
package com.selvilia.oteklibrary2;

public class GlobalConstants {
    /**
     * The four permission request codes are distinct values, so a result that carries one of them
     * maps back to exactly one request.
     */
    public static final int REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS = 222;
    public static final int REQUEST_CODE_ASK_RECORD_AUDIO_PERMISSIONS_2 = 333;
    public static final int REQUEST_CODE_ASK_WRITE_CALENDAR_PERMISSIONS = 444;
    public static final int REQUEST_CODE_ASK_WRITE_STORAGE_PERMISSIONS = 111;

    public static final String kLastShowInterstitialAdTimeKey = "LastSIATime";

    public static int kAdBannerHeight_50 = 50;
    public static int kAdBannerHeight_90 = 90;

    //General Constants
    public final static int SUCCEED = 0;// 程序正确
    /**
     * SUCCEED is 0 and failure is 128 here, while OtekConst declares CM_FAIL as 528, so failure
     * codes from the two classes never compare equal.
     */
    public final static int CM_FAIL = 128;// 程序错误

    //applied version
    final static public int kExtensionsByInAppPurchase = 3;
    /**
     * kAppliedVersion_LiteOnly and getkFullVersionByNewApp both equal 2, so comparing a stored
     * value against either one also matches the other; kExtensionsByInAppPurchase is 3 and
     * kFullVersionByInAppPurchase is 1.
     */
    final static public int kFullVersionByInAppPurchase = 1;
    final static public int kAppliedVersion_LiteOnly = 2;
    final static public int getkFullVersionByNewApp = 2;

    /**
     * Chinese script types are 0 (traditional) and 1 (simplified), unlike the language codes
     * below, where the same scripts are 2 and 3.
     */
    final static public int kTraditionalChineseType = 0;
    final static public int kSimplifiedChineseType = 1;

    /**
     * Help menu function codes are 1, 2, 3, 5, 6 and 7; no entry here uses 4.
     */
    final static public int kHelp_About_Function = 1;
    final static public int kHelp_HowToUse_Function = 2;
    final static public int kHelp_OurApps_Function = 3;
    final static public int kHelp_Purchase_Function = 6;
    final static public int kHelp_RateUs_Function = 5;
    final static public int kHelp_RestorePurchase_Function = 7;


    final static public long kTimeDurationBetweenLoop = 1300;
    final static public double kDefaultTTSPlaySpeed = 0.1;
    final static public int kMinimumVolumeLevelForNotAdjust = 5;
    final static public double kMaxAdjustableDuractionFactorForDiracPlayer = 1.6;
    final static public double kMinimumAdjustablePitch = 0.75;


    //user settings
    final static public String kNotFirstEnterKey = "NotFirstEnter";

    final static public int kNormalBookmarkType = 1;
    final static public int kIdiomBookmarkType = 2;

    /**
     * Layout heights here are doubles, while the view sizes further down are ints, so mixing them
     * in arithmetic promotes the result to double.
     */
    public final static double kNavigationBarHeight = 44;

    public final static double kTabBarHeight = 49;
    public final static double kStatusBarHeight = 20;

    public final static double kTabBarHeight_iPad = 56;

    /**
     * Holds the same string as KLastNewMessagePostDateKey further down, so code using either
     * constant reads and writes the same entry.
     */
    public final static String getKLastNewMessagePostDateKey = "LastNewMessagePostDate";

    //web service timeout
    final static public int kWebServiceTimeout = 30000;
    /**
     * Endpoint URLs for the SOAP services; GetNewMessageTask receives its endpoint through its
     * constructor rather than from these fields.
     */
    final static public String kGetAppInfoWebServiceURL = "http://www.appservice.example/AppInfoWebService/AppInfoService.asmx";
    final static public String kVerifyWebServiceURL = "http://www.appservice.example/iOSInAppPurchaseService/Service.asmx";

    //display mode
    final static public String kDisplayModeKey = "DisplayMode";
    /**
     * Display modes 1 and 2 form one group; the screen-size codes that follow are a separate group
     * numbered 1 to 4.
     */
    final static public int kSourceAndTranslationLangDisplayMode = 1;
    final static public int kSourceLangDisplayMode = 2;
    final static public int k35InchScreen = 1;
    final static public int k40InchScreen = 2;
    final static public int k47InchScreen = 3;
    final static public int k55InchScreen = 4;

    final static public int k55inchScreenWidth = 400;

    //Device Type
    final static public int kiPhoneDevice = 1;
    final static public int kiPadDevice = 2;

    final static public int kMasterViewWidth = 320;
    final static public int kMasterViewHeight = 748;
    final static public int kiPhoneSizeViewHeight = 480;

    final static public double kPageControlWidth = 160;
    final static public double kCellLeftOffset = 8;
    final static public double kCellTopOffset = 12;

    final static public int kTableCellLabelFont = 16;

    //observer message
    final static public String kImportUserDataAction = "ImportUserData";


    //main tabs' index
    final static public String kLastTabIndexKey = "LastTabIndex";

    /**
     * Each directory name is a single path segment with no separators, so it can be appended to a
     * parent path.
     */
    final static public String kCachesDirectoryName = "Caches";
    final static public String kUserDataDirectoryName = "UserData";
    final static public String kUserDataBackupDirectoryName = "UserDataBackup";
    final static public String kUserDataImportDirectoryName = "UserDataImport";

    //help menu item
    final static public String kLastHelpPageOffset = "LastHelpPageOffset";
    final static public String kLastHelpPageIndex = "LastHelpPageIndex";

    final static public String kLastiPadHelpPageOffset = "LastiPadHelpPageOffset";

    //settings
    final static public String kOriginalDispLang = "OriginalDispLang";

    //Pro Dict
    final static public String kLastLookupProDictKey = "LookupLang%dLastDictIndex";
    /**
     * This key and its neighbours kLastLookupProDictKey and kDesignatedLookupProDictKey are format
     * patterns containing %d, so they must go through String.format with an int first; for
     * example, language code 1 gives "TransLang1DictIndex1".
     */
    final static public String kTransProDictKey = "TransLang%dDictIndex1";
    final static public String kDesignatedLookupProDictKey = "LookupLang%dDesignatedDictIndex";

    /**
     * Dictionary direction codes match OtekConst's SAME_DICT_DIRECTION (1) and
     * REVERSE_DICT_DIRECTION (2).
     */
    final static public int kSameDictDirection = 1;
    final static public int kReverseDictDirection = 2;

    //english audio and OTEK server download source
    final static public int kOTEK_SERVER_TYPE = 1;
    final static public int kAPPLE_SERVER_TYPE = 2;


    //phonetic symbol type
    final static public int kDJ_PhonetType = 1;
    /**
     * KK is 0, so an int field that is never assigned defaults to the KK type.
     */
    final static public int kKK_PhonetType = 0;


    final static public String kLastCheckNewMessageKey = "LastCheckNewMessage";

    final static public String kLastCheckOurAppDateKey = "LastCheckOurAppDate";
    final static public String kAppInstalledTimeKey = "AppInstalledTime";
    final static public String kAlreadyGiveRatingKey = "AlreadyGiveRating";
    final static public String kAppActiveCountKey = "AppActiveCount";


    //unit reading times and balance words needed
    final static public String kUnitReadingTimesKey = "UnitReadingTimes";
    final static public String kSingleWordSentReadingTimesKey = "SingleWordSentReadingTimes"; //单词造句
    final static public String kWordSentReadingTimesKey = "WordSentReadingTimes";

    final static public String kProductID = "ProductID";
    final static public String kReceiptsToVerify = "ReceiptsToVerify";
    final static public String kReceiptKey = "Receipt";
    final static public String kTransactionDate = "TransactionDate";
    final static public String kTransactionID = "TransactionID";

    final static public String kAutoRecyclePlayKey = "AutoRecyclePlay";

    final static public String kAutoPlayNextKey = "AutoPlayNext";
    final static public String kReadAllTimeDelayKey = "ReadAllTimeDelay";
    final static public String kFontSizeKey = "FontSize";
    final static public String kPlaySoundSpeed = "PlaySoundSpeed";
    final static public String kBackgroundPlayKey = "BackgroundPlay";

    final static public String kChineseTypeKey = "ChineseType";
    final static public String kAppSkinSuffixKey = "AppSkinSuffix";

    /**
     * Both audio delays are 500, so choosing between them does not change the delay.
     */
    final static public long	kTimeDelayToPlayAudio = 500;
    final static public long	kTimeDelayToPlayAudio_NormalRate = 500;

    /**
     * Play speed options are the consecutive values 0 through 4, ordered from the 120 name down to
     * the 50 name.
     */
    final static public int kPlaySpeed_120 = 0;
    final static public int kPlaySpeed_100 = 1;
    final static public int kPlaySpeed_85 = 2;
    final static public int kPlaySpeed_70 = 3;
    final static public int kPlaySpeed_50 = 4;


    public static final String KLastNewMessagePostDateKey = "LastNewMessagePostDate";

    /**
     * The six status codes in this block and the next one use the distinct values 2 to 7, so a
     * single status variable can hold any of them without ambiguity.
     */
    public final static int kAutoPlayOriginalStatus = 5;
    public final static int kAutoPlayRecordedStatus = 4;

    /**
     * Audio types run from 1 to 3; kRecordingAudioType shares the value 3 with kRecordStatus,
     * which belongs to the status group instead.
     */
    public final static int kPlayOriginalAudioType = 1;
    public final static int kPlayRecordedAudioType = 2;
    public final static int kRecordingAudioType = 3;

    public final static int kRecordStatus = 3;
    public final static int kPlayDemoOriginalStatus = 2;
    public final static int kPlayOriginalStatus = 6;
	public final static int kPlayRecordedStatus = 7;

    public static final int kOrderBySavingTime = 1;
    public static final int kOrderByWord = 2;

    public static final int kPreviousWordDirection = 1;
    public static final int kNextWordDirection = 2;

    public static final int kAllWords = 1;
    public static final int kKnowWords = 2;
    public static final int kDontKnowWords = 3;

    public final static int kReadCurSentenceAudioType = 1;
    public final static int kReadAllSentenceAudioType = 2;

    public static final int kStartOfShadowingSentence = 1;

    //language code
    public static final int ENGLISH_LANGUAGE = 1;
    /**
     * Language codes run from 1 to 5; the values shared with OtekConst agree, but OtekConst also
     * defines CHINESE_LANGUAGE as 1002.
     */
    public static final int T_CHINESE_LANGUAGE = 2;
    public static final int S_CHINESE_LANGUAGE = 3;
    public static final int JAPANESE_LANGUAGE = 4;
    public static final int KOREAN_LANGUAGE = 5;

    // trans code
    public static final int ENGLISH_TO_T_CHINESE_TRANS = 1;
    /**
     * Translation codes 1 to 12 are identical to OtekConst's, so a code from either class can be
     * passed where the other is expected.
     */
    public static final int ENGLISH_TO_S_CHINESE_TRANS = 2;
    public static final int T_CHINESE_TO_ENGLISH_TRANS = 3;
    public static final int S_CHINESE_TO_ENGLISH_TRANS = 4;
    public static final int JAPANESE_TO_T_CHINESE_TRANS = 5;
    public static final int JAPANESE_TO_S_CHINESE_TRANS = 6;
    public static final int T_CHINESE_TO_JAPANESE_TRANS = 7;
    public static final int S_CHINESE_TO_JAPANESE_TRANS = 8;
    public static final int T_CHINESE_TO_S_CHINESE_TRANS = 9;
    public static final int S_CHINESE_TO_T_CHINESE_TRANS = 10;
    public static final int JAPANESE_TO_ENGLISH_TRANS = 11;
    public static final int ENGLISH_TO_JAPANESE_TRANS = 12;

    //Dict Type
    public static final int BASIC_DICT_TYPE = 1;
    /**
     * CHINESE_PINYIN sits at 999, outside the dictionary types 1 and 2, so it cannot collide with
     * them.
     */
    public static final int PROF_DICT_TYPE = 2;
    public static final int CHINESE_PINYIN = 999;

    //Trans mode
    final static public int NORMAL_TRANS_MODE = 1;
    final static public int PHONETIC_TRANS_MODE = 2;
    final static public int ADDRESS_TRANS_MODE = 3;

}
