package com.zennevia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Locale;

import org.apache.commons.lang.Entities;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Holds data about an ad.
 * 
 * @see AdView
 */
class AdData {
	
	private Context context;
	private String adId;
	private String imageURL;
	private String copy;
	private String clickURL;
	private Bitmap bitmap;
	
	private static String userAgent;
	private static String languageCountryCode;
	public static final int MIN_SCREEN_WIDTH_FOR_IMAGE_ADS = 300;
	
	private static final String LIBRARY_VERSION = "1.1";
	
	private static final int timeout=5000;
	
	private static final String TEXT_REQUEST_URL = "http://ads.adnetwork.example/ads/android_text.php";    
	private static final String BANNER_REQUEST_URL = "http://ads.adnetwork.example/ads/android.php";    
	private static final String BOTH_REQUEST_URL = "http://ads.adnetwork.example/ads/multi_fetch.php";
	
	/**
	 * Private constructor because we'd rather people use
	 * requestAd()
	 * 
	 * @param context Context - Context of your activity/whatever
	 * @param rawAd String - A not-quite-json string that the ad server returns
	 * over the internet
	 */
	private AdData(Context context, String rawAd){
		// On empty input every field stays null, including the context, so requestAd treats it as
		// no ad.
		if((rawAd==null)||("".equals(rawAd))){
			Log.w("createAd", "Couldn't populate ad, rawAd is empty/null");
			return;
		}
		this.context=context;
		
		// Each response line is one candidate ad, with fields separated by '|' in the order
		// id|imageURL|clickURL|copy. A line with fewer fields keeps earlier lines' values for the
		// missing ones.
		for(String adLine : rawAd.split("\\n")){
			String[] adLineSegments=adLine.split("\\|");
			
			try{ this.adId=adLineSegments[0]; }catch(ArrayIndexOutOfBoundsException e){}
			try{ this.imageURL=adLineSegments[1]; }catch(ArrayIndexOutOfBoundsException e){}
			try{ this.clickURL=adLineSegments[2]; }catch(ArrayIndexOutOfBoundsException e){}
			
			// Replace &#65533; with the POUND SIGN entity so that the field
			// still shows a POUND SIGN after the call to
			// Entities.HTML40.unescape.
			try{ this.copy=Entities.HTML40.unescape(adLineSegments[3].replace("&#65533;", "&#163;")); }
			catch(ArrayIndexOutOfBoundsException e){}
			
			if((imageURL==null)||"".equals(imageURL)){
				// No image URL to download.
			}else{
				DefaultHttpClient  httpclient = new DefaultHttpClient();
				HttpGet req = new HttpGet(this.imageURL);
				
				try {
					HttpResponse response = httpclient.execute(req);
					InputStream inputStream = response.getEntity().getContent();
					this.bitmap = BitmapFactory.decodeStream(inputStream);
				} catch (IOException e) {
					Log.w("Zennevia", "Couldn't download image from " + this.imageURL);
				}
				// The client is shut down after every attempt, successful or not, so each line's
				// client releases its connection.
				httpclient.getConnectionManager().shutdown();
				
				if(this.bitmap!=null){
					// We got an image ad.
					Log.i("Zennevia", "Successfully downloaded image from " + this.imageURL);
					// Stop at the first line whose image decodes, so that line's id, click URL and
					// copy are the ones kept.
					break;
				}
				
			}
		}
		
		// Grab a text ad if the response had no image URL.
		if(((this.imageURL==null)||"".equals(this.imageURL))){
			// This second pass only runs when the last image URL seen was empty. Lines with a
			// non-empty second field are banners and are skipped.
			for(String adLine : rawAd.split("\\n")){
				String[] adLineSegments=adLine.split("\\|");
				if((adLineSegments.length>1)&&!"".equals(adLineSegments[1])) continue; // a banner line, not a text ad
				
				try{ this.adId=adLineSegments[0]; }catch(ArrayIndexOutOfBoundsException e){}
				try{ this.clickURL=adLineSegments[2]; }catch(ArrayIndexOutOfBoundsException e){}
				try{ this.copy=Entities.HTML40.unescape(adLineSegments[3].replace("&#65533;", "&#163;")); }
				catch(ArrayIndexOutOfBoundsException e){}
				
				// The first line with non-empty copy wins. If none has copy, the last line's
				// fields stay.
				if((copy!=null)&&("".equals(copy)==false)){
					break;
				}
			}
		}
		
		if((imageURL==null)||(copy==null)){
			Log.i("Zennevia", "Response from Zennevia did not contain an ad");
		}
	} // private constructor
	

