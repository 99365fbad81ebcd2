/*
 * Splits text into display lines the way it would wrap in an EditText, measuring each character
 * with the view's Paint against its inner width, the width minus left and right padding.
 * getWrappedText walks the characters once, gathering letters into a pending word and committing a
 * line on a newline, on overflow, when one word is wider than the line, or at the last character,
 * and it stops at the line limit. getWrappedTextList returns those lines without newlines;
 * getWrappedTextString joins up to savedMaxLines of them.
 */
package jp.quatenex.common.android.utils.helper;

import android.graphics.Paint;
import android.widget.EditText;

import java.util.ArrayList;

import jp.quatenex.android.commons.lang.LogObject;
import jp.quatenex.android.commons.lang.StringUtils;

public class EditTextInputHelper {
	public static final LogObject LOG = new LogObject("EditTextInputHelper");

	private final char ENTER = (char) 10; // \n
	private final char BLANK = (char) 32; // *space*


	public EditTextInputHelper() {
		;
	}

	/**
	 * Wraps the text to the width of the edit text and returns the lines
	 * with line breaks removed.
	 */
	public ArrayList<String> getWrappedTextList(EditText eteCommentInput,
			String inputString, int savedMaxLines) {

		// ** public interface post min/max line(constraint)
		ArrayList<String> wrappedStringArray = null;
		ArrayList<String> tempArray = getWrappedText(eteCommentInput,
				inputString, inputString, savedMaxLines);

		if (tempArray == null) {
			wrappedStringArray = new ArrayList<String>();
		} else {
			wrappedStringArray = tempArray;
		}

		// A null result, when there is no view or Paint, becomes an empty list, so callers never
		// get null.
		return removeExtraStrings(wrappedStringArray);
	}

	public String getWrappedTextString(EditText eteCommentInput,
			String referenceText, String inputString, int savedMaxLines) {

		// ** public interface post min/max line(constraint)
		String wrappedString = "";

		// Blank input returns referenceText unchanged; a null measurement gives lineSize 0 and so
		// an empty string.
		if (StringUtils.isNotBlank(inputString)) {
			ArrayList<String> lineStrings = getWrappedText(eteCommentInput,
					referenceText, inputString, savedMaxLines);
			int lineSize = lineStrings == null ? 0 : lineStrings.size();
			String tempString;

			for (int index = 0; index < savedMaxLines && index < lineSize; index++) {
				tempString = lineStrings.get(index);

				// Only the last line taken, at the line limit or the list end, loses its trailing
				// newlines and spaces; newlines inside earlier lines are kept.
				if (index == savedMaxLines - 1 || index == lineSize - 1) {
					StringBuffer sb = new StringBuffer(tempString);
					int sbLength = sb.length();
					while (sbLength > 0
							&& (sb.charAt(sbLength - 1) == ENTER || sb
									.charAt(sbLength - 1) == BLANK)) {

						LOG.debug("[getWrappedText] found ENTER || BLANK on last-Line"
								+ tempString);

						sb.deleteCharAt(sbLength - 1);
						--sbLength;
					}

					tempString = sb.toString();
				}

				LOG.debug("[getWrappedText] line[" + index + "]:"
						+ tempString);
				wrappedString += tempString;
			}
		} else {
			wrappedString = referenceText;
		}

		return wrappedString;
	}

	private boolean comparePreLetterByteCode(char preLetter) {
		// Returns true for every character, so each letter other than a newline or space is added
		// to the pending word.
		return true;
	}

	/**
	 * Changes the given list in place, removing every newline from each non-null entry, and
	 * returns that same list.
	 */
	private ArrayList<String> removeExtraStrings(ArrayList<String> strings) {
		final String[] EXTRA_EMPTY_STRINGS = { "\n" };

		int numberOfString = strings.size();
		for (int index = 0; index < numberOfString; index++) {
			String temp = strings.get(index);
			if (temp != null) {
				for (String extra : EXTRA_EMPTY_STRINGS) {
					temp = temp.replace(extra, "");
				}
				strings.set(index, temp);
			}
		}
		return strings;
	}

