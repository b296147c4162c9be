/*
 * Turns Japanese text into HTML ruby markup. setRubyTagToJapaneseText converts each <K>base</K>
 * section, with its separator, reading and closing splitter, into a ruby element with rb and rt
 * parts, and can pass the text between sections to setRubyTagToPureKanaText.
 * setRubyTagToTextWithSmallKanaCharacter uses ifSmallKanaCharacter to find runs of the listed
 * small kana. Each run that does not open the text goes to setRubyTagToPureKanaText, together with
 * the character before it and, when there is one, the character after it, to be wrapped in ruby
 * span elements. No state is kept between calls.
 */
package com.selvilia.oteklibrary2;

public class OtekJapaneseLib{



    /*====================================================================================================*/
    //Set ruby tag to japanese text
    /*====================================================================================================*/

    public String setRubyTagToJapaneseText(String word, String sKanaSeparator,
                                           String sSpliter, String sRbStyle,
                                           String sRtStyle, boolean bSmallKanaRuby){

        String sRubyTag = "";

        // Only opening markers are checked; text without one, in either case, is returned as the
        // same object.
        if ((word.contains("<K>") == false)&&(word.contains("<k>") == false))
            return word;

        int Splitter_Length = sSpliter.length();

        String sRbTag  = String.format("<ruby><rb class=\"%s\">", sRbStyle);
        String sRtTag  = String.format("</rb><rt class=\"%s\">", sRtStyle);
        // The closing </K> followed by sKanaSeparator separates the base text from its reading; it
        // becomes the end of <rb> and the start of <rt>.
        String sKnRtTag  = String.format("</K>%s", sKanaSeparator);

        StringBuilder sb = new StringBuilder("");

        // Lower-case markers are raised to upper case so each later search needs one spelling, and
        // <break> becomes <BREAK>, which only the small-kana branches strip.
        String sOriginalWord = word.replace("<k>", "<K>").replace("</k>", "</K>");
        sOriginalWord = sOriginalWord.replace("<break>", "<BREAK>");

        // Each pass copies any text before the next <K>, then converts one section up to and
        // including the splitter; sOriginalWord always holds what is still unprocessed and sb the
        // output.
        while (true){

            int index = sOriginalWord.indexOf("<K>");

            if (index < 0){
                if (bSmallKanaRuby)
                    sb.append(setRubyTagToPureKanaText(sOriginalWord, sOriginalWord, sRbStyle).replace("<BREAK>", ""));
                else
                    sb.append(sOriginalWord);
                break;
            }

            if (index > 0){
                String sword = sOriginalWord.substring(0, index);
                // The whole remainder goes in as inputText and its prefix as rubyText, so every
                // index read in one lines up with the other.
                if (bSmallKanaRuby)
                    sb.append(setRubyTagToPureKanaText(sOriginalWord, sword, sRbStyle).replace("<BREAK>", ""));
                else
                    sb.append(sword);

                sOriginalWord = sOriginalWord.substring(index);
            }

            index = sOriginalWord.indexOf(sSpliter);

            // A section with no splitter after it is copied unconverted, <K> marker included.
            if (index < 0) {
                sb.append(sOriginalWord);
                break;
            }

            // Example with separator "(", splitter ")" and styles a and b: the remainder
            // "<K>字</K>(じ)です" gives sSubWord "<K>字</K>(じ)", which ends as <ruby><rb
            // class="a">字</rb><rt class="b">じ</rt></ruby>, and "です" is left for the next pass.
            String sSubWord = sOriginalWord.substring(0, index + Splitter_Length);

            if (sOriginalWord.length() >= index + Splitter_Length + 3){
                // When "</T" follows the splitter, the base text is also wrapped in <T> and </T>
                // inside the rb element.
                if (sOriginalWord.charAt(index + Splitter_Length) == '<' && sOriginalWord.charAt(index + Splitter_Length + 1) == '/'
                   && sOriginalWord.charAt(index + Splitter_Length + 2) == 'T'){

                    sSubWord = sSubWord.replace("<K>", sRbTag + "<T>").replace(sKnRtTag, "</T>" + sRtTag);

                } else{
                    sSubWord = sSubWord.replace("<K>", sRbTag).replace(sKnRtTag, sRtTag);
                }
            } else {
                sSubWord = sSubWord.replace("<K>", sRbTag).replace(sKnRtTag, sRtTag);
            }

            sSubWord = sSubWord.replace(sSpliter, "</rt></ruby>");

            sb.append(sSubWord);

            if (index + Splitter_Length < sOriginalWord.length())
                sOriginalWord = sOriginalWord.substring(index + Splitter_Length);
            else
                break;

        };

        sRubyTag = sb.toString();

        return sRubyTag;

    }




