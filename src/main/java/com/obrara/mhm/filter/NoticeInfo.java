package com.obrara.mhm.filter;

/**
 * A notice sent by the market server with the featured list, one message per language.
 */
public class NoticeInfo {
	/**
	 * Plain public fields with no defaults; a message that is not set stays null.
	 */
	public int id;
	public String messageKr;
	public String messageJa;
	public String messageZh;
	public String messageEn;
}
