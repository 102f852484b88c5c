package com.ellefen.jdbc.rightnowbase;

/**
 * One token of a Tokenizer: its type code and its text as it stands in the input.
 */
public class Token {
    /** A quoted literal missing its closing quote. */
    public static final int INVALID = 0;
    /** A one-character comparison operator: = &lt; &gt;. */
    public static final int OPERATOR = 3;
    /** A quoted literal, quotes included. */
    public static final int QUOTED = 4;
    /** End of input. */
    public static final int END = 6;
    /** A two-character comparison operator: &lt;&gt; &lt;= &gt;=. */
    public static final int COMPARISON = 7;
    /** A word: a run of characters that are not blanks, quotes, operators or commas. */
    public static final int WORD = 9;
    /** The separator ','. */
    public static final int SEPARATOR = 15;
    /** A number: digits with at most one '.'. */
    public static final int NUMBER = 16;
    /** A run of whitespace. */
    public static final int BLANK = 17;

    public int type;
    public String text;

    Token(int type, String text) {
        this.type = type;
        this.text = text;
    }
}