    /*====================================================================================================*/
    //Set ruby tag to japanese text

    /**
     * Add ruby tag to kana characters in the japanese text
     * @param inputText : input japanese text
     * @param SpanStyle : style of ruby span
     * @return : japanese text with ruby tag
     */

    public String setRubyTagToTextWithSmallKanaCharacter(String inputText, String SpanStyle){

        String Word = "";
        String sQueryTemp = inputText;

        while (true){
            char sQueryCharacter[] = sQueryTemp.toCharArray();

            int index = 0;

            while ((index < sQueryCharacter.length)&&(!ifSmallKanaCharacter(sQueryCharacter[index])))
                index++;

            int end = index + 1;
            while ((end < sQueryCharacter.length)&&(ifSmallKanaCharacter(sQueryCharacter[end])))
                end++;

            if (index >= sQueryCharacter.length){
                Word += sQueryTemp ;
                break;
            }

            // A run at the very start has no character before it and is copied untagged.
            if (index == 0){
                Word += sQueryTemp.substring(0, end);
                if (end < sQueryCharacter.length)
                    sQueryTemp = sQueryTemp.substring(end);
                else
                    break;
            } else{
                // The character before the run joins the stretch, and so does the one after it
                // when there is one: in ABCD with only B a listed small kana, ABC is tagged as one
                // span and D is left for the next pass.
                index--;
                Word += sQueryTemp.substring(0, index);

                String sRuby = (end < sQueryCharacter.length)? sQueryTemp.substring(index, end + 1): sQueryTemp.substring(index, end);

                sRuby = setRubyTagToPureKanaText(sQueryTemp.substring(index), sRuby, SpanStyle);

                Word += sRuby;

                if (end < sQueryCharacter.length)
                    sQueryTemp = sQueryTemp.substring(end + 1);
                else
                    break;
            }
        }

        return Word;
    }




    /*====================================================================================================*/
    //Set ruby tag to japanese text

    /**
     * Add ruby tag to kana characters in the japanese text
     * @param inputText : input japanese text
     * @param rubyText : text to be tagged
     * @param SpanStyle : style of the ruby
     * @return : japanese text with ruby tag
     */

    public String setRubyTagToPureKanaText(String inputText, String rubyText, String SpanStyle){

        String rtTag = "<ruby><span class=\"" + SpanStyle + "\">";

        // end indexes both rubyText and inputText, so inputText must begin with rubyText; tags are
        // inserted from right to left so earlier positions in MainText stay valid.
        int end = rubyText.length() - 1;
        String MainText = rubyText;

        while (true){
            // A tag ending at end is skipped back to its '<', and adjoining tags are skipped in
            // turn, so each run of text between tags gets its own span: "あ<b>い" becomes a span
            // around あ, then <b>, then a span around い.
            if ((end > 0)&&(inputText.charAt(end) == '>')){

                while ((--end >= 0)&&(inputText.charAt(end) != '<'));

                if (end <= 0)
                    continue;

                if ((inputText.charAt(end - 1) == '>')){
                    end--;
                    continue;
                }
            }

            // Nothing is left before a tag at 0; a single character at 0 is still tagged.
            if ((end < 0) || ((end == 0) && (inputText.charAt(0) == '<')))
                break;

            if (end == (rubyText.length() - 1))
                MainText += "</span></ruby>";
            else
                MainText = MainText.substring(0, end) + "</span></ruby>" + MainText.substring(end);


            while ((--end >= 0)&&(inputText.charAt(end) != '>'));

            MainText = MainText.substring(0, end + 1) + rtTag + MainText.substring(end + 1);

            if (end < 0)
                break;
        }

        return MainText;
    }





    public boolean ifSmallKanaCharacter(char character){
        return ((character == 0x3063)||(character == 0x30c3)||
                (character == 0x3083)||(character == 0x3085)||(character == 0x3087)||
                (character == 0x30E3)||(character == 0x30E5)||(character == 0x30E7))? true: false;
    }


}
