package utils;

import au.gov.abr.akm.utilities.LoggingUtilities;

import exceptions.FailedToParseException;

import java.io.StringReader;
import java.util.LinkedList;
import java.util.List;

import javax.json.Json;
import javax.json.JsonArray;
import javax.json.JsonObject;
import javax.json.JsonValue;

/**
 * This class is in charge of taking in raw return data from the web,
 * currently a simple json file, and determining the url to open so
 * an update can downloaded.
 */
public class VersionCheckParser {
    
    private final String thisAppId          ="java";
    private final String defaultURLInfo     ="https://www.ato.gov.au/ausidaccess";
    private final String arrayId            ="appNames";
    private final String appId              ="appName"; 
    private final String versionStringId    ="version";    
    private final String urlId              ="url";
    private final String mesgId             ="message";    
    /**
     * Filled only by the constructor, in the order the array lists the entries.
     */
    private List<VersionContainer> versionInfoList=new LinkedList<>();
    
    /**
     * A file is read from the server when a message consisting of 
     * application information needs to be loaded, is placed into 
     * this constructor as a string and parsed into the items of 
     * this class.
     * @param rawInput data in the form of a simple json string that
     * describes the applications and their minimum supported versions
     * with their respective pages to generally download updates.
     */
    public VersionCheckParser(String rawInput){ 
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "VersionCheckParser");
        // Malformed JSON or a top level that is not an object makes readObject throw, and the
        // constructor passes that on to the caller.
        JsonObject json = Json.createReader(new StringReader(rawInput)).readObject();
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), rawInput);
        // With no "appNames" array the list stays empty, so getUpdateUrl returns the default and
        // isMinVersionMet returns false.
        JsonArray jsArray = json.getJsonArray(arrayId);
        if(jsArray!=null){
            //parse out each instance and add it to the list
            for (JsonValue jsOb : jsArray) {
                String appIdData="";
                String versionStringData="";
                String urlData="";  
                String mesgData="";                 
                // Each array element must be a JSON object or the cast throws; keys that are
                // absent stay "".
                if(((JsonObject) jsOb).containsKey(appId)){
                    appIdData = ((JsonObject) jsOb).getString(appId);
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "appIdData: " + appIdData);
                }
                if(((JsonObject) jsOb).containsKey(versionStringId)){
                    versionStringData = ((JsonObject) jsOb).getString(versionStringId);
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "versionStringData: " + versionStringData);                
                }
                if(((JsonObject) jsOb).containsKey(urlId)){
                    urlData = ((JsonObject) jsOb).getString(urlId);    
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "urlData: " + urlData);             
                }        
                if(((JsonObject) jsOb).containsKey(mesgId)){
                    mesgData = ((JsonObject) jsOb).getString(mesgId);    
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "mesgData: " + mesgData);             
                } 
                // Entries are kept in server order and duplicates are not removed; the lookups
                // below use the first "java" entry.
                versionInfoList.add(new VersionContainer(appIdData, versionStringData, urlData, mesgData));
                LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "VersionCheckParser found items");
            }
        }
    }
    
    /**
     * Returns the url for the update if one is defined,
     * otherwise returns a default location on the ato website.
     * @return String representing the url for the update page.
     */
    public String getUpdateUrl(){
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "VersionCheckParser looking for update url");         
        for(VersionContainer vc: versionInfoList){
            if(!vc.appIdData.equals("") && vc.appIdData.equals(thisAppId)){
                LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "VersionCheckParser, returning url for update");
                // A matching entry with an empty url still falls back to the default page.
                return vc.urlData.equals("") ? defaultURLInfo : vc.urlData;
            }
        }
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "VersionCheckParser returning default update url, can't find this application in list");
        return defaultURLInfo;   //if we can't find anything, return the general url for the website
    }
    
    /**
     * Gets the minimum version details associated with this application,
     * and returns true if we are at or above that minimum version.
     * This is used to determine whether we can proceed to load or need to
     * wait to download/install an update.
     * @return true if we are running at the minimum or above the minimum
     * version.
     */
    public boolean isMinVersionMet(){
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "VersionCheckParser, checking if we're at or above the min version");
        for(VersionContainer vc: versionInfoList){
            if(!vc.appIdData.equals("") && vc.appIdData.equals(thisAppId)){
                ManifestInfo mfInf = new ManifestInfo();
                String manVers = mfInf.getVersionString();
                LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(),"manVers: " + manVers + "   vc.versionStringData: "+vc.versionStringData);
                try{
                    // A non-numeric or empty part, such as "" or "1.a", throws
                    // NumberFormatException; it is caught below and treated as not meeting the
                    // minimum.
                    return isGreaterVersion(manVers, vc.versionStringData);
                }catch(Exception e){
                    LoggingUtilities.log(LoggingUtilities.Level.ERROR, getClass(), "VersionCheckParser, failed to parse, fail hard.", e);
                    return false;  //fail as hard as possible if there's a problem reading the vesion string
                }               
            }
        }        
        // When no entry matches, the app is treated as below the minimum, so it does not proceed.
        return false;   //this should never happen as the app should always be able to find itself
    }   

    /**
     * Performs a comparison of version numbers and returns true
     * if the first argument is found to be greater than or equal to the second.
     * For example "1.1.3" is greater than "1.1" is greater 
     * than "1.0.4", but "1" equals "1.0.0" etc.
     * @param version1
     * @param version2
     * @return true if the first version is greater than or equal to the second
     * version, otherwise false.
     * @throws NumberFormatException
     * @throws FailedToParseException
     */
    private boolean isGreaterVersion(String version1, String version2 ) throws NumberFormatException, FailedToParseException{
         // An empty string splits to [""], which fails in parseInt, while "." splits to an empty
         // array and skips the loop.
         String[] v1Split = version1.split("[.]");
         String[] v2Split = version2.split("[.]");
         LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "version1: " +version1);        
         LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "version2: " +version2);                
         LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "v1Split len: " +v1Split.length);    
         LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "v2Split len: " +v2Split.length);            
         boolean atLeastOneCheck=false;
         // Only positions in version1 are walked. Where version2 is shorter, v2Split[i] throws
         // ArrayIndexOutOfBoundsException, which is caught, so the extra version1 parts never
         // decide. For example, "1.1.3" against "1.1" ends the loop tied and returns true.
         for ( int i=0; i < v1Split.length; i++ ){
             try{          
                atLeastOneCheck=true;  
                // This log line parses both parts first, so a bad part or a missing index throws
                // here before the comparisons run.
                LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "1: " +(Integer.parseInt( v1Split[i])) + "  2: " +(Integer.parseInt( v2Split[i])));            
                // if an integer component of first version is less than second, that's smaller version
                if (Integer.parseInt( v1Split[i]) < Integer.parseInt( v2Split[i]) ){
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "version is not greater, we are below minimum version, returning");         
                    return false;
                }                
                //this is the case where an integer component of first version is greater than second, that's greater version
                if (Integer.parseInt( v1Split[i]) > Integer.parseInt( v2Split[i]) ){
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "version is greater, we are above minimum version, returning");         
                    return true;
                }
             }catch(ArrayIndexOutOfBoundsException | NullPointerException e){
                 if(!atLeastOneCheck){  //in the case that we exceeded the first part of the string, then leave it, otherwise it could an empty string
                    throw new FailedToParseException("Could not do a comparison");
                 }
             }      
         }
         // Reached only when version1 split into no parts at all.
         if(!atLeastOneCheck){ 
           throw new FailedToParseException("Could not do a comparison");
         } 
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "version is equal so far, checking to see if the returned version is longer, and it there are non-zero values in it");         
        // The loop ended tied, so extra parts in version2 decide the result. "1" against "1.0.0"
        // has only zeros left and returns true. "1.0" against "1.0.1" has a 1 left and returns
        // false.
        if(v1Split.length<v2Split.length){
             for(int i=v1Split.length;i<v2Split.length;i++){
                // Extra version2 parts are parsed here outside any catch, so a non-numeric one
                // throws to the caller.
                if(Integer.parseInt(v2Split[i])>0){ //the server version has a non-zero extra component, so the server is greater, we shouldn't continue
                    LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "server version is greater, returning false");  
                    return false;
                }
             }
        }
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "version is at or above min version");       
        return true;
    }
    
    /**
     * A simple data container for one application's version entry.
     */
    public class VersionContainer{
        public String appIdData = "";
        public String versionStringData = "";
        public String urlData = "";  
        public String mesgData = ""; 
        
        public VersionContainer(String appIdData, String versionStringData, 
                                String urlData, String mesgData){
            this.appIdData = appIdData;
            this.versionStringData = versionStringData;
            this.urlData = urlData;
            this.mesgData = mesgData;
        }
    }
}
