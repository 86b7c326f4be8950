/*
 * Holds per-instance client settings and runtime flags, and computes per-OS paths for the client's
 * data files. Callers store device data, the keystore accessor, the password cache task, response
 * errors and screen flags through setters and read them back. The device getters delegate to the
 * stored DeviceData, so setDeviceData must run before them. The static location methods share one
 * pattern: check os.name, build a path inside a per-user folder that is created on demand, or fall
 * back to a relative path under ./PriveMex. Login pollers are stopped by setting the shutDown
 * field of the holder registered here.
 */
package privemex;

import torteRel.KeystoreAccessor;

import alert.AlertElement;

import au.gov.abr.akm.utilities.LoggingUtilities;

import quaneren.QUANEREN;
import quaneren.LoginRequest;
import quaneren.RegisteredUserHome;
import quaneren.tasks.PasswordCache;

import fidsOps.containers.ResponseErrorContainer;

import java.io.File;
import java.io.IOException;
import java.sql.Date;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

import requests.LoginRequests;

/**
 * This class holds all of the client configurable settings for the application
 * Any module can access the object for settings regarding the client software
 */
public class PrivemexState
{
    // ****************************************************
    // Configurable state to be accessed anywhere. By default
    // we are all in development mode
    // ****************************************************
    static public boolean testConfig = true;
    /**
     * Static like testConfig, so one value is shared by every PrivemexState instance and can be
     * read without an instance.
     */
    static public boolean useSystemProxies = true;
    static public boolean useProxyConfigFile = true;
    // ****************************************************
    // Server address and keystore location provide reasonable
    // default values that can be modified if necessary
    // ****************************************************
    private String serverAddress = "https://privemex.ato.gov.au/fids/api/v1/";
    /**
     * An empty string means no explicit location, and getKeystoreLocation then falls back to the
     * per-OS default path.
     */
    private String keystoreLocation = "";
    // ****************************************************
    // The UAN associated with the account after registration
    // ****************************************************
    String UAN = "";
    KeystoreAccessor ksAccess;
    
    // ****************************************************
    // Device and credential identifiers.
    // Public get methods are defined for convenience
    // ****************************************************
    private DeviceData deviceData;
    /**
     * A second DeviceData slot kept apart from deviceData; the device getters below read only
     * deviceData, never this one.
     */
    private DeviceData partialDeviceData;
    /**
     * Returned by getLoginPollingDelay and written by setLoginPollingDelay; defaults to 5000.
     */
    private int loginRequestTimeout = 5000;
    private int registrationRequestTime = 5000;
    /**
     * Null until the first setLoginPollerShutDown call, which sets shutDown on the previous holder
     * before replacing it.
     */
    private LoginRequests.ShutDownAuth shutDown; // flag holder for shutting down auth requests

    /**
     * Starts as an empty list; setResponseErrors may replace it with null, which the three
     * getResponseError methods treat the same as empty.
     */
    private List<ResponseErrorContainer> responseErrors = new ArrayList<>();
    private AlertElement alertElement;

    public String recoveryCodeForTest = " ";
    private boolean isLoginRequestPollingActive = false;
    private boolean isHomeScreenActive = false;
    private boolean isLoginScreenActive = false;

    private boolean isDisplayLoginScreenPollingActive = false;
    
    public QUANEREN applicationInstance;

    // This field maintains an instance of the password cache
    private PasswordCache pwCache;
    
    private boolean ignoreSslSecurity = false;
    
    // Field for holding proxy username and passwords
    private String proxyUserName = "";
    private String proxyPassword = "";
    private String proxyDomain = "";
    
    // Setters for proxy details
    public void setProxyUserName(String proxyUserName){
        this.proxyUserName = proxyUserName;
    }
    
    public void setProxyPassword(String proxyPassword){
        this.proxyPassword = proxyPassword;
    }
    
    public void setProxyDomain(String proxyDomain){
        this.proxyDomain = proxyDomain;
    }
    
