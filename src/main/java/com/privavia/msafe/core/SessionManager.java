/*
 * Holds process-wide session state in static fields. This includes the master password that
 * CredentialCodec derives its keys from, the app files directory, and an inactivity lock.
 * initFilesDir must run before clearFilesDir, and setMasterPassword must run before any encoding
 * or decoding.
 */
package com.privavia.msafe.core;

import android.app.Activity;
import android.util.Log;

import java.io.File;
import java.security.SecureRandom;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SessionManager {
	private final static String tag = SessionManager.class.getSimpleName();

	private static final SecureRandom random = new SecureRandom();

	private static boolean locked = false;
	/**
	 * Because this starts at 0, checkTimeout locks on its first call unless resetTimer ran first.
	 */
	private static long lastActivityTime = 0L;
	private static String masterPassword;
	private static String pepper = "curious";
	private static String token;
    public static File filesDir;

	/**
	 * Appends the fixed pepper to the master password. Version 0 and version 1 data depend on this
	 * exact string.
	 */
	public static String getSaltedKey(){
		return masterPassword + pepper;
	}
	
	/**
	 * The basic alphabet has 62 characters, and extended mode adds 17 symbols for 79 in total. '/'
	 * appears three times, so it is three times as likely to be picked as any other symbol. Each
	 * position is drawn independently from SecureRandom.
	 */
	private static String randomString(int length, boolean extended) {
		StringBuilder sb = new StringBuilder(length);
		StringBuilder s = new StringBuilder();
		
		if(extended) {
			s.append("0123456789abcdefghijklmnopqrstuvwxyz");
			s.append("abcdefghijklmnopqrstuvwxyz".toUpperCase());
			s.append("!\"#$%&/()=?\\//+-*");
		} else {
			s.append("0123456789abcdefghijklmnopqrstuvwxyz");
			s.append("abcdefghijklmnopqrstuvwxyz".toUpperCase());
		}
		String source = s.toString();
		int sourceLength = source.length();
		
		for(int i=0; i<length; i++) {
			sb.append(source.charAt(random.nextInt(sourceLength)));
		}
		return sb.toString();
	}
	
	public static void initFilesDir(Activity activity) {
		filesDir = activity.getFilesDir();
	}
	
	public static void setMasterPassword(String masterPassword) {
		SessionManager.masterPassword = masterPassword;
	}
	
	/**
	 * listFiles returns null for a missing directory, and addAll then throws. The count includes
	 * every file a deletion was attempted on, whether or not delete succeeded, and subdirectories
	 * are not entered.
	 */
	public static int clearDirectory(String dir) {
		int count = 0;
		
		Log.i(tag, dir);
		File[] files = new File(dir).listFiles();
		Set<File> f = new HashSet<File>();
		Collections.addAll(f, files);
		
		for(File file : f) {
			file.delete();
			count++;
		}
		
		return count;
	}
	
	/**
	 * Returns the same value as getMasterPassword. Version 2 encoding and decoding use it.
	 */
	public static String getEncryptionKey() {
		return masterPassword;
	}
	
	public static String getMasterPassword() {
		return masterPassword;
	}
	
	public static String generateToken() {
		// Draws 8 characters from the 62-character alphabet and keeps the token in the field.
		token = randomString(8, false);
		return token;
	}
	
	public static String generatePassword() {
		return randomString(20, true);
	}
	
	public static int clearFilesDir() {
		return clearDirectory(filesDir.getAbsolutePath());
	}
	
	/**
	 * The timeout setting is in minutes, so a setting of 5 means 300000 ms. A check inside the
	 * window resets the timer, so each check extends the session. A check after the window locks
	 * and leaves the timer unchanged.
	 */
	public static boolean checkTimeout() {
		long now = System.currentTimeMillis();
		int timeout = PreferenceStore.getTimeoutSetting();
		if(now - lastActivityTime > timeout*60 * 1000) {
			locked = true;			
			return true;
		} else {
			resetTimer();
			return false;
		}
	}
	
	public static boolean isLocked() {
		return locked;
	}
	
	public static void resetTimer() {
		locked = false;
		lastActivityTime = System.currentTimeMillis();
	}
}
