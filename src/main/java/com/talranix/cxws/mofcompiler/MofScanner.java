package com.talranix.cxws.mofcompiler;

import com.talranix.log.TalraNixLogger;

import java.io.IOException;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;

/**
 * Scanner for MOF text read through a FileReaderStack. Keywords are case-insensitive; scope, flavor
 * and data type names come out as identifiers. #pragma include is done here: the named source is
 * pushed on the reader and scanning goes on inside it.
 */
public class MofScanner implements Scanner {
    /**
     * Logs under the parser's class name, so include traces appear among the parser's messages.
     */
    private static TalraNixLogger logger = TalraNixLogger.getLogger(MofParser.class.getName());

    /**
     * KEYWORDS and KEYWORD_SYMBOLS are parallel arrays: the word at index i yields the symbol at
     * index i, so both must change together.
     */
    private static final String[] KEYWORDS = { "class", "instance", "of", "as", "qualifier", "ref",
                                               "null", "true", "false" };
    private static final int[] KEYWORD_SYMBOLS = { MofSymbols.CLASS, MofSymbols.INSTANCE, MofSymbols.OF,
                                                   MofSymbols.AS, MofSymbols.QUALIFIER, MofSymbols.REF,
                                                   MofSymbols.NULL, MofSymbols.TRUE, MofSymbols.FALSE };

    private FileReaderStack reader;
    /**
     * Compared against MofParser.NOISE_TRACE when an include is done; it starts at zero until
     * setNoise is called.
     */
    private int noise;
    /**
     * read fetches one character at a time, so len is at most 1 and only the last character read
     * can be pushed back.
     */
    private char[] buf = new char[1024];
    private int pos = 0;
    private int len = 0;
    private Symbol pending;

    public MofScanner(FileReaderStack reader) {
        this.reader = reader;
    }

    public void setNoise(int noise) {
        this.noise = noise;
    }

    private int read() throws IOException {
        if (pos >= len) {
            // One character at a time, so nothing of the current source is held here when an include is pushed.
            int n = reader.read(buf, 0, 1);
            if (n <= 0) {
                return -1;
            }
            pos = 0;
            len = n;
        }
        return buf[pos++];
    }

    private void unread(int c) {
        // End of input (-1) is not pushed back, so a later read reports the end again. Only one
        // step back is possible, because the buffer holds just the last character.
        if (c >= 0) {
            pos--;
        }
    }

    private Exception error(String message) {
        // where() gives the position in the current, possibly included, source, so the message
        // shows where scanning failed.
        return new Exception(reader.where() + ": " + message);
    }

    public Symbol next_token() throws Exception {
        if (pending != null) {
            Symbol s = pending;
            pending = null;
            return s;
        }
        for (;;) {
            int c = skipSpace();
            switch (c) {
            // -1 from skipSpace means the reader has no more input; it becomes the EOF symbol.
            case -1:
                return new Symbol(MofSymbols.EOF);
            case '{':
                return new Symbol(MofSymbols.LBRACE, "{");
            case '}':
                return new Symbol(MofSymbols.RBRACE, "}");
            case '(':
                return new Symbol(MofSymbols.LPAREN, "(");
            case ')':
                return new Symbol(MofSymbols.RPAREN, ")");
            case '[':
                return new Symbol(MofSymbols.LBRACKET, "[");
            case ']':
                return new Symbol(MofSymbols.RBRACKET, "]");
            case ';':
                return new Symbol(MofSymbols.SEMI, ";");
            case ':':
                return new Symbol(MofSymbols.COLON, ":");
            case ',':
                return new Symbol(MofSymbols.COMMA, ",");
            case '=':
                return new Symbol(MofSymbols.EQUALS, "=");
            case '"':
                return new Symbol(MofSymbols.STRING, string());
            case '\'':
                return new Symbol(MofSymbols.CHAR, character());
            case '$':
                // The alias name must start right after the '$'; in "$ x", identifier gets the
                // space and throws.
                return new Symbol(MofSymbols.ALIAS, "$" + identifier(read()));
            case '#':
                if (pragma()) {
                    continue;
                }
                return new Symbol(MofSymbols.PRAGMA, "#pragma");
            default:
                // A sign or a '.' also starts a number, so "-x" or a lone "." goes to number and
                // is reported there as a bad number.
                if (c == '-' || c == '+' || c == '.' || Character.isDigit((char) c)) {
                    return number(c);
                }
                if (isIdentifierStart(c)) {
                    String id = identifier(c);
                    // Keywords match in any case, so "Class" gives the CLASS symbol. An identifier
                    // matching no keyword is returned with its text as written.
                    for (int i = 0; i < KEYWORDS.length; i++) {
                        if (KEYWORDS[i].equalsIgnoreCase(id)) {
                            // A class or instance keeps the place it is declared at.
                            return new Symbol(KEYWORD_SYMBOLS[i], KEYWORD_SYMBOLS[i] == MofSymbols.CLASS
                                              || KEYWORD_SYMBOLS[i] == MofSymbols.INSTANCE ? reader.where() : id);
                        }
                    }
                    return new Symbol(MofSymbols.IDENTIFIER, id);
                }
                throw error("Unexpected character '" + (char) c + "'");
            }
        }
    }

