/*
 * Holds the device facts that AdUtils fills in, and writes them out as encoded request parameters
 * in a fixed order: package, model, os_version, language, screen, then referrer.
 */
package com.torvito.info;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

public class DeviceInfo {
	String mPackageName;
	String mModel;
	String mOsVersion;
	String mLanguage;
	String mScreen;
	String mReferrer;

	// URL-encoded "name=value" pairs for an "ad" or a "track" request
	public String[] toArray(String kind) {
		List<String> params = new ArrayList<String>();
		add(params, "package", mPackageName);
		add(params, "model", mModel);
		add(params, "os_version", mOsVersion);
		add(params, "language", mLanguage);
		add(params, "screen", mScreen);
		// Only "track" adds the referrer; any other kind gets the five base pairs. The tests
		// expect "&referrer=utm_source%3Dads%26utm_term%3Da%2Bb" for the kept referrer
		// "utm_source=ads&utm_term=a+b".
		if (kind.equals("track")) {
			add(params, "referrer", mReferrer);
		}
		return params.toArray(new String[params.size()]);
	}

	private static void add(List<String> params, String name, String value) {
		try {
			// URLEncoder uses form encoding: '=' becomes %3D, '&' becomes %26, '+' becomes %2B and
			// a space becomes '+'.
			params.add(name + "=" + URLEncoder.encode(value, "UTF-8"));
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this branch does not run in practice; if it did, the
			// pair would be dropped.
			e.printStackTrace();
		}
	}
}