    // Getters for proxy details
    public String getProxyUserName(){
        return this.proxyUserName;
    }
    
    public String getProxyPassword(){
        return this.proxyPassword;
    }
    
    public String getProxyDomain(){
        return this.proxyDomain;
    }
    
    // setter and getter for device data
    public void setDeviceData(DeviceData deviceData){
        this.deviceData = deviceData;
    }
    public DeviceData getDeviceData(){
        return deviceData;
    }
    
    // Getter and setter for partial device data
    public DeviceData getPartialDeviceData(){
        return this.partialDeviceData;
    }
    public void setPartialDeviceData(DeviceData deviceData){
        this.partialDeviceData = deviceData;
    }
    

    // ****************************************************
    // Hold the status of the client keystore so we can access
    // private keys, etc
    // ****************************************************
    public void addKeystoreAccessor(KeystoreAccessor ksAccess)
    {
        this.ksAccess = ksAccess;
    }
    
    public boolean getIgnoreSslScurity(){
        return this.ignoreSslSecurity;
    }
    
    public void setIgnoreSslScurity(boolean ignoreSslScurity){
        this.ignoreSslSecurity = ignoreSslScurity;
    }
    
    /**
     * Stops any existing task before replacing it, so this state holds at most one started
     * PasswordCache; without the stop, the previous task would be dropped without ever being
     * stopped.
     */
    public void setPasswordCacheTask(char[] password){
        if(pwCache != null){
            pwCache.stop();
        }
        pwCache = new PasswordCache(password);
        pwCache.start();
    }
    
    /**
     * Does nothing when setPasswordCacheTask has not run yet; this method never creates a cache.
     */
    public void updatePasswordCacheTask(char[] password){
        if(pwCache != null){
            pwCache.updatePasswordCache(password);
        }
    }
    
    /**
     * Calls expirePasswordCache on the existing task without stopping it or clearing the
     * reference, unlike shutDownPasswordCacheTask.
     */
    public void removePasswordCache(){
        if(pwCache != null){
            pwCache.expirePasswordCache();
        }
    }
    
    public PasswordCache getPasswordCacheTask(){
        return pwCache;
    }
    
    /**
     * Stops the task but keeps the reference, so getPasswordCacheTask still returns the stopped
     * instance, and a later setPasswordCacheTask stops it again before replacing it.
     */
    public void shutDownPasswordCacheTask(){
        if(pwCache != null){
            pwCache.stop();
        }
    }
    
    public AlertElement getAlertElement(){
        return this.alertElement;
    }
    
    public void setAlertElement(AlertElement alertElement){
        this.alertElement = alertElement;
    }

    public KeystoreAccessor getKeystoreAccessor()
    {
        return ksAccess;
    }

    // ****************************************************
    // Simple getters for all state vaiables
    // ****************************************************
    public String getDeviceToken()
    {
        // Requires setDeviceData to have been called with a non-null value; otherwise deviceData
        // is null and this throws NullPointerException. The same holds for the next three getters.
        return deviceData.getDeviceToken();
    }

    public int getDeviceId()
    {
        return deviceData.getDeviceId();
    }

    public int getAccountDeviceId()
    {
        return deviceData.getAccountDeviceId();
    }

    public int getCredentialId()
    {
        // Returns 0 when the stored DeviceData never had setCredentialId called.
        return deviceData.getCredentialId();
    }
    
    /**
     * Round-trips the date through text: java.sql.Date.toString gives yyyy-mm-dd, SimpleDateFormat
     * parses that back, and a new java.sql.Date built from the millis prints in the same form. A
     * null dob becomes the text null, which makes parse throw ParseException.
     */
    private String getDisplayFormatDob(Date dob) throws ParseException{
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "getting display formatting for dob");
        SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd");
        
        java.util.Date dobDate = df.parse(String.valueOf(dob));
        
