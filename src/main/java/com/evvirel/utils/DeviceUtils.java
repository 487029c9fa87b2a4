package com.evvirel.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.BitmapFactory;
import android.graphics.Point;
import android.os.Build;
import android.util.DisplayMetrics;

import com.solteto.NstyleMan.R;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Facts about the device, read through the application context.
 */
public final class DeviceUtils {

	private DeviceUtils() {
	}

	/** A tablet has a smallest width of 600 dp or more. */
	public static boolean isTablet() {
		Configuration configuration = MyApp.getContext().getResources().getConfiguration();
		return configuration.smallestScreenWidthDp >= 600;
	}

	public static float convertDpToPixel(float dp, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}

	public static float convertPixelsToDp(float px, Context context) {
		DisplayMetrics metrics = context.getResources().getDisplayMetrics();
		return px / (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
	}

	public static int getDensity() {
		return MyApp.getContext().getResources().getDisplayMetrics().densityDpi;
	}

	public static String getDeviceName() {
		String manufacturer = Build.MANUFACTURER;
		String model = Build.MODEL;
		if (model.startsWith(manufacturer)) {
			return model;
		}
		return manufacturer + " " + model;
	}

	/** Lower-case hex MD5 of the text. */
	public static String md5(String text) {
		try {
			MessageDigest digest = MessageDigest.getInstance("MD5");
			StringBuilder hex = new StringBuilder();
			for (byte b : digest.digest(text.getBytes("UTF-8"))) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (java.io.UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Names of the device's Google accounts; empty when there are none. */
	public static String[] getUserGoogleAccounts() {
		Account[] accounts = AccountManager.get(MyApp.getContext()).getAccountsByType("com.google");
		String[] names = new String[accounts.length];
		for (int i = 0; i < accounts.length; i++) {
			names[i] = accounts[i].name;
		}
		return names;
	}

	/** The device's Google account whose md5 is the given one, or null. */
	public static String getDecodedEmail(String md5) {
		for (String email : getUserGoogleAccounts()) {
			if (md5(email).equals(md5)) {
				return email;
			}
		}
		return null;
	}

	/** Size of a media button on the reader's pages: that of its image. */
	public static Point getMediaButtonSize() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(MyApp.getContext().getResources(), R.drawable.btn_audio_norm, options);
		return new Point(options.outWidth, options.outHeight);
	}
}
