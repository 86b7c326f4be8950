/*
 * Reads the application's JSON files from the locations PrivemexState provides and builds a
 * PrivemexState from them. It also applies logging settings as SLF4J simple-logger system
 * properties and resolves the server address. Each reader loads a whole file into a string, closes
 * it, then parses one JSON object and copies only the keys it finds. loadAppData drives the main
 * path: server address first, then the SSL override, device data, the UAN file and registration
 * data, ending with a keystore load. Registration must follow device data, because the credential
 * id is stored on the DeviceData that the device step may have created.
 */
package persistance;

import torteRel.KeystoreAccessor;

import au.gov.abr.akm.exceptions.KeyStoreLoadException;
import au.gov.abr.akm.exceptions.NullReferenceException;
import au.gov.abr.akm.exceptions.SDKExpiredException;
import au.gov.abr.akm.utilities.LoggingUtilities;
import au.gov.abr.akm.utilities.LoggingUtilities.Level;

import privemex.PrivemexState;
import privemex.DeviceData;

import quaneren.QUANEREN;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.text.ParseException;
import java.util.stream.Collectors;

import javax.json.Json;
import javax.json.JsonObject;
import javax.json.JsonReader;

public class Load {

	
	/**
	 * These presence checks only test that the file exists, not that it is readable or valid JSON;
	 * a missing file just returns false without logging.
	 */
	private boolean isSslSettingsPresent()throws IOException{
		File f = new File(PrivemexState.getSslSettingsLocation());
		if(f.exists()){
			LoggingUtilities.log(Level.INFO, this.getClass(), "isSslSettingsPresent true");
			return true;
		}
		return false;
	}
	
	private boolean isDeviceDataPresent()throws IOException{
		File f = new File(PrivemexState.getDeviceStateLocation());
		if(f.exists()){
			LoggingUtilities.log(Level.INFO, this.getClass(), "isDeviceDataPresent true");
			return true;
		}
		return false;
	}
	
	private boolean isUanDataPresent()throws IOException{
		File f = new File(PrivemexState.getUANStateLocation());
		if(f.exists()){
			LoggingUtilities.log(Level.INFO, this.getClass(), "isUanDataPresent true");
			return true;
		}
		return false;
	}
	
	private boolean isRegistrationDataPresent()throws IOException{
		File f = new File(PrivemexState.getPrivemexStateLocation());
		if(f.exists()){
			LoggingUtilities.log(Level.INFO, this.getClass(), "isRegistrationDataPresent true");
			return true;
		}
		return false;
	}
	
	public boolean isLoggingConfigPresent()throws IOException{
		File f = new File(PrivemexState.getLoggingConfigLocation());
		if(f.exists()){
			LoggingUtilities.log(Level.INFO, this.getClass(), "isLoggingConfigPresent true");
			return true;
		}
		return false;
	}
	
	/**
	 * A missing config file or a read error is ignored and leaves the logging defaults in place.
	 * Values are read with getString, so flags must be JSON strings such as "true"; a JSON boolean
	 * would make getString throw. The properties only take effect if set before the simple logger
	 * reads its configuration.
	 */
	public void setLoggingConfig(){
	
		try {	         
	         BufferedReader buffer = new BufferedReader(new InputStreamReader(new FileInputStream(new File(PrivemexState.getLoggingConfigLocation()))));
	         String loadedText = buffer.lines().collect(Collectors.joining("\n")); 
	         buffer.close();
			 JsonReader jsReader = Json.createReader(new StringReader(loadedText));
			 JsonObject js = jsReader.readObject();
			 if(js.containsKey("logLevel")){
	    		 String level = js.getString("logLevel");
	    		 System.setProperty("org.slf4j.simpleLogger.defaultLogLevel", level);
	    	 }
			if(js.containsKey("logToFile")){
	    		String logToFile = js.getString("logToFile");
	    		if(logToFile.equalsIgnoreCase("true")){
	    			if(js.containsKey("logFileLocation")){
	    				String file = js.getString("logFileLocation");	    				
	    				try{
	    					File logFile = new File(file);
	    					File logDir = logFile.getParentFile();
	    					// The log file is created only when absent; if directory or file
	    					// creation throws, the exception is swallowed and the logFile property
	    					// is not set, so output stays where it was.
	    					if(logFile.exists() == false){
	    						// a bare file name has no parent directory to create
	    						if(logDir != null){
	    							logDir.mkdirs();
	    						}
	    						logFile.createNewFile();
	    					}
	    					System.setProperty("org.slf4j.simpleLogger.logFile", file);
	    					
	    				}catch(Exception e){
	    					
	    				}
	    			}	
	    		}
	    	 }
			 if(js.containsKey("showDate")){
				 String showDate = js.getString("showDate");
		    	// dateFormat is applied only when showDate is "true"; on its own it has no effect.
		    	if(showDate.equalsIgnoreCase("true")){
		    		System.setProperty("org.slf4j.simpleLogger.showDateTime", "true");
		    		if(js.containsKey("dateFormat")){
			    		String dateFormat = js.getString("dateFormat");
			    		System.setProperty("org.slf4j.simpleLogger.dateTimeFormat", dateFormat);	
		    		}
		    	}
		      }	
		 
		} catch (FileNotFoundException e) {
			//this is not required
		} catch (IOException e) {
			//do nothing
		}
	}
	
