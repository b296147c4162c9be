/*
 * Holds the app's shared constants: string keys for saved settings, language and database
 * identifiers, layout margins, timing values for answer flashing and tests, and small numeric
 * codes for lessons, sections, word filters and answer states. Every member is a static field and
 * there are no methods. Most fields are final, but kMainGroupType, kSubGroupType and the three
 * lesson-selection delay fields are not, so any code can reassign them at run time.
 */
package com.selvilia.koreanword;

public class Constants {
	
	/**
	 * Setting-name strings; all of them are distinct. Each value is the field name with the
	 * leading k and trailing Key removed, except kPlaySoundSpeed, which has no Key suffix.
	 */
	public static final String kArticleNumberKey = "ArticleNumber";
	public static final String kArticleTextKey = "ArticleText";
	public static final String kTransLanguageKey = "TransLanguage";
	public static final String kFontSizeKey = "FontSize";
	public static final String kPlaySoundSpeed = "PlaySoundSpeed";
	public static final String kCurBookmarkNameKey = "CurBookmarkName";
	public static final String kLastBookmarkSelectionKey = "LastBookmarkSelection";
	public static final String kLastSearchKeywordKey = "LastSearchKeyword";
	public static final String kLastBookmarkFirstVisibleRowKey = "LastBookmarkFirstVisibleRow";
	public static final String kLastSearchFirstVisibleRowKey = "LastSearchFirstVisibleRow";
	public static final String kLastSearchResultSelectedRowKey = "LastSearchResultSelectedRow";
	public static final String kReadIndexKey = "ReadIndex";
	public static final String kTableIDKey = "TableID";
	public static final String kAutoPlayNextKey = "AutoPlayNext";
	public static final String kWordIDKey = "WordID";
	public static final String kBookmarkMemorizedStatusKey = "BookmarkMemorizedStatus";
	public static final String kTestAnswerTimeKey = "TestAnswerTime";
	public static final String kDisplayModeKey = "DisplayMode";
	public static final String kLastTabIndexKey = "LastTabIndex";
	public static final String kLastLessonIndexKey = "LastLessonIndex";
	public static final String kLastSectionIndexKey = "LastSectionIndex";
	public static final String kLastPhonetTablePageIndexKey = "LastPhonetTablePageIndex";
	public static final String kAudioPanelOpenStatusKey = "AudioPanelOpenStatus";
	public static final String kLastConsonantPageIndexKey = "LastConsonantPageIndex";
	public static final String kLastVowelPageIndexKey = "LastVowelPageIndex";
	public static final String kLastLessonTypeKey = "LastLessonType";
	public static final String kLastLessonCategoryKey = "LastLessonCategory";
	public static final String kLastLessonSubCategoryKey = "LastLessonSubCategory";
	public static final String kLessonOpenPanelKey = "LessonOpenPanel";
	public static final String kLessonShowHiraganaKey = "LessonShowHiragana";
	public static final String kAlreadyShowFirstUseScreenKey = "AlreadyShowFirstUseScreen";
	public static final String kLastLessonContentScrollPositionKey = "LastLessonContentScrollPosition";
	public static final String kRecentSearchLangKey = "RecentSearchLang";
	
	
	/**
	 * The product evaluates to 30000.
	 */
	public static final int kTimeout = 30*1000;
	
	/**
	 * Not final, unlike most fields here, so any code may change this value and kSubGroupType at
	 * run time.
	 */
	public static int kMainGroupType = 1;
	public static int kSubGroupType = 2;
	
	//for multi languages
	public static final int CHINESE_PINYIN = 999;
	public static final int ENGLISH_LANGUAGE = 1;
	public static final int T_CHINESE_LANGUAGE = 2;
	public static final int S_CHINESE_LANGUAGE = 3;
	public static final int JAPANESE_LANGUAGE = 4;
	public static final int KOREAN_LANGUAGE = 5;
	
	//for different database
	
	public static final String WORDDB_NAME = "xyphonics.sqlite.mp3";
	/**
	 * Source and target names come in pairs: the source ends in .sqlite.mp3 and the target in .db.
	 * The word database has only a source name.
	 */
	public static final String USERDB_NAME_SOURCE = "userdata.sqlite.mp3";  
	public static final String USERDB_NAME_TARGET = "userdata.db";
	public static final String COURSES_DB_NAME_SOURCE = "courses.sqlite.mp3";
	public static final String COURSES_DB_NAME_TARGET = "courses.db";
	public static final String PREFERENCES_NAME = "AppPrefsFile";
	
	/**
	 * Two distinct codes for choosing a storage location.
	 */
	public static final int FILES_DIR_TYPE = 1;
	public static final int EXTERNAL_STORAGE_TYPE = 2;
	
	//for animation image
	public static final String kImageFileNameExtension = "png";
	
	//for html
	public static final String kKanaStartTag = "<H>";
	/**
	 * Used together with kKanaStartTag as a matching open and close pair.
	 */
	public static final String kKanaEndTag = "</H>";
	
	//for background image view layout
	public static final int kWordBackgroundImageLayoutLeftMargin = 15;
	public static final int kWebContentTopMargin = 5;
	public static final int kWebContentLeftMargin = 3;
	public static final int kWebContentBottomMargin = 10;
	public static final int kPracticeResultBackgroundImageLayoutLeftMargin = 15;
	
	//for enum value for question status
	public static final int kStartOfQuestionStatus = 1;
	public static final int kChooseOptionStatus = 2;
	public static final int kHintCorrectOptionStatus = 3;
	
