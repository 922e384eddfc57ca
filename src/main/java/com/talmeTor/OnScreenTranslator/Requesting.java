/*
 * Builds translator service request URLs as strings without sending them. Each public method names
 * an endpoint path and its query parameters. GetRequest joins them onto an https base whose host
 * can be replaced through the Requesting.Base system property.
 */
package com.talmeTor.OnScreenTranslator;

import android.net.Uri;

public class Requesting {

	private static final String Protocol = "https" ;
	private static final String Base = "api.microsofttranslator.com" ;
	private static final String Identity = "appId" ;
	private static final String AppId =
			"YOUR_APP_ID" ;
	
	private static String GetRequest (String Method, Parameter[] Inputs) {
		Uri.Builder B = new Uri.Builder()
			.scheme(Protocol)
			.authority(System.getProperty("Requesting.Base", Base))
			.path(Method)
			.appendQueryParameter(Identity, AppId) ;
		// Inputs follow the app id in array order, and Uri.Builder percent-encodes values, so
		// Translate("a b","en","ja") yields text=a%20b&from=en&to=ja.
		for (Parameter P : Inputs)
			B.appendQueryParameter(P.Name, P.Value) ;
		return B.build().toString() ;
	}
	
	public static String LanguageNames (String DisplayLanguageCode) {
		return GetRequest(
				"/V1/Http.svc/GetLanguageNames"
				, new Parameter[] { new Parameter("locale",DisplayLanguageCode) }) ; //en/zh-CHT
	}
	
	public static String LanguageCodes () {
		return GetRequest(
				"/V2/Http.svc/GetLanguagesForTranslate"
				, new Parameter[] { }) ;
	}
	
	public static String DetectLanguage (String Text) {
		return GetRequest(
				"/V2/Http.svc/Detect"
				, new Parameter[] { new Parameter("text",Text) }) ;
	}
	
	public static String Translate (String Text
									,String FromLanguage
									,String ToLanguage) {
		return GetRequest(
				"/v2/Http.svc/Translate"
				, new Parameter[] { new Parameter("text",Text)
									,new Parameter("from",FromLanguage)
									,new Parameter("to",ToLanguage) }) ;
	}
	
}
