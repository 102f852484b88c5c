/*
 * Runs Tokenizer over report filter strings and compares the type:text of each token with the
 * expected list. init sets the text and the two quote characters, nextToken is then called until
 * an END token, and BLANK tokens are dropped.
 */
package com.ellefen.jdbc.rightnowbase;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

class TokenizerTest {

    /** type:text of each token up to the end, whitespace left out as the report runner does. */
    private static List<String> tokens(String text) {
        Tokenizer tokenizer = new Tokenizer();
        // init must come before the first nextToken; both quote characters open quoted literals,
        // which keep their quotes in the token text.
        tokenizer.init(text, '\'', '"');
        List<String> out = new ArrayList<>();
        for (Token t = tokenizer.nextToken(); t.type != Token.END; t = tokenizer.nextToken())
            if (t.type != Token.BLANK)
                out.add(t.type + ":" + t.text);
        return out;
    }

    @Test
    void reportFilterStringSplitsIntoNameOperatorValueTriples() {
        // Each comma is a token of its own, so the triples split on it; a quoted name such as
        // "Created Time" and the quoted operator 'NOT LIKE' are each one literal token, and []
        // comes out as one token of the same type as a name.
        assertEquals(List.of("9:Status", "3:=", "4:'Open'", "15:,",
                "4:\"Created Time\"", "7:>=", "4:'2024-01-02'", "15:,",
                "9:Count", "7:<>", "16:12.5", "15:,",
                "9:Subject", "4:'NOT LIKE'", "9:NULL", "15:,",
                "9:Tags", "3:<", "9:[]"),
                tokens("Status = 'Open', \"Created Time\">='2024-01-02', Count <> 12.5,"
                        + " Subject 'NOT LIKE' NULL, Tags<[]"));
    }

    @Test
    void doubledQuoteStaysInsideTheLiteralAndAnOpenOneIsInvalid() {
        // The doubled quote stays inside one literal; an unclosed one yields a token of type 0
        // that runs to the end of the text.
        assertEquals(List.of("9:Name", "3:=", "4:'O''Brien'"), tokens("Name = 'O''Brien'"));
        assertEquals(List.of("9:Name", "3:=", "0:'open"), tokens("Name = 'open"));
    }
}
