/*
 * Plain mutable holder for the five text fields of one push message. Every field starts null, and
 * each setter stores what it is given, null included, with no checks or parsing.
 */
package com.renvavia.foreandroidapp;

/**
 * One push message as GcmIntentService shows it in the status bar.
 */
public class Notification {
	/**
	 * Nothing here parses dateTime or checks type against known values; these are free strings.
	 */
	private String description;
	private String location;
	private String dateTime;
	private String type;
	private String text;

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getLocation() {
		return location;
	}

	public void setLocation(String location) {
		this.location = location;
	}

	public String getDateTime() {
		return dateTime;
	}

	public void setDateTime(String dateTime) {
		this.dateTime = dateTime;
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}
}
