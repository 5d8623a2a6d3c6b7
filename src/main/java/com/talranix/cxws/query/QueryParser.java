package com.talranix.cxws.query;

import com.talranix.cxws.exceptions.NamespaceNotFoundException;
import com.talranix.log.TalraNixLogger;

import java.io.StringReader;
import java.util.Stack;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

public class QueryParser extends lr_parser {

    public QueryParser() {
        super();
    }

    public QueryParser(Scanner s) {
        super(s);
    }

    protected final static short _production_table[][] = unpackFromStrings(new String[]{""});

    public short[][] production_table() {
        return _production_table;
    }

    protected final static short _action_table[][] = unpackFromStrings(new String[]{""});

    public short[][] action_table() {
        return _action_table;
    }

    protected final static short _reduce_table[][] = unpackFromStrings(new String[]{""});

    protected CUP$QueryParser$actions action_obj;

    public short[][] reduce_table() {
        return _reduce_table;
    }

    protected void init_actions() {
        action_obj = new CUP$QueryParser$actions(this);
    }

    public Symbol do_action(int act_num, lr_parser parser, Stack stack, int top) throws Exception {
        return action_obj.CUP$QueryParser$do_action(act_num, parser, stack, top);
    }

    public int start_state() {
        return 0;
    }

    public int start_production() {
        return 1;
    }

    public int EOF_sym() {
        return 0;
    }

    public int error_sym() {
        return 1;
    }

    public void user_init() throws Exception {
        if (namespace != null) {
            action_obj.query.defineNamespace(namespace);
        }
    }

    public static final int NOISE_SILENCE = 0;
    public static final int NOISE_FATAL_ONLY = 1;
    public static final int NOISE_ERROR_ONLY = 2;
    public static final int NOISE_TRACE = 3;

    public static TalraNixLogger logger = TalraNixLogger.getLogger("com.talranix.cxws.query.QueryParser");

    String namespace;

    public static Query parse(String qry, String namespace) {
        QueryScanner qs = new QueryScanner(new StringReader(qry));
        QueryParser qp = new QueryParser(qs);
        try {
            qp.defineNamespace(namespace);
            Symbol sym = qp.parse();
            Query result = (Query) sym.value;
            return result;
        } catch (Exception e) {
            e.printStackTrace();
            logger.trace1("Query parsing failure for " + qry + "", e);
            return null;
        }
    }

    void defineNamespace(String namespace) throws NamespaceNotFoundException {
        this.namespace = namespace;
    }

}
