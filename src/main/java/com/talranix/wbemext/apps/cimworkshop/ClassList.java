/*
 * Keeps a Swing list model of CIM class names taken from a CIMOM client: either every class under
 * the empty path, or the classes named in a text reader plus their subclasses. Each populating
 * method clears the list, refills it in sorted order, and then rebuilds a map holding every listed
 * name. updateSearchList queries the client again and shows only names found in that map, so a
 * search never widens past the last population. The client is stored only by rePopulateList, so
 * searching depends on that method having run first.
 */
package com.talranix.wbemext.apps.cimworkshop;

import com.talranix.wbemext.apps.common.Util;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.DefaultListModel;
import javax.wbem.cim.CIMClass;
import javax.wbem.cim.CIMException;
import javax.wbem.cim.CIMObjectPath;
import javax.wbem.client.CIMClient;

/**
 * List model holding the names of the CIM classes known to a CIMOM.
 */
public class ClassList extends DefaultListModel {

  private CIMClient client;
  private Enumeration classList;
  /**
   * Used as a set: keys are the names currently allowed, values are empty strings.
   */
  private HashMap map;

  /**
   * Constructor.  Just initialize list to empty state.
   */
  public ClassList() {
    addElement("");
  }

  /**
   * Constructor.  Populate list from the given CIMOM client.
   */
  public ClassList(CIMClient cc, String hostName, String nameSpace) {
    rePopulateList(cc, hostName, nameSpace);
  }
  
  /**
   * Populate list from the given CIMOM client.
   */
  public void rePopulateList(CIMClient cc, String hName, String nSpace) {
    client = cc;
    removeAllElements();
    try {
      Enumeration e = client.enumerateClassNames(new CIMObjectPath(""), true);
      classList = Util.sortEnumeration(e);
      while (classList.hasMoreElements()) {
        CIMObjectPath op = (CIMObjectPath)classList.nextElement();
        addElement(op.getObjectName());
      }               
    } catch (CIMException exc) {
      System.out.println("CIM ERROR: "+exc);
      return;
    }

    map = new HashMap();
    for (int i = 0; i < size(); i++) {
      map.put(get(i).toString(), "");
    }

  }

  /**
   * Populate list with the classes named in the given reader, one per line,
   * together with all of their subclasses.
   */
  public void createCustomList(String hName, String nSpace, 
    BufferedReader cimFile, CIMClient customClient) {

    Enumeration e;
    Enumeration customClassList = null;
    Vector v;
    Vector tempVector = new Vector();
    HashMap tempMap = new HashMap();

    removeAllElements();

    CIMClass parentClass = null;


    try {
      // Each line read is taken as one class name; reading stops once ready() reports no buffered
      // input.
      while (cimFile.ready()) {
        String classFromFile = cimFile.readLine();

        e = null;

        try {
          e = customClient.enumerateClassNames(new CIMObjectPath(classFromFile), true); 
          parentClass = customClient.getClass(new CIMObjectPath(classFromFile));
        }
        catch (CIMException exc)
        {
          System.out.println("Bad class name check spelling: "+classFromFile);
          continue;
        }
        customClassList = Util.sortEnumeration(e);
        
        // The named class is added without checking tempMap, unlike its subclasses. So if the file
        // names A and then its subclass B, B is listed twice: once as A's subclass and once as a
        // named class.
        tempVector.addElement(parentClass.getName());
        while (customClassList.hasMoreElements()) {
          CIMObjectPath op = (CIMObjectPath)customClassList.nextElement();

          if (tempMap.get(op.getObjectName()) == null) {
            tempMap.put(op.getObjectName(), "");
            tempVector.add(op.getObjectName());
          }
        }
      }
      cimFile.close();    

      // Sorting the combined vector interleaves parents and subclasses alphabetically, not grouped
      // by parent.
      Util.sortVector(tempVector);
      v = tempVector;
      Object[] o = v.toArray();

      for (int i = 0; i < o.length; i++) {
        addElement(o[i].toString());
      }       

    } catch (IOException ioe) {
      System.out.println("IO Error: "+ioe);
      return;
    }

    map = new HashMap();
    for (int i = 0; i < size(); i++) {
      map.put(get(i).toString(), "");
    }

  }


  /**
   * Fills the list with the known classes matching a search string, either
   * as a regular expression or as a prefix, ignoring case.
   */
  public void updateSearchList(String search, boolean match) {
    try {
      removeAllElements();
                
      Enumeration e = client.enumerateClassNames(new CIMObjectPath(""), true);
      classList = Util.sortEnumeration(e);
                
      // An empty search restores every name in the map.
      if ((search == null) || (search.length() == 0)) {
        // No search string: list every known class.
        while (classList.hasMoreElements()) {
          CIMObjectPath op = (CIMObjectPath)classList.nextElement();
          if (map.get(op.getObjectName()) != null) {
            addElement(op.getObjectName());
          }
        }
      }
      else {
        while (classList.hasMoreElements()) {
          CIMObjectPath op = (CIMObjectPath)classList.nextElement();
          String objectName = op.getObjectName();

          // Upper-casing both sides makes prefix mode ignore case. For example, "cim_sys" matches
          // "CIM_System".
          String searchUpperCase = search.toUpperCase();
          String objectNameUpperCase = objectName.toUpperCase();

          if (match) {
            // The pattern is compiled again for each class. find() accepts a match anywhere in the
            // name. A malformed pattern throws PatternSyntaxException, which the CIMException
            // handler below does not catch.
            Pattern pattern = Pattern.compile(searchUpperCase); 
            Matcher mat = pattern.matcher(objectNameUpperCase);
            if (mat.find() && (map.get(op.getObjectName()) != null)) {
              addElement(objectName);
            }
          }

          else if (!match && objectNameUpperCase.startsWith(searchUpperCase) && 
            (map.get(op.getObjectName()) != null)) {
            addElement(objectName);
          }
        }
      }
    } catch (CIMException exc) {
      // Names added before the failure remain in the list.
      System.out.println("CIM ERROR: "+exc+""+exc.getDescription());
      return;
    }
  }
}