    /** Skips white space and comments; returns the next other character, or -1. */
    private int skipSpace() throws Exception {
        for (;;) {
            int c = read();
            // A '/' starts a comment only when the next character is '/' or '*'. Otherwise that
            // character is pushed back and the '/' returned, which next_token rejects as
            // unexpected.
            if (c == '/') {
                int d = read();
                if (d == '/') {
                    // A line comment ends at '\n' or '\r', which is consumed with it, or at end of
                    // input.
                    do {
                        c = read();
                    } while (c >= 0 && c != '\n' && c != '\r');
                    continue;
                } else if (d == '*') {
                    int prev = 0;
                    for (;;) {
                        c = read();
                        if (c < 0) {
                            throw error("Unterminated comment");
                        }
                        if (prev == '*' && c == '/') {
                            break;
                        }
                        prev = c;
                    }
                    continue;
                }
                unread(d);
                return c;
            }
            if (c < 0 || !Character.isWhitespace((char) c)) {
                return c;
            }
        }
    }

    private static boolean isIdentifierStart(int c) {
        return c == '_' || (c >= 0 && Character.isLetter((char) c));
    }

    private String identifier(int c) throws Exception {
        // Takes the first character already read. It collects letters, digits and '_', then pushes
        // back the first other character so the next token starts with it.
        if (!isIdentifierStart(c)) {
            throw error("Identifier expected");
        }
        StringBuffer sb = new StringBuffer();
        while (c == '_' || (c >= 0 && Character.isLetterOrDigit((char) c))) {
            sb.append((char) c);
            c = read();
        }
        unread(c);
        return sb.toString();
    }

    /**
     * After '#': "pragma name". An include is done at once (true); for any other pragma the name
     * is kept as the next token (false).
     */
    private boolean pragma() throws Exception {
        String word = identifier(skipSpace());
        if (!word.equalsIgnoreCase("pragma")) {
            throw error("#pragma expected");
        }
        String name = identifier(skipSpace());
        if (!name.equalsIgnoreCase("include")) {
            pending = new Symbol(MofSymbols.IDENTIFIER, name);
            return false;
        }
        if (skipSpace() != '(') {
            throw error("( expected after #pragma include");
        }
        int c = skipSpace();
        if (c != '"') {
            throw error("File name expected after #pragma include");
        }
        // Adjacent string literals are joined, so include("a" "b.mof") names "ab.mof"; string has
        // already done any escapes.
        StringBuffer file = new StringBuffer();
        while (c == '"') {
            file.append(string());
            c = skipSpace();
        }
        if (c != ')') {
            throw error(") expected after #pragma include");
        }
        if (noise >= MofParser.NOISE_TRACE) {
            logger.infoMessage(reader.indent() + "include " + file);
        }
        try {
            // After push, reads come from the included source, so the continue in next_token scans
            // its first token there. An IOException becomes a positioned error that keeps it as
            // the cause.
            reader.push(file.toString());
        } catch (IOException e) {
            throw (Exception) error("Cannot include " + file + ": " + e).initCause(e);
        }
        return true;
    }

    /** After the opening quote: the text up to the closing one, escapes done. */
    private String string() throws Exception {
        StringBuffer sb = new StringBuffer();
        for (;;) {
            int c = read();
            // A string may not run past a line end or the end of input.
            if (c < 0 || c == '\n' || c == '\r') {
                throw error("Unterminated string");
            }
            if (c == '"') {
                return sb.toString();
            }
            sb.append(c == '\\' ? escape() : (char) c);
        }
    }

