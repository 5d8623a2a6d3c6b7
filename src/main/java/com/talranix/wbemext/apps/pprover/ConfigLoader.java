/*
 * Reads an XML configuration from a stream opened on the named file and writes its settings into a
 * shared PVParameters object. parse() builds the document with external entities turned off and
 * then works in three passes: the verbose, testRunId and version texts at the top level, then the
 * leaf elements under an optional target element for connection settings and class and provider
 * lists, then the testsuite tree, which becomes TestCaseHolder entries keyed by name. Any
 * configuration error prints the file name and message and ends the process with status 1.
 */
package com.talranix.wbemext.apps.pprover;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jdom.JDOMException;
import org.jdom.input.SAXBuilder;

/**
 * This class parse config file and load parameters to class
 * PVParameters (ProviderProver Parameters).
 */

public class ConfigLoader {
    /**
     * Opened by the constructor and consumed by readConfigStream during parse; setInputStream can
     * replace it beforehand.
     */
    private InputStream in;
    private PVParameters parameters;

    private static final String TALRANIX = "talranix";
    private static final String VERSION = "version";
    private static final String HOSTNAME = "hostname";
    private static final String PASSWORD = "password";
    private static final String TESTSUITE = "testsuite";
    private static final String TESTCASE = "testcase";
    private static final String TARGET = "target";
    private static final String NAME = "name";
    private static final String ENABLE = "enable";
    private static final String SCOPE = "scope";
    private static final String IMPLEMENTATIONCLASS = "implementationClass";
    private static final String IMPLEMENTATIONMETHOD = "implementationMethod";
    private static final String LOG = "log";
    private static final String ASSOCIATION = "association";
    private static final String CONSISTENCY = "consistency";
    private static final String PROFILE = "profile";
    private static final String TEMPLATE = "template";
    private static final String TEMPLATECLASS = "templateclass";
    private static final String VERBOSE = "verbose";
    private static final String TESTRUNID = "testRunId";
    private static final String PROVIDER = "provider";
    private static final String CLASS = "class";
    private static final String NAMESPACE = "namespace";
    private static final String USERNAME = "username";
    private static final String CONNECTIONTYPE = "connectiontype";
    private static final String TESTGROUP = "testgroup";
    private static final String DESCRIPTION = "description";
    
    /**
     * Kept only to prefix error messages in configError.
     */
    private String filename;

    /**
     * A missing file throws an unchecked Error wrapping the FileNotFoundException instead of going
     * through configError, so the caller sees an exception rather than a process exit.
     */
    public ConfigLoader(String filename,PVParameters parameters) {
        this.filename = filename;
        try {
            in = new FileInputStream(filename);
        } catch(FileNotFoundException e1) {
            throw new Error(filename + ":" + e1.getMessage(), e1);
        }
        this.parameters = parameters;
    }
    
    /**
     * The passes run in a fixed order, and target and testsuite are optional: when either is
     * absent, the matching settings in parameters stay untouched. JDOM and IO failures end the
     * process through configError.
     */
    public void parse() {
        try {
            Element root = readConfigStream();
  
            processTopLevelElements(root);
            
            Element target = root.getChild(TARGET);
    
            if (target!=null) { parseTargetConfiguration(target);}

            Element testElement = root.getChild(TESTSUITE);
            if (testElement!=null) { parseTestCases(testElement);}
    } catch (JDOMException e) {
        configError(e.getMessage());
    } catch (IOException e) {
        configError( e.getMessage());
    }
}

    private void parseTestCases(Element testElement) {
        // At the top level, enable defaults to "true" with no default class or scope, so a test
        // case outside any group must name its own implementationClass and scope or configError
        // stops the run.
        parseTestCases(testElement, null, "true", null);

    }

