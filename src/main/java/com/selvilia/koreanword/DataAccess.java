package com.selvilia.koreanword;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.google.android.vending.expansion.downloader.Helpers;
import com.selvilia.koreanword.data.DialogData;
import com.selvilia.koreanword.data.ExpressionGroup;
import com.selvilia.koreanword.data.ExpressionSubgroup;
import com.selvilia.koreanword.data.SentenceData;
import com.selvilia.koreanword.data.WordData;
import com.selvilia.oteklibrary2.FileLib;
import com.selvilia.oteklibrary2.OtekLib;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class DataAccess {
	/**
	 * Every method opens and closes its own connection into this shared field, so concurrent calls
	 * on one instance can close each other's database.
	 */
	SQLiteDatabase db;
	Context mycontext;
	String db_path;
	
	public DataAccess(Context c) {
		mycontext = c;
		
		// word database lives in the expansion file save path
		String saveFilePath = Helpers.getSaveFilePath(mycontext);
		// All queries read from this file, opened read-only on every call.
		db_path = saveFilePath + "/" + Utilities.m_sWordDBPath;
	}
	
	/**
	 * return data count, fill sCategoryIDArray, sCategoryNameArray
	 * @param sCategoryIDArray
	 * @param sCategoryNameArray
	 * @return number of categories
	 */
	public int getAllCategories(List<String> sCategoryIDArray, List<String> sCategoryNameArray) {
		int iCount = 0;		
		sCategoryIDArray.clear();
		sCategoryNameArray.clear();
		try {
			// If openDatabase throws, db keeps the previous call's already closed handle, and the
			// finally block closes it again.
			db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
			// SELECT data by sql
			String sQuery = "SELECT CID, CNAME FROM MAINCATEGORY order by CID";
			Cursor cursor = db.rawQuery(sQuery, null);
			// On an empty result moveToFirst fails, but getCount is 0, so the loop never reads a
			// column.
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				iCount++;
				String categoryID = cursor.getString(0);
				String categoryName = cursor.getString(1);
				// add data to resultSet
				sCategoryIDArray.add(categoryID);
				sCategoryNameArray.add(categoryName); 
				cursor.moveToNext();
			}
			cursor.close();
		} finally {
			if (db!=null)
				db.close();
		}

		return iCount;
	}
	
	/**
	 * Return number of subCategories and fill sCategoryIDArray, sCategoryNameArray, sSubTypeArray with id, name and type of sub category
	 * @param sCategoryID (input)
	 * @param sCategoryIDArray
	 * @param sCategoryNameArray
	 * @param sSubTypeArray
	 * @return number of sub categories
	 */
	public int getSubCategories(String sCategoryID, List<String> sCategoryIDArray, List<String> sCategoryNameArray, List<String> sSubTypeArray) {
		int iCount = 0;		
		sCategoryIDArray.clear();
		sCategoryNameArray.clear();
		sSubTypeArray.clear();
		try {
			db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
			// SELECT data by sql
			String sQuery = "SELECT SCID, SCNAME, SCTYPE FROM SUBCATEGORY where CID = ?";
			Cursor cursor = db.rawQuery(sQuery, new String[] {sCategoryID});
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				iCount++;
				String categoryID = cursor.getString(0);
				String categoryName = cursor.getString(1);
				String type = cursor.getString(2);
				// add data to resultSet
				sCategoryIDArray.add(categoryID);
				sCategoryNameArray.add(categoryName); 
				sSubTypeArray.add(type);
				
				cursor.moveToNext();
			}
			cursor.close();
		} finally {
			if (db!=null)
				db.close();
		}

		return iCount;
	}
	
	public int readVocabulary(int subCategoryID, String tableName, List<WordData> wordDataArray) {
		int iCount = 0;	
		wordDataArray.clear();
		
		
		// tableName is inserted as text because table names cannot be bound as parameters; it must
		// be a known table name.
		String sQuery = String.format("SELECT PICTURE, WORD, ET, ET2, LEAD_PICTURE, NUMBERING FROM %s WHERE SUBCATEGORY = %d order by INDEX_IN_TABLE", tableName, subCategoryID);

		try {
			db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
			// SELECT data by sql
			Cursor cursor = db.rawQuery(sQuery, null);
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				iCount++;
				// get picture item
				String picture = cursor.getString(0);
				// get word, TBH, Reading, TCH item
				String temp = cursor.getString(1);
				int et = cursor.getInt(2);
				int et2 = cursor.getInt(3);
				String lead_picture = cursor.getString(4); 
				int numbering = cursor.getInt(5);
				// split
				String sArray[] = OtekLib.OtekStringSplit(temp, "^^");
				String sWord = sArray[0];
				String sTBH = sArray[1];
				String sTCH = sArray[2];
				String sTemp = sArray[3];

				sArray = OtekLib.OtekStringSplit(sTemp, "@@");
				String sReading = sArray[0];
				String sVoiceId = sArray[1];

				// The PICTURE column doubles as a second voice id, decoded with ET2 just as the
				// first voice id is decoded with ET.
				String sVoiceId2 = picture;
				
				// decode voiceid if necessary
				sVoiceId = OtekLib.decodeVoiceID(sVoiceId, et);
				sVoiceId2 = OtekLib.decodeVoiceID(sVoiceId2, et2);

				// add data to resultSet
				WordData wordData = new WordData();
				wordData.setContent(sWord, sTBH, sTCH, sReading, sVoiceId, sVoiceId2);
				wordDataArray.add(wordData);
				wordData.m_sLeadPictureID = lead_picture;
				wordData.m_iNumbering = numbering;
				cursor.moveToNext();
			}
			cursor.close();
		} finally {
			if (db!=null)
				db.close();
		}
				
		return iCount;
	}
	
	/**
	 * read conversation groups by sections into dialogDataArray
	 * @param categoryID
	 * @param dialogDataArray
	 * @return always 0
	 */
	public int readConversationDialogs(int categoryID, List<DialogData> dialogDataArray) {
		dialogDataArray.clear();

		try {
			db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
			// SELECT data by sql
			// get conversation titles
			List<String> titleArray = new ArrayList<String>();
			String sQueryTitleTable = String
					.format("SELECT TITLE FROM CONVERSATION_TITLE WHERE CATEGORY = %d order by GROUP_INDEX", categoryID);
			Cursor cursorTitle = db.rawQuery(sQueryTitleTable, null);
			cursorTitle.moveToFirst();
			for (int i = 0; i < cursorTitle.getCount(); i++) {
				String title = cursorTitle.getString(0);
				// add data to title array
				titleArray.add(title);

				cursorTitle.moveToNext();
			}
			cursorTitle.close();
			
			// query conversation table
			int prevGroupIndex = -1;
			int titleCount = 0;
			DialogData dialogData = null;
			String sQueryDialogs = "SELECT GROUP_INDEX, SENTENCE, ET FROM CONVERSATION WHERE CATEGORY = ? order by GROUP_INDEX, SENT_INDEX";
			Cursor cursor = db.rawQuery(sQueryDialogs, new String[] {String.valueOf(categoryID)});
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				// read all columns
				int groupIndex = cursor.getInt(0);
				String sentence = cursor.getString(1);
				int et = cursor.getInt(2);
				
				// dialog table: a new group starts a new dialog
				if (groupIndex != prevGroupIndex) {
					// create dialog data
					dialogData = new DialogData();
				
					// Assumes CONVERSATION_TITLE has exactly one row per distinct GROUP_INDEX, in
					// the same order; a group with no title row makes titleArray.get throw
					// IndexOutOfBoundsException.
					String sTemp = titleArray.get(titleCount);
					String sArray[] = OtekLib.OtekStringSplit(sTemp, "##");	
					String picture_id = "";			
					// The "##" picture part is optional in a title; with no separator the whole
					// string becomes the title and the picture id stays empty.
					if (sArray.length > 1) {
						picture_id = sArray[1];
					}
					
					// set picture and title
					dialogData.m_sTitle = sArray[0];
					dialogData.m_sPictureID = picture_id;
					// increase title count
					titleCount++;
					dialogDataArray.add(dialogData);
					// remember group index
					prevGroupIndex = groupIndex;
				}
				
				// sentence table					
				String sENG, sTCH, sExplaination, sReading, sVoiceId, sPictureID;
				// split item and put into resultSet
				String data[] = OtekLib.OtekStringSplit(sentence, "##");
				// get picture id
				sPictureID = data[0];
								
				String sTemp = data[1];
				// Sentence payload after the picture id is
				// "word^^chinese^^explanation^^reading@@voice"; fewer than four "^^" parts throws
				// ArrayIndexOutOfBoundsException.
				String sArray[] = OtekLib.OtekStringSplit(sTemp, "^^");	
				sENG = sArray[0];
				sTCH = sArray[1];
				sExplaination = sArray[2];
				sTemp = sArray[3];
				
				// get reading and voice id
				sArray = OtekLib.OtekStringSplit(sTemp, "@@");
				sReading = sArray[0];
				// Voice id is optional in dialogs, unlike vocabulary and expressions where a
				// missing "@@" part throws.
				if (sArray.length>1) {
					sVoiceId = sArray[1];
				}
				else
					sVoiceId = "";
				sVoiceId = OtekLib.decodeVoiceID(sVoiceId, et);
				// create sentence data
				SentenceData sentenceData = new SentenceData();
				sentenceData.setContent(sENG, sTCH, sExplaination, sReading, sVoiceId, sPictureID);

				// add to sentenceArray						
				dialogData.arraySentence.add(sentenceData);
				
				cursor.moveToNext();
			}
			cursor.close();
		} finally {
			if (db != null) {
				db.close();
			}
		}
		
		return 0;
	}
	
	/**
	 * read expressions and save them to groupArray
	 * @param subCategoryID
	 * @param groupArray
	 * @return always 0
	 */
	public int readUsefulExpression(int subCategoryID, List<ExpressionGroup> groupArray) {
		groupArray.clear();
		
		try {
			db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
			// SELECT data by sql
			
			// get title information first
			List<String> titleArray = new ArrayList<String>();
			String sQueryTitleTable = String
					.format("SELECT TITLE FROM USEFULEXPRESSION_TITLE WHERE SUBCATEGORY = %d order by GROUP_INDEX", subCategoryID);
			Cursor cursorTitle = db.rawQuery(sQueryTitleTable, null);
			cursorTitle.moveToFirst();
			for (int i = 0; i < cursorTitle.getCount(); i++) {
				String title = cursorTitle.getString(0);
				// add data to title array
				titleArray.add(title);

				cursorTitle.moveToNext();
			}
			cursorTitle.close();
			
			// query usefulexpression table
			
			int prevGroupIndex = -1;
			int prevSubgroupIndex = -1;
			int titleCount = 0;
			ExpressionGroup section = null;
			ExpressionSubgroup subGroup = null;
			String[] subTitleDataArray = null;
			String sQueryExpressions = "SELECT GROUP_INDEX, SUBGROUP_INDEX, SENTENCE, ET FROM USEFULEXPRESSION WHERE SUBCATEGORY = ? order by GROUP_INDEX, SUBGROUP_INDEX, SENT_INDEX";
			Cursor cursor = db.rawQuery(sQueryExpressions, new String[] {String.valueOf(subCategoryID)});
			cursor.moveToFirst();
			for (int i = 0; i < cursor.getCount(); i++) {
				// read all columns
				int groupIndex = cursor.getInt(0);
				int subgroupIndex = cursor.getInt(1);
				String sentence = cursor.getString(2);
				int et = cursor.getInt(3);
				
				// section data: a new group starts a new section
				if (groupIndex != prevGroupIndex) {
					// create group data
					section = new ExpressionGroup();

					// set title and subtitles
					String sTemp = titleArray.get(titleCount);
					String sArray[] = OtekLib.OtekStringSplit(sTemp, "##");
					section.m_sTitle = sArray[0];
					// Section titles must carry "title##sub0||sub1||..."; a title without "##"
					// throws here, and the subtitle list is indexed directly by SUBGROUP_INDEX
					// below.
					subTitleDataArray = OtekLib.OtekStringSplit(sArray[1], "||");
					
					// increase title count
					titleCount++;
					// add to section array
					groupArray.add(section);
					// remember group index
					prevGroupIndex = groupIndex;
					// reset subgroup index
					prevSubgroupIndex = -1;
				}
				// subgroup data
				if (subgroupIndex != prevSubgroupIndex) {
					
					// create subgroup data
					subGroup = new ExpressionSubgroup();
					
					// set title					
					subGroup.m_sTitle = subTitleDataArray[subgroupIndex];
					section.arraySubgroup.add(subGroup);
					// remember subgroup index
					prevSubgroupIndex = subgroupIndex;
				}
				
				// sentence table					
				String sENG, sTCH, sExplaination, sReading, sVoiceId;
				// split item and put into resultSet
				String data[] = OtekLib.OtekStringSplit(sentence, "^^");
				sENG = data[0];
				sTCH = data[1];
				sExplaination = data[2];
				String sTemp = data[3];
				String sArray[] = OtekLib.OtekStringSplit(sTemp, "@@");
				sReading = sArray[0];
				sVoiceId = sArray[1];
				// decode voiceid if necessary
				sVoiceId = OtekLib.decodeVoiceID(sVoiceId, et);
				
				// create sentence data
				SentenceData sentenceData = new SentenceData();
				sentenceData.setContent(sENG, sTCH, sExplaination, sReading, sVoiceId, "");

				// add to sentenceArray						
				subGroup.arraySentence.add(sentenceData);
				
				cursor.moveToNext();
			}
			cursor.close();

		} finally {
			if (db != null) {
				db.close();
			}
		}

		return 0;
	}
	
	
	/**
	 * get lesson images by list, save missing images to the external data directory
	 * @param imageIDArray
	 * @return number of images saved
	 */
	public int getImagesDataByList(List<String> imageIDArray) {
		int iCount = 0;
		// directory for saving images
		String strDirectory = FileLib.getExternalDataFileDir(mycontext) + "/images/";	
		Cursor cursor = null;
		
		try {
			// get database connection
			db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
			
			for (int i = 0; i < imageIDArray.size(); i++) {				
				String strCurrentFileName = imageIDArray.get(i);
				String strFilePath = strDirectory + strCurrentFileName + ".png";
				File file = new File(strFilePath);
				// Images already on disk are skipped, so the returned count includes only newly
				// written files, not every id in the list.
				if (!file.exists()) {
					// create query string
					String sQuery = "SELECT VDATA FROM LESSON_IMAGE WHERE VID = ?";
					cursor = db.rawQuery(sQuery, new String[] { strCurrentFileName });
					cursor.moveToFirst();

					// save image to file
					if (cursor.getCount() > 0) {
						// get blob data
						byte[] blobData = cursor.getBlob(0);
						// write to file
						BufferedOutputStream fs = new BufferedOutputStream(new FileOutputStream(strFilePath));
						try {
							fs.write(blobData);
							fs.flush();
						} finally {
							fs.close();
						}
						// counted only once written
						iCount++;
					}
					cursor.close();
				}
			}												
			
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (cursor != null && !cursor.isClosed()) {
				cursor.close();
			}
			if (db != null) {
				db.close();				
			}
				
		}
		
		return iCount;
	}

	public int getVoiceData(String sVoiceDataID, String sVoiceFileName) {
		// Returns 1 when the blob was written and 0 when no row matches or the file cannot be
		// written.
		int iRes = 1;
		Cursor cursor = null;
		try {
			db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
			
			String sQuery = String.format("SELECT VDATA FROM %s WHERE VID = ?", "VOICEDATA");
			cursor = db.rawQuery(sQuery, new String[] {sVoiceDataID});
			cursor.moveToFirst();

			// save voice data to file
			if (cursor.getCount() > 0) {
				iRes = 1;
				// get blob data
				byte[] blobData = cursor.getBlob(0);
				// save to voice file
				String sFilePath = Utilities.FILE_PATH  + sVoiceFileName;
				BufferedOutputStream fs = new BufferedOutputStream(new FileOutputStream(sFilePath));
				try {
					fs.write(blobData);
					fs.flush();
				} finally {
					fs.close();
				}
			}
			else
				iRes = 0;
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			iRes = 0;
		} catch (IOException e) {
			e.printStackTrace();
			iRes = 0;
		} finally {
			if (cursor != null) {
				cursor.close();
			}
			if (db != null) {
				db.close();				
			}			
				
		}
		
		return iRes;
	}

	public int getDataCountByCategory(String sTable, int subcategoryID) {
		int iCount = 0;
		
		try {
			db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
			
			String query = String.format("select count(SUBCATEGORY) from %s WHERE SUBCATEGORY =%d", sTable, subcategoryID);
			Cursor cursor = db.rawQuery(query, null);
			cursor.moveToFirst();
			if (cursor.getCount() > 0)
				iCount = cursor.getInt(0);
			
			cursor.close();			
		}
		finally {
			if (db != null)
				db.close();
		}
		
		return iCount;
	}

	public int getDataContainKeyword(int languageID, String sKeyword, int numberOfResults, List<String> keyIDArray, List<String> traditionalChineseArray, List<String> koreanArray, int nTransLanguage) {
		int iCount = 0;
		keyIDArray.clear();
		traditionalChineseArray.clear();
		koreanArray.clear();
		
		String sQuery = "";
		// simplified Chinese as translation language shows simplified Chinese, otherwise traditional Chinese
		if (nTransLanguage != Constants.S_CHINESE_LANGUAGE)
			sQuery = "select KEY," + "TCH";
		else
			sQuery = "select KEY," + "SCH";
		
		sQuery += ", KOR from SEARCH_INDEX WHERE ";
		
		// column to search in depends on the language
		switch (languageID) {
		case Constants.ENGLISH_LANGUAGE:
			sQuery += String.format("ENG like ? limit %d", numberOfResults);
			break;
		case Constants.S_CHINESE_LANGUAGE:
			sQuery += String.format("SCH like ? limit %d", numberOfResults);
			break;
		case Constants.JAPANESE_LANGUAGE:
			sQuery += String.format("JPN like ? limit %d", numberOfResults);
			break;
		case Constants.KOREAN_LANGUAGE:
			sQuery += String.format("KOR like ? limit %d", numberOfResults);
			break;
		default:
			sQuery += String.format("TCH like ? limit %d", numberOfResults);
			break;
		}
		
		try {
			db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
			
			// The keyword is wrapped in % for a substring match; % or _ inside the keyword still
			// act as LIKE wildcards.
			Cursor cursor = db.rawQuery(sQuery, new String[] {"%" + sKeyword + "%"});
			cursor.moveToFirst();
			for (int i=0; i<cursor.getCount(); i++) {
				iCount++;
				
				String sKeyID = cursor.getString(0);
				String sTCH = cursor.getString(1);
				String sKOR = cursor.getString(2);
								
				keyIDArray.add(sKeyID);
				traditionalChineseArray.add(sTCH);
				// process korean string
				String sResultTemp[] = OtekLib.OtekStringSplit(sKOR, "||");
				// only get korean word
				sKOR = sResultTemp[0];
				koreanArray.add(sKOR);
				
				cursor.moveToNext();
			}
			
			cursor.close();
			
		} finally {
			if (db != null)
				db.close();
		}
		return iCount;
	}

	public int getTablePhrases(String sSCID, List<String> phraseArray,
			List<Integer> etArray) {
		int iRes = 0;
		phraseArray.clear();
		etArray.clear();
		
		// create query
		String sQuery = String.format("SELECT PHRASE, ET FROM PHRASETABLE WHERE SCID = %s order by INDEX_IN_TABLE", sSCID);
		try {
			db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
			
			Cursor cursor = db.rawQuery(sQuery, null);
			cursor.moveToFirst();
			for (int i=0; i<cursor.getCount(); i++) {
				iRes++;
				
				String sPhrase = cursor.getString(0);
				int et = cursor.getInt(1);
								
				phraseArray.add(sPhrase);
				etArray.add(et);								
				cursor.moveToNext();
			}
			
			cursor.close();
			
		} finally {
			if (db != null)
				db.close();
		}
		
		// return result
		return iRes;
	}

	public int getConversationDialogs(String sSCID, List<String> stringDataArray,
			List<Integer> etArray) {
		int iRes = 0;
		stringDataArray.clear();
		etArray.clear();
		
		// create query
		String sQuery = String.format("SELECT DIALOG, ET FROM CONVERSATION WHERE SCID = %s", sSCID);
		try {
			db = SQLiteDatabase.openDatabase(db_path, null, SQLiteDatabase.OPEN_READONLY);
			
			Cursor cursor = db.rawQuery(sQuery, null);
			cursor.moveToFirst();
			for (int i=0; i<cursor.getCount(); i++) {
				iRes++;
				
				String sDiaData = cursor.getString(0);
				int et = cursor.getInt(1);
								
				stringDataArray.add(sDiaData);
				etArray.add(et);								
				cursor.moveToNext();
			}
			
			cursor.close();
			
		} finally {
			if (db != null)
				db.close();
		}
		
		// return result
		return iRes;
	}
}
