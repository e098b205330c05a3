package com.obrara.mhm.network;

/**
 * Error codes passed around as plain ints; zero alone means success, so new codes need fresh
 * positive values that never reuse an existing one.
 */
public class NetworkError {
	/**정상*/
	public static final int NERR_SUCCESS			= 0;	
	/**Request 실패*/
	public static final int NERR_REQUEST_FAIL		= 1;	
	/**Host 실패*/
	public static final int NERR_HOST_FAIL			= 2;	
	/**데이타 Parsing 실패*/
	public static final int NERR_PARSE_FAIL			= 3;	
	/**데이타 검증 실패*/
	public static final int NERR_DATA_FAIL			= 4;	
	/**데이타없음*/
	public static final int NERR_NO_ENTITY			= 5;
	/**인증실패*/
	public static final int NERR_AUTH_FAIL			= 6;
	/**타임아웃*/
	public static final int NERR_TIME_OUT			= 7;
	/**사물 중복 실패 : 사물이름이 중복될 경우*/
	public static final int NERR_DUPLICATE_TITLE	= 8;
	/**사전 중복 실패 : 사전이름이 중복될 경우*/
	public static final int NERR_DUPLICATE_SIGN		= 9;
}
