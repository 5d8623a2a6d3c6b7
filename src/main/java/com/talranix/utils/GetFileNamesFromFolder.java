/*
 * Collects the paths of files under one or more folders, searching subfolders, and returns them as
 * a sorted set without duplicates. A CustomFileFilter decides which entries the directory walk
 * accepts. It keeps every directory so the walk can descend, and it keeps a file only if its
 * extension is in the optional extension list. A file is also dropped if its lowercased path
 * contains any entry from the optional exclusion file, which the constructor reads once.
 */
package com.talranix.utils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.TreeSet;

public class GetFileNamesFromFolder {

    private Collection folders;    
    private Collection extensions;
    /**
     * Null when no exclusion file was given, which turns off exclusion matching in the filter.
     */
    private Collection exclusionStrings;
    /**
     * Set only when an exclusion file name is supplied.
     */
    private String exclusionFileName; 
    
    public GetFileNamesFromFolder(Collection folders, Collection extensions, String exclusionFile) {
        this.folders = folders;
        this.extensions = extensions;
        
        exclusionStrings = readFileIntoCollection(exclusionFile);
    }
    
    /**
     * Reads one exclusion string per line. Blank lines and lines starting with '#' are skipped,
     * and both slash kinds are converted to the platform separator so entries match paths on any
     * system.
     */
    private Collection readFileIntoCollection(String exclusionFile) {
        if (exclusionFile == null) return null;
        
        Collection list = new HashSet();
        BufferedReader in = null;
        try {
            File f  = new File(exclusionFile);
            exclusionFileName = f.getPath();            
            in = new BufferedReader(new FileReader(f));
            String inputLine;
            while ((inputLine = in.readLine()) != null) {
                if (inputLine.trim().length() > 0) {
                    // The '#' check runs on the untrimmed line, so "  #x" is kept as an exclusion
                    // string.
                    if (!inputLine.startsWith("#")) {
                        // We replace the directory separator.
                        inputLine = inputLine.replace('\\', File.separatorChar);
                        inputLine = inputLine.replace('/', File.separatorChar);                        
                        list.add(inputLine.trim());
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            try {
                in.close();
            }catch (Exception e2) {
                e2.printStackTrace();    
            }
        }
        return list;
    }
    
    /**
     * Merges results from all folders into one set, so a file reached through overlapping folders
     * appears once.
     */
    public Collection listFileNames() {
        // We use a tree set since we want them to be sorted.
        Collection ret = new TreeSet();
        CustomFileFilter fileFilter = new CustomFileFilter();
        for (Iterator iterator = getFolders().iterator(); iterator.hasNext();) {
            String folder = (String) iterator.next();            
            Collection files = getFileNamesRecursively(new File(folder), fileFilter);
            ret.addAll(files);            
        }
        return ret;
    }
    
    /**
     * Returns each found non-directory as its path string, in the iteration order of the
     * underlying HashSet.
     */
    public static Collection getFileNamesRecursively(File file, FileFilter fileFilter) {
        Collection tmpCollection = getFilesOrFoldersRecursively(file, fileFilter);
        ArrayList ret = new ArrayList();
        for (Iterator iterator = tmpCollection.iterator(); iterator.hasNext();) {
            Object o =  iterator.next();
            File s = (File) o;
            if (!s.isDirectory()) ret.add(s.getPath());            
        }
        return ret;
    }	
            
    /**
     * Only non-directory entries are added; directories are recursed into but not themselves
     * returned. A path that cannot be listed, such as a missing folder or a plain file, gives an
     * empty set.
     */
    public static Collection getFilesOrFoldersRecursively(File file, FileFilter fileFilter) {
                HashSet tmpRet = new HashSet();
                                    
                File files[] = file.listFiles(fileFilter);            
                if (files == null) return tmpRet;
                for (int i=0; i<files.length; i++) {
                    File fileTmp = files[i];
                    if (fileTmp.isDirectory()) {
                        Collection collection = getFilesOrFoldersRecursively(fileTmp, fileFilter);
                        tmpRet.addAll(collection);                                                
                    } else {
                        tmpRet.add(fileTmp);
                    }
                }
                return tmpRet;                        
    }

    public Collection getFolders() {
        return folders;
    }

    public Collection getExtensions() {
        return extensions;
    }
    
    public String getExclusionFileName() {
        return exclusionFileName;
    }
    

    class CustomFileFilter implements FileFilter {
        /**
         * Directories always pass so the walk descends into them. Files inside an excluded folder
         * are still dropped, because their full path contains the folder name.
         */
        public boolean accept(File pathname) {
            File file = pathname;
            if (file.isDirectory()) return true;
            String fileName  = file.getPath();

            int idx = fileName.lastIndexOf(".");
            // The extension is the text after the last dot, so "src/a.java" gives "java". A path
            // with no dot gives the whole path, which then only matches if it is listed as an
            // extension.
            String ext = fileName.substring(idx+1);
            // If extensions are given, we filter by extension.
            if (getExtensions() != null) {
                if (!getExtensions().contains(ext)) return false;
            }
            
            if (exclusionStrings != null) {                
                // Matching ignores case and looks for any substring of the full path, so "test"
                // would drop "src/Tests/a.java".
                fileName = fileName.toLowerCase();
                for (Iterator iterator = exclusionStrings.iterator(); iterator.hasNext();) {
                    String exclusionString = ((String) iterator.next()).toLowerCase();
                    if (fileName.indexOf(exclusionString) != -1) return false; 
                }
            }            
            return true;
        }
    }                

}