    private void parseTestCases(Element testElement, 
        String defaultImplementationClass, String defaultEnable, String defaultScope) {
        

        // test groups pass their attributes down as defaults for nested test cases
        List testGroupList = testElement.getChildren(TESTGROUP);
        // Groups are handled before the direct testcase children of this element, and they
        // recurse. Example: a group with implementationClass="A" holding a group with
        // enable="false" gives its inner test cases class A and enable false unless a test case
        // overrides either.
        for (int i = 0; i < testGroupList.size(); i++) {
            Element testGroupElement = (Element) testGroupList.get(i);
            
            String newDefaultImplementationClass = 
                getAttributeMaybeNull(testGroupElement, IMPLEMENTATIONCLASS, defaultImplementationClass);
            String newDefaultEnable = getAttributeMaybeNull(testGroupElement,
                ENABLE, defaultEnable);
            String newDefaultScope = getAttributeMaybeNull(testGroupElement,
             SCOPE, defaultScope);
            parseTestCases(testGroupElement, 
                newDefaultImplementationClass, newDefaultEnable, newDefaultScope);
        }
        

        List testList =	getChildrenSafely(testElement, TESTCASE);
		
        Iterator testIt = testList.iterator();
        while (testIt.hasNext()) {
            Element testCaseElement = (Element) testIt.next();
            // The name attribute has no default, so a test case without one ends the process.
            String testCaseName = getAttributeSafely(testCaseElement, NAME);
            
            TestCaseHolder testCase = new TestCaseHolder();
            testCase.setTestname(testCaseName);
            testCase.setEnable(getAttributeSafely(testCaseElement, ENABLE, defaultEnable));
            testCase.setScope(getAttributeSafely(testCaseElement, SCOPE, defaultScope));
            testCase.setImplementationClass(getAttributeSafely(testCaseElement, IMPLEMENTATIONCLASS, defaultImplementationClass));
            // The method name falls back to the test case name, so <testcase name="checkKeys"/>
            // runs method checkKeys.
            String implementationMethod = getAttributeSafely(testCaseElement, IMPLEMENTATIONMETHOD, testCaseName);
            testCase.setImplementationMethod(implementationMethod);

            Element descriptionElement = testCaseElement.getChild(DESCRIPTION);
            // The description is set only when a description child exists; otherwise the holder
            // keeps whatever it had by default.
            if (descriptionElement!=null && descriptionElement.getText()!=null)
            testCase.setDescription(descriptionElement.getText());
            
            // Each case is stored in the shared parameters under its test name.
            parameters.getTestCases().put(testCase.getTestname(),testCase);
        }
    }

    private String getAttributeValue(Element testCaseElement, 
        String implementationmethod, String testCaseName) {
        String implementationMethod = 
            testCaseElement.getAttributeValue(implementationmethod);
        if (implementationMethod==null) {
            implementationMethod = testCaseName;
        }
        return implementationMethod;
    }
    
    private String getAttributeSafely(Element element, String name) {
         return getAttributeSafely(element, name, null);
    }
    /**
     * Returns the attribute, or the default when the attribute is missing; if both are null,
     * configError exits, so no caller continues with a null value.
     */
    private String getAttributeSafely(Element element, String name, String defaultValue) {
        String attribute = getAttributeMaybeNull(element, name, defaultValue);
        
        if (attribute==null) {
            configError("missing " + name + " for <" + element.getName() + "> element");
        }
        
        return attribute;
    }

    /**
     * Unlike getAttributeSafely, this allows null, so a test group may leave out any attribute and
     * pass the inherited default through.
     */
    private String getAttributeMaybeNull(Element element, String name, String defaultValue) {
        String attribute = element.getAttributeValue(name);
        if (attribute==null) attribute = defaultValue;
        return attribute;
    }

    private void configError(String s) {
        die(filename + ": " + s);
    }

    private void processTopLevelElements(Element root) {
        Element verbose = root.getChild(VERBOSE);
        // Only the text "true" in any letter case gives true; any other text, including an empty
        // element, sets verbose to false.
        if (verbose!=null && verbose.getText()!=null)
          parameters.setVerbose(verbose.getText().equalsIgnoreCase("true"));
        
        Element testRunId = root.getChild(TESTRUNID);
        if (testRunId!=null && testRunId.getText()!=null)
          parameters.setTestRunId(testRunId.getText());
        
        Element version = root.getChild(VERSION);
        if (version!=null && version.getText()!=null)
          parameters.setVersion(version.getText());
    }

    private List getChildrenSafely(Element testElement, String tag) {
        List testList = testElement.getChildren(tag);
        if (testList==null) 
            configError("missing <" + tag + "> element");
        return testList;
    }

