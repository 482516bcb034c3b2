package com.SK.cfp.iaAgreementJsonFormat;

/**
 * Agreement status query (Gson; the field names are the JSON keys).
 */
public class CheckAgreementData {
	public String IDNO;
	public String AgreeType;
	public String ClientIP;
	public String ReportType;
}