	/**
	 * Returns the serverAddress value from the environment config file when that key exists;
	 * otherwise, and when the file is missing or cannot be read, it falls back to the address a
	 * freshly built PrivemexState reports. Malformed JSON is not caught here and escapes as a
	 * runtime exception from the JSON reader.
	 */
	public String getConfigServerAddress()throws SDKExpiredException, NullReferenceException{
		LoggingUtilities.log(Level.INFO, this.getClass(), "getConfigServerAddress");
		// The fallback state gets a keystore accessor first; it is separate from the state that
		// loadAppData builds.
		KeystoreAccessor ksAccess = new KeystoreAccessor();
		PrivemexState state = new PrivemexState();
		state.addKeystoreAccessor(ksAccess);
		
		try {
			BufferedReader buffer = new BufferedReader(new InputStreamReader(new FileInputStream(new File(PrivemexState.getEnvironmentConfigLocation()))));
	        String loadedText = buffer.lines().collect(Collectors.joining("\n"));	        
	        buffer.close();
	        JsonReader jsReader = Json.createReader(new StringReader(loadedText));
	        JsonObject js = jsReader.readObject();
	        if(js.containsKey("serverAddress")){
	        	String address = js.getString("serverAddress");
	        	LoggingUtilities.log(Level.INFO, this.getClass(), "getConfigServerAddress-" + address);
	        	return address;
	        }else{
	        	return state.getServerAddress();
	        }
		} catch (FileNotFoundException e) {
			//this is not required
			return state.getServerAddress();
		} catch (IOException e) {
			return state.getServerAddress();
		}
		 
	}
	
	/**
	 * Registered means all four values are set: a non-empty device token and non-zero device,
	 * account-device and credential ids. Any exception from the getters is logged and reported as
	 * not registered.
	 */
	public boolean isAlreadyRegistered(PrivemexState state){
		LoggingUtilities.log(Level.INFO, this.getClass(), "isAlreadyRegistered");
		try{
			boolean allRegDetailsPresent = true;			
			
			if(state.getDeviceToken().equals("")){
				allRegDetailsPresent = false;
			}
			
			if(state.getDeviceId()== 0){
				allRegDetailsPresent = false;
			}
			
			if(state.getAccountDeviceId() == 0){
				allRegDetailsPresent = false;
			}
			
			if(state.getCredentialId() == 0){
				allRegDetailsPresent = false;
			}
			return allRegDetailsPresent;
		}catch(Exception e){
			LoggingUtilities.log(Level.ERROR, this.getClass(), "isAlreadyRegistered had an exception", e);
		}
		
		return false;
	}
	
