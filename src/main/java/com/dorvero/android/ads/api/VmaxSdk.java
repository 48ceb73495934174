package com.dorvero.android.ads.api;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.dorvero.android.ads.util.CountryAttributes;
import com.dorvero.android.ads.util.CountryNames;
import com.dorvero.android.ads.util.Utility;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Vector;

/**
 * SDK wide functions. Usage : <br/>
 * VmaxSdk.getInstance().setShowAdsSessionCount(2, getApplicationContext()); <br/>
 * This class provides ways to pass SDK wide parameters to the SDK for fetching relevant ads. <br/>
 * This class also provides a method to fetch the SDK version <br/>
 */
public class VmaxSdk {

	private static VmaxSdk	instance	= null;

	/**
	 * Returns a singleton instance of the VmaxSDK
	 * @return instance of the VmaxSDK
	 */
	public static synchronized VmaxSdk getInstance() {
		// Created lazily on first call. The method is synchronized, so concurrent first calls
		// share one instance.
		if (instance == null) {
			instance = new VmaxSdk();
		}
		return instance;
	}

	/**
	 * Returns the SDK version
	 * @return SDK version
	 * */
	public static String getSDKVersion() {
		return "A-AN-3.7.1";
	}

	private String userDidIAP;
	private String userDidIncent;

	/**
	 * private constructor
	 */
	private VmaxSdk() {

		// Both stay null until the matching setter runs. A getter therefore returns null for never
		// set, and "true" or "false" afterwards.
		userDidIAP = null;
		userDidIncent = null;
	}

	/**
	 * Age group of the user
	 */
	private Age userAge;

	/**
	 *  This method can be used to set the gender of the user.
	 * @param gender
	 */
	public void setUserGender(Gender gender) {
		this.userGender = gender;
	}

	/**
	 * This can be used to get the gender of the user
	 * @return gender of the user
	 */
	public Gender getUserGender() {
		return userGender;
	}

	private Gender	userGender;
	
	/**
	 * This can be used to set the Age of the user.
	 * @param age User age can be set to any of the six values specified below
	 * <li> AGE_18to24("AG1") <li> AGE_25to34("AG2") <li>AGE_35to44("AG3") <li>AGE_45to54("AG4") <li>AGE_55to64("AG5") <li>AGE_ABOVE65("AG6")
	 */
	public void setUserAge(Age age) {
		this.userAge = age;
	}
	/**
	 * This can be used to get the Age of the user
	 * @return age group of the user
	 */
	public Age getUserAge() {
		return userAge;
	}
	
	/**
	 * This method returns the user login id set in setLoginId() method
	 * @return login id
	 */
	public String getLoginId(){
		return loginId;
	}
	
	/**
	 * This method sets the city of the user
	 * @param city User city
	 */
	public void setUserCity(String city){
		userCity=city;
	}
	
	/**
	 * This method returns the user city set in setUserCity() method. Default is blank string
	 * @return user city
	 */
	public String getUserCity(){
		return userCity;
	}
	
	/**
	 * This method sets the email id of the user after validating it
	 * @param email User email Id
	 */
	public void setUserEmail(String email){
		userEmail=Utility.emailValidation(email);
	}

	/**
	 * This method returns the user email id set in setUserEmail() method. Default is blank string
	 * @return user email id
	 */
	public String getUserEmail(){
		return userEmail;
	}
	

	private String loginId;
	private String userCity="";
	private String userEmail="";

	/**
	 * Gender of the user, with its request code
	 */
	public enum Gender {
		/**
		 * GENDER_MALE("M")
		 */
		GENDER_MALE("M"), 
		/**
		 * GENDER_FEMALE("F")
		 */
		GENDER_FEMALE("F");

		private Gender(String genderCode) {
			this.code = genderCode;
		}

		public String	code;
	}

	/**
	 * Age group of the user, with its request code
	 */
	public enum Age {
		AGE_18to24("AG1"), // (18-24){
		AGE_25to34("AG2"), // (25-34){
		AGE_35to44("AG3"), // (35-44){
		AGE_45to54("AG4"), // (45-54){
		AGE_55to64("AG5"), // (55-64){
		AGE_ABOVE65("AG6"); // (AGE>65){

		private Age(String code) {
			this.code = code;
		}

		public String code;
	}
	
	/**
	 * This method can be used to set the showAds parameter so as to display ads only after the specified number start calls from the app.  <br/>
	 * Only the first value set is stored. <br/>
	 * VmaxSdk.getInstance().setShowAdsSessionCount(2, getApplicationContext()); <br/>
	 * @param no_of_starts number of starts after which ads are displayed
	 * @param context
	 */
	
