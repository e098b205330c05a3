package com.feelingk.iap.net;

/** Stand-in for a T store library result type (see com.feelingk.iap.IAPActivity). */
public class ItemUse {
}
