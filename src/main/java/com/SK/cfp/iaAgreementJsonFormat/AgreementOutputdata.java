package com.SK.cfp.iaAgreementJsonFormat;

/**
 * Reply to the agreement status query (Gson; the field names are the JSON keys).
 */
public class AgreementOutputdata {
	public String Code;
	public String Message;
}
