package com.bravara.dvblink_common;

/** Result of a request to the TV server, with its numeric code. */
public enum StatusCode {
	STATUS_OK(0),
	STATUS_ERROR(1000),
	STATUS_INVALID_DATA(1001),
	STATUS_INVALID_PARAM(1002),
	STATUS_NOT_IMPLEMENTED(1003),
	STATUS_CONNECTION_ERROR(2000),
	STATUS_UNAUTHORISED(2001),
	STATUS_INVALID_ANSWER(2002);

	private final int code;

	StatusCode(int code) {
		this.code = code;
	}

	public int getCode() {
		return code;
	}

	/** The status with this code; an unknown code gives STATUS_ERROR. */
	public static StatusCode fromCode(int code) {
		for (StatusCode s : values())
			if (s.code == code)
				return s;
		return STATUS_ERROR;
	}
}
