/*
 * Holds constants shared by the SDK: the server and admin base URLs, the parameter and key names
 * used in requests and Bundles, and single-letter ad size codes. SERVER_URL and SERVER_ADMIN_URL
 * pick the production hosts.
 */
package com.bravino.sdk;

/**
 * Declared abstract so the class cannot be instantiated itself; it only holds constants.
 */
public abstract class BraviNoParams {
	
    public static final boolean SHOW_LOGS = false;
    
	public static final double VERSION = 2.0;
	
	public static final String DEV_URL = "http://api-dev.example";
    public static final String PRODUCTION_URL = "http://www.api.example";
	
    public static final String DEV_ADMIN_URL = "http://admin-dev.example";
    public static final String PRODUCTION_ADMIN_URL =  "http://www.admin.example";
	
    /**
     * These are compile-time constants, so Java inlines them into callers. Pointing them at the
     * dev hosts takes effect only in code that is recompiled.
     */
    public static final String SERVER_URL = PRODUCTION_URL;
    public static final String SERVER_ADMIN_URL = PRODUCTION_ADMIN_URL;
    
	public static final String TIMESTAMP = "timeStamp";
	public static final String APP_ID = "appId";
	/**
	 * Differs from APP_ID only in letter case, so the two are separate keys. Use the one the
	 * receiving request expects.
	 */
	public static final String APP_ID_FOR_USER_ID = "appid";
	
	public static final String USER_ID = "userId";
	
	public static final String QUESTION_ID = "questionId";
    public static final String QUESTION_PACKET = "QuestionPacket";
    public static final String QUESTION_PACKET_ID = "QuestionPacketId";
	
	/**
	 * Snake-case key. QuestionsHelper uses it for the campaign in both the question Bundle and its
	 * CFA parse extras; CAMPAIGN_ID_CFA is the camel-case variant.
	 */
	public static final String CAMPAIGN_ID = "campaign_id";
	public static final String CAMPAIGN_ID_CFA = "campaignId";
	
	public static final String BID_CTYPE_UTYPE = "BId_CType_UType";
	
	public static final String OPTION_SELECTED = "optionSelected";
	
	public static final String LAT = "lat";
	public static final String LONG = "long";
	
	/**
	 * AD_TYPE and AD_TYPE_TAG_BASED differ only in case and are distinct keys.
	 */
	public static final String AD_TYPE = "AdType";
	public static final String AD_TYPE_TAG_BASED = "adType";
	
	public static final String DEVICE = "device";
	
	public static final String Q_LIMIT = "qLimit";
	public static final String LAUNCH_TIME = "launchtime";
	
	public static final String QUESTION_TAG = "ln";
	
	public static final String CFA_ID = "cfaId";
	public static final String CFA = "cfa";
	
	public static final String TYPE = "type";
	
	public static final String SENDER_ID = "senderId";
	public static final String SENDER_TYPE = "senderType";
	
	public static final String ANDROID_API = "androidApi";
	
	public static final String DEVICE_MODEL = "model";
	public static final String DEVICE_CARRIER = "carrier";
	
	public static final String DEVICE_COUNTRY = "country";
	
	public static final String REDIRECTION_URL = "Redirection_Url";
	public static final String AB_TEST_ID = "abTestId";
	public static final String CLIENT_ID = "clientId";
	
	public static final String DEAL_ID = "dealId";

    /**
     * Single-letter ad size codes. The pixel size appears only in each constant's name, so the
     * letters must be kept as they are.
     */
    public static final String AD_SIZE_NORMAL_320X50  = "R";
    public static final String AD_SIZE_SQUARE_320X240 = "S";
    public static final String AD_SIZE_SQUARE_320X250 = "Z";
    public static final String AD_SIZE_WITHX90        = "L";
    public static final String AD_SIZE_FULL_SCREEN    = "F";
}
