/*
 * Writes application state to the JSON files that Load reads back, each write replacing the whole
 * file. saveDeviceAndUANData writes the device fields and then calls saveUANData, so both files
 * are rewritten together.
 */
package persistance;

import au.gov.abr.akm.utilities.LoggingUtilities;
import au.gov.abr.akm.utilities.LoggingUtilities.Level;

import privemex.PrivemexState;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintStream;

import javax.json.Json;
import javax.json.JsonObject;

public class Save {
	
	
	public void saveRegistrationData(PrivemexState appState)throws FileNotFoundException, IOException{
		 // Only credentialId goes into the registration file; any other keys there are lost on
		 // overwrite.
		 javax.json.JsonObject jsOb = javax.json.Json.createObjectBuilder().add("credentialId", appState.getCredentialId()).build();
		 PrintStream out = new PrintStream(new FileOutputStream(PrivemexState.getPrivemexStateLocation()));		 
		 out.print(jsOb.toString()); 
		 out.close();
		 LoggingUtilities.log(Level.INFO, this.getClass(), "saving Privemex data complete");			 
	}
	
	public void saveDeviceAndUANData(PrivemexState appState)throws FileNotFoundException, IOException{
		LoggingUtilities.log(Level.INFO, this.getClass(), "saving device and UAN data");		
		
		// The three keys match those Load needs to rebuild DeviceData; if any is absent or -1 on
		// load, no DeviceData is created.
		javax.json.JsonObject jsOb = javax.json.Json.createObjectBuilder()
				.add("deviceToken", appState.getDeviceToken())
				.add("deviceId", appState.getDeviceId())
				.add("accountDeviceId", appState.getAccountDeviceId())				
				.build();
		 PrintStream out = new PrintStream(new FileOutputStream(PrivemexState.getDeviceStateLocation()));		
		 out.print(jsOb.toString());
		 out.close();
		 saveUANData(appState);
		 LoggingUtilities.log(Level.INFO, this.getClass(), "saving device and UAN complete");
	}
	
	public void saveUANData(PrivemexState appState)throws FileNotFoundException, IOException{
		LoggingUtilities.log(Level.INFO, this.getClass(), "saving UAN data");		
		 // The builder has no entries, so the UAN file always holds {} and Load finds no UAN key
		 // in it.
		 javax.json.JsonObject jsObUan = javax.json.Json.createObjectBuilder()				
				.build();
		 
		 PrintStream uanOut = new PrintStream(new FileOutputStream(PrivemexState.getUANStateLocation()));
		 uanOut.print(jsObUan.toString());
		 uanOut.close();
		 LoggingUtilities.log(Level.INFO, this.getClass(), "saving UAN complete");
	}

}