	int	startAfterCount = 0;
	boolean showAds = true;

	/**
	 * The in-memory startAfterCount is overwritten on every call. The preference and showAds
	 * change only while no count is stored, so the first value is kept across launches. Example:
	 * calling with 2 and then with 5 stores 2 and sets showAds false once.
	 */
	public void setShowAdsSessionCount(int no_of_starts, Context context) {
		
		try {
			startAfterCount = no_of_starts;
			SharedPreferences prefs = null;
			// MODE_MULTI_PROCESS exists from API 11, and older devices fall back to MODE_PRIVATE.
			// The same split recurs for every preference file in this class.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				prefs = context.getSharedPreferences("vmax_startAfterCount", Context.MODE_MULTI_PROCESS);
			} else {
				prefs = context.getSharedPreferences("vmax_startAfterCount", Context.MODE_PRIVATE);
			}
			if (!(prefs.contains("startAfterCount_start"))) {
				// commit writes synchronously, so the value read back on the next line reflects
				// this write.
				prefs.edit().putInt("startAfterCount_start", startAfterCount).commit();

				int noOfStarts = prefs.getInt("startAfterCount_start", 0);
				if (noOfStarts > 0) {
					showAds = false;
				} else {
					showAds = true;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			// Any failure, such as a null context, leaves ads hidden.
			showAds = false;
		}
	}

	SharedPreferences			countryPref;
	boolean						countriesConfigured		= false;
	Vector<CountryNames>		blockedCountries		= null;

	CountryAttributes			countryAttributes		= null;
	boolean						blockCountriesFlag		= false;
	boolean						adShownInCountry		= false;
	private boolean				noOperatorFound			= false;
	String						adShownKey				= "isAdShownBasedOnCountry";
	String						unusedCode				= null;

	/**
	 * Decides from the operator's country code whether ads are shown and stores the result
	 * 
	 * @param context
	 * @param countries
	 * @param blockCountries
	 * @param adShown
	 * @param operatorCode
	 */
	final void applyCountryBlock(Context context, Vector<CountryNames> countries, CountryAttributes blockCountries, boolean adShown, String operatorCode) {

		// Any exception, including a non-numeric operatorCode or a null list, falls back to
		// adShown and skips storing the result.
		try {
			boolean operatorCodeFound = false;
			Enumeration<CountryNames> e = countries.elements();

			while (e.hasMoreElements()) {
				CountryNames countryNames = e.nextElement();
				int[] countryCodes = countryNames.getAllValues();

				if (operatorCode != null) {
					for (int i = 0; i < countryCodes.length; i++) {

						// operatorCode is parsed on every comparison. For example, " 404" trims to
						// 404 and matches an entry holding 404.
						if (countryCodes[i] == Integer.parseInt(operatorCode.trim())) {
							operatorCodeFound = true;
							break;
						}
					}
					if (operatorCodeFound) {
						break;
					}
				}
			}

			// A match means the country is listed: EXCLUDE hides ads there, and any other
			// attribute shows them. No match, or a null code, uses adShown.
			if (operatorCodeFound) {
				if (blockCountries.equals(CountryAttributes.EXCLUDE)) {
					adShownInCountry = false;
				} else {
					adShownInCountry = true;
				}
			} else {
				adShownInCountry = adShown;
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				countryPref = context.getSharedPreferences("vmax_Country", Context.MODE_MULTI_PROCESS);
			} else {
				countryPref = context.getSharedPreferences("vmax_Country", Context.MODE_PRIVATE);
			}
			countryPref.edit().putBoolean(adShownKey, adShownInCountry).commit();

		} catch (Exception e) {
			adShownInCountry = adShown;
		}
	}

	/**
	 * Defaults to true when nothing has been stored yet or the preferences cannot be read.
	 */
	final boolean readAdShownPref(Context context) {
		boolean adShownVal = true;
		try {
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				countryPref = context.getSharedPreferences("vmax_Country", Context.MODE_MULTI_PROCESS);
			} else {
				countryPref = context.getSharedPreferences("vmax_Country", Context.MODE_PRIVATE);
			}
			if (countryPref.contains(adShownKey)) {
				adShownVal = countryPref.getBoolean(adShownKey, adShownInCountry);
			}
		} catch (Exception e) {

		}
		return adShownVal;

	}