	/**
	 * Unlike setLoggingConfig, read and I/O errors here propagate to the caller, as do parse
	 * errors from the JSON reader. The application instance is attached last, after every file has
	 * been read.
	 */
	public PrivemexState loadAppData(QUANEREN applicationInstance)throws SDKExpiredException, NullReferenceException, FileNotFoundException, KeyStoreLoadException, IOException, ParseException{
		LoggingUtilities.log(Level.INFO, this.getClass(), "loading app data");		
		KeystoreAccessor ksAccess = new KeystoreAccessor();
		PrivemexState state = new PrivemexState();
		LoggingUtilities.log(Level.INFO, this.getClass(), "about to do getConfigServerAddress");
		// The server address is resolved before anything else, through getConfigServerAddress,
		// which builds its own temporary state.
		state.setServerAddress(getConfigServerAddress());
		state.addKeystoreAccessor(ksAccess);
		
		//do the ssl config
		if(isSslSettingsPresent()){
			LoggingUtilities.log(Level.INFO, this.getClass(), "checking for SSL validity override config");
			BufferedReader settingBuffer = new BufferedReader(new InputStreamReader(new FileInputStream(new File(PrivemexState.getSslSettingsLocation()))));
	         String sslSettingsText = settingBuffer.lines().collect(Collectors.joining("\n"));
	         settingBuffer.close();
			 JsonReader jsReaderSettings = Json.createReader(new StringReader(sslSettingsText));
			 JsonObject settingsJs = jsReaderSettings.readObject();	         
			 if(settingsJs.containsKey("ignoreSecurity")){
				 LoggingUtilities.log(Level.INFO, this.getClass(), "contains key");
				 String sslSecurityOn =  settingsJs.getString("ignoreSecurity");
				 // Only the string "true", in any case, turns the override on; any other value
				 // leaves the state's setting untouched.
				 if(sslSecurityOn.equalsIgnoreCase("true")){
					 LoggingUtilities.log(Level.INFO, this.getClass(), "SSL validity override is set");
					 state.setIgnoreSslScurity(true);
				 }
		     }
		}
		
		
		
		//do the device
		if(isDeviceDataPresent()){
			LoggingUtilities.log(Level.INFO, this.getClass(), "isDeviceDataPresent true");
			BufferedReader deviceBuffer = new BufferedReader(new InputStreamReader(new FileInputStream(new File(PrivemexState.getDeviceStateLocation()))));
	        String deviceLoadedText = deviceBuffer.lines().collect(Collectors.joining("\n"));
	        deviceBuffer.close();
			 JsonReader jsReaderDevice = Json.createReader(new StringReader(deviceLoadedText));
			 JsonObject deviceJs = jsReaderDevice.readObject();	         
			 String deviceToken = "";
	         // -1 marks a missing key, so a stored value of -1 also counts as missing. Example:
	         // {"deviceToken":"abc","deviceId":7} leaves accountDeviceId at -1, no DeviceData is
	         // set, and a credentialId read later is dropped.
	         int deviceId = -1;
	         int accountDeviceId = -1;
	         
	         if(deviceJs.containsKey("deviceToken")){
	        	 deviceToken = deviceJs.getString("deviceToken");
	         }
	         if(deviceJs.containsKey("deviceId")){
	        	 deviceId = deviceJs.getInt("deviceId");
	         }
	         if(deviceJs.containsKey("accountDeviceId")){
	        	 accountDeviceId = deviceJs.getInt("accountDeviceId");
	         }
	         if((deviceToken.equals("") == false) && (deviceId != -1) && (accountDeviceId != -1)){
	        	 DeviceData devData = new DeviceData(deviceToken, deviceId, accountDeviceId);
		         
		         state.setDeviceData(devData);
			 }	         
		}
		
		//do the UAN
		if(isUanDataPresent()){
			
	    	BufferedReader uanBuffer = new BufferedReader(new InputStreamReader(new FileInputStream(new File(PrivemexState.getUANStateLocation()))));
	        String uanLoadedText = uanBuffer.lines().collect(Collectors.joining("\n"));
	        uanBuffer.close();
			 JsonReader jsReaderUan = Json.createReader(new StringReader(uanLoadedText));
			 JsonObject uanJs = jsReaderUan.readObject();
	         if(uanJs.containsKey("UAN")){
	        	 uanJs.getString("UAN");
	         }  
		}
				
		//do the Registration
		if(isRegistrationDataPresent()){
			LoggingUtilities.log(Level.INFO, this.getClass(), "isRegistrationDataPresent true");
	    	BufferedReader registrationBuffer = new BufferedReader(new InputStreamReader(new FileInputStream(new File(PrivemexState.getPrivemexStateLocation()))));
	        String registrationLoadedText = registrationBuffer.lines().collect(Collectors.joining("\n"));	         
	        registrationBuffer.close();
			 JsonReader jsReaderRegistration = Json.createReader(new StringReader(registrationLoadedText));
			 JsonObject registrationJs = jsReaderRegistration.readObject();
	         if(registrationJs.containsKey("credentialId")){
	        	 int credentialId = registrationJs.getInt("credentialId");
	        	 // The credential id needs the DeviceData created in the device step; without it
	        	 // the id is not kept.
	        	 if(state.getDeviceData() != null){
	        	 state.getDeviceData().setCredentialId(credentialId);
	        	 }
	         }
	         if(registrationJs.containsKey("keystoreLocation")){
	        	 String location = registrationJs.getString("keystoreLocation");
	        	 state.setKeystoreLocation(location);
	         }
	         // The keystore is loaded after keystoreLocation is applied, so it sees the stored
	         // location when the file has one; it runs whenever the registration file exists.
	         ksAccess.loadExistingStore(state);       
		}	

		LoggingUtilities.log(Level.INFO, this.getClass(), "returning app data state");
		state.applicationInstance = applicationInstance;
		return state;
	}
}
