/*
 * Orders word arrays word by word, with a shorter matching prefix first, and joins the words into
 * one string.
 */
package app.chess.model;

final class WordList implements Comparable {
	String[] words;
	
	WordList(String[] arg) {
		words = arg;
	}

    public final int compareTo(Object arg) {
		WordList other = (WordList)arg;
		int res;
		for (int i = 0, e = Math.min(words.length, other.words.length); i < e; ++i) {
			res = words[i].compareTo(other.words[i]);
			if (res != 0) return res;
		}
		if (words.length > other.words.length) return 1;
		if (words.length < other.words.length) return -1;
		return 0;
	}

	public final String joinWords() {
		String res = new String();
		// Each word gets a trailing space.
		for (int i = 0; i < words.length; ++i) res=res+words[i]+" ";
		return res;
	}
}
