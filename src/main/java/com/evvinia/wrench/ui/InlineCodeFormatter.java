package com.evvinia.wrench.ui;

public class InlineCodeFormatter {
	/**
	 * Backticks alternate between opening and closing code tags, so "a `b` c" becomes "a
	 * <code>b</code> c". An unmatched backtick leaves a code tag open, and HTML in the input is
	 * not escaped.
	 */
	public static String formatInlineCode(String str) {
		StringBuilder  sb = new StringBuilder();
		boolean replace = false;
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch == '`') {			
				if (replace) {
					sb.append("</code>");
				} else {
					sb.append("<code>");
				}
				replace = !replace;
			} else {
				sb.append(ch);
			}
		}
		return sb.toString();
	}
}
