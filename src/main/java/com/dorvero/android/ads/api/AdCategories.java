package com.dorvero.android.ads.api;

/**
 * <ul>
 * Use this class to set the ad category to return relevant ads.
 * <li>The categories can be created from the IAB standard categories enum values or from user defined id</li>
 * </ul>
 * 
 */
public final class AdCategories {
	/** Interface to be implemented to create a user defined category */
	public interface Category {
		/**
		 * Implementations supply their own id string in place of an IAB code, for categories
		 * outside IabCategory.
		 */
		public String getCategoryId();
	}
	/**IabCategory are named the same as the IAB Enums.
	 * Each value carries its IAB category code. <br/>
	 */
	public enum IabCategory{
		ARTS_ENTERTAINMENT("IAB1"), // Arts & Entertainment
		AUTOMOTIVE("IAB2"), // Automotive
		BUSINESS("IAB3"), // Business
		CAREERS("IAB4"), // Careers
		EDUCATION("IAB5"), // Education
		FAMILY_PARENTING("IAB6"), // Family & Parenting
		HEALTH_FITNESS("IAB7"), // Health & Fitness
		FOOD_DRINK("IAB8"), // Food & Drink
		HOBBIES_INTERESTS("IAB9"), // Hobbies & Interests
		HOME_GARDEN("IAB10"), // Home & Garden
		LAW_GOVT_POLITICS("IAB11"), // Law, Gov’t & Politics
		NEWS("IAB12"), // News
		PERSONAL_FINANCE("IAB13"), // Personal Finance
		SOCIETY("IAB14"), // Society
		SCIENCE("IAB15"), // Science
		PETS("IAB16"), // Pets
		SPORTS("IAB17"), // Sports
		STYLE_FASHION("IAB18"), // Style & Fashion
		TECHNOLOGY_COMPUTING("IAB19"), // Technology & Computing
		TRAVEL("IAB20"), // Travel
		REAL_ESTATE("IAB21"), // Real Estate
		SHOPPING("IAB22"), // Shopping
		RELIGION_SPIRITUALITY("IAB23"), // Religion & Spirituality
		NON_STANDARD_CONTENT("IAB25"), // Non-Standard Content
		ILLEGAL_CONTENT("IAB26"); // Illegal Content

		IabCategory(String catCode){
			this.code = catCode;
		}
		/**
		 * code is package-private, so only classes in com.dorvero.android.ads.api can read it.
		 * Callers outside that package pass the enum value itself.
		 */
		String code;
	}
}
