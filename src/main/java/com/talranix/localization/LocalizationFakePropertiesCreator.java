/*
 * Builds pseudo-localized copies of .properties resource bundles so untranslated or clipped text
 * stands out in a running UI. main fills the static locale fields (suffix, start and end symbols)
 * from the arguments and localeMapping, writes locale.xml and currency.xml, then processes either
 * a whole directory tree or one file. Each bundle is loaded with Properties and its values are
 * routed by shape to a Perl-string, HTML, JavaScript-concatenation or plain converter. Each
 * converter shares fakeLocalize's vowel substitution (which skips template variables and
 * directives) and the same start/end symbols. The results are stored beside the source under a
 * language/country suffix.
 */
package com.talranix.localization;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Properties;
import java.util.Vector;
import java.util.regex.Pattern;

public class LocalizationFakePropertiesCreator {
	
	/**
	 * Matches a language_COUNTRY suffix before the extension in a file name, such as "_zh_CN." or
	 * "_en_US.", so already generated bundles are not processed again.
	 */
	private static final Pattern fakeflagPattern = Pattern.compile("_[a-z][a-z]_[A-Z][A-Z]\\.");
	/**
	 * Matches a language-only suffix before the extension, such as "_fr.", so language-only
	 * bundles are skipped as sources.
	 */
	private static final Pattern localeflagPattern = Pattern.compile("_[a-z][a-z]\\.");
	
	/**
	 * Defaults used when main gets one argument; main always rebuilds fakeFlag and localeFlag from
	 * language and country before any file is written.
	 */
	private static String fakeFlag="_zh_CN";
	private static String language="zh";
	private static String country="CN";
	private static String currency="CNY";
	private static String localeFlag="_zh";	
	
	//These strings mark html tags in a value. 
	//Parsing the html string keeps the tags as they are and 
	//fake-localizes the text between them. 
	private final static String[] htmlTag = {"<a href", "<label", "<input", "<image", "<html>"};  
	
	//The default start and end symbol is for  Chinese 
	private static String startSymbol="智";
	private static String endSymbol="能";
	/**
	 * Values equal to one of these, compared exactly and case-sensitively, still get vowel
	 * substitution but no start/end symbols.
	 */
	static final String[] exclusionList={"second","minute","hour","day","week","UTF-8"};
	
	/**
	 * Chooses the output suffix: true gives the language_COUNTRY suffix, false the language-only
	 * suffix.
	 */
	private static boolean createFakeFile;
	
	/**
	 * Relative names, so both XML files land in the process's working directory and overwrite any
	 * existing copies.
	 */
	final static String localeXMLFileName="locale.xml";
	final static String currencyXMLFileName="currency.xml";
	
