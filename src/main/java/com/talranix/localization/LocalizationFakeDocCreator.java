package com.talranix.localization;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

public class LocalizationFakeDocCreator {
	
	private static  String locale = "zh"; 
	private static String helpDirectory = "C:\\java\\jboss-4.0.0\\server\\appiq\\webapp\\appiq\\help";
	static final String chineseStr = "中文信息";
	
	public static void main(String[] args) {
		
		// Exactly three arguments are required, though only the first two are read.
		if(args.length != 3)
		{
			System.out.println("No enough arguments!");
			System.exit(0);
		}else
		{
			helpDirectory = args[0];
			locale = args[1];
		}
		
		// absolute, with the platform separators, as makeFolder and copyFile cut paths by its length
		helpDirectory = new File(helpDirectory).getAbsolutePath();
		
		
		//convert Documentation_Center.vm, featurelist.vm, copyright.vm to zh
		LocalizationFakeDocCreator localizationFakeDocCreator = new LocalizationFakeDocCreator();
		localizationFakeDocCreator.documentCenterCreator();

		//create localized folder
		//convert htm file encoding from ISO-8859-1 to UTF-8  
		//change lang=en to zh, add chinese words

		localizationFakeDocCreator.docHandler(new File(helpDirectory));
		
	}
	
	/*
	 * helpDirectory: talranix\help
	 * oldPath eg: talranix\help\guis\...\x.htm
	 * newPath eg:talranix\help\zh\guis\...\x.htm
	 * 
	 * */
	private void docHandler(File dir)
	{
		makeFolder(dir.getAbsolutePath());
		
		// dir must be a directory; listFiles returns null otherwise.
		File[] files = dir.listFiles();
		
		for (int i = 0; i < files.length; i++)
		{
			if(files[i].isDirectory() &&
					!(files[i].getAbsolutePath().equals(helpDirectory + File.separator + locale))	)
			{
				docHandler(files[i]);
			}else if(files[i].isFile())
			{
				if(fileTypeCheck(files[i], ".htm") && (files[i].getAbsolutePath().indexOf("wwhimpl")==-1) )
				{
					createHtmFile(files[i]);
				}else
				{
					//not htm -> copy
					copyFile(files[i].getAbsolutePath());
				}
			}
		}
	}
	
	 /**
	  * make the matching folder under help\locale for a folder of the help directory
	  */
	private void makeFolder(String dir)
	{
		// helpDirectory must be the exact absolute path prefix, with no trailing separator, or this
		// offset cuts in the wrong place.
		String sub = dir.substring(helpDirectory.length());
		String newDirectory = helpDirectory + File.separator + locale + sub;
		File newDir = new File(newDirectory);
		if (!newDir.exists()) // if destination dir does not exist, mk dir
		{
			newDir.mkdir();
		}
	}

	 /*
	  * type should begin with "."
	  * */
	private boolean fileTypeCheck(File file, String type)
	{
		String fileName = file.getName();
		// The comparison is strict and the suffix check is case-sensitive, so ".htm" alone,
		// "x.HTM" and "x.html" do not match.
		if (fileName.length() > type.length() )
		{
			String fileType = fileName.substring(fileName.length() - type.length());
			return fileType.equals(type);
		}else
		{
			return false;
		}
	}
	
	private void copyFile(String oldFile)
	{
		String sub = oldFile.substring(helpDirectory.length());
		String newFile = helpDirectory + File.separator + locale + sub;
		
		try
		{
			copy(new File(oldFile), new File(newFile));
		}catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	private void copy(File src, File dst) throws IOException {
	    InputStream in = new FileInputStream(src);
	    OutputStream out = new FileOutputStream(dst);

	    // Transfer bytes from in to out
	    byte[] buf = new byte[1024];
	    int len;
	    while ((len = in.read(buf)) > 0) {
	        out.write(buf, 0, len);
	    }
	    in.close();
	    out.close();
	}
	
	private void createHtmFile(File file)
	{
		
		String sub = file.getAbsolutePath().substring(helpDirectory.length());
		String newFile = helpDirectory + File.separator + locale + sub;
		
		try
		{
			// The file is read as ISO-8859-1 and written as UTF-8, so the
			// charset declaration is rewritten to match.
			InputStreamReader reader = new InputStreamReader(new FileInputStream(file), "ISO-8859-1");
			BufferedReader in = new BufferedReader(reader);
			PrintWriter out = new PrintWriter(new BufferedWriter(
			new OutputStreamWriter(new FileOutputStream(newFile), "UTF-8")));
			
			
			String line = in.readLine();
			while (line != null) 
			{
				
				if( line.indexOf("ISO-8859-1\"") != -1)
				{
					line = line.replaceAll("ISO-8859-1\"", "UTF-8\"");
				}
				
				if( line.indexOf("lang=\"en\"") != -1)
				{
					line = line.replaceFirst("lang=\"en\"", "lang=\"zh\"");
				}
				
				
				out.println(line);
				
				// The text goes after the whole line containing "<body", not right after the tag.
				if(line.indexOf("<body")!= -1)
				{
					out.println(chineseStr); //add zh to html file
				}
				line = in.readLine();
				out.flush();
			}
			
			out.close();
			in.close();
			reader.close();
			
			
		}catch (Exception e) {
			// Errors are printed and conversion goes on with the next file.
			System.out.println(e.getMessage());
		}
		
		
	}
	
	private void documentCenterCreator()
	{
		createVmFile("Documentation_Center.vm");
		createVmFile("copyright.vm");
		createVmFile("featurelist.vm");
		
	}
	
	private void createVmFile(String fileName)
	{
		// The output folder hangs off the first "talranix" in helpDirectory:
		// "...\server\talranix\webapp\talranix\help" gives "...\server\talranix\templates\out".
		String folder = helpDirectory.substring(0, (helpDirectory.indexOf("talranix")+"talranix".length()) )+ File.separator + "templates" + File.separator + "out";
		
		String newFolder = folder + File.separator + locale;
		File newFolderF = new File(newFolder); //if this folder does not exist,mk dir
		if(!newFolderF.exists())
		{
			newFolderF.mkdir();
		}
		
		try
		{
			FileReader reader = new FileReader(folder + File.separator + fileName);
			BufferedReader in = new BufferedReader(reader);
			PrintWriter out = new PrintWriter(new BufferedWriter(
					new OutputStreamWriter(new FileOutputStream(newFolder + File.separator + fileName), "UTF-8")));
			
			String line = in.readLine();
			while (line != null) 
			{
				
				out.println(line);
				if(line.indexOf("<body")!= -1)
				{
					out.println(chineseStr); //add zh to html file
				}
				line = in.readLine();
				out.flush();
			}
			
			out.close();
			in.close();
			reader.close();
		}catch (Exception e) {
			System.out.println(e.getMessage());
		}
	}

	
}
