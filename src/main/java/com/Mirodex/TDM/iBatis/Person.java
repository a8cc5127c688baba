/*
 * Plain bean for one PERSON row: an int key, first and last name, a birth date, and height and
 * weight as doubles. Each field has its own getter and setter, which store and return the value
 * without checks.
 */
package com.Mirodex.TDM.iBatis;

import java.util.Date;

/**
 * Row of the PERSON table used by the example program.
 */
public class Person {

	/**
	 * A primitive has no null, so an unset id reads as 0, and unset height and weight read as 0.0.
	 */
	private int id;
	private String firstName;
	private String lastName;
	private Date birthDate;
	private double heightInMeters;
	private double weightInKilograms;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getFirstName() {
		return firstName;
	}

	public void setFirstName(String firstName) {
		this.firstName = firstName;
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public Date getBirthDate() {
		return birthDate;
	}

	public void setBirthDate(Date birthDate) {
		this.birthDate = birthDate;
	}

	public double getHeightInMeters() {
		return heightInMeters;
	}

	public void setHeightInMeters(double heightInMeters) {
		this.heightInMeters = heightInMeters;
	}

	public double getWeightInKilograms() {
		return weightInKilograms;
	}

	public void setWeightInKilograms(double weightInKilograms) {
		this.weightInKilograms = weightInKilograms;
	}
}