    /** After the opening quote: one character (possibly an escape) and the closing quote. */
    private Character character() throws Exception {
        int c = read();
        // '' with nothing between is rejected: exactly one character or escape must come before
        // the closing quote.
        if (c < 0 || c == '\'') {
            throw error("Empty character literal");
        }
        char ch = c == '\\' ? escape() : (char) c;
        if (read() != '\'') {
            throw error("Unterminated character literal");
        }
        return Character.valueOf(ch);
    }

    private char escape() throws Exception {
        int c = read();
        switch (c) {
        case 'b': return '\b';
        case 't': return '\t';
        case 'n': return '\n';
        case 'f': return '\f';
        case 'r': return '\r';
        case '"': return '"';
        case '\'': return '\'';
        case '\\': return '\\';
        case 'x':
        case 'X': {
            // Up to four hex digits are taken and the next character is pushed back. For example,
            // \x1F gives character 31, and \x12345 takes 1234 and leaves 5 as the next character.
            // A value of more than four digits is never read.
            int value = 0;
            int digits = 0;
            for (;;) {
                int d = read();
                int v = d < 0 ? -1 : Character.digit((char) d, 16);
                if (v < 0 || digits == 4) {
                    unread(d);
                    break;
                }
                value = value * 16 + v;
                digits++;
            }
            if (digits == 0) {
                throw error("Hex digits expected after \\x");
            }
            return (char) value;
        }
        default:
            throw error("Bad escape \\" + (c < 0 ? "" : String.valueOf((char) c)));
        }
    }

    /** Decimal, 0x hex, ...b binary and 0... octal integers (Long); reals (Double). */
    private Symbol number(int c) throws Exception {
        StringBuffer sb = new StringBuffer();
        // A '+' is dropped and a '-' kept in the text; for integers the sign is applied after
        // parsing the magnitude.
        if (c == '-' || c == '+') {
            if (c == '-') {
                sb.append('-');
            }
            c = read();
        }
        while (c >= 0 && (Character.isLetterOrDigit((char) c) || c == '.')) {
            sb.append((char) c);
            // After an 'e' or 'E' outside a hex number, a following sign belongs to the exponent,
            // so 1.5e-3 is read whole. Inside 0x... an 'e' is just a digit.
            if ((c == 'e' || c == 'E') && !isHex(sb)) {
                int d = read();
                if (d == '-' || d == '+') {
                    sb.append((char) d);
                } else {
                    unread(d);
                }
            }
            c = read();
        }
        unread(c);
        String text = sb.toString();
        boolean negative = text.startsWith("-");
        String digits = negative ? text.substring(1) : text;
        try {
            Long value;
            // Hex is tested before the '.', 'e' and 'b' checks because e and b are hex digits.
            // Examples: 0x1F gives 31, 1.5e-3 a Double, 101b gives 5, 017 is octal 15, and 17 is
            // decimal 17.
            if (isHex(sb)) {
                value = Long.valueOf(Long.parseLong(digits.substring(2), 16));
            } else if (digits.indexOf('.') >= 0 || digits.indexOf('e') >= 0 || digits.indexOf('E') >= 0) {
                // A real is parsed from the whole text, sign included, as a Double.
                return new Symbol(MofSymbols.REAL, Double.valueOf(text));
            } else if (digits.endsWith("b") || digits.endsWith("B")) {
                value = Long.valueOf(Long.parseLong(digits.substring(0, digits.length() - 1), 2));
            } else if (digits.length() > 1 && digits.startsWith("0")) {
                value = Long.valueOf(Long.parseLong(digits.substring(1), 8));
            } else {
                value = Long.valueOf(Long.parseLong(digits));
            }
            return new Symbol(MofSymbols.INTEGER, negative ? Long.valueOf(-value.longValue()) : value);
        } catch (NumberFormatException e) {
            throw error("Bad number " + text);
        }
    }

    private static boolean isHex(StringBuffer sb) {
        // True for 0x or 0X after an optional '-'. number also calls it while still reading, so
        // there it sees only the prefix scanned so far.
        String s = sb.toString();
        if (s.startsWith("-")) {
            s = s.substring(1);
        }
        return s.length() > 1 && s.charAt(0) == '0' && (s.charAt(1) == 'x' || s.charAt(1) == 'X');
    }
}
