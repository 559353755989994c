package com.zenreto;

import java.io.File;
import java.util.Date;

/**
 * Thông tin hệ thống ghi trong tệp tin PDF
 */
public class FileInfo {
	private String token;
	private Date time;

	public String getToken() {
		return token;
	}

	public void setToken(String token) {
		this.token = token;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	/**
	 * The file is valid when it was last modified no later than the time the system wrote.
	 */
	public boolean isValidTime(File file) {
		return time != null && file.lastModified() <= time.getTime();
	}
}
