package com.SK.cfp.iaAgreementJsonFormat;

/**
 * One signed-agreement record in the reply's Message (Gson; the field names are the JSON keys).
 */
public class SignedAgreementData {
	public String CustID;
	public String ConsentType;
}