	/**
	 * Short flashing uses a 0.2 duration three times; normal flashing below uses 0.3 five times.
	 */
	public static final float kShortAnswerFlashTimerDuration = (float)0.2;
	public static final float kMinimumTimeToKeepAnswer_Short = (float)1;
	public static final int kShortAnswerFlashTimes = 3;
	
	public static final float kNormalAnswerFlashTimerDuration = (float)0.3;
	/**
	 * The same 2.5 figure appears as the long 2500 in kMinimumTimeToKeepAnswer.
	 */
	public static final float kMinimumTimeToKeepAnswer_Nomral = (float)2.5;
	public static final int kNormalAnswerFlashTimes = 5;

	/**
	 * Two codes, 0 and 1, that tell normal flashing apart from short flashing.
	 */
	public static final int kAnswerFlashTime_Normal = 0;
	public static final int kAnswerFlashTime_Short = 1;
	
	public static final long kMinimumTimeToKeepAnswer = 2500;
	public static final long kTimeIntervalToFlashCorrectAnswer = 400;
	public static final long kTimeDelayToHintOption = 2000;
	
	//for practice test
	public static final double kDelayTimeToStartTest = 1.0;
	public static final int kDefaultWordOrderTestAnswerTime = 40;
	public static final int kDefaultGrammarTestAnswerTime = 30;
	public static final int kDefaultListeningTestAnswerTime = 30;
	public static final int kDefaultVocabularyTestAnswerTime = 20;
	/**
	 * Much smaller than the other default answer times, which range from 20 to 40.
	 */
	public static final int kDefaultAnswerTimeForMemorize = 3;
	
	//for practice mode
	public static final int kAnswerTranslationQuestionType = 0;
	public static final int kAnswerWordQuestionType = 1;
	//for practice status
	public static final int kCorrectOptionIconType = 1;
	public static final int kHintOptionIconType = 2;
	
	/**
	 * The four word-filter codes span 1 to 4, although they are not declared in numeric order.
	 */
	public static final int kPreOrderWords = 4;
	public static final int kKnowWords = 2;
	public static final int kDontKnowWords = 3;
	public static final int kAllWords = 1;
	
	public static final int kBookmarkSource = 2;
	public static final int kLevelCategorySource = 1;
	
	public static final int kAnswerCorrect = 2;
	public static final int kUnAnswerCorrect = 3;
	
	
	/**
	 * Lesson-type codes run from 3 down to 1 in declaration order.
	 */
	public static final int kNumberingPhraseTableLesson = 3;
	public static final int kPhraseTableLesson = 2;
	public static final int kConversationLesson = 1;
	
	/**
	 * Section codes span 1 to 5 and are declared out of numeric order.
	 */
	public static final int kKeyTermSection = 2;
	public static final int kVocabularySection = 1;
	public static final int kConversationSection = 3;
	public static final int kUsefulExpressionSection = 4;
	public static final int kUsefulInformationSection = 5;
	
	/**
	 * The five thresholds rise in equal steps of 30, from 30 up to 150.
	 */
	public static final int k1stActiveCountToPromptAskRatingKey = 30;
	public static final int k2ndActiveCountToPromptAskRatingKey = 60;
	public static final int k3rdActiveCountToPromptAskRatingKey = 90;
	public static final int k4thActiveCountToPromptAskRatingKey = 120;
	public static final int k5thActiveCountToPromptAskRatingKey = 150;
	
	
	public static final int kKana_DataType = 1;
	public static final int kWord_DataType = 2;
	
	
	public static final String kDefaultAudioFileName = "word_audio_file.mp3";
	public static final String kDefaultRecordWordFileName = "recorded_word_file.caf";
	
	
	/**
	 * Not final. With the defaults, kScrollToItemDelayTime plus
	 * kSelectLessonDelayTimeAfterScrollToItem gives 700 + 300 = 1000, which equals this value.
	 */
	public static int kSelectLessonDelayTime = 1000;
	public static int kScrollToItemDelayTime = 700;
	public static int kSelectLessonDelayTimeAfterScrollToItem = 300;
	
	public static final int ACTION_BAR_HEIGHT = 58;
	
	public static final int kMinimumResponseTime = 4;
	
	/**
	 * Sets the bounds for a test's word count, from 10 up to 50. The memorize-practice maximum of
	 * 30 falls inside that range.
	 */
	public static final int kMaximunWordCountForTest = 50;
	public static final int kMinimunWordCountForTest = 10;
	public static final int kMaxWordCountForMemorizePractice = 30;
	
	public static final int kBookmarkViewWidth_Tablet = 580; 
	public static final int kBookmarkViewHeight_Tablet = 640;
	
	/**
	 * Stored as strings rather than ints; the tablet width is double the other.
	 */
	public static final String kIndicatorColumnWidth = "10";
	public static final String kIndicatorColumnWidth_Tablet = "20";
	
	/**
	 * Longs, unlike the int delay fields above. The read-all duration and the loop gap share the
	 * value 1500.
	 */
	public static final long kTimeDurationToClosePanel = 4000;
	public static final long kTimeDurationForReadAll = 1500;
	public static final long kTimeDurationBetweenLoop = 1500;
	
	//for web service
	public static final String kGetLTTCInfoWebServiceURL = "http://www.webservice.example/LTTCWebServices/LTTCWebServices.asmx";
	
	//This is for search
	public static final int kMaxSearchCountToDisplay = 150;
	
}
