/*
 * Carries an email, two name fields, a date of birth and a recovery code, fixed by the constructor
 * and read back through getters.
 */
package container;

import java.sql.Date;

public class PersonalDetailsContainer {
	
	private String email;
	private String name1;
	private String name2;
	private Date dob;
	private String recoveryCode;
	
	public PersonalDetailsContainer(String email, String name1, String name2, Date dob, String recoveryCode){
		this.email = email;
		this.name1 = name1;
		this.name2 = name2;
		this.dob = dob;
		this.recoveryCode = recoveryCode;
	}
	
	public String getEmail(){
		return this.email;
	}
	
	public String getName1(){
		return this.name1;
	}
	
	public String getName2(){
		return this.name2;
	}
	
	/**
	 * Returns the stored Date itself, so changes made to it show here.
	 */
	public Date getDob(){
		return this.dob;
	}
	
	public String getRecoveryCode(){
		return this.recoveryCode;
	}

}