	/**
	 * Arguments are the resource path, then optionally language and country; only one or three
	 * arguments lead to conversion.
	 */
	public static void main(String[] args) {
		
		// For example "res ja JP" gives fakeFlag "_ja_JP" and localeFlag "_ja".
		if (args.length == 3){
			language=args[1];
			country=args[2];
		}
		fakeFlag="_"+language+"_"+country;
		localeFlag="_"+language;
		
		// Picks currency and symbols from the row whose first column equals the country, e.g. JP
		// gives JPY, あ and ぜ; FR gives empty symbols, so its values carry no visible markers. A
		// country with no row keeps the Chinese defaults.
		for (int i=0;i<localeMapping.length;i++){
			if (localeMapping[i][0].equals(country)){
				currency=localeMapping[i][1];
				startSymbol=localeMapping[i][2];				
				endSymbol=localeMapping[i][3];
			}
		}
		
		//Create locale.xml and currency.xml
		createLocaleXML();
		
		createCurrencyXML();
		
		// The XML files above are written before this check, so they appear even when the run ends
		// with the error message.
		if (args.length == 1 || args.length == 3){
			createFakeFile=true;			
			String resourceAbsoluteDirectory=args[0];
			if (args.length == 2){
				String createFakeStr=args[1];
				if (createFakeStr.equals("false"))
					createFakeFile=false;			
			}
			
			LocalizationFakePropertiesCreator proc = new LocalizationFakePropertiesCreator();			
			File file=new File(resourceAbsoluteDirectory);
			// A directory is walked recursively; anything else is treated as one bundle file whose
			// name up to the first dot is the bundle name, e.g. "Messages.properties" gives
			// "Messages".
			if(file.isDirectory())
				proc.createLocalizationFakeFiles(resourceAbsoluteDirectory); 
			else{
				resourceAbsoluteDirectory=file.getParent();
				String fileName=file.getName();
				proc.createFakePropertiesFile(resourceAbsoluteDirectory,fileName.substring(0,fileName.indexOf(".")));
			}					
			System.out.println("Succeed!");					
		}else{
			System.out.println("Please input correct resource directory!");
			
		}		
	}
	/**
	 * Returns the base names of source bundles in one directory, or null when the path cannot be
	 * listed.
	 */
	private static String [] getResourceBundleNames(String resourceAbsoluteDirectory)
	{		
		File resouceFileDir=new File(resourceAbsoluteDirectory);
		String [] resoureTempFileNames=resouceFileDir.list();	  
		if (resoureTempFileNames==null) return null;			
		
		Vector propertiesFileVector=new Vector();		
		for (int i=0; i<resoureTempFileNames.length;i++)	
		{		
			// Keeps names with ".properties" and no locale suffix, plus any "en_US.properties"
			// file: "Messages.properties" and "Messages_en_US.properties" pass,
			// "Messages_fr.properties" and "Messages_zh_CN.properties" do not.
			if (((!fakeflagPattern.matcher(resoureTempFileNames[i]).find())&&
					(!localeflagPattern.matcher(resoureTempFileNames[i]).find())&&
				(resoureTempFileNames[i].indexOf(".properties")!=-1))||(resoureTempFileNames[i].indexOf("en_US.properties")!=-1))


			{		
				// Cuts at the first dot, so "Messages_en_US.properties" yields "Messages_en_US".
				String bundleName=resoureTempFileNames[i].substring(0,resoureTempFileNames[i].indexOf("."));

				propertiesFileVector.add(bundleName);
			}
		}				
		
		String[] resoureBundleNames=new String[propertiesFileVector.size()];
		for (int i=0;i<propertiesFileVector.size();i++){
			resoureBundleNames[i]=(String)propertiesFileVector.get(i);
		}							
		return resoureBundleNames;	
	}
	
