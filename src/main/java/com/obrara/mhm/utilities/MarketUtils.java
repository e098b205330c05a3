package com.obrara.mhm.utilities;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;

/**
 * The T store and olleh market client apps: whether each is installed, and the intent that opens
 * a product (given by its id) in it.
 */
public class MarketUtils {
	public static final String TSTORE_PACKAGE = "com.skt.skaf.A000Z00040";
	public static final String OLLEH_MARKET_PACKAGE = "com.kt.olleh.storefront";

	public static boolean isAvailableTstore(Context context) {
		return isInstalled(context, TSTORE_PACKAGE);
	}

	public static boolean isAvailableOllehMarket(Context context) {
		return isInstalled(context, OLLEH_MARKET_PACKAGE);
	}

	public static Intent getTstoreIntent(String productId) {
		// setPackage limits the intent to that store. If the app isn't installed, startActivity
		// throws, so check isAvailableTstore first.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("tstore://PRODUCT_VIEW/" + productId)).setPackage(TSTORE_PACKAGE);
	}

	public static Intent getOllehMarketIntent(String productId) {
		// productId goes into the URI as is, without encoding.
		return new Intent(Intent.ACTION_VIEW, Uri.parse("ollehmarket://details?id=" + productId)).setPackage(OLLEH_MARKET_PACKAGE);
	}

	private static boolean isInstalled(Context context, String packageName) {
		try {
			// The call throws NameNotFoundException when the package is absent. Flags 0 ask for no
			// extra info.
			context.getPackageManager().getPackageInfo(packageName, 0);
			return true;
		}
		catch (PackageManager.NameNotFoundException e) {
			return false;
		}
	}
}
