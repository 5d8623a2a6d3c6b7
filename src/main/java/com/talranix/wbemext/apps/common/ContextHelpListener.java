/*
 * Focus listener for context help: whenever its component gains focus, the given GenInfoPanel is
 * pointed at the help URL that DefaultProperties builds from helpName.
 */
package com.talranix.wbemext.apps.common;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.net.MalformedURLException;

public class ContextHelpListener implements FocusListener {

    private GenInfoPanel infoPanel;

    private String appPath;

    private String helpName;

    protected String prefix;

    /**
     * Construct a context help listener 
     */
    public ContextHelpListener(GenInfoPanel infoPanel, String appPath,
	    String helpName) {
	this.infoPanel = infoPanel;
	this.helpName = helpName;
	this.appPath = DefaultProperties.helpLoc;
    }

    public ContextHelpListener(GenInfoPanel infoPanel, String helpName) {
	this(infoPanel, DefaultProperties.helpLoc, helpName);
    }

    public void focusGained(FocusEvent e) {
	try {
	    infoPanel.setUrl(DefaultProperties.getHelpUrl(helpName));
	} catch (MalformedURLException ex) {
	    ex.printStackTrace();
	}
    }

    public void focusLost(FocusEvent e) {
    }

}