	/**
	 * Converts one bundle, reading bundleName.properties and writing the suffixed copy in the same
	 * directory.
	 */
	private void createFakePropertiesFile(String resourceAbsoluteDirectory,String bundleName){
		String fakeFileName;
		if (createFakeFile){
			// An en_US source replaces its suffix instead of extending it: "Messages_en_US"
			// becomes "Messages_zh_CN.properties", plain "Messages" becomes the same.
			if (bundleName.indexOf("_en_US")==-1)
				fakeFileName=bundleName+fakeFlag+".properties";
			else
				fakeFileName=bundleName.substring(0,bundleName.indexOf("_en_US"))+fakeFlag+".properties";
	    }else{
			if (bundleName.indexOf("_en_US")==-1)
				fakeFileName=bundleName+localeFlag+".properties";
			else
				fakeFileName=bundleName.substring(0,bundleName.indexOf("_en_US"))+localeFlag+".properties";
		}		  			
		try{						
			//Create the file input stream 
			FileInputStream in=new FileInputStream(resourceAbsoluteDirectory+File.separator+bundleName+".properties");
			
			//Read the data of source file
			Properties propertiesFile=new Properties();
			// Properties.load on a byte stream reads ISO 8859-1 text with backslash-u escapes, and
			// source comments are not kept.
			propertiesFile.load(in);	
	    
	    	// Properties is hash-based, so keys come out in no particular order and the output
	    	// does not follow the source line order.
	    	Enumeration keys = propertiesFile.propertyNames();  				
			//Create the file output stream 
			FileOutputStream out=new FileOutputStream(resourceAbsoluteDirectory+File.separator+fakeFileName);
			
			//Write the data to the fake file
			Properties fakePropertiesFile = new Properties();				           
	    	while(keys.hasMoreElements()){				
			    String key = (String) keys.nextElement();					        		    	
					// Keys starting with '#' and keys with empty values are left out of the
					// generated file entirely.
					if (key.indexOf("#")==0) continue;
												    	
			    String value = propertiesFile.getProperty(key);
			    if (value==null || value.equals("")) continue;		
			    
			    // Values are routed in this order: the troubleshooting key unchanged; Perl-style
			    // strings containing a backslash-n plus quote, no " + " and "=\"" not at index 1;
			    // HTML; JavaScript concatenation; else plain text. Only the plain branch adds
			    // symbols here, the others add their own.
			    String outputStr;
			    
			    //Fake localize the properties files
					//Do not fake-localize the keys for troubleshooting
					if (key.equals("troubleshootingCategories")) {
						outputStr= value;	
					}	
					//parse the perl expression and create fake strings for them
					else if ((value.indexOf("\\n\"")!=-1)&&(value.indexOf("=\"")!=1)&&(value.indexOf(" + ")==-1)){			    	
					outputStr=perlFakeLocalize(value);
					//Fake-localize the text around the html tags
					}else if (hasHtmlTag(value)){
						outputStr=htmlFakeLocalize(key,value);					
					}else if ((value.indexOf(" + ")!=-1)&&(value.indexOf("Volume Creation +")==-1)&&(value.indexOf("LUN Security +")==-1)){
						//Fake-localize the quoted parts of a JavaScript expression
						outputStr=javaScriptFakeLocalize(value);
					}else {				    	
					// The plain value is non-empty and fakeLocalize keeps one output character per
					// input character, so charAt(0) below cannot fail.
					if (!value.equals("UTF-8")){
						outputStr=fakeLocalize(value);
					}else{
						outputStr=value;					
					}
			    
			    	//Add "startSymbol xxxxxx endSymbol for each string
			    	if (!isNumber(outputStr)&&!isExclusion(value)){
			    		//Add the startSymbol if it is not number, begin with "$" or begin with """
			    		if (outputStr.charAt(0)=='\"')
			    			outputStr="\""+startSymbol+outputStr.substring(1);
			    		else{
							// Symbols go inside surrounding quotes and are not added next to a
							// leading or trailing '$': "Save" becomes "智Sävë能", "\"Hi\"" becomes
							// "\"智Hî能\"", "$count items" becomes "$count îtëms能". Integers and
							// excluded words stay unwrapped.
							if (outputStr.charAt(0)!='$') outputStr=startSymbol+outputStr;							
								}								
						//Add the endSymbol if it is not number, end with "$" or end with """
						if (outputStr.charAt(outputStr.length()-1)=='\"')
			    			outputStr=outputStr.substring(0,outputStr.length()-1)+endSymbol+"\"";
			    		else{
							if (outputStr.charAt(outputStr.length()-1)!='$') outputStr=outputStr+endSymbol;
						}
			    	}
			    }		 
			    // Values that skipped the symbol step, such as the troubleshooting key, are stored
			    // exactly as returned by their branch.
			    fakePropertiesFile.setProperty(key, outputStr);    			    			
		 	}
	    	// Properties.store on a byte stream writes ISO 8859-1, so the non-Latin symbols and
	    	// accented vowels appear as backslash-u escapes, after a header comment line.
	    	fakePropertiesFile.store(out,"Fake Properties File");
		 	
			in.close();
			out.close();
	    }catch(IOException e){
			System.err.println("Can't open fake file:"+fakeFileName);	
			e.printStackTrace();
	    } 		         
	}
	
