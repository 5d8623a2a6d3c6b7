/*
 * Assigns a distinct int code, from 0 to 29, to each token kind of the query language: end of
 * input, an error marker, keywords such as SELECT, FROM, WHERE and ASSUMING, punctuation and
 * operators, and identifier and literal kinds.
 */
package com.talranix.cxws.query;

public class QuerySymbols {

    /**
     * Zero marks end of input and one marks an error, so keyword codes start at two.
     */
    public static final int EOF = 0;
    public static final int error = 1;
    public static final int AND = 2;
    public static final int AS = 3;
    public static final int ASSUMING = 4;
    public static final int CLASS_PSEUDOPROP = 5;
    public static final int FALSE = 6;
    public static final int FROM = 7;
    public static final int IS = 8;
    public static final int ISA = 9;
    public static final int NOT = 10;
    public static final int NULL = 11;
    public static final int OR = 12;
    public static final int SELECT = 13;
    public static final int TRUE = 14;
    public static final int WHERE = 15;
    public static final int LPAR = 16;
    public static final int RPAR = 17;
    public static final int COMMA = 18;
    public static final int DOT = 19;
    public static final int EQUALS = 20;
    public static final int NE = 21;
    public static final int STAR = 22;
    public static final int SHARP = 23;
    public static final int COLONCOLON = 24;
    public static final int IDENTIFIER = 25;
    public static final int INTEGER = 26;
    public static final int REAL = 27;
    public static final int CHAR = 28;
    public static final int STRING = 29;

}
