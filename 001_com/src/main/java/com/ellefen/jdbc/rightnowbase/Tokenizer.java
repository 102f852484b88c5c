/*
 * init stores the text and both quote characters and sets pos to 0; each nextToken call then reads
 * from pos, moves pos past one token and returns the substring it spans, so the tokens join back
 * into the input. Calling nextToken before init throws NullPointerException, as text is still
 * null.
 */
package com.ellefen.jdbc.rightnowbase;

/**
 * Splits a filter text such as {@code Name = 'x', Count >= 5} into Tokens. Either of the two quote
 * characters starts a quoted literal; inside it the doubled quote stands for one quote.
 */
public class Tokenizer {
    private String text;
    private char quote1;
    private char quote2;
    private int pos;

    public Tokenizer() {
    }

    public void init(String text, char quote1, char quote2) {
        this.text = text;
        this.quote1 = quote1;
        this.quote2 = quote2;
        this.pos = 0;
    }

    public Token nextToken() {
        int len = text.length();
        // Once the input is used up, every further call returns END with empty text and leaves pos
        // unchanged.
        if (pos >= len)
            return new Token(Token.END, "");
        int start = pos;
        char c = text.charAt(pos);
        if (Character.isWhitespace(c)) {
            while (pos < len && Character.isWhitespace(text.charAt(pos)))
                pos++;
            return token(Token.BLANK, start);
        }
        if (c == quote1 || c == quote2) {
            pos++;
            while (pos < len) {
                // Only the quote that opened the literal closes it, so the other quote character
                // is plain text inside; in 'it''s' the doubled quote is skipped and the last quote
                // ends it.
                if (text.charAt(pos++) == c) {
                    if (pos < len && text.charAt(pos) == c)
                        pos++;
                    else
                        return token(Token.QUOTED, start);
                }
            }
            return token(Token.INVALID, start);
        }
        if (c == ',') {
            pos++;
            return token(Token.SEPARATOR, start);
        }
        if (isOperatorChar(c)) {
            pos++;
            if (pos < len) {
                char d = text.charAt(pos);
                // '<' or '>' followed by '=', or '<' followed by '>', make one two-character
                // token; "==" and "=>" give two OPERATOR tokens.
                if ((d == '=' && c != '=') || (c == '<' && d == '>')) {
                    pos++;
                    return token(Token.COMPARISON, start);
                }
            }
            return token(Token.OPERATOR, start);
        }
        if (Character.isDigit(c)) {
            boolean dot = false;
            while (pos < len) {
                char d = text.charAt(pos);
                // A second dot ends the number: 3.14.5 gives NUMBER 3.14, then WORD .5, and 5. is
                // a NUMBER that keeps its dot.
                if (d == '.' && !dot)
                    dot = true;
                else if (!Character.isDigit(d))
                    break;
                pos++;
            }
            return token(Token.NUMBER, start);
        }
        while (pos < len) {
            char d = text.charAt(pos);
            if (Character.isWhitespace(d) || d == ',' || d == quote1 || d == quote2 || isOperatorChar(d))
                break;
            pos++;
        }
        return token(Token.WORD, start);
    }

    private static boolean isOperatorChar(char c) {
        return c == '=' || c == '<' || c == '>';
    }

    private Token token(int type, int start) {
        return new Token(type, text.substring(start, pos));
    }
}