	/**
	 * Depth-first: subdirectories are finished before the bundles of this directory.
	 */
	private void createLocalizationFakeFiles(String resourceAbsoluteDirectory){			
		try{
			File directory = new File(resourceAbsoluteDirectory);
			//If the directory has some chidren folders , searching all the children file recursively 
			File[] files = directory.listFiles();
			// listFiles returns null for an unreadable path; the resulting exception reaches the
			// catch below.
			for (int  i= 0; i < files.length; i++){
				if (files[i].isDirectory()){
					createLocalizationFakeFiles(files[i].getAbsolutePath());
				}
			}	
			
			// Generated suffixed files are filtered out here, so running again regenerates outputs
			// rather than converting them.
			String [] resoureBundleNames=getResourceBundleNames(resourceAbsoluteDirectory);			
			for (int i=0;i<resoureBundleNames.length;i++){
				System.out.println(resoureBundleNames[i]);
				// The "WindowSize" bundle is copied line for line with no conversion.
				if (resoureBundleNames[i].equals("WindowSize"))
					copyFile(resourceAbsoluteDirectory,resoureBundleNames[i]);					
				else
					createFakePropertiesFile(resourceAbsoluteDirectory,resoureBundleNames[i]);
			}
		
		}catch(Exception e){
			// Any exception, including one from a nested directory, ends the whole JVM with status
			// 0, so remaining directories are not processed.
			e.printStackTrace();
			System.exit(0);
		}	
	} 
	
	/**
	 * Accepts only values Integer.parseInt parses, e.g. "42" or "-5"; "3.5" or "99999999999"
	 * return false and get symbols.
	 */
	public static boolean isNumber(String str){		
		try {
		    //Converts the string into an int
		    Integer.parseInt(str);
		    return true;
		}
		catch (Exception ex) {
		    return false;
		}
	}
	public static boolean isExclusion(String str){
		for (int i=0;i<exclusionList.length;i++){
			if (str.equals(exclusionList[i]))
				return true;
		}
		return false;
	}
	/**
	 * Rebuilds the string from text outside quotes and each quoted segment, then adds the symbols
	 * once around the whole value, not per segment.
	 */
	public static String perlFakeLocalize(String stringToConvert)
	{			
	  StringBuffer output = new StringBuffer();		
		int startPosition=0;
		int endPosition=0;
		//Walk through the quoted parts of the string			
		
		do{
			// endPosition always points just past the last handled closing quote, so each pass
			// searches only the unhandled remainder.
			startPosition=stringToConvert.indexOf("\"",endPosition);
			if (startPosition==-1){
				output.append(stringToConvert.substring(endPosition));
				break;
			}
			//Copy the string before quotes
			output.append(stringToConvert.substring(endPosition,startPosition));			
			
			//Find the second quotes, except the character \"			
			endPosition=stringToConvert.indexOf("\"",startPosition+1);				
			// Skips quotes preceded by a backslash, so "say \"hi\"" inside a quoted segment does
			// not end the segment early.
			while (stringToConvert.charAt(endPosition-1)=='\\')
					endPosition=stringToConvert.indexOf("\"",endPosition+1);					

				// The segment includes both its quotes, e.g. "\"Total: $n\\n\"".
				String evaluatedString=stringToConvert.substring(startPosition, endPosition+1);												
				output.append(perlWithinQuotes(evaluatedString));		

				// Moves past the closing quote; the loop ends once that passes the string length.
				endPosition++;				
		}while (endPosition<stringToConvert.length());				
						
		String outputStr=output.toString();	
		
		// A leading quote keeps its place and the start symbol goes just inside it.
		if (outputStr.charAt(0)=='\"')
			outputStr="\""+startSymbol+outputStr.substring(1);
		else
			outputStr=startSymbol+outputStr;
		
		// Text after the last quote takes the end symbol after it. A trailing \n" keeps the newline
		// after the end symbol, e.g. "Done\n" becomes "智Done能 \n ". Otherwise the end symbol goes
		// just before the closing quote.
		if (outputStr.charAt(outputStr.length()-1)!='\"')
			outputStr=outputStr+endSymbol;
		else if (outputStr.charAt(outputStr.length()-2)=='n' && outputStr.charAt(outputStr.length()-3)=='\\')
			outputStr=outputStr.substring(0,outputStr.length()-3)+endSymbol +" \\n \"";
		else
			outputStr=outputStr.substring(0,outputStr.length()-1)+endSymbol +"\"";
		
		return outputStr;			
	}
	
