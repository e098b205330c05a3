/*
 * Builds intents addressed to the KakaoTalk package. BuilderV2_1 requires an app id and a file
 * path and sends that file's URI.
 */
package com.obrara.mhm.share.kakao;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import java.io.File;

/**
 * Stand-in for the KakaoLink SDK: KakaoTalk is another app, so a link is only an intent to that
 * app's package, available when the package is installed and answers it.
 */
public class KakaoLink {

	private static final String KAKAOTALK_PACKAGE = "com.kakao.talk";

	private final Context mContext;
	private final Intent mIntent;

	private KakaoLink(Context context, Intent intent) {
		mContext = context;
		mIntent = intent;
	}

	public boolean isAvailable() {
		return mContext.getPackageManager().resolveActivity(mIntent, 0) != null;
	}

	public Intent getIntent() {
		return mIntent;
	}

	/** A link that brings KakaoTalk forward with the caller's client token. */
	public static class Builder {
		protected final Context mContext;
		protected String mClientToken;

		public Builder(Context context) {
			mContext = context;
		}

		public Builder setClientToken(String clientToken) {
			mClientToken = clientToken;
			return this;
		}

		public KakaoLink build() {
			Intent intent = new Intent(Intent.ACTION_MAIN);
			intent.setPackage(KAKAOTALK_PACKAGE);
			intent.putExtra("clientToken", mClientToken);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return new KakaoLink(mContext, intent);
		}
	}

	/** A link that sends a file to KakaoTalk on behalf of an app. */
	public static class BuilderV2_1 extends Builder {
		private String mAppId;
		private String mAppName;
		private String mAppVersion;
		private String mEncoding;
		private String mObjectPath;
		private String mObjectMime;

		public BuilderV2_1(Context context) {
			super(context);
		}

		public BuilderV2_1 setAppId(String appId) {
			mAppId = appId;
			return this;
		}

		public BuilderV2_1 setAppName(String appName) {
			mAppName = appName;
			return this;
		}

		public BuilderV2_1 setAppVersion(String appVersion) {
			mAppVersion = appVersion;
			return this;
		}

		public BuilderV2_1 setEncoding(String encoding) {
			mEncoding = encoding;
			return this;
		}

		@Override
		public BuilderV2_1 setClientToken(String clientToken) {
			super.setClientToken(clientToken);
			return this;
		}

		public BuilderV2_1 setObjectData(String path, String mime) {
			mObjectPath = path;
			mObjectMime = mime;
			return this;
		}

		@Override
		public KakaoLink build() {
			if (mAppId == null || mObjectPath == null) {
				throw new IllegalStateException("app id and object data are required");
			}
			Intent intent = new Intent(Intent.ACTION_SEND);
			intent.setPackage(KAKAOTALK_PACKAGE);
			intent.setType(mObjectMime);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(mObjectPath)));
			intent.putExtra("appId", mAppId);
			intent.putExtra("appName", mAppName);
			intent.putExtra("appVersion", mAppVersion);
			intent.putExtra("encoding", mEncoding);
			intent.putExtra("clientToken", mClientToken);
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			return new KakaoLink(mContext, intent);
		}
	}
}
