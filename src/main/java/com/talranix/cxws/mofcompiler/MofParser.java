package com.talranix.cxws.mofcompiler;

import com.talranix.cxws.CxClass;
import com.talranix.cxws.CxInstance;
import com.talranix.cxws.CxNamespace;
import com.talranix.cxws.CxQualifierDefinition;
import com.talranix.log.TalraNixLogger;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Stack;

import java_cup.runtime.Scanner;
import java_cup.runtime.Symbol;
import java_cup.runtime.lr_parser;

public class MofParser extends lr_parser {
    protected final static short _production_table[][] = unpackFromStrings(new String[] { "" });

    public short[][] production_table() {
        return _production_table;
    }

    protected final static short _action_table[][] = unpackFromStrings(new String[] { "" });

    public short[][] action_table() {
        return _action_table;
    }

    protected final static short _reduce_table[][] = unpackFromStrings(new String[] { "" });

    public short[][] reduce_table() {
        return _reduce_table;
    }

    protected com.talranix.cxws.mofcompiler.CUP$MofParser$actions action_obj;

    protected void init_actions() {
        action_obj = new com.talranix.cxws.mofcompiler.CUP$MofParser$actions(this);
    }

    public java_cup.runtime.Symbol do_action(int act_num, java_cup.runtime.lr_parser parser, java.util.Stack stack,
            int top) throws java.lang.Exception {
        return action_obj.CUP$MofParser$do_action(act_num, parser, stack, top);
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

    private static TalraNixLogger logger = TalraNixLogger.getLogger(MofParser.class.getName());

    public static final int NOISE_SILENCE = 0;

    public static final int NOISE_FATAL_ONLY = 1;

    public static final int NOISE_ERROR_ONLY = 2;

    public static final int NOISE_TRACE = 3;

    public static int totalClassMemory = 0;

    public static boolean measureMemory = false;

    private FileReaderStack reader;

    private int noise;

    private Callback callback;

    public MofParser() {
    }

    public MofParser(Scanner s) {
        super(s);
    }

    public void user_init() throws Exception {
        action_obj.setReader(reader);
        action_obj.setNoise(noise);
        action_obj.setCallback(callback);
    }

    public static boolean parse(URL url, int noise) {
        return parse(url, noise, null);
    }

    public static boolean parse(URL url, int noise, Callback cb) {
        FileReaderStack reader = null;
        try {
            reader = new FileReaderStack(url);
            MofScanner scanner = new MofScanner(reader);
            MofParser p = new MofParser(scanner);
            p.setReader(reader);
            p.setNoise(noise);
            p.setCallback(cb);
            if (cb != null) {
                cb.setReader(reader);
            }

            if (noise >= NOISE_TRACE) {
                logger.warnMessage("");
            }
            p.parse();
            return true;
        } catch (Exception e) {
            logger.errorMessage("");
            if (reader != null) {
                logger.errorMessage("Parsing stops at " + reader.where());
            }
            e.printStackTrace();
            return false;
        }
    }

    public static boolean parse(File f, int noise) throws MalformedURLException {
        return parse(f, noise, null);
    }

    public static boolean parse(File f, int noise, Callback cb) throws MalformedURLException {
        return parse(f.toURL(), noise, cb);
    }

    public static void main(String[] args) throws MalformedURLException {
        parse(new File(args[0]), NOISE_TRACE);
    }

    private void setReader(FileReaderStack reader) {
        this.reader = reader;
    }

    private void setNoise(int noise) {
        this.noise = noise;
    }

    private void setCallback(Callback callback) {
        this.callback = callback;
    }

    public static class Callback {
        public void setReader(FileReaderStack reader) {
        }

        public void changeNamespace(CxNamespace ns) {
        }

        public void newClass(CxClass cls) {
        }

        public void newInstance(CxInstance inst) {
        }

        public void newQualifier(CxQualifierDefinition qualifier) {
        }
    }

    public void report_error(String message, Object info) {
        logger.getLogger().warn(reader.where() + ":");
        logger.getLogger().warn(message);
        super.report_error(reader.where() + ":" + System.getProperty("line.separator") + "  " + message, info);
    }

    public void syntax_error(Symbol s) {
        report_error(s.value == null ? "Syntax error" : "Syntax error at " + s.value, null);
    }

}