	/**
	 * Splits a quoted segment at variables starting with '$' or '@', each ending at the next space
	 * or backslash, and recurses on the rest. Every piece is appended in order unchanged, so the
	 * returned text has the same characters as the input.
	 */
	public static String perlWithinQuotes(String stringToConvert)
	{
		StringBuffer output = new StringBuffer();
		int endPosition=0;
		int startPosition=0;
		
		// Whichever of '$' or '@' comes first marks where a variable begins.
		startPosition=stringComesUpFirst(stringToConvert,"$","@");
		if (startPosition==-1){
			output.append(stringToConvert);
		}else{
			output.append(stringToConvert.substring(0,startPosition));
			stringToConvert=stringToConvert.substring(startPosition);
					
			// Searched on the remainder starting at the variable, so the index is relative to that
			// remainder.
			endPosition=stringComesUpFirst(stringToConvert," ","\\");
			if (endPosition==-1){			
				output.append(stringToConvert);
			}else{
				// The terminating space or backslash is kept with the variable piece.
				output.append(stringToConvert.substring(0,endPosition+1));								
				stringToConvert=stringToConvert.substring(endPosition+1);
				output.append(perlWithinQuotes(stringToConvert));				
			}	
		}				
		return output.toString();
	}
	
	
	/**
	 * Returns the smaller index of the two substrings, ignoring a missing one: ("a b\\c", " ",
	 * "\\") gives 1, ("abc", "x", "c") gives 2, and -1 only when neither occurs.
	 */
	public static int stringComesUpFirst(String stringToEval,String first,String second){
		int first_position=stringToEval.indexOf(first);
		int second_position=stringToEval.indexOf(second);		
		int position;
		if (first_position != -1 && second_position != -1)  
			position = (first_position < second_position ? first_position: second_position);
		else{
			if ((first_position == -1) && (second_position == -1))
				position=-1;
			else
			    position = ((first_position == -1) ? second_position : first_position);					
		}		
		return position;		
	}
	
	/**
	 * Splits a concatenation into alternating unquoted and quoted pieces; only quoted pieces are
	 * converted. For example "\"Hello \" + name + \"!\"" becomes "\"智Hëlló 能\" + name + \"智!能\"".
	 */
	public static String javaScriptFakeLocalize(String stringToConvert)
	{			
	  StringBuffer javaScriptFakeStr = new StringBuffer("");
	  boolean strBeginningFlag=true;
	  ArrayList jsArray=new ArrayList();
	  // strBeginningFlag alternates: true takes text up to the next quote, false takes a whole
	  // quoted literal including both quotes.
	  while (stringToConvert.indexOf("\"")!=-1){	  	
	  	if (strBeginningFlag){	  		
	  		jsArray.add(stringToConvert.substring(0,stringToConvert.indexOf("\"")));
	  		stringToConvert=stringToConvert.substring(stringToConvert.indexOf("\""));	  		
	  	}else{	  		
	  		// A quote without a partner stops the split and the rest becomes the last piece.
	  		if (stringToConvert.indexOf("\"",1)==-1) break;
	  		jsArray.add(stringToConvert.substring(0,stringToConvert.indexOf("\"",1)+1));
	  		stringToConvert=stringToConvert.substring(stringToConvert.indexOf("\"",1)+1);
	  	}
	  	strBeginningFlag=!strBeginningFlag;
	  }
	  // The remainder after the last literal, possibly empty, is kept as the final piece.
	  jsArray.add(stringToConvert);
	  
	  // Pieces with a quote are literals; the rest are operators and identifiers, copied as is.
	  for (int i=0;i<jsArray.size();i++){
  	  	String value=(String)jsArray.get(i);
  	  	if (value.indexOf("\"")==-1)
  	  		javaScriptFakeStr.append(value);
  	  	else{	  	  		
	  		String outputStr=fakeLocalize(value);
		    //Append startSymbol and endSymbol for each string
	  		outputStr="\""+startSymbol+outputStr.substring(1);
		    outputStr=outputStr.substring(0,outputStr.length()-1)+endSymbol +"\"";
		    javaScriptFakeStr.append(outputStr);
  	  	}  	  	
  	} 
	  return javaScriptFakeStr.toString();
	}
	
