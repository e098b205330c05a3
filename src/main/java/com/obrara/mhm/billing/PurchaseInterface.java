package com.obrara.mhm.billing;

/**
 * 인앱빌링 동작 인터페이스
 */
public interface PurchaseInterface {
	
	/**
	 * 결제요청
	 */
	public void requestPurchase();
	
	/**
	 * 결제이력 요청
	 */
	public void requestPurchasedHistory();
	
	/**
	 * 결제 결과를 저장
	 * @param isPurchased 결제 완료여부
	 */
	public void savePurchaseResult(boolean isPurchased);
}
