/*
 * Turns query text into parser symbols, one per next_token call, reading the Reader one character
 * ahead. next always holds the unread lookahead and pos its offset. So a symbol's left position is
 * the offset of its first character, and its right position the offset just past its last.
 * Identifiers, numbers and quoted literals have helper paths; other tokens are one or two
 * punctuation characters, and anything else raises an IOException naming the offset.
 */
package com.talranix.cxws.query;

import java.io.IOException;
import java.io.Reader;
import java.util.HashMap;
import java.util.Map;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

/**
 * Tokens of the WQL subset that QueryParser reads. Keywords and __CLASS ignore case. A single-quoted
 * literal of exactly one character is a CHAR, any other quoted one a STRING.
 */
public class QueryScanner implements Scanner {

    private static Map keywords = new HashMap();
    static {
        keywords.put("AND", Integer.valueOf(QuerySymbols.AND));
        keywords.put("AS", Integer.valueOf(QuerySymbols.AS));
        keywords.put("ASSUMING", Integer.valueOf(QuerySymbols.ASSUMING));
        keywords.put("__CLASS", Integer.valueOf(QuerySymbols.CLASS_PSEUDOPROP));
        keywords.put("FALSE", Integer.valueOf(QuerySymbols.FALSE));
        keywords.put("FROM", Integer.valueOf(QuerySymbols.FROM));
        keywords.put("IS", Integer.valueOf(QuerySymbols.IS));
        keywords.put("ISA", Integer.valueOf(QuerySymbols.ISA));
        keywords.put("NOT", Integer.valueOf(QuerySymbols.NOT));
        keywords.put("NULL", Integer.valueOf(QuerySymbols.NULL));
        keywords.put("OR", Integer.valueOf(QuerySymbols.OR));
        keywords.put("SELECT", Integer.valueOf(QuerySymbols.SELECT));
        keywords.put("TRUE", Integer.valueOf(QuerySymbols.TRUE));
        keywords.put("WHERE", Integer.valueOf(QuerySymbols.WHERE));
    }

    private Reader in;
    private int next;       // the character after the current one, -1 at the end
    private int pos = -1;   // offset of next

    public QueryScanner(Reader in) {
        this.in = in;
    }

    private int read() throws IOException {
        int c = next;
        next = in.read();
        pos++;
        return c;
    }

    public Symbol next_token() throws Exception {
        // The first call primes the lookahead, moving pos from -1 to 0.
        if (pos < 0)
            read();
        while (next >= 0 && Character.isWhitespace((char) next))
            read();
        int start = pos;
        if (next < 0)
            return new Symbol(QuerySymbols.EOF, start, start);

        char c = (char) read();
        if (Character.isLetter(c) || c == '_') {
            StringBuffer sb = new StringBuffer().append(c);
            while (next >= 0 && (Character.isLetterOrDigit((char) next) || next == '_'))
                sb.append((char) read());
            String word = sb.toString();
            // Keys are upper case, so select and Select are keywords too; an identifier keeps its
            // own spelling. For SELECT at offset 0 the symbol spans 0 to 6.
            Integer kw = (Integer) keywords.get(word.toUpperCase());
            if (kw != null)
                return new Symbol(kw.intValue(), start, pos);
            return new Symbol(QuerySymbols.IDENTIFIER, start, pos, word);
        }
        // A sign starts a number only when a digit follows at once: -5 is one INTEGER, while a
        // lone - or + is rejected below.
        if (Character.isDigit(c) || ((c == '-' || c == '+') && next >= 0 && Character.isDigit((char) next)))
            return number(c, start);
        if (c == '\'' || c == '"')
            return quoted(c, start);

        switch (c) {
        case '(': return new Symbol(QuerySymbols.LPAR, start, pos);
        case ')': return new Symbol(QuerySymbols.RPAR, start, pos);
        case ',': return new Symbol(QuerySymbols.COMMA, start, pos);
        case '.': return new Symbol(QuerySymbols.DOT, start, pos);
        case '=': return new Symbol(QuerySymbols.EQUALS, start, pos);
        case '*': return new Symbol(QuerySymbols.STAR, start, pos);
        case '#': return new Symbol(QuerySymbols.SHARP, start, pos);
        case '<':
            // The two-character tokens <> and != both give NE, and :: gives COLONCOLON; a lone <,
            // ! or : is rejected.
            if (next == '>') {
                read();
                return new Symbol(QuerySymbols.NE, start, pos);
            }
            break;
        case '!':
            if (next == '=') {
                read();
                return new Symbol(QuerySymbols.NE, start, pos);
            }
            break;
        case ':':
            if (next == ':') {
                read();
                return new Symbol(QuerySymbols.COLONCOLON, start, pos);
            }
            break;
        }
        throw new IOException("Unexpected character '" + c + "' at offset " + start);
    }

    private Symbol number(char first, int start) throws IOException {
        StringBuffer sb = new StringBuffer().append(first);
        boolean real = false;
        digits(sb);
        // An integer part, an optional fraction and an optional signed exponent; either of the
        // latter makes the token REAL.
        if (next == '.') {
            real = true;
            sb.append((char) read());
            digits(sb);
        }
        if (next == 'e' || next == 'E') {
            real = true;
            sb.append((char) read());
            if (next == '+' || next == '-')
                sb.append((char) read());
            digits(sb);
        }
        // Parse failures become IOExceptions: 1e has no exponent digits, and an integer outside
        // the long range also fails.
        try {
            if (real)
                return new Symbol(QuerySymbols.REAL, start, pos, Double.valueOf(sb.toString()));
            return new Symbol(QuerySymbols.INTEGER, start, pos, Long.valueOf(sb.toString()));
        } catch (NumberFormatException e) {
            throw new IOException("Bad number " + sb + " at offset " + start);
        }
    }

    private void digits(StringBuffer sb) throws IOException {
        while (next >= 0 && Character.isDigit((char) next))
            sb.append((char) read());
    }

    private Symbol quoted(char quote, int start) throws IOException {
        StringBuffer sb = new StringBuffer();
        while (true) {
            // End of input before the closing quote, even right after a backslash, raises an
            // IOException.
            if (next < 0)
                throw new IOException("Unterminated literal at offset " + start);
            char c = (char) read();
            if (c == quote)
                break;
            // A backslash followed by n, t, r, f or b gives that control character; any other
            // escaped character, such as the quote or a backslash, is kept as is.
            if (c == '\\') {
                if (next < 0)
                    throw new IOException("Unterminated literal at offset " + start);
                c = (char) read();
                switch (c) {
                case 'n': c = '\n'; break;
                case 't': c = '\t'; break;
                case 'r': c = '\r'; break;
                case 'f': c = '\f'; break;
                case 'b': c = '\b'; break;
                }
            }
            sb.append(c);
        }
        // So 'a' is a CHAR, while 'ab', '' and "a" are STRINGs.
        if (quote == '\'' && sb.length() == 1)
            return new Symbol(QuerySymbols.CHAR, start, pos, Character.valueOf(sb.charAt(0)));
        return new Symbol(QuerySymbols.STRING, start, pos, sb.toString());
    }
}