	/**
	 * Converts text between HTML tags while copying tag contents unchanged, then wraps the whole
	 * value. For example "Click <a href=x>here</a>" becomes "智Clîck <a href=x>hërë</a>能".
	 */
	public static String htmlFakeLocalize(String key,String stringToConvert)
	{			
		StringBuffer htmlFakeStr = new StringBuffer("");
	  int startPosition;
	  int endPosition;
	  String str;
	  ArrayList jsArray=new ArrayList();
	  // Each pass handles the text before the next '<' and the tag up to, not including, its '>'.
	  while (stringToConvert.indexOf("<")!=-1){
	  	int firstPlus;
	  	startPosition=stringToConvert.indexOf("<");
	  	endPosition=stringToConvert.indexOf(">",startPosition);
	  					
			if ((startPosition!=-1)&&(endPosition!=-1)){											
				str=stringToConvert.substring(0,startPosition);
				// Text containing " + " keeps its middle, from the first '+' up to the last '+',
				// unconverted so concatenated names stay intact.
				if (str.indexOf(" + ")!=-1){
					firstPlus=str.indexOf("+");
					int secondPlus=str.lastIndexOf("+");
					htmlFakeStr.append(fakeLocalize(str.substring(0,firstPlus)));
					htmlFakeStr.append(str.substring(firstPlus,secondPlus));
					htmlFakeStr.append(fakeLocalize(str.substring(secondPlus)));
				}else		  	
					htmlFakeStr.append(fakeLocalize(stringToConvert.substring(0,startPosition)));
				// The tag body is copied raw, so attribute names and values are not altered.
				htmlFakeStr.append(stringToConvert.substring(startPosition,endPosition));		  		
				// The remainder starts at '>', which fakeLocalize leaves unchanged, so it is
				// written as the next text piece begins.
				stringToConvert=stringToConvert.substring(endPosition);			
			}else{
				// A '<' with no later '>' ends the whole program with status 0, leaving later
				// bundles unprocessed.
				System.out.println("Errors on Parsing html expression!!!");
				System.exit(0);
			}	    
	  }
	  // Text after the last tag is converted too.
	  htmlFakeStr.append(fakeLocalize(stringToConvert));
	  String value=htmlFakeStr.toString().trim();
      // This key keeps vowel substitution but gets no start or end symbol.
      if(key.equals("JavaPluginCacheMessage")) return value;                  
	  // The start symbol is added even before a leading '$', unlike the plain branch; the end
	  // symbol is skipped only before a trailing '$'.
	  if (value.charAt(0)=='\"')
	  	value="\""+startSymbol+value.substring(1);
	  else
	  	value=startSymbol+value;
	  if (value.charAt(value.length()-1)=='\"')
		value=value.substring(0,value.length()-1)+endSymbol+"\"";
	  else{
		if (value.charAt(value.length()-1)!='$') value=value+endSymbol;
	  }		
	  return value;	  
	}
	
	/**
	 * Plain case-sensitive substring tests, so "<A HREF" or a value with only "<b>" is not treated
	 * as HTML.
	 */
	private static boolean hasHtmlTag(String stringToConvert)
	{
		for (int i=0;i<htmlTag.length;i++){
			if (stringToConvert.indexOf(htmlTag[i])!=-1){
				return true;
			}
		}
		return false;		
	}
	
