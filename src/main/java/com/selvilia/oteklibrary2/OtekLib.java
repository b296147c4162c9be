/*
 * Holds unrelated helpers: literal string splitting and character swapping, kana conversion,
 * turning tagged text into HTML anchors and highlighting words in it, HTML head templating, pinyin
 * tone-digit to tone-mark conversion, bitmap cutting, cropping and scaling, screen metrics, asset
 * reading and XML message parsing. The static methods need no instance, and the instance methods
 * that take no Context use the one given to the constructor. DigitTonePinyinToSymbolTone first
 * normalizes tone digits, then asks GetReplaceSymbol to look each syllable's ending up in
 * ToneSymbolTable. convertDictTagToLink uses removeTextWithingMarks to build lowercased link
 * targets, and extractMessageDataFromXml passes each Messages element to readMessageDataEntry.
 */
package com.selvilia.oteklibrary2;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Point;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.support.v4.app.Fragment;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Display;
import android.view.WindowManager;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Locale;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public class OtekLib {

	/**
	 * Read by getLanguageName, getOrientation, scaleImage, getStatusBarHeight and isTablet; the
	 * other methods that need a Context take their own argument.
	 */
	private Context m_context=null;
	/**
	 * Pairs a syllable ending (letters plus a tone digit) with the single character that replaces
	 * the first letter of that ending. It is a non-static inner class, so each instance belongs to
	 * an OtekLib; the table initializer below supplies it.
	 */
	class TONE_SYMBOL_INFO {
		public String suffix_str="";
		public char symbol_character;
		public TONE_SYMBOL_INFO(String suffix_character_string,char tone_symbol) {
			suffix_str = suffix_character_string;
			symbol_character = tone_symbol;
		}
	}
	
	/**
	 * GetReplaceSymbol takes the first entry, in this order, whose suffix ends the syllable. The
	 * four-letter "ng" endings come first, then the three-letter n/r endings, then the bare
	 * vowel-plus-digit entries. The first character of every suffix is the vowel that carries the
	 * mark, and DigitTonePinyinToSymbolTone relies on that when it replaces the character at the
	 * start of the matched suffix.
	 */
	TONE_SYMBOL_INFO[] ToneSymbolTable= {
		new TONE_SYMBOL_INFO("ang1",'\u0101'),//symbol 'a' with macron
		new TONE_SYMBOL_INFO("ang2",'\u00E1'),//symbol 'a' with acute
		new TONE_SYMBOL_INFO("ang3",'\u0103'),//symbol 'a' with breve
		new TONE_SYMBOL_INFO("ang4",'\u00E0'),//symbol 'a' with grave accent
		
		new TONE_SYMBOL_INFO("eng1",'\u0113'),//symbol 'e' with macron
		new TONE_SYMBOL_INFO("eng2",'\u00E9'),//symbol 'e' with acute
		new TONE_SYMBOL_INFO("eng3",'\u0115'),//symbol 'e' with breve
		new TONE_SYMBOL_INFO("eng4",'\u00E8'),//symbol 'e' with grave accent
		
		new TONE_SYMBOL_INFO("ing1",'\u012B'),//symbol 'i' with macron
		new TONE_SYMBOL_INFO("ing2",'\u00ED'),//symbol 'i' with acute
		new TONE_SYMBOL_INFO("ing3",'\u012D'),//symbol 'i' with breve
		new TONE_SYMBOL_INFO("ing4",'\u00EC'),//symbol 'i' with grave accent
		
		new TONE_SYMBOL_INFO("ong1",'\u014D'),//symbol 'o' with macron
		new TONE_SYMBOL_INFO("ong2",'\u00F3'),//symbol 'o' with acute
		new TONE_SYMBOL_INFO("ong3",'\u014F'),//symbol 'o' with breve
		new TONE_SYMBOL_INFO("ong4",'\u00F2'),//symbol 'o' with grave accent
		
		new TONE_SYMBOL_INFO("an1",'\u0101'),//symbol 'a' with macron
		new TONE_SYMBOL_INFO("an2",'\u00E1'),//symbol 'a' with acute
		new TONE_SYMBOL_INFO("an3",'\u0103'),//symbol 'a' with breve
		new TONE_SYMBOL_INFO("an4",'\u00E0'),//symbol 'a' with grave accent
		
		new TONE_SYMBOL_INFO("en1",'\u0113'),//symbol 'e' with macron
		new TONE_SYMBOL_INFO("en2",'\u00E9'),//symbol 'e' with acute
		new TONE_SYMBOL_INFO("en3",'\u0115'),//symbol 'e' with breve
		new TONE_SYMBOL_INFO("en4",'\u00E8'),//symbol 'e' with grave accent
		new TONE_SYMBOL_INFO("en5",'\u0117'),//symbol 'e' with dot above
		
		new TONE_SYMBOL_INFO("in1",'\u012B'),//symbol 'i' with macron
		new TONE_SYMBOL_INFO("in2",'\u00ED'),//symbol 'i' with acute
		new TONE_SYMBOL_INFO("in3",'\u012D'),//symbol 'i' with breve
		new TONE_SYMBOL_INFO("in4",'\u00EC'),//symbol 'i' with grave accent
		
		new TONE_SYMBOL_INFO("un1",'\u016B'),//symbol 'u' with macron
		new TONE_SYMBOL_INFO("un2",'\u00FA'),//symbol 'u' with acute
		new TONE_SYMBOL_INFO("un3",'\u016D'),//symbol 'u' with breve
		new TONE_SYMBOL_INFO("un4",'\u00F9'),//symbol 'u' with grave accent
		
		new TONE_SYMBOL_INFO("er2",'\u00E9'),//symbol 'e' with acute
		new TONE_SYMBOL_INFO("er3",'\u0115'),//symbol 'e' with breve
		new TONE_SYMBOL_INFO("er4",'\u00E8'),//symbol 'e' with grave accent
		
		
		new TONE_SYMBOL_INFO("a1",'\u0101'),//symbol 'a' with macron
		new TONE_SYMBOL_INFO("e1",'\u0113'),//symbol 'e' with macron
		new TONE_SYMBOL_INFO("i1",'\u012B'),//symbol 'i' with macron
		new TONE_SYMBOL_INFO("o1",'\u014D'),//symbol 'o' with macron
		new TONE_SYMBOL_INFO("u1",'\u016B'),//symbol 'u' with macron
		
		new TONE_SYMBOL_INFO("a2",'\u00E1'),//symbol 'a' with acute
		new TONE_SYMBOL_INFO("e2",'\u00E9'),//symbol 'e' with acute
		new TONE_SYMBOL_INFO("i2",'\u00ED'),//symbol 'i' with acute
		new TONE_SYMBOL_INFO("o2",'\u00F3'),//symbol 'o' with acute
		new TONE_SYMBOL_INFO("u2",'\u00FA'),//symbol 'u' with acute
		
		new TONE_SYMBOL_INFO("a3",'\u0103'),//symbol 'a' with breve
		new TONE_SYMBOL_INFO("e3",'\u0115'),//symbol 'e' with breve
		new TONE_SYMBOL_INFO("i3",'\u012D'),//symbol 'i' with breve
		new TONE_SYMBOL_INFO("o3",'\u014F'),//symbol 'o' with breve
		new TONE_SYMBOL_INFO("u3",'\u016D'),//symbol 'u' with breve
		
		new TONE_SYMBOL_INFO("a4",'\u00E0'),//symbol 'a' with grave accent
		new TONE_SYMBOL_INFO("e4",'\u00E8'),//symbol 'e' with grave accent
		new TONE_SYMBOL_INFO("i4",'\u00EC'),//symbol 'i' with grave accent
		new TONE_SYMBOL_INFO("o4",'\u00F2'),//symbol 'o' with grave accent
		new TONE_SYMBOL_INFO("u4",'\u00F9'),//symbol 'u' with grave accent
		
		new TONE_SYMBOL_INFO("a5",'\u0227'),//symbol 'a' with dot above
		new TONE_SYMBOL_INFO("e5",'\u0117'),//symbol 'e' with dot above
		new TONE_SYMBOL_INFO("i5",'\u00A1'),//inverted exclamation mark
		new TONE_SYMBOL_INFO("o5",'\u022F'),//symbol 'o' with dot above
		
	};

	public OtekLib(Context context){
		m_context = context;
		
	}
	
	/**
	 * Splits on every literal occurrence of the separator (no regex) and keeps empty fields. For
	 * example, "a,,b," split on "," gives "a", "", "b" and ""; the trailing separator yields a
	 * final empty field. Empty input returns a one-element array holding an empty string.
	 */
	public static String[] OtekStringSplit(String str_,String spliter_string_)
	{
		int fidx,splitter_string_length;
		String temp_string="";
		if (str_.length()<=0) {
			String empty_string_array[]={""};
			return empty_string_array;
		}
		temp_string = str_;
		ArrayList<String> arrayList_splitted= new ArrayList<String>();
		splitter_string_length = spliter_string_.length();
		while(true) {
			fidx = temp_string.indexOf(spliter_string_);
			if(fidx<0) {
				break;
			}else {
				if(fidx==0) {
					arrayList_splitted.add("");//to handle \n\naaa.
				}else {
					arrayList_splitted.add(temp_string.substring(0,fidx));
				}
				
				// If the separator is the last thing left, nothing follows it, so an empty
				// trailing field is recorded and the remainder is cleared so that the final check
				// adds nothing.
				if((fidx+splitter_string_length)<temp_string.length()) {
					temp_string = temp_string.substring(fidx+splitter_string_length);
				}else {
					if((fidx+splitter_string_length)==temp_string.length()) {
						arrayList_splitted.add("");
					}
					temp_string = "";
					break;
				}
			}
		}
		// Text after the last separator becomes the last field.
		if(temp_string.length()>0) {
			arrayList_splitted.add(temp_string);
		}
		
		String []strReturn=new String[arrayList_splitted.size()];
		for(int k=0;k<arrayList_splitted.size();k++) {
			strReturn[k] = arrayList_splitted.get(k);
		}
		return strReturn;
	}
	
	/**
	 * Leaves the first k characters unchanged, then walks the rest in blocks of at1 characters and
	 * swaps positions at11 and at2 inside each full block; a shorter tail is copied unchanged. For
	 * example, "abcdefghij" with k=0, at1=4, at11=1, at2=2 gives "acbd" + "egfh" + "ij". A swap
	 * undoes itself, so a second call with the same arguments restores the input. at11 and at2
	 * must lie in 0..at1-1 and k must not exceed the length, or the index reads go out of range.
	 */
	public static String encodeText(String value, int k, int at1, int at11, int at2) {
		if (value.length() < at1) {
			return value;
		}
		int length = value.length();
		char[] chars = new char[length];
		int j = 0;
		for (j = 0; j < k; j++) {
			chars[j] = value.charAt(j);
		}
		while (j < length) {
			if (length - j >= at1) {
				// swap the characters at at11 and at2 within each block of at1 characters
				for (int i = 0; i < at1; i++) {
					if (i == at11) {
						chars[j + i] = value.charAt(j + at2);
					} else if (i == at2) {
						chars[j + i] = value.charAt(j + at11);
					} else {
						chars[j + i] = value.charAt(j + i);
					}
				}
				j += at1;
			} else {
				// directly copy it
				while (j < length) {
					chars[j] = value.charAt(j);
					j++;
				}
			}
		}
		return new String(chars);
	}
	/**
	 * Upper-cases only an ASCII 'a'..'z' first letter, by adding 'A'-'a'; accented or non-Latin
	 * first characters and the rest of the text are kept. For example, "apple" gives "Apple". Null
	 * and empty input are returned unchanged.
	 */
	public String CapitalizeWord(String input)
	{
		String result_string="";
		StringBuffer sb = new StringBuffer("");
		char temp_c=0;
		
		if (input==null) {
			return input;
		}
		int length = input.length();
		if (length==0) {
			return input;
		}
		
		temp_c = input.charAt(0);
		if (temp_c>=('a') && temp_c<=('z')){
			temp_c += ('A'-'a');
		}
			
		sb.append(temp_c);
		if (length>1) {
			sb.append(input.substring(1));
		}
		result_string = sb.toString();
		return result_string;
	}
	//check if string is katakana
	//only the first character is checked
	public boolean IsKataKana(String text)
	{
		// The text must be non-empty because its first char is read unconditionally. The range is
		// the Unicode katakana block without its first code point.
		char ch=text.charAt(0);
		if(ch>= 0x30A1 && ch<=0x30FF)
		{
			return true;
		}
		return false;
	}
	//convert katakana to hiragana
	public String KatakanaToHiragana(String text)
	{
		StringBuffer sb = new StringBuffer("");
		char tempc=0;
		for(int k=0;k<text.length();k++){
			tempc = text.charAt(k);
			// Katakana 0x30A1..0x30F6 sit exactly 0x60 above their hiragana counterparts, so
			// subtracting maps, for example, 0x30A2 to 0x3042; other characters pass through.
			if(tempc>=0x30A1 && tempc<=0x30F6){
				tempc-=0x60;
			}
			sb.append(tempc);
		}
		return sb.toString();
	}
	//convert hiragana to katakana
	public String HiraganaToKatakana(String text)
	{
		StringBuffer sb = new StringBuffer("");
		char tempc=0;
		for(int k=0;k<text.length();k++){
			tempc = text.charAt(k);
			// The reverse shift covers only hiragana 0x3041..0x3093, which land on 0x30A1..0x30F3;
			// hiragana above 0x3093 stays hiragana.
			if(tempc>=0x3041 && tempc<=0x3093){
				tempc+=0x60;
			}
			sb.append(tempc);
		}
		return sb.toString();
	}
	
	//convert dictionary link tags to html links with the given class.
	//tag_type 1 handles <S:..>..</S> and <S>..</S>, others handle <R:..>..</R> and <>..</>
	public String convertDictTagToLink(String input, int tag_type, String class_name)
	{
		String result_string = "";
		String temp_string = input;
		// Each pass turns the earliest tag into an anchor and continues on the text after its
		// closing tag. For example, with tag_type 1 and class "k", "see <S>Run</S> now" becomes
		// see <a href="S:run" class="k">Run</a> now.
		while(true){
			int link_idx;
			int plain_idx;
			if(tag_type==1){
				link_idx = temp_string.indexOf("<S:");
				plain_idx = temp_string.indexOf("<S>");
			}else{
				link_idx = temp_string.indexOf("<R:");
				plain_idx = temp_string.indexOf("<>");
			}
			if(link_idx<0 && plain_idx<0){
				result_string = result_string + temp_string;
				return result_string;
			}
			// The plain tag is chosen when it comes first or when there is no target tag.
			// Comparing only against link_idx would fail when link_idx is -1, hence the second
			// condition.
			if((plain_idx>=0 && plain_idx<link_idx) || link_idx<0){
				//the link target is the tagged text itself
				result_string = result_string + temp_string.substring(0,plain_idx) + "<a href=\"";
				String tail_string;
				if(tag_type==1){
					tail_string = temp_string.substring(plain_idx+3);
				}else{
					tail_string = temp_string.substring(plain_idx+2);
				}
				int end_idx;
				if(tag_type==1){
					end_idx = tail_string.indexOf("</S>");
				}else{
					end_idx = tail_string.indexOf("</>");
				}
				if(end_idx>=0){
					String tagged_text = tail_string.substring(0,end_idx);
					result_string = result_string + (tag_type==1 ? "S:" : "R:");
					// The href gets the tagged text lowercased, with each <...> segment removed by
					// removeTextWithingMarks, while the visible anchor text keeps the original
					// markup.
					result_string = result_string + removeTextWithingMarks(tagged_text,"<",">",true);
					result_string = result_string + "\" class=\"" + class_name + "\">" + tagged_text + "</a>";
					// A closing tag is at least three characters long, so its index is always
					// below the last position and this holds whenever the tag was found. The
					// remainder after it may be empty; the next pass then appends it and returns.
					if(end_idx<tail_string.length()-1){
						if(tag_type==1){
							temp_string = tail_string.substring(end_idx+4);
						}else{
							temp_string = tail_string.substring(end_idx+3);
						}
						continue;
					}
				}
			}else{
				//the link target is given inside the opening tag
				result_string = result_string + temp_string.substring(0,link_idx) + "<a href=\"";
				if(tag_type==1){
					result_string = result_string + "S:";
				}else{
					result_string = result_string + "R:";
				}
				// The target is the text between "<S:" or "<R:" and the first '>' after it; the
				// anchor text runs up to the closing tag. Both "</S>" and "</R>" are four
				// characters long, hence the fixed skip.
				if(link_idx<temp_string.length()-1){
					String tail_string = temp_string.substring(link_idx+3);
					int close_idx = tail_string.indexOf(">");
					if(close_idx>=0){
						result_string = result_string + tail_string.substring(0,close_idx) + "\" class=\"" + class_name + "\">";
						if(close_idx<tail_string.length()-1){
							String text_string = tail_string.substring(close_idx+1);
							int end_idx;
							if(tag_type==1){
								end_idx = text_string.indexOf("</S>");
							}else{
								end_idx = text_string.indexOf("</R>");
							}
							if(end_idx>=0){
								result_string = result_string + text_string.substring(0,end_idx) + "</a>";
								if(end_idx<text_string.length()-1){
									temp_string = text_string.substring(end_idx+4);
									continue;
								}
							}
						}
					}
				}
			}
			// Reached when a closing piece is not found; the result built so far is returned and
			// the rest of the input is not appended.
			return result_string;
		}
	}
	
	//remove text from the last start_mark up to the following end_mark, marks included.
	//the whole text is lowercased when b_ignore_case is set.
	public String removeTextWithingMarks(String input, String start_mark, String end_mark, boolean b_ignore_case)
	{
		if(b_ignore_case){
			input = input.toLowerCase();
			start_mark = start_mark.toLowerCase();
			end_mark = end_mark.toLowerCase();
		}
		int start_mark_length = start_mark.length();
		int end_mark_length = end_mark.length();
		String result_string = "";
		// For example, with marks "<" and ">", "a<b<c>d" keeps "a<b", drops "<c>" and appends "d",
		// giving "a<bd". An opening mark with no closing mark after it is kept, along with
		// everything that follows it.
		while(true){
			int fidx = input.indexOf(start_mark);
			if(fidx<0){
				result_string = result_string + input;
				return result_string;
			}
			String head_string = result_string + input.substring(0,fidx);
			String tail_string = input.substring(fidx);
			// The search starts after the opening mark itself, which matters when both marks are
			// the same string.
			int end_idx = tail_string.indexOf(end_mark,start_mark_length);
			if(end_idx<0){
				//no closing mark, keep the rest as is
				result_string = head_string + tail_string;
				return result_string;
			}
			String enclosed_string = tail_string.substring(0,end_mark_length+end_idx);
			//find the last start mark before the closing mark
			int k = start_mark_length;
			while(true){
				int next_idx = enclosed_string.indexOf(start_mark,k);
				if(next_idx<=0){
					break;
				}
				k = next_idx + start_mark_length;
			}
			result_string = head_string + tail_string.substring(0,k-start_mark_length);
			int next_start = end_idx + end_mark_length;
			// When the closing mark ends the text, nothing remains to scan.
			if(next_start>=tail_string.length()){
				return result_string;
			}
			input = tail_string.substring(next_start);
		}
	}
	
	//mark the comma separated target words (2 characters or more) found in text with brown font color.
	//match_mode 1 only matches whole words. Dictionary tags are copied unchanged.
	public int SetTargetWordColor(String text, String target_words, int match_mode, StringBuffer out, int reserved)
	{
		// a word takes two characters or more, so there are never more words than characters
		String[] target_word_list = new String[target_words.length()];
		// Splits the word list on commas, skips one space after each comma and drops pieces
		// shorter than two characters. For example, "go, up, a" gives "go" and "up".
		StringBuffer word_sb = new StringBuffer();
		int target_words_length = target_words.length();
		int word_length = 0;
		int word_count = 0;
		for(int k=0;k<target_words_length;k++){
			char tempc = target_words.charAt(k);
			if(tempc==','){
				if(word_length>=2){
					target_word_list[word_count] = word_sb.toString();
					word_count++;
				}
				if(k+1<target_words_length && target_words.charAt(k+1)==' '){
					k++;
				}
				word_sb.delete(0,word_length);
				word_length = 0;
			}else{
				word_sb.append(tempc);
				word_length++;
			}
		}
		if(word_length>=2){
			target_word_list[word_count] = word_sb.toString();
			word_count++;
		}
		// With no usable words the text is copied through unchanged. Both return points give 0.
		if(word_count==0){
			out.append(text);
			return 0;
		}
		
		int text_length = text.length();
		int k = 0;
		while(k<text_length){
			//<S>, <R> and </> tags
			if(k+2<text_length && text.charAt(k)=='<' && (text.charAt(k+1)=='S' || text.charAt(k+1)=='R' || text.charAt(k+1)=='/') && text.charAt(k+2)=='>'){
				out.append(text.substring(k,k+3));
				k+=3;
				continue;
			}
			//</S> and </R> tags
			if(k+3<text_length && text.charAt(k)=='<' && text.charAt(k+1)=='/' && (text.charAt(k+2)=='S' || text.charAt(k+2)=='R') && text.charAt(k+3)=='>'){
				out.append(text.substring(k,k+4));
				k+=4;
				continue;
			}
			//<> tag
			if(k+1<text_length && text.charAt(k)=='<' && text.charAt(k+1)=='>'){
				out.append(text.substring(k,k+2));
				k+=2;
				continue;
			}
			//<S...> and <R...> tags
			int tag_end = k;
			// For <S...> and <R...> the search for '>' stops before the last two characters of the
			// text. When no '>' is found, tag_end stays at k and the '<' is handled as plain text
			// below.
			if(k+1<text_length && text.charAt(k)=='<' && (text.charAt(k+1)=='S' || text.charAt(k+1)=='R')){
				for(int j=k+2;j<text_length-2;j++){
					if(text.charAt(j)=='>'){
						tag_end = j+1;
						break;
					}
				}
			}
			if(tag_end>k){
				out.append(text.substring(k,tag_end));
				k = tag_end;
				continue;
			}
			
			//plain text up to the next tag
			String rest_string = text.substring(k);
			int rest_length = rest_string.length();
			for(int j=0;j<rest_length;j++){
				if(rest_string.charAt(j)=='<' && j+1<rest_length){
					if(rest_string.charAt(j+1)=='S' || rest_string.charAt(j+1)=='>' || rest_string.charAt(j+1)=='R' || rest_string.charAt(j+1)=='/'){
						rest_string = rest_string.substring(0,j);
						break;
					}
				}
			}
			boolean b_matched = false;
			for(int j=0;j<word_count;j++){
				word_length = target_word_list[j].length();
				// Words are tried in list order, case-insensitively, at the current position, and
				// the first that fits wins, not the longest. In match_mode 1 a match also needs an
				// ASCII non-letter, or the edge of the text, on both sides. For example, with
				// "go", mode 1 and "Go going", "Go" is wrapped but the "go" of "going" is not,
				// because 'i' follows it.
				if(rest_string.length()>=word_length && rest_string.substring(0,word_length).compareToIgnoreCase(target_word_list[j])==0){
					if(match_mode!=1){
						b_matched = true;
					}else{
						if(k>0){
							char prevc = text.charAt(k-1);
							b_matched = !((prevc>='a' && prevc<='z') || (prevc>='A' && prevc<='Z'));
						}else{
							b_matched = true;
						}
						if(b_matched && k+word_length<text_length){
							char nextc = text.charAt(k+word_length);
							if((nextc>='a' && nextc<='z') || (nextc>='A' && nextc<='Z')){
								b_matched = false;
							}
						}
					}
				}
				if(b_matched){
					break;
				}
			}
			if(b_matched){
				out.append("<font color=\"brown\">");
				// The wrapped text comes from the original, so its case is kept; without a match,
				// one character is copied and the scan moves on by one.
				out.append(text.substring(k,k+word_length));
				out.append("</font>");
				k+=word_length;
			}else{
				out.append(text.charAt(k));
				k++;
			}
		}
		return 0;
	}
	
	public String CreateHtmlHead(Context context, Integer width, Integer height, Integer css_number, Integer horizontal_margin,
			Integer top_margin, Integer bottom_margin, String template_file, String css_name, String background)
	{
		// Uses the single horizontal margin for both left and right, and an empty root CSS, so the
		// %rootcss placeholder is left in the output untouched.
		return CreateHtmlHead(context, width, height, css_number, horizontal_margin, horizontal_margin, top_margin, bottom_margin, template_file, css_name, background, "");
	}
	
	//fill the html head template from assets with the given layout values
	public String CreateHtmlHead(Context context, Integer width, Integer height, Integer css_number, Integer left_margin,
			Integer right_margin, Integer top_margin, Integer bottom_margin, String template_file, String css_name, String background, String root_css)
	{
		// The CSS name is the base name plus the number; for example, "style" and 2 give "style2"
		// for %css. replace substitutes every occurrence of each placeholder in the template text
		// read through FileLib.
		String css_string = css_name + css_number.toString();
		String html_head = new FileLib(context).readAllTextFromFileInAssets(template_file)
				.replace("%leftmargin", left_margin.toString())
				.replace("%rightmargin", right_margin.toString())
				.replace("%topmargin", top_margin.toString())
				.replace("%bottommargin", bottom_margin.toString())
				.replace("%width", width.toString())
				.replace("%height", height.toString())
				.replace("%background", background);
		if(root_css.length()>0){
			html_head = html_head.replace("%rootcss", root_css);
		}
		return html_head.replace("%css", css_string);
	}
	
	public String getLanguageName(int which_language){
		
		// Returns the localized name from string resources for the three listed codes; any other
		// code gives an empty string.
		switch(which_language){
			case OtekConst.ENGLISH_LANGUAGE:
				return m_context.getResources().getString(R.string.english);
			case OtekConst.JAPANESE_LANGUAGE:
				return m_context.getResources().getString(R.string.japanese);
			case OtekConst.CHINESE_LANGUAGE:
				return m_context.getResources().getString(R.string.chinese);
		}
		return "";
	}	
	//get Current Language. English 1, Traditional Chinese 2, Simplified Chinese 3, Japanese 4.
	public int getDisplayLanguage(){
        // The default locale's string form (for example "zh_TW", "zh_CN", "ja_JP") is lowercased
        // and searched by substring. A "zh" locale counts as Traditional Chinese unless it also
        // contains "cn" or "hans", so "zh_CN" and Hans-script locales count as Simplified.
        // Anything that is neither Chinese nor Japanese counts as English.
        String current_display_language = Locale.getDefault().toString().toLowerCase();
        int results ;
        if(current_display_language.contains("zh")){
            results = OtekConst.T_CHINESE_LANGUAGE ;
            if(current_display_language.contains("cn") || current_display_language.contains("hans")){
                results = OtekConst.S_CHINESE_LANGUAGE ;
            }

        }else if(current_display_language.contains("ja")){
            results= OtekConst.JAPANESE_LANGUAGE;
        }else{
            results= OtekConst.ENGLISH_LANGUAGE;
        }
        return results;
	}
	
	//Get Screen Orientation  Landscape 2, Portrait 1;
	public int getOrientation() {
		DisplayMetrics dm = new DisplayMetrics(); 
		WindowManager wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE); 
	
		Display display = wm.getDefaultDisplay(); 
		int iorientation=Configuration.ORIENTATION_PORTRAIT;
		Point size = new Point();
		display.getSize(size);
			 
		// A square display, with equal sides, counts as portrait.
		if(size.x >size.y){ 
			iorientation = Configuration.ORIENTATION_LANDSCAPE; 
		} else{ 
			iorientation = Configuration.ORIENTATION_PORTRAIT; 
		}
		return iorientation; 		
	}	
	
	//remove html tag from words.
	public String removeHTMLTagFromString(String input)
	{
		// Only a '<' followed by R, S, '>', '/' or K starts a tag; such a tag is dropped through
		// its next '>', and any other '<' is kept. For example, "a<S:x>b</S>c<b>" gives "abc<b>".
		// If no '>' follows, everything from the '<' to the end is dropped.
		int length = input.length();
		StringBuffer sb = new StringBuffer("");
		for(int k=0;k<length;k++){
			if(input.charAt(k)=='<'){
				//check if html or others' tag  mark is the very immediate character
				if((k+1)<input.length()){
					if(input.charAt(k+1)=='R' || input.charAt(k+1)=='S' || input.charAt(k+1)=='>' || input.charAt(k+1)=='/' || input.charAt(k+1)=='K'){
						//skip immediate character as is one of html tag characters
						if (input.charAt(k+1)=='>') {
							k+=1;
							
						}else {
							k+=2;
						}
						
						while(k<input.length()){
							if(input.charAt(k)!='>'){
								k++;
							}else{
								break;
							}
						}
						continue;
					}
				}
			}
			sb.append(input.charAt(k));
			
		}
		return sb.toString();
	}
		
	/**
	 * Resizes by a multiplier of the intrinsic size with filtering off; for example, 100x50 at 1.5
	 * gives 150x75. Only bitmap-backed drawables are scaled; null and other drawable types are
	 * returned as given.
	 */
	public Drawable scaleImage(Drawable srcImg, float size) {
	        if (srcImg != null && srcImg instanceof BitmapDrawable) {
	                Bitmap bitmap = ((BitmapDrawable)srcImg).getBitmap();
	                bitmap = Bitmap.createScaledBitmap(bitmap,
	                                Math.round(srcImg.getIntrinsicWidth()*size),
	                                Math.round(srcImg.getIntrinsicHeight()*size), false);
	                return new BitmapDrawable(m_context.getResources(), bitmap);
	        } else {
	                return srcImg;
	        }
	}	

	/**
	 * Cuts a vertical strip of cutpixel columns from the centre and joins the two side pieces. An
	 * odd cut is raised to even so that both sides are equal: width 100 with cut 5 becomes cut 6,
	 * with two 47-column pieces and an output 94 wide. A zero or negative cut, or one at least as
	 * wide as the image, returns the input bitmap.
	 */
	public Bitmap removeImageMiddlePart(Bitmap image,int cutpixel)
	{
	    Bitmap sourceImage=image;
	    Bitmap joinBitmap;
	    int iwidth; 
	    int iheight;
		int cutALength =0;
	    int cutBLength =0;
		
	    if(cutpixel<=0.0){
	    	return image;
	    }
	    
		// The expression is the remainder modulo 2, so it detects an odd positive cut.
		if (cutpixel-(cutpixel/2)*2>0) {
			cutpixel+=1;
		}
		
		iwidth = sourceImage.getWidth(); 
		iheight = sourceImage.getHeight();
    	if(iwidth<=cutpixel){
    		return image;
    	}
		cutALength = (iwidth-cutpixel)/2;
		cutBLength = cutALength;
	    
	    Bitmap A = Bitmap.createBitmap(sourceImage, 0, 0, cutALength, iheight, null, false);//left part of image
	    Bitmap B = Bitmap.createBitmap(sourceImage, iwidth-cutBLength, 0, cutBLength, iheight, null, false);//right part of image
	    joinBitmap = Bitmap.createBitmap(iwidth-cutpixel, iheight, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(joinBitmap);
	    canvas.drawBitmap(A, 0, 0,null);
	    canvas.drawBitmap(B, A.getWidth(), 0,null);
	    
	    return joinBitmap;
	}	
	/**
	 * Works on rows instead of columns: removes a band from the middle and stacks the top and
	 * bottom pieces. For example, height 200 with cut 9 becomes cut 10, with two 95-row pieces and
	 * an output 190 tall.
	 */
	public Bitmap removeImageMiddlePartVertical(Bitmap image,int cutpixel)
	{
	    Bitmap sourceImage=image;
	    Bitmap joinBitmap;
	    int iwidth; 
	    int iheight;
		int cutALength =0;
	    int cutBLength =0;
		
	    if(cutpixel<=0.0){
	    	return image;
	    }
	    
		if (cutpixel-(cutpixel/2)*2>0) {
			cutpixel+=1;
		}
		
		iwidth = sourceImage.getWidth(); 
		iheight = sourceImage.getHeight();
    	if(iheight<=cutpixel){
    		return image;
    	}
    	cutALength = (iheight-cutpixel)/2;
		cutBLength = cutALength;
		
	    Bitmap A = Bitmap.createBitmap(sourceImage, 0, 0,iwidth, cutALength, null, false);//top part of image
	    Bitmap B = Bitmap.createBitmap(sourceImage, 0, iheight-cutBLength,iwidth, cutBLength, null, false);//bottom part of image
	    joinBitmap = Bitmap.createBitmap(iwidth, iheight-cutpixel, Bitmap.Config.ARGB_8888);
	    Canvas canvas = new Canvas(joinBitmap);
	    canvas.drawBitmap(A, 0,0,null);
	    canvas.drawBitmap(B, 0, A.getHeight(),null);
	    
	    return joinBitmap;
	}	
		
	//create options for bitmap factory decodestream
	public BitmapFactory.Options getBitmapOptions(int sampleSize)
	{
	      // A sample size of 1 decodes at full size and 2 halves each dimension. The 16 KiB array
	      // is given to the decoder as scratch space.
	      BitmapFactory.Options options = new BitmapFactory.Options();
	        options.inPurgeable = true;
	        options.inInputShareable = true;
	        options.inSampleSize = sampleSize;
	        options.inTempStorage=new byte[16 * 1024]; 
		return options;
	}
	
	//get the image bitmap from resource
	public Drawable getDrawable( Context context, int resoucre_id ){
		// Decodes at full size, closes the stream while ignoring any close failure, and builds the
		// drawable with the given context's resources so it takes their density.
		BitmapFactory.Options bmOptions = getBitmapOptions(1);
		
		InputStream inputstream = context.getResources().openRawResource(resoucre_id);
		Bitmap ResizeBmp = BitmapFactory.decodeStream(inputstream,null,bmOptions);
		try { inputstream.close(); } catch (IOException e) { }
		
		Drawable unscaledDrawable = new BitmapDrawable(context.getResources(), ResizeBmp);
		
		return unscaledDrawable;
	}
		
	/**
	 * Decodes at full size and divides both dimensions by scale_factor (2 halves them). It then
	 * crops a rectangle starting at xpos, ypos, trimming width and height to what lies inside. For
	 * example, 400x300 with factor 2 becomes 200x150, and a 100x100 crop at (150,100) shrinks to
	 * 50x50. xpos and ypos must lie inside the scaled image.
	 */
	public Drawable cropImage(Context context,int resource_id,int xpos,int ypos,int width,int height,float scale_factor){
		BitmapFactory.Options bmOptions = getBitmapOptions(1);
		
		InputStream inputstream = context.getResources().openRawResource(resource_id);
		Bitmap ResizeBmp = BitmapFactory.decodeStream(inputstream,null,bmOptions);
		try { inputstream.close(); } catch (IOException e) { }
		
		int image_width = ResizeBmp.getWidth();
		int image_height = ResizeBmp.getHeight();		
		
		float scale_factor_x = scale_factor;
		float scale_factor_y = scale_factor;
		int target_image_width = Math.round(image_width/scale_factor_x);		
		int target_image_height= Math.round(image_height/scale_factor_y);		
		
		
		Bitmap result = Bitmap.createScaledBitmap(ResizeBmp, target_image_width, target_image_height, true);
		// createScaledBitmap can return the source itself when no resize is needed, so the source
		// is recycled only when a new bitmap was made; recycling a shared one would destroy the
		// result. The crop below uses the same guard.
		if (ResizeBmp!=result) {
			ResizeBmp.recycle();
			System.gc();
		}
		
		int available_width_to_crop = target_image_width - xpos;
		available_width_to_crop = available_width_to_crop<width? available_width_to_crop:width;
		int available_height_to_crop = target_image_height - ypos;
		available_height_to_crop = available_height_to_crop<height ? available_height_to_crop : height;
		Bitmap CroppedBmp =null;
		CroppedBmp = Bitmap.createBitmap(result, xpos, ypos, available_width_to_crop , available_height_to_crop, null, false);
		if (CroppedBmp!=result) {
			result.recycle();
			System.gc();
		}
		
		Drawable unscaledDrawable = new BitmapDrawable(context.getResources(), CroppedBmp);
		
		return unscaledDrawable;
	}

	/**
	 * Builds an image of at most width x height from the four corners of the scaled picture, each
	 * corner half the output size, so the middle is dropped in both directions. For example, a
	 * scaled 200x150 with target 100x100 gives four 50x50 corners in a 100x100 bitmap. When the
	 * scaled picture already fits, each corner is half its size, so the picture is reassembled
	 * whole, except that an odd side loses its middle line.
	 */
	public Drawable getTailoredDrawable(Context context,int resource_id,int width,int height,float scale_factor){
		BitmapFactory.Options bmOptions = getBitmapOptions(1);
		
		InputStream inputstream = context.getResources().openRawResource(resource_id);
		Bitmap ResizeBmp = BitmapFactory.decodeStream(inputstream,null,bmOptions);
		try { inputstream.close(); } catch (IOException e) { }

		int image_width = ResizeBmp.getWidth();
		int image_height = ResizeBmp.getHeight();
		
		float scale_factor_x = scale_factor;
		float scale_factor_y = scale_factor;
		int target_image_width = Math.round(image_width/scale_factor_x);		
		int target_image_height= Math.round(image_height/scale_factor_y);		
		
		Bitmap result = Bitmap.createScaledBitmap(ResizeBmp, target_image_width, target_image_height, true);
		if (ResizeBmp!=result) {
			ResizeBmp.recycle();
			ResizeBmp=null;
		}
		// These are per-corner sizes; doubling them gives the output size.
		int used_width = (target_image_width <= width ? target_image_width/2 : width/2);
		int used_height = (target_image_height <= height ? target_image_height/2 : height/2);
		
		Bitmap mergeBmp = null;
		mergeBmp = Bitmap.createBitmap(used_width*2,used_height*2, Bitmap.Config.ARGB_8888);
		Canvas myMergeCanvas = new Canvas(mergeBmp);
		Bitmap temp = Bitmap.createBitmap(result, 0, 0, used_width, used_height, null, false);
		myMergeCanvas.drawBitmap(temp, 0, 0, null);
		temp = Bitmap.createBitmap(result, target_image_width - used_width, 0, used_width, used_height, null, false);
		myMergeCanvas.drawBitmap(temp, (float)used_width, 0, null);
		temp = Bitmap.createBitmap(result, 0, target_image_height - used_height, used_width, used_height, null, false);
		myMergeCanvas.drawBitmap(temp, 0, (float)used_height, null);
		temp = Bitmap.createBitmap(result, target_image_width - used_width, target_image_height - used_height, used_width, used_height, null, false);
		myMergeCanvas.drawBitmap(temp, (float)used_width, (float)used_height, null);
		temp.recycle();
		temp=null;
		System.gc();
		Drawable unscaledDrawable = new BitmapDrawable(context.getResources(), mergeBmp);
		return unscaledDrawable;
	}
		
	/**
	 * applyDimension multiplies by the display density and the cast truncates; for example, 10dp
	 * at density 2.75 is 27.5, which becomes 27px. A null context gives -1.
	 */
	public static int convDpToPx(Context ctx, float dpValue) 
	{
		if (ctx == null)
			return -1;
        int dpAsPixels = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dpValue, ctx.getResources().getDisplayMetrics());
        return dpAsPixels;
	}
	/**
	 * Divides by density without truncation; for example, 27px at density 2.75 gives about 9.82dp.
	 * A null context gives -1.
	 */
	public static float convPxToDp(Context ctx, int px)
	{
		if (ctx==null) {
			return -1;
		}
		final float scale = ctx.getResources().getDisplayMetrics().density;
		return px/scale;
	}
	/**
	 * Converts the default display's pixel size to dp with truncation; for example, 1080x1920 at
	 * density 3.0 gives 360x640. The Point filled by getSize is reused for the result.
	 */
	public static Point getScreenSizeInDp(Context con) {

		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager manager = (WindowManager) con.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		display.getMetrics(metrics);
		Point point=new Point();
		display.getSize(point);
		int width = point.x;
		int height  = point.y;
		int dp_width  = (int) (width/metrics.density);
		int dp_height = (int) (height/metrics.density);
		point.x = dp_width;
		point.y = dp_height;

		return point;
	}
	//get Image size
	public Point getImageSize(Context context,int resource_id)
	{
		// Decodes the whole bitmap only to read its width and height.
		Point sz=new Point();
	
		BitmapFactory.Options bmOptions = getBitmapOptions(1);
		
		InputStream inputstream = context.getResources().openRawResource(resource_id);
		Bitmap bmp_image = BitmapFactory.decodeStream(inputstream,null,bmOptions);
		try { inputstream.close(); } catch (IOException e) { }

		sz.x = bmp_image.getWidth();
		sz.y = bmp_image.getHeight();
		
		return sz;
	}
	
	//pinyin number tone conversion to single symbol tone
	public String DigitTonePinyinToSymbolTone(String in_pinyin)
	{
		int iLength=0;
		String result_string=null;
		StringBuilder symbol_sb= new StringBuilder();
		StringBuilder SymbolTableLine = new StringBuilder();
		int sidx=-1;
		char tempc=0;
		
		
		// Works in two passes. The first makes every letter run end in an explicit tone digit; the
		// second replaces the marked vowel with its tone-symbol character through GetReplaceSymbol
		// and drops the digit. For example, "ni3 ma" becomes "ni3 ma1", then 'n' + i-with-breve, a
		// space, and 'm' + a-with-macron. Empty input returns an empty string.
		if(in_pinyin.length()==0){
			return "";			
		}
		
		iLength = in_pinyin.length();
		//first pass: give every syllable a tone digit, the neutral tone digit 5 is dropped
		for(sidx=0;sidx<iLength;sidx++){
			tempc = in_pinyin.charAt(sidx);
			if((tempc>='a' && tempc<='z') || (tempc>='A' && tempc<='Z')){
				// A tone digit 1-4 after a letter run is kept and a 5 is dropped. A run followed
				// by any other character gets a '1' inserted before that character.
				int j= sidx+1;
				while(j<iLength){
					tempc = in_pinyin.charAt(j);
					if((tempc>='a' && tempc<='z') || (tempc>='A' && tempc<='Z')){
						j++;
						continue;
					}
					//if numeric, check if it is 1,2,3,4,5 and proceed.
					if(tempc>='1' && (tempc<='5')){
						if(tempc=='5'){
							SymbolTableLine.append(in_pinyin.substring(sidx,j));//put previous alphabet string
						}else {//include the tone digit 1,2,3,4
							SymbolTableLine.append(in_pinyin.substring(sidx,j+1));
						}
					} else {
						SymbolTableLine.append(in_pinyin.substring(sidx,j));//put previous alphabet string
						
						SymbolTableLine.append('1');//assume it is 1 tone
						
						SymbolTableLine.append(tempc);//add the next character
					}
					break;
				}
				// The run reached the end of the input, so its last character is a letter and the
				// range test always adds tone 1.
				if(j>=iLength){//syllable reaches the end of the string
					SymbolTableLine.append(in_pinyin.substring(sidx,j));
					if(in_pinyin.charAt(iLength-1)<'2' || in_pinyin.charAt(iLength-1)>'5'){
						SymbolTableLine.append('1');//add first tone
					}
				}
				// sidx lands on the digit or on the following character that was already handled,
				// and the loop increment steps past it.
				sidx=j;
			}else{
				SymbolTableLine.append(tempc);
			}
		}
		
		String temp_string;
		
		temp_string = SymbolTableLine.toString();
		int temp_string_length = temp_string.length();
		int p=0,q=0,s=0;//p:start q:stop s:length of the matched suffix
		int old_new_position=0;
		StringBuilder sb = new StringBuilder();
		//second pass: replace the tone digit with the tone symbol
		while(p<temp_string_length){
			// Spaces and tabs between syllables are copied as they are; any other non-alphanumeric
			// character ends a syllable and is copied after it.
			if((temp_string.charAt(p)==' ') || (temp_string.charAt(p)=='\t')){
				sb.append(temp_string.charAt(p));
				p++;
				continue;
			}
			q=p;
			while(q<temp_string_length){
				tempc = temp_string.charAt(q);
				if((tempc>= 'a' && tempc<='z') || (tempc>= 'A' && tempc<='Z') || (tempc>= '0' && tempc<='9')){
					sb.append(temp_string.charAt(q));
					q++;
				}else {
					if(q>0) {
						tempc=temp_string.charAt(q-1);
						if(tempc>='1'&& tempc<='4'){
							// The syllable, from p up to the digit, has already been copied into
							// sb, so the matched suffix starts s characters from its end. For
							// example, "zhang1" gives s=4: the 'a' at that spot is replaced by
							// a-with-macron and the trailing '1' removed, leaving "zh", the
							// symbol, then "ng". GetReplaceSymbol lowercases only for the lookup,
							// so "Ma3" keeps its 'M'.
							s=GetReplaceSymbol(temp_string.substring(p), q-p,symbol_sb);
							if(s>0){
								String last_paintsymbol=sb.substring(sb.length()-s);
								if(last_paintsymbol.indexOf("a5")==0 ||last_paintsymbol.indexOf("o5")==0){									
									sb.delete(sb.length()-1,sb.length());
									sb.append('\u02d9');									
								}else{				
									old_new_position=sb.length()-s;//start of the matched suffix
									sb.delete(old_new_position, old_new_position+1);
									sb.insert(old_new_position,symbol_sb);
									sb.delete(sb.length()-1,sb.length());
								}
							}
						}
					}
					sb.append(temp_string.charAt(q));
					break;
				}
			}
			// Does the same replacement for a syllable that ends the text, where no following
			// character triggers it. q is above p here, so q-1 is a valid index.
			if(q>=temp_string_length){
				tempc = temp_string.charAt(q-1);
				if(tempc>='1'&& tempc<='4'){
					s=GetReplaceSymbol(temp_string.substring(p), q-p,symbol_sb);
					if(s>0){
						String last_paintsymbol=sb.substring(sb.length()-s);
						if(last_paintsymbol.indexOf("a5")==0 ||last_paintsymbol.indexOf("o5")==0){							
							sb.delete(sb.length()-1,sb.length());
							sb.append('\u02d9');														
						}else{
							old_new_position=sb.length()-s;//start of the matched suffix
							sb.delete(old_new_position, old_new_position+1);
							sb.insert(old_new_position,symbol_sb);
							sb.delete(sb.length()-1,sb.length());
						}
					}
				}
			}
			// Skips the separator character that was already appended.
			p=q+1;
		}	
		
		result_string = sb.toString();
		return result_string;
	}
	
	/**
	 * Returns the length of the first ToneSymbolTable suffix, in table order, that ends the
	 * lowercased syllable, and leaves that entry's symbol as the only content of out. When nothing
	 * fits, as with a syllable that has no vowel, it returns 0 with out emptied.
	 */
	int GetReplaceSymbol(String text_source,int offset_char_len ,StringBuilder out)
	{ 
		int max_matched_number_so_far=0;

		int length = out.length();
		out.delete(0,length);//clean up
		String temp_string = text_source.substring(0,offset_char_len);
		temp_string = temp_string.toLowerCase(); //to lower case to search matched string
		for(int k=0;k<ToneSymbolTable.length;k++){
			String wordToFind = ToneSymbolTable[k].suffix_str;
			int word_length = wordToFind.length();
			if(offset_char_len>=word_length){
				int last_index_matched = offset_char_len-word_length;
				// indexOf reports only the first occurrence, so a suffix that also appears earlier
				// in the syllable does not count as matching at the end.
				int found_index = temp_string.indexOf(wordToFind);
				//the suffix must be found at the end of the string
				if(found_index==last_index_matched){
					max_matched_number_so_far=word_length;
					out.append(ToneSymbolTable[k].symbol_character);
					break;
				}
			}
		}
		return max_matched_number_so_far;
	}
	public int getStatusBarHeight() {
	      int result = 0;
	      // Looks up the platform's status_bar_height dimension by name and converts it to dp with
	      // truncation; for example, 72px at density 3.0 gives 24. Returns 0 when the resource is
	      // not found.
	      int resourceId = m_context.getResources().getIdentifier("status_bar_height", "dimen", "android");
	      if (resourceId > 0) {
	          result = m_context.getResources().getDimensionPixelSize(resourceId);
	          result = (int) (result / m_context.getResources().getDisplayMetrics().density);
	      }
	      return result;
	}
	//check if target is tablet.
	public int isTablet(){
		int istablet =0;
		DisplayMetrics displayMetrics = new DisplayMetrics();
		WindowManager wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		display.getMetrics(displayMetrics);

		// Pixels divided by densityDpi approximate inches per side, and the diagonal follows from
		// Pythagoras: 1200x1920 at 240dpi gives 5 and 8 inches and a diagonal of about 9.43, so 1
		// is returned.
		double x = Math.pow((double) displayMetrics.heightPixels / (double) displayMetrics.densityDpi, 2);
		double y = Math.pow((double) displayMetrics.widthPixels / (double) displayMetrics.densityDpi, 2);
		double screenInches = Math.sqrt(x + y);
		// a diagonal larger than 6.5 inches is treated as a tablet
		if (screenInches > 6.5) {
			istablet = 1;
		}
		return istablet;
	}	
	//decoder keys.
	public static String decodeVoiceID(String strMsg, int iAddKey) {
	
		int onChar1 = 0, onChar2 = 0;
		char onResultChar;
		char[] Massage_text = null;
	
		// Key -1, and text shorter than two characters, are returned as given. Key 0 adds 1 to the
		// first char, keeps the second, then repeats +1, 0, -1, +1 over the rest. Key 1 adds 2 to
		// the first char, subtracts 1 from the second, then repeats 0, +1, +1, -1. For example,
		// key 0 turns "abcdef" into "bbdddg".
		if (iAddKey == -1) {
			return strMsg;
		}
		if (strMsg.length() < 2) {
			return strMsg;
		}
		Massage_text = strMsg.toCharArray();
		onChar1 = Massage_text[0];
		onChar2 = Massage_text[1];
		Massage_text = new char[strMsg.length() + 1];
		switch (iAddKey) {
			case 0:
				onResultChar = (char) (onChar1 + iAddKey + 1);
				Massage_text[0] = onResultChar;
	
				onResultChar = (char) (onChar2 + iAddKey + 0);// -0
				Massage_text[1] = onResultChar;
				for (int i = 2; i < strMsg.length(); i++) {
					switch ((i - 2) % 4) {
						case 0:
							onResultChar = (char) (strMsg.charAt(i) + 1);
							Massage_text[i] = onResultChar;
							break;
						case 1:
							onResultChar = (char) (strMsg.charAt(i) + 0);
							Massage_text[i] = onResultChar;
							break;
						case 2:
							onResultChar = (char) (strMsg.charAt(i) - 1);
							Massage_text[i] = onResultChar;
							break;
						case 3:
							onResultChar = (char) (strMsg.charAt(i) + 1);
							Massage_text[i] = onResultChar;
							break;
					}
	
				}
				break;
	
			case 1:
				onResultChar = (char) (onChar1 + iAddKey + 1);
				Massage_text[0] = onResultChar;
	
				onResultChar = (char) (onChar2 - 1);
				Massage_text[1] = onResultChar;
				for (int i = 2; i < strMsg.length(); i++) {
					switch ((i - 2) % 4) {
						case 0:
							onResultChar = (char) (strMsg.charAt(i) + 0);
							Massage_text[i] = onResultChar;
							break;
						case 1:
							onResultChar = (char) (strMsg.charAt(i) + 1);
							Massage_text[i] = onResultChar;
							break;
						case 2:
							onResultChar = (char) (strMsg.charAt(i) + 1);
							Massage_text[i] = onResultChar;
							break;
						case 3:
							onResultChar = (char) (strMsg.charAt(i) - 1);
							Massage_text[i] = onResultChar;
							break;
					}
	
				}
				break;
		}
		return (new String(Massage_text)).trim();
	}

	//get text from a file in assets.
	public static String getTextFromFileInResource(String filename, Context context ){
		
		// The buffer is sized from available() and filled by one read. The bytes become a String
		// in the platform default charset, and a leading U+FEFF byte-order mark is removed. An
		// IOException before decoding prints its stack trace and leaves the empty string as the
		// result.
		String rawTextFile = "";
		byte[] buffer = null;
		InputStream fIn =null;
		try {
			fIn = context.getAssets().open(filename);                    

			int size = fIn.available();
			
			// Read the entire asset into a local byte buffer.
			buffer = new byte[size];
			fIn.read(buffer);
			fIn.close();
			rawTextFile = new String(buffer);
			if(rawTextFile.length()>0){
				if(rawTextFile.toCharArray()[0]=='\uFEFF'){//remove BOM char
					rawTextFile = rawTextFile.substring(1);//remove bom from string.
				}
			}			
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		return rawTextFile;
	}
	
	//open the Play Store page of the given package
	public void purchaseFullVersion(Context context, String package_name_without_trial_extension)
	{
		Uri uri ;
		// Builds a market: scheme details URI with the package as its id. When no activity handles
		// it, a long toast is shown and the ActivityNotFoundException does not escape.
		uri =Uri.parse("market://details?id="+package_name_without_trial_extension);
		Intent intent= new Intent(Intent.ACTION_VIEW,uri);
		try{
			context.startActivity(intent);
		}catch(ActivityNotFoundException anfe){
			Toast.makeText(context, "You don't have Google Play installed", Toast.LENGTH_LONG).show();
			
		}

	}


	public NewMessageData extractMessageDataFromXml(String str_xml)
	{
			// Returns the message data filled as far as parsing got. Parse errors and other
			// Exceptions are swallowed, while Errors pass through the Throwable clause and are
			// rethrown.
			NewMessageData new_msg = new NewMessageData();
			try {
				XmlPullParserFactory parser_factory = XmlPullParserFactory.newInstance();
				parser_factory.setNamespaceAware(true);
				XmlPullParser xpp = parser_factory.newPullParser();
	
				xpp.setInput( new StringReader ( str_xml ) );
			   	// The first next() is expected to land on the root element's start tag. The loop
			   	// then walks the root's children up to its end tag, reading only "Messages"
			   	// children and skipping the others whole.
			   	xpp.next();
				while (xpp.next() != XmlPullParser.END_TAG) {
					if(xpp.getEventType() != XmlPullParser.START_TAG) {
					        continue;
					}
					String tagname = xpp.getName();
					if(tagname.equals("Messages")){
						readMessageDataEntry(xpp,"http://tempuri.org/",new_msg);
					}else{
						XMLUtilities.skip(xpp);
					}
				}				
			} catch (Exception e) {
			}catch (Throwable t){
				throw t;
			}
		return new_msg;
	}
	

	/**
	 * Must be called with the parser on a start tag, and reads that element's children until its
	 * end tag. Message, ValidDate and PostDate text goes into the matching fields, and
	 * AppliedVersion is parsed as a decimal int. A non-numeric value throws NumberFormatException,
	 * which extractMessageDataFromXml swallows, so fields after it stay unset. Unknown children
	 * are skipped.
	 */
	public void readMessageDataEntry(XmlPullParser xpp,String name_space, NewMessageData new_msg)throws XmlPullParserException, IOException{
				
				while (xpp.next() != XmlPullParser.END_TAG) {
					if (xpp.getEventType() != XmlPullParser.START_TAG) {
						continue;
					}
					String name = xpp.getName();
					if (name.equals("Message")) {
								new_msg.m_sMessage = XMLUtilities.readElemntText(xpp,name_space,"Message");			
					} else if (name.equals("ValidDate")) {
								new_msg.m_sValidData = XMLUtilities.readElemntText(xpp,name_space,"ValidDate");			
					} else if (name.equals("PostDate")) {
								new_msg.m_sPostDate = XMLUtilities.readElemntText(xpp,name_space,"PostDate");			
					} else if (name.equals("AppliedVersion")) {
								String applied_version = XMLUtilities.readElemntText(xpp,name_space,"AppliedVersion");			
								new_msg.m_iAppliedVersion = Integer.parseInt(applied_version);
					}
					else {
								XMLUtilities.skip(xpp);
					}
				}	
	}
		
	
	//get available space in SD card
	public long getAvailableSpaceInBytes() {
		long availableSpace = -1L;
		StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
			
	    // Measures the primary external storage volume; available blocks times block size gives
	    // bytes, for example 1,000,000 blocks of 4096 bytes is 4,096,000,000. The long getters
	    // keep the product from overflowing int.
	    availableSpace = stat.getAvailableBlocksLong()* stat.getBlockSizeLong();
		return availableSpace;
	}	
	
	//Screen size type for iphone. 
	//2: up to 375dp wide, 3: up to 410dp wide, 4: wider
	public int getiPhoneScreenSizeType(Context context){
		int iSizeType=2;
		
		DisplayMetrics metrics = new DisplayMetrics();
		WindowManager manager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
		Display display = manager.getDefaultDisplay();
		display.getMetrics(metrics);
		Point point=new Point();
		display.getSize(point);

		int width = point.x;
		// The width in dp is truncated; for example, 1080px at density 2.75 is 392.7, which
		// becomes 392 and falls in type 3.
		int dp_width  = (int) (width/metrics.density);
		
			if(dp_width<=375){
				iSizeType = 2; 
			}else if(dp_width<=410){
				iSizeType = 3;				
			}else{
				iSizeType = 4;					
			}				
			
		return iSizeType;
	}	
	
	//map the import file extension to the app package name.
	public String getAppPackageNameFromImportFileExtension(String file_extention)
	{
		String package_name = "";
		// The comparison is case-insensitive, so "W1T" maps like "w1t"; an unknown extension
		// returns an empty string.
		if (file_extention.toLowerCase().compareTo("w1t")==0){package_name = "com.selvilia.ivyword2000tch";}			
		else if (file_extention.toLowerCase().compareTo("w1s")==0){package_name = "com.selvilia.ivyword2000sch";}			
		else if (file_extention.toLowerCase().compareTo("w2t")==0){package_name = "com.selvilia.ivyword4500tch";}			
		else if (file_extention.toLowerCase().compareTo("w2s")==0){package_name = "com.selvilia.ivyword4500sch";}			
		else if (file_extention.toLowerCase().compareTo("w3t")==0){package_name = "com.selvilia.ivyword7000tch";}			
		else if (file_extention.toLowerCase().compareTo("w3s")==0){package_name = "com.selvilia.ivyword7000sch";}			
		else if (file_extention.toLowerCase().compareTo("etc")==0){package_name = "com.selvilia.transwhizengtch";}			
		else if (file_extention.toLowerCase().compareTo("esc")==0){package_name = "com.selvilia.transwhizengsch";}			
		else if (file_extention.toLowerCase().compareTo("jtc")==0){package_name = "com.selvilia.transwhizjpntch";}			
		else if (file_extention.toLowerCase().compareTo("jsc")==0){package_name = "com.selvilia.transwhizjpnsch";}			
		else if (file_extention.toLowerCase().compareTo("hwt")==0){package_name = "com.selvilia.humanbookword1200tch";}
			
		return package_name;		
	}
	
	/**
	 * Climbs getParentFragment recursively to the top-level fragment; a fragment with no parent
	 * returns itself. The argument must not be null.
	 */
	public static Fragment getRootParentFragment (Fragment fragment)
	{
		Fragment parent_frg = null;
		parent_frg = fragment.getParentFragment();
		if(parent_frg == null){
			
			return fragment;
		}else {
			return getRootParentFragment(parent_frg);
		}
	}
	public int getReadLanguage(int i_dict_type, int i_language_type){
		
		// Only dict types 0 and 1 with language types 1, 2, 5 or 6 are mapped; every other
		// combination keeps the 99 placeholder.
		int read_language = 99;//dummy
		if(i_dict_type==0){//Eng to chi, jpn to chi
			if(i_language_type== 1){//english traditional chinese
				read_language = 1;
			}else if(i_language_type== 2){//english simplified chinese
				read_language = 1;
			}else if(i_language_type== 5){//japanese traditional chinese
				read_language = 4;
			}else if(i_language_type== 6){//japanese simplified chinese
				read_language = 4;
			}			
		}else if(i_dict_type==1){//chinese to english, chinese to japanese
			if(i_language_type== 1){//chinese traditional to english 
				read_language = 2;
			}else if(i_language_type== 2){//chinese simplified to english
				read_language = 3;
			}else if(i_language_type== 5){//chn traditional to japanese
				read_language = 2;
			}else if(i_language_type== 6){//chn simplified to japanese
				read_language = 3;
			}			
		}		
	
		return read_language;
	}			
}
