/*
 * Serializable value object for one alert destination, so it can travel in a Bundle. Its identity
 * rests only on id, and none of its other fields count.
 */
package com.dalvivik.android.doorbl.model;

import java.io.Serializable;

/**
 * Where the owner is alerted of a ring: alert type 1 is an e-mail address, 2 a device reached by
 * cloud messaging.
 */
public class Alert implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * While null, the alert equals only itself.
	 */
	protected Long id;
	protected int alertType;
	protected String email;
	protected String deviceName;
	protected boolean canBeDeleted;
	protected boolean active;
	protected String gcmRegistrationId;

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public int getAlertType() {
		return alertType;
	}

	public void setAlertType(int alertType) {
		this.alertType = alertType;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public String getDeviceName() {
		return deviceName;
	}

	public void setDeviceName(String deviceName) {
		this.deviceName = deviceName;
	}

	public boolean isCanBeDeleted() {
		return canBeDeleted;
	}

	public void setCanBeDeleted(boolean canBeDeleted) {
		this.canBeDeleted = canBeDeleted;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	public String getGcmRegistrationId() {
		return gcmRegistrationId;
	}

	public void setGcmRegistrationId(String gcmRegistrationId) {
		this.gcmRegistrationId = gcmRegistrationId;
	}

	/**
	 * Alerts with the same id are equal, so a copy from saved state still finds the listed one.
	 */
	@Override
	public boolean equals(Object object) {
		// With id 5 on both sides this is true even if every other field differs; with a null id
		// only the very same object matches.
		return object == this || (object instanceof Alert && id != null && id.equals(((Alert) object).id));
	}

	@Override
	public int hashCode() {
		// Agrees with equals: equal ids give equal hashes, and without an id the identity hash is
		// used. Setting the id after the alert is in a HashSet or HashMap changes its hash, so it
		// is not found there again.
		return id != null ? id.hashCode() : super.hashCode();
	}
}