	/**
	 * Replaces vowels with accented forms one character for one, so length is preserved, while
	 * copying template variables and directives verbatim. For example "Open $file now" becomes
	 * "Öpën $file nów".
	 */
	private static String fakeLocalize(String stringToConvert) {
		boolean skippingVelocityVariable = false;
		boolean skippingVelocityIfClause = false;
		boolean skippingVelocityEnd = false;
		boolean skippingJavaScriptVarible = false;
		int inLen = stringToConvert.length();
		StringBuffer stringBuffer = new StringBuffer(inLen + 20);

		for (int i = 0; (i < inLen); i++) {
			char c = stringToConvert.charAt(i);
			
			// Ends the #end skip once the character before the current one is 'd', so "#end"
			// itself is copied and text after it is converted again.
			if(i > 5 && stringToConvert.charAt(i-1) == 'd') {
				skippingVelocityEnd = false;
			}
			
			switch (c) {
			// A '$' starts a variable that stays verbatim until a '}', space or tab.
			case '$':
				skippingVelocityVariable = true;
				break;
			case '}':
			case ' ':
			case '\t':
				skippingVelocityVariable = false;
				break;
			
			// Requires three characters after '#', so "#end" at the very end is recognised but
			// "#if" needs one more character after it.
			case '#':{
				if(i < inLen - 3) {
					if(stringToConvert.charAt(i+1) == 'i' && stringToConvert.charAt(i+2) == 'f') {
						skippingVelocityIfClause = true;
					} 
					// Leaving an #if block is marked by #end, which then skips its own letters.
					if(stringToConvert.charAt(i+1) == 'e' && stringToConvert.charAt(i+2) == 'n' && stringToConvert.charAt(i+3) == 'd') {
						skippingVelocityIfClause = false;
						skippingVelocityEnd = true;
					}
				}
			}
			default:
				break;
			}
			// Any active skip copies the character unchanged and bypasses the vowel table.
			if (skippingVelocityVariable || skippingVelocityIfClause || skippingVelocityEnd || skippingJavaScriptVarible) {
				stringBuffer.append(c);
				continue;
			}

			// Lowercase a, e, i, o, u and uppercase A, E, I, O, U map to fixed accented letters;
			// every other character passes through.
			switch (c) {
			case 'a':
				stringBuffer.append('ä');
				break;
			case 'e':
				stringBuffer.append('ë');
				break;
			case 'i':
				stringBuffer.append('î');
				break;
			case 'o':
				stringBuffer.append('ó');
				break;
			case 'u':
				stringBuffer.append('ü');
				break;
			case 'A':
				stringBuffer.append('Â');
				break;
			case 'E':
				stringBuffer.append('È');
				break;
			case 'O':
				stringBuffer.append('Ö');
				break;
			case 'U':
				stringBuffer.append('Ü');
				break;
			case 'I':
				stringBuffer.append('Î');
				break;
			default:
				stringBuffer.append(c);
				break;
			}
		}

		return stringBuffer.toString();
	}
	