	private ArrayList<String> getWrappedText(EditText eteCommentInput,
			String conditionString, String inputString, int savedMaxLines) {
		if (eteCommentInput == null || eteCommentInput.getPaint() == null)
			return null;

		ArrayList<String> returnStrings = new ArrayList<String>();

		float sumLineWidth = 0f;
		float sumWordWidth = 0f;
		int sumLineCount = 0;
		char currentLetter;

		float editTextLineWidth = eteCommentInput.getWidth()
				- (eteCommentInput.getPaddingLeft() + eteCommentInput
						.getPaddingRight());

		Paint eteCommentInputPaint = eteCommentInput.getPaint();
		float[] totalTextWidths = new float[inputString.length()];
		float sumTotalWidth = eteCommentInputPaint.getTextWidths(inputString,
				totalTextWidths);

		LOG.debug("[getWrappedText] maxLineWidth:"
				+ editTextLineWidth + "/currentMaxLines:"
				+ savedMaxLines
				+ "sumTotalWidth:" + sumTotalWidth
				+ "sumTextWidths.length:" + totalTextWidths.length);

		StringBuffer word = new StringBuffer(256);
		StringBuffer line = new StringBuffer(256 * 4);

		for (int index = 0; index < totalTextWidths.length; index++) {
			currentLetter = inputString.charAt(index);
			float perLetterWidth = totalTextWidths[index];
			// sumLineWidth covers the line plus the pending word, while sumWordWidth covers only
			// the pending word.
			sumLineWidth += perLetterWidth;

			switch (currentLetter) {
			// 改行\nチェック
			case ENTER:
				// A newline flushes the pending word, stays at the end of the line and commits it;
				// as the last character it also makes step 4 add an empty line.
				LOG.debug("[getWrappedText] found LINE - sumLineCount:" + sumLineCount);

				//append prev-word
				if (word.length() > 0) {
					line.append(word);
					word.delete(0, word.length());
					sumWordWidth = 0f;
				}

				//append current-letter(ENTER)
				line.append(currentLetter);

				//confirm current-line
				returnStrings.add(line.toString());

				++sumLineCount;
				sumLineWidth = 0f;
				line.delete(0, line.length());
				break;

			// space(スペース)チェック
			case BLANK:
				LOG.debug("[getWrappedText] found BLANK - word:" + word.toString()
						+ "/sumLineCount:" + sumLineCount + "/sumLineWidth:"
						+ sumLineWidth);

				//append prev-word
				if (word.length() > 0) {
					line.append(word);
					word.delete(0, word.length());
					sumWordWidth = 0f;
				}

				//append current-letter(BLANK)
				line.append(currentLetter);

				break;

			// language-lettter
			default:
				// TODO : existing multi-byte code
				boolean preLetterIsWrapStyle = comparePreLetterByteCode(currentLetter);
				if (preLetterIsWrapStyle) {
					//1. multi-byte:continuous wrap-style
					word.append(currentLetter);
					sumWordWidth += perLetterWidth;

				} else {
					//2. multi-byte:common word-style
					//prev word:append current-line
					//first-word:prev-word(sumWordWidth == 0f)
					if (word.length() > 0) {
						line.append(word);
						word.delete(0, word.length());
						sumWordWidth = 0f;
					}

					//now word:first-letter
					word.append(currentLetter);
					sumWordWidth += perLetterWidth;
				}
				
				LOG.debug("[getWrappedText] put letter:" + currentLetter
						+ "/build word:" + word.toString());

				break;
			}
			// END:currentLetter

			// 1.maxLineOver:do complete-line
			if (sumWordWidth > editTextLineWidth) {
				// IS OVER WORD-WIDTH
				LOG.debug("[getWrappedText] over wordWidth:" + sumWordWidth + "/sumLineCount:" + sumLineCount);

				// A single word wider than the line is split: the current letter is taken back
				// off, the rest closes the line, and the word restarts with that letter and its
				// width.
				if (word.length() > 0) {
					//1.removeLastLetter
					//2.appendCurrentLetter
					word.deleteCharAt(word.length() - 1);
					line.append(word);
					word.delete(0, word.length());
					word.append(currentLetter);
					sumWordWidth = perLetterWidth;
				}
				

				//append line + prev-word
				returnStrings.add(line.toString());

				++sumLineCount;
				sumLineWidth = sumWordWidth;
				line.delete(0, line.length());
			}

			// 2.maxWidth + maxLine:close line
			if (sumLineWidth > editTextLineWidth) {
				LOG.debug("[getWrappedText] over sumLineWidth:" + sumLineWidth + "/sumLineCount:" + sumLineCount);

				// The line is committed without the pending word, which carries over with its
				// width; once the raised count passes savedMaxLines - 1, the commit is left to
				// step 3.
				++sumLineCount;

				boolean sumoflineisoverlimit = sumLineCount > savedMaxLines - 1;

				if (!sumoflineisoverlimit) {
					returnStrings.add(line.toString());
					sumLineWidth = sumWordWidth;
					line.delete(0, line.length());
				}
			}

			// 3.currentline/no-more-line
			if (sumLineCount > savedMaxLines - 1) {
				// At the limit the pending word loses its last letter, joins the line, and the
				// final line is committed before the loop ends, so the remaining text is dropped.
				LOG.debug("[getWrappedText] over currentMaxLines:" + (savedMaxLines - 1) + "/:sumLineCount" + sumLineCount );

				if (word.length() > 0 ){
					//1.removeLastLetter
					//2.appendCurrentLetter
					word.deleteCharAt(word.length() - 1);
					line.append(word);
					word.delete(0, word.length());
				}
				
				returnStrings.add(line.toString());
				break;
			}

			// 4.last-letter:add line
			// else (not bigger maxlines && line is last position)
			if (index == totalTextWidths.length - 1) {
				LOG.debug("[getWrappedText] reach max_index:" + index + "/length:" + totalTextWidths.length);
				
				if (word.length() > 0 ) {
					line.append(word);
					word.delete(0, word.length());
				}
				
				returnStrings.add(line.toString());
				break;
			}
		}// END:for-inputString

		return returnStrings;
	}
}