        Date dobSqlDateGivenReform = new Date(dobDate.getTime());
        
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "returning display formatting for dob");
        return String.valueOf(dobSqlDateGivenReform);
    }
    
    // Reverses the yyyy-MM-dd parts into dd/MM/yyyy
    public String getDisplayDob(Date dob) throws ParseException{
        String dispForm = "";
        String[] arr = getDisplayFormatDob(dob).split("-");
        for(int i = arr.length; i > 0; i--){
            dispForm += arr[i - 1];
            if(i - 1 != 0){
                dispForm += "/";
            }
        }
        return dispForm;
    }

    public void setLoginPollerShutDown(LoginRequests.ShutDownAuth shutDown)
    {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "Setting up login poller down");
        // Flags the previously registered holder before dropping it, so an older poller is told to
        // stop when a new one registers; passing the same holder again sets its flag too.
        if(this.shutDown != null){
            this.shutDown.shutDown = true;
        }
        this.shutDown = shutDown;
    }

    /**
     * Leaves the holder registered, so its flag stays true until setLoginPollerShutDown installs a
     * new holder; does nothing when none was registered.
     */
    public void shutLoginPollerDown()
    {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "Shutting down the login poller");
        if (shutDown != null)
        {
            shutDown.shutDown = true;
        }
    }

    // ****************************************************
    // Getters and setters for server address and keystore
    // location
    // ****************************************************
    public String getServerAddress()
    {
        return this.serverAddress;
    }

    public void setServerAddress(String address)
    {
        // Logged at WARNING rather than INFO like the other messages in this class, so address
        // changes stand out in the log.
        LoggingUtilities.log(LoggingUtilities.Level.WARNING, getClass(), "setServerAddress set to: " + address);
        this.serverAddress = address;
    }

    public String getKeystoreLocation() throws IOException
    {
        // A non-empty value from setKeystoreLocation wins over every OS default, and setting it
        // back to an empty string restores the defaults; a null location makes equals throw
        // NullPointerException.
        if(!keystoreLocation.equals("")) {
            return keystoreLocation;
        }
        // os.name is lower-cased before the contains check, so any capitalisation matches; Windows
        // is tested before Mac OS X, and anything else falls through to a relative path.
        if(System.getProperty("os.name").toLowerCase().contains("windows")) { //is windows system
            String privemexStateLocation = getWindowsUserDataDir() + "\\fidsKeystore.xml";
            return privemexStateLocation;
        }
        else if(System.getProperty("os.name").toLowerCase().contains("mac os x")) { //is a mac system x
            String privemexStateLocation = getOSXUserDataDir() + "/fidsKeystore.xml";
            return privemexStateLocation;
        }
        else { //any other system
            // Relative to the process working directory; unlike the Windows and macOS branches, no
            // folder is created here.
            return "./PriveMex/fidsKeystore.xml";
        }
    }
    
    /**
     * Builds a folder path under the APPDATA environment directory and creates it, with any
     * missing parents, when it does not yet exist, so every Windows location getter can write to
     * disk.
     */
    private static String getWindowsUserDataDir() throws IOException
    {
        String userDataDir = System.getenv("APPDATA") + "\\AUSid";
        File file = new File(userDataDir);
        if(!file.exists()){
            file.mkdirs();
        }
        return userDataDir;
    }
    
    /**
     * Same pattern for macOS, using a folder in the directory given by the user.home property.
     */
    private static String getOSXUserDataDir() throws IOException
    {
        String userHomeDir = System.getProperty("user.home") + "/PriveMex";
        File file = new File(userHomeDir);
        if(!file.exists()){
            file.mkdirs();
        }
        return userHomeDir;
    }

    public void setKeystoreLocation(String location)
    {
        this.keystoreLocation = location;
    }

    /**
     * @param loginRequestTimeout the loginRequestTimeout to set
     */
    public void setLoginPollingDelay(int loginRequestTimeout)
    {
        // Stored without a range check, so zero or negative values reach whoever reads
        // getLoginPollingDelay.
        this.loginRequestTimeout = loginRequestTimeout;
    }

    /**
     * @return the loginRequestTimeout
     */
    public int getLoginPollingDelay()
    {
        return loginRequestTimeout;
    }

    /**
     * @param registrationRequestTime the registrationRequestTime to set
     */
    public void setRegistrationRequestTime(int registrationRequestTime)
    {
        this.registrationRequestTime = registrationRequestTime;
    }

    /**
     * @return the registrationRequestTime
     */
    public int getRegistrationRequestTime()
    {
        return registrationRequestTime;
    }
    
    // ****************************************************
    // Default locations for the client's data files
    // ****************************************************
    public static String getPrivemexStateLocation() throws IOException
    {
        // Same OS dispatch as getKeystoreLocation but with no override field; being static, these
        // path methods can be called without a PrivemexState instance.
        if(System.getProperty("os.name").toLowerCase().contains("windows")) { //is windows system
            String privemexStateLocation = getWindowsUserDataDir() + "\\ausidClientState.txt";
            return privemexStateLocation;
        }
        else if(System.getProperty("os.name").toLowerCase().contains("mac os x")) { //is a mac system x
            String privemexStateLocation = getOSXUserDataDir() + "/privemexClientState.txt";
            return privemexStateLocation;
        }
        else { //any other system
            return "./PriveMex/privemexClientState.txt";
        }
    }

    public static String getSslSettingsLocation() throws IOException{
        if(System.getProperty("os.name").toLowerCase().contains("windows")) { //is windows system
            String privemexStateLocation = getWindowsUserDataDir() + "\\sslSettings.txt";
            return privemexStateLocation;
        }
        else if(System.getProperty("os.name").toLowerCase().contains("mac os x")) { //is a mac system x
            String privemexStateLocation = getOSXUserDataDir() + "/sslSettings.txt";
            return privemexStateLocation;
        }
        else { //any other system
            return "./PriveMex/sslSettings.txt";
        }
    }

    public static String getDeviceStateLocation() throws IOException
    {
        if(System.getProperty("os.name").toLowerCase().contains("windows")) { //is windows system
            String privemexStateLocation = getWindowsUserDataDir() + "\\deviceRegistrationState.txt";
            return privemexStateLocation;
        }
        else if(System.getProperty("os.name").toLowerCase().contains("mac os x")) { //is a mac system x
            String privemexStateLocation = getOSXUserDataDir() + "/deviceRegistrationState.txt";
            return privemexStateLocation;
        }
        else { //any other system
            return "./PriveMex/deviceRegistrationState.txt";
        }
    }

    public static String getUANStateLocation() throws IOException
    {
        if(System.getProperty("os.name").toLowerCase().contains("windows")) { //is windows system
            String privemexStateLocation = getWindowsUserDataDir() + "\\uanState.txt";
            return privemexStateLocation;
        }
        else if(System.getProperty("os.name").toLowerCase().contains("mac os x")) { //is a mac system x
            String privemexStateLocation = getOSXUserDataDir() + "/uanState.txt";
            return privemexStateLocation;
        }
        else { //any other system
            return "./PriveMex/uanState.txt";
        }
    }
    
    /**
     * Get the location and name of the logging config file for PriveMex
     * */
    public static String getLoggingConfigLocation() throws IOException
    {
        if(System.getProperty("os.name").toLowerCase().contains("windows")) { //is windows system
            String loggingConfigLocation = getWindowsUserDataDir() + "\\loggingConfig.txt";
            return loggingConfigLocation;
        }
        else if(System.getProperty("os.name").toLowerCase().contains("mac os x")) { //is a mac system x
            String privemexStateLocation = getOSXUserDataDir() + "/loggingConfig.txt";
            return privemexStateLocation;
        }
        else { //any other system
            return "./PriveMex/loggingConfig.txt";
        }
    }
    
    /*
     * Returns the location of the file that determines which environment to run under
    */
    public static String getEnvironmentConfigLocation() throws IOException{

        if(System.getProperty("os.name").toLowerCase().contains("windows")) { //is windows system
            String environment = getWindowsUserDataDir() + "\\environment.txt";
            return environment;
        }
        else if(System.getProperty("os.name").toLowerCase().contains("mac os x")) { //is a mac system x
            String privemexStateLocation = getOSXUserDataDir() + "/environment.txt";
            return privemexStateLocation;
        }
        else { //any other system
            return "./PriveMex/environment.txt";
        }

    }
    
    public static String getProxyDetailsConfigLocation() throws IOException{
        // Unlike the other location methods, this test is a case-sensitive contains of Windows on
        // os.name, so a value without that exact capitalisation falls to the later branches.
        if(System.getProperty("os.name").contains("Windows")){ //is windows system
            String environment = getWindowsUserDataDir() + "\\proxyConfig.txt";
            return environment;
        }
        else if(System.getProperty("os.name").toLowerCase().contains("mac os x")) { //is a mac system x
            String privemexStateLocation = getOSXUserDataDir() + "/proxyConfig.txt";
            return privemexStateLocation;
        }
        else { //any other system
            return "./PriveMex/proxyConfig.txt";
        }
    }

    public List<ResponseErrorContainer> getResponseErrors()
    {
        return responseErrors;
    }

    public void setResponseErrors(List<ResponseErrorContainer> responseErrors)
    {
        this.responseErrors = responseErrors;
    }

    /**
     * Reports only the first error in the list, and null or empty lists give an empty string; the
     * description and title getters below follow the same rule.
     */
    public String getResponseErrorCode()
    {
        if (responseErrors == null)
        {
            return "";
        }
        else if (responseErrors.isEmpty())
        {
            return "";
        }
        return responseErrors.get(0).getCode();
    }

    public String getResponseErrorDescription()
    {
        if (responseErrors == null)
        {
            return "";
        }
        else if (responseErrors.isEmpty())
        {
            return "";
        }
        return responseErrors.get(0).getDescription();
    }

    public String getResponseErrorTitle()
    {
        if (responseErrors == null)
        {
            return "";
        }
        else if (responseErrors.isEmpty())
        {
            return "";
        }
        return responseErrors.get(0).getTitle();
    }

    public boolean isLoginRequestPollingActive()
    {
        return isLoginRequestPollingActive;
    }

    /**
     * Plain flag written by callers; nothing in this class reads it apart from its getter.
     */
    public void setLoginRequestPollingActive(boolean isActive)
    {
        this.isLoginRequestPollingActive = isActive;
    }
    
    public boolean isDisplayLoginScreenPollingActive()
    {
        return isDisplayLoginScreenPollingActive;
    }
    
    public void setDisplayLoginScreenPollingActive(boolean isActive)
    {
        this.isDisplayLoginScreenPollingActive = isActive;
    }

    /**
     * Uses exact Class equality, so a subclass of either screen counts as neither. Both flags are
     * rewritten on each call, so at most one is true and any other class clears both; a null
     * argument throws NullPointerException.
     */
    public void doLoginCheck(Class runningScreenClass)
    {
        LoggingUtilities.log(LoggingUtilities.Level.INFO, getClass(), "Doing login check");
        if (runningScreenClass.equals(RegisteredUserHome.class))
        {
            isHomeScreenActive = true;
        }
        else
        {
            isHomeScreenActive = false;
        }

        if (runningScreenClass.equals(LoginRequest.class))
        {
            isLoginScreenActive = true;
        }
        else
        {
            isLoginScreenActive = false;
        }
    }

    /**
     * Reflects only the most recent doLoginCheck call; false before any call.
     */
    public boolean isHomeScreenActive()
    {
        return isHomeScreenActive;
    }

    public boolean isLoginScreenActive()
    {
        return isLoginScreenActive;
    }

}
