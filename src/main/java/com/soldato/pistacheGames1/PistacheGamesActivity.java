/*
 * Hosts a native game in a NativeActivity and connects it to ads and in-app billing. The
 * PistacheGames library supplies keys through getStringFromJNI and is told the premium price and
 * purchase state through the set…JNI methods. onCreate builds one AdView sized from the screen
 * diagonal, and showAdPopup shows it in a timed popup unless getPurchaseFlagJNI reports a
 * purchase. Billing starts only when initializeAds is called, and the purchase, query and
 * activity-result paths return early until setup has succeeded and set bIsBillingSupported.
 */
package com.soldato.pistacheGames1;

import android.app.NativeActivity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.soldato.ScreenStateReceiver;
import com.soldato.util.IabHelper;
import com.soldato.util.IabResult;
import com.soldato.util.Inventory;
import com.soldato.util.Purchase;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;

import java.util.ArrayList;
import java.util.List;

public class PistacheGamesActivity extends NativeActivity {
	
	private ScreenStateReceiver mReceiver;
	
	static {
        // A load failure is only printed, so any later call to one of the native methods below
        // throws UnsatisfiedLinkError.
        try {
        	System.loadLibrary("PistacheGames");
        }
        catch (UnsatisfiedLinkError e) {
            System.err.println(
                "Native code library failed to load.\n" + e);
        }
    }
	
	/**
	 * setSkuPriceJNI receives the premium price already converted from micros, and every call here
	 * passes 0 as the first argument.
	 */
	public native void setPurchaseFlagJNI(boolean freePurchased);
	public native void setSkuPriceJNI(int freePrice, float premiumPrice, String premiumCurrencyCode);
	public native boolean getPurchaseFlagJNI();
	public native String getStringFromJNI(int s);
	
	/**
	 * onCreate replaces this with a size chosen from the screen diagonal, and showAdPopup uses it
	 * for both the ad view and the popup bounds.
	 */
	AdSize adSize = AdSize.SMART_BANNER;
	AdView adView = null;
	String adMobKey = null;
	Handler  handler = null;
	/**
	 * handler and hideAdTask are both set while a popup is showing and its timed hide is pending,
	 * and the hide task clears handler again.
	 */
	Runnable hideAdTask = null;
	static final String TAG = "PistacheGames";
	static final String ITEM_SKU = "com.soldato.pistachegames1.premium";
	/**
	 * True from the moment a popup is being shown until its hide task runs, and reset when a
	 * purchase suppresses ads.
	 */
	boolean adsinited = false;
	boolean mIsPremium=false;
	/**
	 * Set only by a successful billing setup and never cleared.
	 */
	boolean bIsBillingSupported=false;
	
	IabHelper mHelper = null;
	
