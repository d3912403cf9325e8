package com.braledex.hades.objects;

/**
 * One operator to alert; a blank email or phone means that channel is not used.
 */
public class Operator {

	private String email;
	private String phone;

	public Operator(String email, String phone) {
		this.email = email;
		this.phone = phone;
	}

	public String getEmail() {
		return email;
	}

	public String getPhone() {
		return phone;
	}
}