    private Element getChildSafely(Element root, String tag) {
        Element target = root.getChild(tag);
        
        if (target==null) 
            configError("missing <" + tag + "> element");
            
        return target;
    }
    
    private Element readConfigStream() throws JDOMException, IOException {
        SAXBuilder builder = new SAXBuilder();
        // do not resolve external entities
        builder.setFeature("http://xml.org/sax/features/external-general-entities", false);
        builder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
        // The root element is returned without checking its name.
        Document doc = builder.build(in);
        Element root = doc.getRootElement();

        return root;
    }

    private void parseTargetConfiguration(Element e) throws JDOMException {
        // Fresh lists are filled by the walk and then stored, replacing any earlier target lists
        // in parameters.
        ArrayList targetClasses = new ArrayList();
        ArrayList targetProviders = new ArrayList();

        parseTargetConfigurationRecursively(e, targetClasses, targetProviders);
        
        parameters.setTargetClasses(targetClasses);
        parameters.setTargetProviders(targetProviders);
    }

    private void parseTargetConfigurationRecursively(Element e, List targetClasses, List targetProviders) throws JDOMException {
       // Only leaf elements are interpreted; elements with children are just descended into, so
       // settings may sit at any depth under target, and text on an element that also has children
       // is ignored.
       if (e.getChildren().size()>0) {
        for (Iterator i = e.getChildren().iterator(); i.hasNext(); ) {
            Element el = (Element) i.next();
            parseTargetConfigurationRecursively(el, targetClasses, targetProviders);
        }
       } else { walkthrough(e, targetClasses, targetProviders); } // on leaf
    }

    private void walkthrough(Element e, List targetClasses, List targetProviders) {
           
        String name = e.getName();

        // Class and provider take their text as it is, even when empty. Each occurrence is added
        // to its list and also overwrites the single classname or provider, so the last one read
        // wins there.
        if (name.equalsIgnoreCase(CLASS)) {
            String className = e.getText();
            parameters.setClassname(className);
            targetClasses.add(className);
        } else if (name.equalsIgnoreCase(PROVIDER)) {
            String providerName = e.getText();
            parameters.setProvider(providerName);
            targetProviders.add(providerName);
        }
        else if (name.equalsIgnoreCase(HOSTNAME) && e.getText()!=null && 
              e.getText().length()>0) { 
              parameters.setHostname(e.getText()); 
          } else if (name.equals(NAMESPACE) && e.getText()!=null && 
              e.getText().length()>0) { 
              parameters.setNamespace(e.getText()); 
          } else if (name.equalsIgnoreCase(USERNAME) && e.getText()!=null && 
                  e.getText().length()>0) { 
                  parameters.setUsername(e.getText()); 
          } else if (name.equalsIgnoreCase(PASSWORD) && e.getText()!=null && 
                  e.getText().length()>0) { 
                  parameters.setPassword(e.getText()); 
          } else if ( name.equalsIgnoreCase(CONNECTIONTYPE) &&
                      e.getText()!=null &&
                      e.getText().length()>0 ) {
                      // The accepted spellings are normalised to the client's protocol strings,
                      // for example "CIMClient.CIM_RMI" becomes "cim-rmi"; any other non-empty
                      // value ends the process.
                      if (e.getText().equalsIgnoreCase("CIM_XML") ||
                          e.getText().equalsIgnoreCase("CIMClient.CIM_XML")
                                    ) 
                          { parameters.setConnectionType("cim-xml"); }
                      else if (e.getText().equalsIgnoreCase("CIM_RMI") ||
                               e.getText().equalsIgnoreCase("CIMClient.CIM_RMI")
                                    ) 
                          { parameters.setConnectionType("cim-rmi"); }
                      else { 
                        String error = new String("unknown connection protocol " + e.getText());
                        configError(error); 
                        }
          }
    }
    
    /**
     * The message goes to standard output, not standard error, before the JVM exits with status 1.
     */
    private void die(String error) {
        System.out.println(error);
        System.exit(1);
    }
    public PVParameters getParameters() { return parameters; }
    
    /**
     * Takes effect only if called before parse, since readConfigStream reads whatever stream is
     * set at that moment.
     */
    public void setInputStream(InputStream in)  { this.in = in; }
    public void setParameters(PVParameters pm) { parameters = pm; }
}