	/**
	 * Returns the Context to which this ad
	 * was passed, just in case you need to do
	 * something like set an imageview to display
	 * the thumbnail.
	 * 
	 * @return Context - the context passed to the
	 * AdData constructor
	 */
	public Context getContext(){
		return this.context;
	}
	
	/**
	 * Returns this ad's ad id
	 * @return string - ad id
	 */
	public String getAdId(){
		return this.adId;
	}
	
	/**
	 * Returns this ad's URL
	 * @return string - Image URL
	 */
	public String getImageURL(){
		return this.imageURL;
	}
	
	/**
	 * Returns this ad's copy (text)
	 * @return string - copy
	 */
	public String getCopy(){
		return this.copy;
	}
	
	/**
	 * Returns this ad's click url - the address the browser
	 * is sent to when the ad is tapped.
	 * @return string - Click URL
	 */
	public String getClickURL(){
		return this.clickURL;
	}
	
	/**
	 * Returns the in-memory android Bitmap of this ad, downloaded
	 * from the ad's image URL.
	 * @return android Bitmap - the bitmap from the ad, if any.
	 */
	public Bitmap getBitmap(){
		return this.bitmap;
	}
	
	/**
	 * Grab an ad!  This starts the floodgates, it's what
	 * makes the magic happen.
	 * 
	 * @param context Context - the context/activity from which you're
	 * calling requestAd().  It's probably "this" if you're doing this
	 * right in the activity.  If you forget to define this, you can't
	 * get ads.
	 * @param textZoneId int - the zone id of the text ad zone you want
	 * to grab an ad from.
	 * @param bannerZoneId int - the zone id of the banner ad zone you
	 * want to grab an ad from.
	 * @return AdData - the Zennevia ad we downloaded, complete
	 * with any associated image and actions so you can
	 * feel comfortable displaying it in your own view.
	 */
	static public AdData requestAd(Context context, int textZoneId, int bannerZoneId){
		// Checked before any network call, so a missing manifest permission fails fast on the
		// calling thread.
		if(context.checkCallingOrSelfPermission("android.permission.INTERNET")==PackageManager.PERMISSION_DENIED){
			throw new IllegalStateException("Cannot request an ad without Internet permissions!  Open manifest.xml and just before the final </manifest> tag add:  <uses-permission android:name=\"android.permission.INTERNET\" />");
		}
		
		long start = System.currentTimeMillis();
		AdData ad=null;

		String s="";
		URL url;
		StringBuilder response=new StringBuilder();

		// Only positive ids select a request. For example, tz=0 with bz=-1 skips this exception
		// but reaches the logic-error branch below and returns null.
		if((bannerZoneId<0)&&(textZoneId<0)){
			// Neither text nor banner zone id is set correctly.  Error.
			throw new IllegalStateException("Zone IDs not set.  You need to set a text zone id, banner zone id, or both in your layout xml, with the attribute zennevia:textzoneid=\"xxxx\" or zennevia:bannerzoneid=\"xxxx\" (remember to define the namespace too.  See the documentation for details.)");
		}else{
			// Decide what type of ad to request based on what's been defined in the attrs.
			
			String requestSubUrl="";
			String requestParams="";
			
			// Both ids set: one multi-fetch call asking for one banner and one text ad.
			if((bannerZoneId>0)&&(textZoneId>0)){
				// Handle multi-fetch request (both banner and text in one call)
				requestSubUrl=BOTH_REQUEST_URL;
				requestParams = "?tz=" + textZoneId
					+ "&bz=" + bannerZoneId
					+ "&nb=1" // Set to allow 1 banner
					+ "&nt=1" // Set to allow 1 text ad
                	+ "&l="+getLanguageCountryString() 
                	+ "&v="+LIBRARY_VERSION;
			}else if(bannerZoneId>0){
				requestSubUrl=BANNER_REQUEST_URL;
				
		        requestParams="?z="+bannerZoneId
		        	+ "&l="+getLanguageCountryString() 
		        	+ "&v="+LIBRARY_VERSION;
			}else if(textZoneId>0){
				requestSubUrl=TEXT_REQUEST_URL;
				
				requestParams="?z="+textZoneId
					+ "&l="+getLanguageCountryString() 
					+ "&v="+LIBRARY_VERSION;
			}else{
				Log.e("Zennevia", "Logic error in requestAd.  Please report this to Zennevia along with what you were up to that made this happen.");
				return null;
			}
			
        	// For example, text zone 5 alone gives TEXT_REQUEST_URL + "?z=5&l=en-US&v=1.1".
        	String urlString=requestSubUrl+requestParams;
        	Log.d("Zennevia", "full request url: " + urlString); 
        	
        	try{
        		url=new URL(urlString);
        	}catch(MalformedURLException e){
        		Log.e("Zennevia", "Malformed URL exception on "+urlString);
        		return null;
        	}

			HttpURLConnection urlConnection=null;
			try{
				urlConnection=(HttpURLConnection) url.openConnection();
			}catch(IOException e){
				Log.e("Zennevia", "IOException opening connection to "+url+" (probably don't have an active/stable internet connection)");
				return null;
			}

			urlConnection.addRequestProperty("User-Agent", getUserAgent());
			
			// Connect and read each get 5000 ms, so a stalled server costs at most about 10 s per
			// request.
			urlConnection.setConnectTimeout(timeout);
	    	urlConnection.setReadTimeout(timeout);
	    	
			try{
				InputStream in = urlConnection.getInputStream();
				BufferedReader rd = new BufferedReader(new InputStreamReader(in));

				while ((s = rd.readLine()) != null) {
					Log.d("requestAd", s);
					// Lines are rejoined with "\n" because the constructor splits on it.
					response.append(s+"\n");
				}
				in.close();
			}catch(IOException e){
				Log.e("Zennevia", "IOException opening/writing/closing the input (reply from server) stream (probably don't have an active/stable internet connection)",e);
				return null;
			}finally{
				urlConnection.disconnect();
			}
		
			Log.d("Zennevia", "response: " + response);
			
			if((response!=null)&&(response.toString()!=null))
				ad=new AdData(context, response.toString());
			
        	Log.i("Zennevia", "Ad returned in "+(System.currentTimeMillis()-start)+"ms:  "+ad);
        	
			
	        
			// A null id or an id of "0" means the server had no ad, and callers get null.
			if((ad!=null)&&(ad.getAdId()!=null)&&(ad.getAdId().equals("0")==false)){
				return ad;
			}else{
				return null;
			}
		}
	} // requestAd()
	

	/**
	 * Builds the user agent sent with ad requests.
	 * 
	 * @return string - user agent
	 */
	static public String getUserAgent(){
		// Built once per process and cached. An empty release string becomes "1.0".
		if(userAgent==null){
			String s = Build.VERSION.RELEASE;
			if(s.length()==0) s="1.0";
			userAgent = new StringBuilder( 256 )
		    .append("Mozilla/5.0 (Linux; U; Android ")
		    .append(s)
		    .append("; ")
		    .append(getLanguageCountryString())
		    .append("; ")
		    .append(Build.MODEL)
		    .append(")").toString();
		}
		return userAgent;
    }
	
	
	/**
	 * The current locale's language and country
	 * formatted as lang-COUNTRY.
	 * @return string - locale info
	 */
	static private String getLanguageCountryString(){
		// Cached on first use, so later locale changes are not picked up. An empty country gives
		// "en-".
		if(languageCountryCode==null){
			Locale l = Locale.getDefault();
			if(l!=null){
				languageCountryCode=l.getLanguage() + "-" + l.getCountry();
			}else{
				languageCountryCode="";
			}
		}
		return languageCountryCode;
	}
}//class AdData
