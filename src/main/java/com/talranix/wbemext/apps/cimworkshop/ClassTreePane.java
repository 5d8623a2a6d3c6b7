package com.talranix.wbemext.apps.cimworkshop;

import javax.swing.JPanel;

/**
 * The pane of the class browser that opens the discovery dialog; the dialog uses it only as the
 * parent of its messages.
 */
public class ClassTreePane extends JPanel {
}
