package com.zennevia;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.CornerPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Displays an ad.  The ad displays as
 * an image or just some text, depending
 * on the ad's available content.
 *
 */
public class AdView extends View {
	/**
	 * In seconds. refreshInterval itself is stored in milliseconds.
	 */
	final int MIN_SECONDS_BETWEEN_AD_REQUESTS = 10;
	
	private static final int HEIGHT = 48; /* ads are always 48 pixels tall */
	public static final int DEFAULT_TEXT_COLOR = Color.WHITE;
	public static final int DEFAULT_BACKGROUND_COLOR = Color.BLACK;
	private static final int HIGHLIGHT_COLOR = 0xFFFFB400;
	private static final int HIGHLIGHT_TEXT_COLOR = 0xFF000000;
	private static final int FOCUS_COLOR = 0xFFEE7F27;
	private static final Typeface AD_FONT = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);
	private static final float AD_FONT_SIZE = 13;
	private static final float FOCUS_WIDTH = 3;
	private static final float FOCUS_CORNER_ROUNDING = 4;
	
	// Reuse these paint objects instead of recreating for every fill.
	private Paint textPaint;
	private Paint backgroundPaint;
	private Paint borderPaint;
	
	// Used to draw the background and stroked borders
	Rect adRect;
	RectF adRectF;
	Path borderPath;
	Float textHeight;
	
	private AdData ad;
	private boolean requestingFreshAd = false;

	private int backgroundColor;
	private int textColor;
	
	private int refreshInterval=0;
	private Timer refreshTimer;
	
	private int textZoneId=-1;
	private int bannerZoneId=-1;

	public AdView(Context context) {
		this(context, null, 0);
	}

	public AdView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public AdView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		int backgroundColor = DEFAULT_BACKGROUND_COLOR;
		int textColor = DEFAULT_TEXT_COLOR;
		
		String namespace="http://schemas.android.com/apk/res/"+context.getPackageName();
		if (attrs != null) {
			textColor = attrs.getAttributeUnsignedIntValue(namespace, "text_color", DEFAULT_TEXT_COLOR);
			backgroundColor = attrs.getAttributeUnsignedIntValue(namespace, "background_color", DEFAULT_BACKGROUND_COLOR);
			setRefreshInterval(attrs.getAttributeIntValue(namespace, "refresh_interval", 0));
			
			textZoneId = attrs.getAttributeIntValue(namespace, "textzoneid", -1);
			bannerZoneId = attrs.getAttributeIntValue(namespace, "bannerzoneid", -1);
		}

		setTextColor(textColor);
		setBackgroundColor(backgroundColor);

		// A bunch of paint defaults
		textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setTypeface(AD_FONT);
		textPaint.setTextSize(AD_FONT_SIZE);
		
		backgroundPaint = new Paint();

		borderPaint = new Paint();
		borderPaint.setStyle(Paint.Style.STROKE);
		borderPaint.setStrokeWidth(FOCUS_WIDTH);
		borderPaint.setPathEffect(new CornerPathEffect(FOCUS_CORNER_ROUNDING));
		borderPaint.setAntiAlias(true);

		// Reused in onDraw so they aren't created on every draw
		borderPath = new Path();
		adRect = new Rect();
		adRectF = new RectF();

		// Find out how tall a line of text is so we can center 
		// text vertically on the canvas later on.
		Paint.FontMetrics fontMetrics = textPaint.getFontMetrics();
		textHeight = (fontMetrics.bottom - fontMetrics.top);
		
		setOnClickListener(new OnClickListener(){
			// So we can respond when someone taps on the ad, and so the
			// gesture isn't passed down to the base view that's covered
			// up by this ad.
			public void onClick(View view){
				Log.d("Zennevia", "ad tapped");
				tapped();
			}
		});
		
		// The -1 defaults mean unset. A request only starts here if the layout gave at least one
		// zone id.
		if((textZoneId==-1)&&(bannerZoneId==-1))
			Log.d("Zennevia", "Created an AdView with neither a text zone id nor banner zone id.  This AdView won't grab ads until you set it - either in a layout xml file (zennevia:textzoneid= and zennevia:bannerzoneid=) or with AdView's setTextZoneId() and setBannerZoneId() methods.  After you set at least one of those, you'll need to call requestFreshAd()");
		else
			requestFreshAd();
	}// constructor


	/**
	 * Taps with no ad do nothing. Failures to start the viewer, such as no matching activity, are
	 * logged instead of crashing.
	 */
	private void tapped(){
		if(ad!=null){
			Log.i("Zennevia", "Ad clicked.  Telling browser to go to "+ad.getClickURL());
			if(ad.getClickURL()!=null){
				try{
					getContext().startActivity(
							new Intent("android.intent.action.VIEW", 
							Uri.parse(ad.getClickURL())));
				}catch(Exception e){
					Log.e("Zennevia", "Couldn't get browser to open "+ad.getClickURL(), e);
				}
			}
			// Clears the pressed state so onDraw stops using the highlight colors.
			setPressed(false);
		}
	}

	/**
	 * Fires off a separate thread to get a fresh
	 * ad.  No need to make a new thread yourself.
	 *
	 */
	public synchronized void requestFreshAd(){
		// Don't duplicate a request if we're already making one.
		if(requestingFreshAd){
			Log.d("Zennevia", "Ignoring requestFreshAd() because we're already trying to get a new ad.");
		}else{
			// The flag is set under the lock and cleared by the worker on every path, including
			// when requestAd throws or returns null.
			requestingFreshAd=true;
			Thread getNewAd = new Thread(){
				public void run(){
					AdData newAd = null;
					try{
						newAd = AdData.requestAd(getContext(), textZoneId, bannerZoneId);
					}catch(RuntimeException e){
						Log.e("Zennevia", "Couldn't get a fresh ad", e);
					}
	
					if(newAd!=null){
						// The ad is swapped under the same lock the flag uses. View state changes
						// are posted because they must run on the UI thread.
						synchronized(AdView.this){
							ad=newAd;
	
							setVisibility(getVisibility());
							
							post(new Runnable(){
								public void run(){
									setClickable(ad!=null);
									setFocusable(ad!=null);
									
									invalidate();
								}
							});
							
							requestingFreshAd=false;
						}
					}else{
						requestingFreshAd=false;
					}
				}
			};
			getNewAd.start();
		}
	}

	/**
	 * Only one timer exists at a time. The value serves as both initial delay and period in ms.
	 * The timer thread calls requestFreshAd, whose flag drops overlapping requests.
	 */
	private synchronized void startRefreshTimer(){
		if((refreshInterval>0)&&(refreshTimer==null)){
			refreshTimer=new Timer();
			refreshTimer.schedule(new TimerTask(){
				public void run(){
					Log.d("Zennevia", "Requesting a fresh oneTimeAd because a request interval passed ("+refreshInterval/1000+" seconds).");
					requestFreshAd();
				};
			}, refreshInterval, refreshInterval);
		}
	}
	
	/**
	 * The timer is nulled after cancel because a cancelled Timer can't be rescheduled, and
	 * startRefreshTimer only creates one when this is null.
	 */
	private synchronized void stopRefreshTimer(){
		if(refreshTimer!=null){
			refreshTimer.cancel();
			refreshTimer=null;
		}
	}
	
	public int getRefreshInterval(){
		return refreshInterval/1000;
	}
	
	/**
	 * A value of 0 or less turns refresh off, 1 to 9 throws, and 10 or more is stored as ms (30
	 * becomes 30000). The timer is restarted so the new period applies at once.
	 */
	public void setRefreshInterval(int refreshInterval){
		if(refreshInterval<=0){
			refreshInterval=0;
		}else if(refreshInterval<MIN_SECONDS_BETWEEN_AD_REQUESTS)
			throw new IllegalStateException("AdView.setRefreshInterval("+refreshInterval+") seconds must be >= "+MIN_SECONDS_BETWEEN_AD_REQUESTS);
			
		this.refreshInterval=refreshInterval*1000;
		if(refreshInterval!=0){
			Log.i("Zennevia", "Requesting fresh ads every "+refreshInterval+" seconds.");
			
			stopRefreshTimer();
			startRefreshTimer();
		}else{
			stopRefreshTimer();
		}
	}
	
	/**
	 * Refreshing pauses while the window is in the background and resumes when focus returns.
	 */
	public void onWindowFocusChanged(boolean hasWindowFocus){
		if (hasWindowFocus){
			startRefreshTimer();
		}else{
			stopRefreshTimer();
		}
	}

	/* setTextColor - A public function that will allow people to set the text color
	 * programmatically from inside the app.
	 */
	public void setTextColor(int color) {
		// Alpha is forced to opaque, so 0x00FF0000 becomes 0xFFFF0000.
		this.textColor = 0xFF000000 | color; // Set alpha for full opacity

		invalidate();
	}

	public int getTextColor() {
		return textColor;
	}

	/* setBackgroundColor - A public function that will allow people to set the
	 * background color programmatically from inside the app.
	 */
	public void setBackgroundColor(int color) {
		this.backgroundColor = 0xFF000000 | color; // Set alpha for full opacity

		invalidate();
	}

	public int getBackgroundColor() {
		return backgroundColor;
	}

	public boolean hasAd() {
		if (this.ad != null) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Sets this adview's text ad zone id programmatically.
	 * For example, if you didn't have an zennevia:textzoneid XML
	 * attribute from when you first constructed the ad view
	 * in your xml file.
	 * 
	 * @param textZoneId - the text ad zone id
	 */
	public void setTextZoneId(int textZoneId){
		this.textZoneId=textZoneId;
	}
	
	/**
	 * Sets this adview's banner ad zone id programmatically.
	 * For example, if you didn't have an zennevia:bannerzoneid XML
	 * attribute from when you first constructed the ad view
	 * in your xml file.
	 * 
	 * @param bannerZoneId - the banner ad zone id
	 */
	public void setBannerZoneId(int bannerZoneId){
		this.bannerZoneId=bannerZoneId;
	}
	
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		final int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = measureHeight(heightMeasureSpec);
		setMeasuredDimension(width, height);
	}


	/**
	 * Anything but exactly HEIGHT collapses the view. For example, EXACTLY 60 gives 0, AT_MOST 30
	 * gives 0, and UNSPECIFIED gives 48.
	 */
	private static int measureHeight(int measureSpec) {
		int result = 0;
		int specMode = MeasureSpec.getMode(measureSpec);
		int specSize = MeasureSpec.getSize(measureSpec);

		if (specMode == MeasureSpec.EXACTLY) {
			// We were told how big to be
			result = specSize;
		} else {
			// Use the desired height
			result = HEIGHT;

			if (specMode == MeasureSpec.AT_MOST) {
				// Respect AT_MOST value if that was what is called for by measureSpec
				result = Math.min(result, specSize);
			}
		}

		// However, only show an ad if we can give it
		// enough room to show.
		if(result!=HEIGHT){
			Log.w("Zennevia", "Can't show ad because the container's is currently "+result+" pixels tall but it must be "+HEIGHT+" tall to display.");
			result=0;
		}

		return result;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		if (ad != null) {
			
			if(ad.getBitmap()!=null){
				// The ad has a valid bitmap.  We'll have
				// to figure out how it should be sized on the screen.
				
				// Find out how big the phone screen is so we
				// can shrink this image to make it fit.
				WindowManager w = (WindowManager) this.getContext().getSystemService(Context.WINDOW_SERVICE); 
				Display d = w.getDefaultDisplay(); 
				int screenWidth=d.getWidth();
				Bitmap bmp=this.ad.getBitmap();
				
				int bmpWidth=bmp.getWidth();
				int bmpHeight=bmp.getHeight();
				
				// Only a bitmap wider than the screen is scaled. With a 320 px screen and a 480x72
				// bitmap, scale is 0.667 and the drawn size is 320x48.
				double scale = (double)screenWidth/bmpWidth;
				if(scale<1.0){
					bmpWidth=d.getWidth();
					bmpHeight=(int) (bmpHeight*scale);
				}
				
				int l = (screenWidth-bmpWidth)/2; // left x
				int r = l+bmpWidth; // right x
				
				// Centers within 50 px. A 48 px tall bitmap gives t=1 and b=49.
				int t = (50-bmpHeight)/2; // top y
				int b = t+bmpHeight; // bottom y
					
				canvas.drawBitmap(ad.getBitmap(), null, new Rect(l, t, r, b), /* paint */ null);
				
			}else if(ad.getCopy()!=null){
				int w=getWidth();
				int h=getHeight();
	
				// Set up the rectangles we'll use for various drawings.
				adRect.set(0, 0, w, h);
				adRectF.set(0, 0, w, h);
	
				// Set up the colors we'll use for the paints.
				if (isPressed()) {
					backgroundPaint.setColor(HIGHLIGHT_COLOR);
					textPaint.setColor(HIGHLIGHT_TEXT_COLOR);
				} else {
					backgroundPaint.setColor(backgroundColor);
					textPaint.setColor(textColor);
				}
				// The unfocused border uses the default white, not the configured text color.
				borderPaint.setColor(hasFocus() ? FOCUS_COLOR : DEFAULT_TEXT_COLOR);
	
				// Paint the background
				canvas.drawRect(adRect, backgroundPaint);
				borderPath.reset();
				borderPath.addRoundRect(adRectF, FOCUS_CORNER_ROUNDING, FOCUS_CORNER_ROUNDING, Path.Direction.CW);
				canvas.drawPath(borderPath, borderPaint);
	
				// Paint the ad text
				String text=this.ad.getCopy();
				
				// Center the text
				float left=0;
				// This is the baseline. With h=48 and textHeight 15 it sits at 28.5.
				float bottom=(h-6+textHeight)/2;
				
				char[] textAsCharArray=null;
				try{
					textAsCharArray=text.toCharArray();
				}catch(NullPointerException npe){
					npe.printStackTrace();
					Log.d("Zennevia", "text length:"+text.length());
				}
				
				// When the text is wider than the view, left goes negative and both ends are
				// clipped.
				left = (w - textPaint.measureText(textAsCharArray, 0, textAsCharArray.length)) / 2;
				
				canvas.drawText(text, left, bottom, textPaint);
			}
		}
	}
	
}