	@Override
	public void onConfigurationChanged(Configuration newConfig) {
	    super.onConfigurationChanged(newConfig);
	    // Other orientation values leave the fullscreen flag as it was.
	    if (newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
	    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    } else if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
	    	getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
	    }
	}

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	// The flags are added before super.onCreate so the native window starts fullscreen with
    	// the screen kept on.
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    	getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        super.onCreate(savedInstanceState);
        
        IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        filter.addAction(Intent.ACTION_SCREEN_OFF);
        mReceiver = new ScreenStateReceiver();
        // Paired with the unregisterReceiver call at the end of onDestroy.
        registerReceiver(mReceiver, filter);

        mHelper = null;
        // Index 2 is kept as the key for IabHelper, index 0 initializes MobileAds and index 1
        // becomes the ad unit id.
        adMobKey = getStringFromJNI(2);
        MobileAds.initialize(this,getStringFromJNI(0));
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        
        // compute the screen size
        double x = Math.pow(metrics.widthPixels/(metrics.density*DisplayMetrics.DENSITY_DEFAULT), 2);
        // The pixel count divided by density times 160 gives inches, so 1080x1920 at density 3
        // gives 2.25 and 4.0, for a diagonal of about 4.59.
        double y = Math.pow(metrics.heightPixels/(metrics.density*DisplayMetrics.DENSITY_DEFAULT), 2);
        double screenSize = Math.sqrt(x+y);
       
        // The 4.59 phone gets BANNER, while a 1600x2560 screen at density 2 (a diagonal of about
        // 9.43) gets LEADERBOARD.
        if (screenSize > 8.0) {
        	adSize = AdSize.LEADERBOARD;
        } else if (screenSize > 6 ){
        	adSize = AdSize.MEDIUM_RECTANGLE;
        } else {
        	adSize = AdSize.BANNER;
        }
        
        adView = new AdView(this);
        // The ad is requested now but stays disabled and unattached until showAdPopup places it in
        // a popup.
        adView.setEnabled(false);
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.setAdSize(adSize);
        adView.setAdUnitId(getStringFromJNI(1));
        adView.loadAd(adRequest);
    }
    
    public void initializeAds(boolean isPremium) {
    	mIsPremium = isPremium; 
    	// Setup runs once per helper, so later calls only update mIsPremium.
    	if (mHelper==null) {
		    mHelper = new IabHelper(this, adMobKey);
		    mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
		        public void onIabSetupFinished(IabResult result) 
		        {
		            if (!result.isSuccess()) {
		                System.out.println( "In-app Billing setup failed: " + result);
		            } else {
		            	bIsBillingSupported = true;
		                // IAB is set up
		            	if (mHelper!=null) {
		            		System.out.println( "In-app Billing is set up OK");
		            		mHelper.enableDebugLogging(true, TAG);
		            	}
		            }
		            // After a failed setup this call returns at once, because bIsBillingSupported
		            // is still false.
		            if (!mIsPremium)
		            	queryPurchaseInternal();
		        }
		    });
    	}
    }
    
    IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener
    = new IabHelper.OnIabPurchaseFinishedListener() {
        public void onIabPurchaseFinished(IabResult result, 
                Purchase purchase) {
    		if (!bIsBillingSupported)
    			return;
        	
            if (result.isFailure()) {
            	System.out.println("PistacheGames onIabPurchaseFinished Error");
                return;
            }      
            else if (purchase.getSku().equals(ITEM_SKU)) {
               	mIsPremium=true;
               	// With mIsPremium now true, queryPurchase only passes true to the native flag and
               	// does not query again.
               	queryPurchase();
            }
        }
    };
    
    IabHelper.QueryInventoryFinishedListener mReceivedInventoryListener
    = new IabHelper.QueryInventoryFinishedListener() {
       public void onQueryInventoryFinished(IabResult result, 
                    Inventory inventory) {
    	   
    		// A null inventory is ignored before the failure check, so native state stays
    		// unchanged.
    		if (!bIsBillingSupported || inventory==null)
    			return;
    	   
    	   
            if (result.isFailure()) {
            	System.out.println("PistacheGames onQueryInventoryFinished Error");
            } else {
                  String currencyCode = inventory.getSkuDetails(ITEM_SKU).getPriceCurrencyCode();
                  // Micros are divided by one million, so 1990000 becomes 1.99.
                  float pricePremium = inventory.getSkuDetails(ITEM_SKU).getPriceAmountMicros()/1000000.0f;
                  
                  setSkuPriceJNI(0,pricePremium, currencyCode);
                  // Overwrites any value passed to initializeAds with what the store reports.
                  mIsPremium = inventory.hasPurchase(ITEM_SKU);
                  setPurchaseFlagJNI(mIsPremium);
            }
       }
   };
   
   public void openPurchase()
   {
	   if (!bIsBillingSupported)
		   return;
	   
	   try {
		   	if (mHelper!=null) {
		   		// If another operation is still reported as running, the launch throws and is only
		   		// logged.
		   		mHelper.flagEndAsync();
		   		mHelper.launchPurchaseFlow(this, ITEM_SKU, 10001, 
                		mPurchaseFinishedListener, "mypurchasetoken");
		   	}
	   } catch (IabHelper.IabAsyncInProgressException e) {
		   System.out.println("Error launching purchase flow. Another async operation in progress.");
	   }
   }
   
   public void queryPurchase()
   {
	   // A premium flag already known is forwarded directly, and no store query is made.
	   if (mIsPremium) {
		   setPurchaseFlagJNI(true);
	   }
	   else
		   queryPurchaseInternal();
   }
   
   private void queryPurchaseInternal()
   {
	   
	   if (!bIsBillingSupported || mHelper==null)
		   return;
	   
	   // Runs the query on the UI thread and passes the one-SKU list for both list arguments.
	   runOnUiThread(new Runnable() {
			@Override  public void run() {
				try {
					List<String> additionalSkuList = new ArrayList<String>();
					additionalSkuList.add(ITEM_SKU);
					
					if (mHelper!=null)
						mHelper.queryInventoryAsync(true, additionalSkuList, additionalSkuList,
					                mReceivedInventoryListener);
				} catch (IabHelper.IabAsyncInProgressException e) {
					System.out.println("PistacheGames Error launching purchase flow. Another async operation in progress.");
				}
			}
		});
   }
   
   IabHelper.OnConsumeFinishedListener mConsumeFinishedListener =
           new IabHelper.OnConsumeFinishedListener() {
       public void onConsumeFinished(Purchase purchase, IabResult result) {

           if (result.isSuccess()) {
               System.out.println("PistacheGames onConsumeFinished");
           }
           else {
               System.out.println("PistacheGames onConsumeFinished Error");
           }
       }
   };
   
   
   @Override
   protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (!bIsBillingSupported)
			return;
	   
       // A null helper, or a result the helper handled, stops here, and only unhandled results
       // reach super.
       if (mHelper==null || mHelper.handleActivityResult(requestCode, resultCode, data)) {
           return;
       }
       else {
           super.onActivityResult(requestCode, resultCode, data);
       }
   }
    
    /**
     * synchronized serializes the checks below, but the popup itself is built later on the UI
     * thread.
     */
    public synchronized void showAdPopup(String admobid, int side, int delayTime,boolean adonly)
    {
    	// With adonly set, a call made while a popup is up is ignored, and otherwise the current
    	// popup is replaced.
    	if (adonly && adsinited) 
    		return;
        // A purchase reported by native code suppresses the ad and clears adsinited.
        if (getPurchaseFlagJNI() || adView==null) {
        	adsinited = false;
        	return;
        }
    	
    	final int _width = adSize.getWidthInPixels(this);
    	final int _height = adSize.getHeightInPixels(this); 

    	Runnable showAdTask = new Runnable() {
    		@Override
    		public void run() {
    			adsinited = true;
    			// Dismisses any earlier popup and cancels its pending hide before a new one is
    			// built.
    			if (handler != null && hideAdTask!=null) {
    				hideAdTask.run();
    				adsinited = true;
    			}
    			final PopupWindow popUp = new PopupWindow(PistacheGamesActivity.this);
    			final LinearLayout layout = new LinearLayout(PistacheGamesActivity.this);
    			final LinearLayout mainLayout = new LinearLayout(PistacheGamesActivity.this);
    			layout.setOrientation(LinearLayout.VERTICAL); 
    			ViewGroup.MarginLayoutParams params = new ViewGroup.MarginLayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
    			params.setMargins(0, 0, 0, 0);
  
    			if (adView!=null) {
    	    	   // The single AdView is reused, so it must be detached from the previous popup's
    	    	   // layout before it is added again.
    	    	   ViewGroup viewContainer = (ViewGroup)adView.getParent();
    	           if (viewContainer != null){
    	        	   viewContainer.removeView(adView);
    	           }
    	    	   layout.addView(adView, new ViewGroup.LayoutParams(_width, _height));
    	    	   adView.setEnabled(true);
    	    	
    	    	if (popUp!=null && mainLayout!=null) {
    	    	      popUp.setClippingEnabled(true);
        	     	  popUp.setWidth(_width);
        	     	  popUp.setHeight(_height);
        	          
        	      	  popUp.setContentView(layout);
        	      	  // The activity content is replaced by an empty layout that serves only as
        	      	  // the popup anchor.
        	      	  setContentView(mainLayout,params);
                      // side 0 shows the popup at the top and 1 at the bottom, while any other
                      // value shows nothing but still schedules the hide.
                      if (side==0)
                  		popUp.showAtLocation(mainLayout, Gravity.TOP,0,0);
        	      	  else if (side==1)
        	      		popUp.showAtLocation(mainLayout, Gravity.BOTTOM,0,0);
        	      	  popUp.update();
    	    	  }
    	    	
    	    	hideAdTask = new Runnable() {
    				public void run() {
                      	if (adView!=null) {
                      		adView.setEnabled(false);
        	    	   		layout.removeView(adView);
                      	}
    					if (handler!=null) {
    						// Clearing handler marks that no hide is pending, which showAdPopup
    						// and onDestroy check.
    						handler.removeCallbacks(hideAdTask);
    						handler=null;
    					}
    					if (popUp!=null)
    						popUp.dismiss();
    					adsinited = false;
    				}
    			};
    			
    				handler = new Handler();
    				// delayTime is in milliseconds, since the task is posted with postDelayed.
    				handler.postDelayed(hideAdTask, delayTime);
    			}
    		}
    	};
    	runOnUiThread(showAdTask);
    }
   
   public void openPlayStore(String packageName) 
   {
	   try {
		    // If no app handles the market: URI, the catch opens the same listing as a web URL.
		    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id="+packageName));
		    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		    
		    startActivity(intent);
	   } catch (ActivityNotFoundException anfe) {
			  Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id="+packageName));
			  intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			  
			  startActivity(intent);
	   }
   }

    @Override
    public void onResume() {
      super.onResume();
      if (adView != null) {
        adView.resume();
      }
    }

    @Override
    public void onDestroy() {
    	if (handler != null) {
    		// A non-null handler means a popup is still showing, so it is dismissed before the ad
    		// view is destroyed.
    		hideAdTask.run();
        }
    	if (adView != null) {
    		adView.destroy();
    		adView=null;
        }
    	if (mHelper != null) {
            mHelper.disposeWhenFinished();
            mHelper = null;
        }
      super.onDestroy();
      // Unregistered after super.onDestroy, matching the registration in onCreate.
      if (mReceiver!=null)
    	  unregisterReceiver(mReceiver);
    }
}
