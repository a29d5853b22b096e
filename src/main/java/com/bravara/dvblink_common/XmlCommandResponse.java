package com.bravara.dvblink_common;

/** A generic command answer: a status code (0 = success) and its XML payload. */
public class XmlCommandResponse extends Serializer {
	public int Status;
	public String Params = "";

	public boolean IsSuccess() {
		return Status == StatusCode.STATUS_OK.getCode();
	}
}