	/**
	 * Configures the countries in which ads are blocked or allowed
	 * 
	 * @param context
	 */
	public void setBlockCountries(Context context, Vector<CountryNames> countries, CountryAttributes blockCountries, boolean adShown) {

		// These fields are set before the try, so they keep the caller's values even if the
		// operator lookup fails.
		countriesConfigured = true;
		blockedCountries = countries;
		countryAttributes = blockCountries;
		blockCountriesFlag = adShown;
		try {
			TelephonyManager tel = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			String operatorCode = tel.getNetworkOperator();

			// Without a network operator, ads are always shown and that choice is stored.
			if (operatorCode == null || operatorCode.length() <= 0) {
				noOperatorFound = true;
				adShownInCountry = true;

				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					countryPref = context.getSharedPreferences("vmax_Country", Context.MODE_MULTI_PROCESS);
				} else {
					countryPref = context.getSharedPreferences("vmax_Country", Context.MODE_PRIVATE);
				}

				countryPref.edit().putBoolean(adShownKey, adShownInCountry).commit();

			} else {
				// getNetworkOperator returns the MCC followed by the MNC, so the first three
				// characters are the country code. A value shorter than three characters throws,
				// is caught, and stores nothing.
				String countryCode = operatorCode.substring(0, 3).trim();
				applyCountryBlock(context, blockedCountries, countryAttributes, blockCountriesFlag, countryCode);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public String getUserDidIAP() {
		return userDidIAP;
	}

	public void setUserDidIAP(Boolean didIAP) {
		try {
			// String.valueOf resolves to the Object overload for a Boolean, so a null argument
			// stores the string "null". setUserDidIncent behaves the same way.
			this.userDidIAP = String.valueOf(didIAP);
		} catch (Exception e) {

		}
	}

	public String getUserDidIncent() {
		return userDidIncent;
	}

	public void setUserDidIncent(Boolean didIncent) {
		try {
			this.userDidIncent = String.valueOf(didIncent);
		} catch (Exception e) {

		}
	}

	public void setLoginId(String loginId) {
		this.loginId = loginId;
	}

	public void setBlockAd(boolean block, Context context) {
		try {
			SharedPreferences prefs = null;
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				prefs = context.getSharedPreferences("vmax_BlockAd", Context.MODE_MULTI_PROCESS);
			} else {
				prefs = context.getSharedPreferences("vmax_BlockAd", Context.MODE_PRIVATE);
			}
			prefs.edit().putBoolean("blockAdKey", block).commit();
		} catch (Exception e) {

		}
	}

	private boolean		rewardedInterstitialStarted		= false;
	/**
	 * Init during SDK initialization for rewarded interstitial. Runs only once.<br/>
	 * @param context This is the application context
	 * @param adunitId
	 */
	public void initWithRewardedInterstitial(Context context, String adunitId) {
		// Only the first call has effect for the process lifetime, and later ad unit ids are
		// ignored. The flag is set before init, so a repeat call cannot start it twice.
		if(!rewardedInterstitialStarted){
			rewardedInterstitialStarted = true;
			VmaxAdView.rewardedAdUnitId = adunitId;
			VmaxAdView.initRewardedInterstitial(context, adunitId);
		}
	}
	
	/**
	 * Set VmaxAdReward listener for ad reward completion.
	 * 
	 * <li>One can use this to listen for rewarded interstitial completion.</li>
	 * 
	 * @param listener VmaxAdReward listener
	 * @return true if the listener was added
	 */
	public boolean registerVmaxAdRewardListener(VmaxAdReward listener){
		boolean successfull = false;
		if(VmaxAdView.adRewardListeners == null){
			VmaxAdView.adRewardListeners = new ArrayList<VmaxAdReward>();
		}
		// Null listeners and listeners already registered (compared with equals) are rejected and
		// return false.
		if(listener != null && !VmaxAdView.adRewardListeners.contains(listener)){
			VmaxAdView.adRewardListeners.add(listener);
			successfull = true;
		}
		return successfull;
	}
	
	/**
	 * Remove VmaxAdReward listener for ad reward completion.
	 * 
	 * <li>One can use this to remove listener for rewarded interstitial completion.</li>
	 * 
	 * @param listener VmaxAdReward listener
	 * @return true if the listener was removed
	 */
	public boolean unregisterVmaxAdRewardListener(VmaxAdReward listener){
		boolean successfull = false;
		if(VmaxAdView.adRewardListeners != null){
			// Returns false when no listener was ever registered.
			successfull = VmaxAdView.adRewardListeners.remove(listener);
		}
		return successfull;
	}
	
	public void notifyVmaxAdRewardListeners(long amount) {
		if(VmaxAdView.adRewardListeners == null){
			return;
		}
		// Listeners run in registration order on the caller's thread. A copy is walked, so a
		// listener may register or unregister from inside onAdReward; the change applies from the
		// next notification.
		for(VmaxAdReward reward: new ArrayList<VmaxAdReward>(VmaxAdView.adRewardListeners)){
			reward.onAdReward(amount);
		}
	}
}
