/*
 * Serializable record of one visitor message left on a doorbell, so it can travel in a Bundle.
 * Identity rests only on id.
 */
package com.dalvivik.android.doorbl.model;

import java.io.Serializable;
import java.util.Date;

/**
 * A message left on a doorbell: who rang, how to reach them and what they wrote.
 */
public class Message implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * While null, the message equals only itself.
	 */
	protected Long id;
	protected Date createdDate;
	protected String name;
	protected String phoneNumber;
	protected String email;
	protected String message;
	protected String doorbellCode;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public Date getCreatedDate() {
		return createdDate;
	}

	public void setCreatedDate(Date createdDate) {
		this.createdDate = createdDate;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public String getPhoneNumber() {
		return phoneNumber;
	}

	public void setPhoneNumber(String phoneNumber) {
		this.phoneNumber = phoneNumber;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getDoorbellCode() {
		return doorbellCode;
	}

	public void setDoorbellCode(String doorbellCode) {
		this.doorbellCode = doorbellCode;
	}

	/**
	 * Messages with the same id are equal, so a copy from saved state still finds the listed one.
	 */
	@Override
	public boolean equals(Object object) {
		// Two messages with the same id are equal whatever their texts; with a null id only the
		// same object matches.
		return object == this || (object instanceof Message && id != null && id.equals(((Message) object).id));
	}

	@Override
	public int hashCode() {
		// Consistent with equals. Assign the id before storing the message in a hash-based
		// collection, since changing it later changes the hash.
		return id != null ? id.hashCode() : super.hashCode();
	}
}
