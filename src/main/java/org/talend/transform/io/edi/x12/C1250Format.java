package org.talend.transform.io.edi.x12;

public enum C1250Format {
	CC,CD,CM,CQ,CY,D6,D8,DA,DB,DD,DT,EH,KA,MD,MM,RD,TC,TM,TQ,TR,TS,TT,
	TU,YM,YY,DTS,RD2,RD4,RD5,RD6,RD8,RDM,RDT,RMD,RTS,YMM,Y0,M0;
	
	/**
	 * Determine the Date/Time type is : RANGE
	 */
	public static boolean isRange(C1250Format format){
		// Every constant appears in exactly one of these checks. Values with no case fall through
		// to false, and a null format throws NullPointerException.
		switch (format){
		case DA : 
		case RD : 
		case DTS : 
		case RD2 : 
		case RD4 : 
		case RD5 : 
		case RD6 : 
		case RD8 : 
		case RDM : 
		case RDT : 
		case RMD : 
		case YMM : return true;
		}
		return false;
	}
	
	/**
	 * Determine the Date/Time type is : YEAR
	 */
	public static boolean isYear(C1250Format format){
		switch (format){
		
		case CC : 
		case CY : 
		case YY : return true;
		}
		return false;
	}
	/**
	 * Determine the Date/Time type is : YEAR_MONTH
	 */
	public static boolean isYearMonth(C1250Format format){
		switch (format){
		case CD : 
		case CM : 
		case CQ : 
		case TQ : 
		case YM : 
		case Y0 : return true;
		}
		return false;
	}
	/**
	 * Determine the Date/Time type is : MONTH
	 */
	public static boolean isMonth(C1250Format format){
		switch (format){
		case MM : 
		case M0 : return true;
		}
		return false;
	}
	/**
	 * Determine the Date/Time type is : MONTH_DAY
	 */
	public static boolean isMonthDay(C1250Format format){
		switch (format){
		case MD : return true;
		}
		return false;
	}
	/**
	 * Determine the Date/Time type is : DAY
	 */
	public static boolean isDay(C1250Format format){
		switch (format){
		case DD : return true;
		}
		return false;
	}
	/**
	 * Determine the Date/Time type is : YEAR_MONTH_DAY
	 */
	public static boolean isDate(C1250Format format){
		switch (format){
		case D6 : 
		case D8 : 
		case DB : 
		case EH : 
		case KA : 
		case TC : 
		case TT : 
		case TU : return true;
		}
		return false;
	}
	/**
	 * Determine the Date/Time type is : DATE-TIME
	 */
	public static boolean isDateTime(C1250Format format){
		switch (format){
		case DT : 
		case TR : 
		case RTS : return true;
		}
		return false;
	}
	
	/**
	 * Determine the Date/Time type is : TIME
	 */
	public static boolean isTime(C1250Format format){
		switch (format){
		case TM : 
		case TS : return true;
		}
		return false;
	}
}
