package com.zenreto;

import java.math.BigInteger;

/**
 * Một chứng thư trên TOKEN. The combo shows it by its name; the id (not-before, not-after,
 * serial) makes two entries the same one.
 */
public class Company {
	private String id;
	private int pk;
	private BigInteger serial;
	private String code;
	private String name;

	public void setId(String id) {
		this.id = id;
	}

	public int getPk() {
		return pk;
	}

	public void setPk(int pk) {
		this.pk = pk;
	}

	public BigInteger getSerial() {
		return serial;
	}

	public void setSerial(BigInteger serial) {
		this.serial = serial;
	}

	public String getCode() {
		return code;
	}

	public void setCode(String code) {
		this.code = code;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return name;
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof Company && id.equals(((Company) obj).id);
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}
}