	/**
	 * Writes a fixed locale list; the content does not depend on the language or country
	 * arguments.
	 */
	public static void createLocaleXML()
    {
         try
         {    
             // FileWriter replaces any existing file of this name.
             FileWriter writer=new FileWriter(localeXMLFileName);
             BufferedWriter out=new BufferedWriter(writer);
             out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?> ");
             out.newLine();
             out.write("<LOCALE_CONFIG>");
             out.newLine();
             out.write("<LOCALE LANGUAGE=\"en\" COUNTRY=\"US\" /> ");
             out.newLine();
             out.write("<LOCALE LANGUAGE=\"en\" COUNTRY=\"CA\" /> ");
             out.newLine();
             out.write("<LOCALE LANGUAGE=\"ko\" COUNTRY=\"KR\" /> ");
             out.newLine();
             out.write("<LOCALE LANGUAGE=\"zh\" COUNTRY=\"HK\" /> ");
             out.newLine();
             out.write("<LOCALE LANGUAGE=\"zh\" COUNTRY=\"CN\"> ");
             out.newLine();
             out.write("     <NLS_SORT NAME=\"SCHINESE_PINYIN_M\" />");
             out.newLine();
             out.write("     <NLS_SORT NAME=\"SCHINESE_RADICAL_M\" />");
             out.newLine();
             out.write("     <NLS_SORT NAME=\"SCHINESE_STROKE_M\" />");
             out.newLine();
             out.write("     <NLS_SORT NAME=\"TCHINESE_RADICAL_M\" />");
             out.newLine();
             out.write("     <NLS_SORT NAME=\"TCHINESE_STROKE_M\" />");
             out.newLine();
             out.write("</LOCALE>");
             out.newLine();
             out.write("<LOCALE LANGUAGE=\"fr\" COUNTRY=\"FR\">");
             out.newLine();
             out.write("     <NLS_SORT NAME=\"FRENCH_M\" />");
             out.newLine();
             out.write("</LOCALE>");
             out.newLine();
             out.write("<LOCALE LANGUAGE=\"ja\" COUNTRY=\"JP\"> ");
             out.newLine();
             out.write("     <NLS_SORT NAME=\"JAPANESE_M\" />");
             out.newLine();
             out.write("</LOCALE>"); 
             out.newLine();
             out.write("</LOCALE_CONFIG>");
    
             out.close();
             writer.close();
         }
         catch (Exception e)
         {
             System.out.println("Failed to create file "+localeXMLFileName);
         }
    }


	/**
	 * Writes a fixed currency list, independent of the country passed to main.
	 */
	public static void createCurrencyXML()
    {
         try
         {    
             FileWriter writer=new FileWriter(currencyXMLFileName);
             BufferedWriter out=new BufferedWriter(writer);
             out.write("<?xml version=\"1.0\" encoding=\"UTF-8\" ?> ");
             out.newLine();
             out.write("<CURRENCY_CONFIG>");
             out.newLine();
             out.write("<CURRENCY CURRENCY_CODE=\"USD\" /> ");
             out.newLine();
             out.write("<CURRENCY CURRENCY_CODE=\"CNY\" /> ");
             out.newLine();
             out.write("<CURRENCY CURRENCY_CODE=\"EUR\" /> ");
             out.newLine();
             out.write("<CURRENCY CURRENCY_CODE=\"JPY\" /> ");
             out.newLine();
             out.write("<CURRENCY CURRENCY_CODE=\"KRW\" /> ");
             out.newLine();
             out.write("</CURRENCY_CONFIG>");
    
             out.close();
             writer.close();
         }
         catch (Exception e)
         {
             System.out.println("Failed to create file "+currencyXMLFileName);                             
         }
    }

    //Country, currency, start symbol and end symbol for each supported country
    private static String[][] localeMapping={	
		{"JP","JPY","あ","ぜ"}, 
		{"CN","CNY","智","能"}, 
		{"CA","CNY","智","能"},
	    {"HK","CNY","智","能"},
		{"FR","FRF","",""}};  

    /**
     * Copies a bundle unchanged to its fakeFlag-suffixed name, always using the language_COUNTRY
     * suffix.
     */
    private void copyFile(String resourceAbsoluteDirectory,String bundleName){		
        try              
        {    		    				    	
		    FileReader reader=new FileReader(resourceAbsoluteDirectory+File.separator+bundleName+".properties");
			BufferedReader in=new BufferedReader(reader);
		   	// An existing output file is overwritten.
		   	FileWriter writer=new FileWriter(resourceAbsoluteDirectory+File.separator+bundleName+fakeFlag+".properties");
			BufferedWriter out=new BufferedWriter(writer);		    	
		    // readLine strips line endings and newLine writes the platform separator, so only line
		    // endings can differ from the source.
		    String line=in.readLine();
		    while(line!=null){
		    	out.write(line);
		    	out.newLine();
		    	line=in.readLine();
		    	out.flush();
		    }
        	out.close();
        	writer.close();
        	in.close();
        	reader.close();	    		    			    		    	
        }                         
		catch (Exception e){        	        	
			
        }  
	}
}
