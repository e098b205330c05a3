package com.obrara.mhm.billing.playbilling;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Stand-in for the Play in-app billing response dispatcher: keeps the registered observers.
 * The stand-in store never answers, so nothing is dispatched to them.
 */
public class ResponseHandler {

	private static final Set<PurchaseObserver> sObservers = new LinkedHashSet<PurchaseObserver>();

	public static synchronized void register(PurchaseObserver observer) {
		sObservers.add(observer);
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		sObservers.remove(observer);
	}
}
