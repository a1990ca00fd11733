package com.soldetro.myheartwillgoon;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

/**
 * @description: base class for interstitial helpers.
 */
public abstract class InterstitialHelperBase 
{
	/** Flag whether ad is enabled. */
	boolean enabled = true;
	
    private Runnable pendingAction;
    
    /** Optional hook, does nothing by default.
     */
	protected void onAdClosed(){}

	/** Get whether ad is ready.
	 */
	protected abstract boolean isAdReady();

	/** Get one of the AdState constants, which decides when the pending action is run.
	 */
	protected abstract int getAdState();

	/** Check whether ad may be shown in given context.
	 * 
	 * @param activity context Activity
	 * @return whether ad may be shown
	 */
	protected abstract boolean canShowAd(Activity activity);
	
	/** Load ad.
	 */
	protected abstract void loadAd();
	
	/** Show the interstitial ad.
	 * 
	 * @param activity context Activity
	 * @return whether an ad is to be shown
	 */
	protected abstract boolean showAdNow(Activity activity);
	
	/** Call to show the interstitial ad.
	 * The action is stored and run before showing, right after showing, or later from
	 * onAdShown()/onAdFailed(), depending on getAdState(). If no ad is shown it is run at once.
	 * @param activity instance of the context activity
	 * @param action action to run around the ad, may be null
	 * @return whether an ad is shown
	 */
	public final boolean showInterstitial(Activity activity, Runnable action)
	{
		// Replaces any action still pending from an earlier call, so that earlier action will then
		// never run.
		pendingAction = action;

        if(getAdState() == AdState.RUN_BEFORE_SHOW)
        {
			// The action is cleared once run, so the second run call below does nothing in this
			// pass.
			runPendingAction();
			AdStateNotifier.notifyChanged();
        }

		boolean shown = showAdNow( activity );
		// With no ad shown, no shown or failed callback follows, so the action runs here whatever
		// the state.
		if( !shown || getAdState() == AdState.RUN_AFTER_SHOW )
		{
			runPendingAction();
			AdStateNotifier.notifyChanged();
		}
		// value should tell whether ad is shown or not
		return shown;
	}

	protected final void onAdShown()
	{
		// RUN_ON_SHOWN_OR_FAILED runs on whichever callback comes first; the other finds the
		// action already cleared.
		if( getAdState() == AdState.RUN_ON_SHOWN || getAdState()== AdState.RUN_ON_SHOWN_OR_FAILED )
		{
			runPendingAction();
		}
		AdStateNotifier.notifyChanged();
	}

	protected final void onAdFailed()
	{
		if( getAdState() == AdState.RUN_ON_SHOWN_OR_FAILED )
		{
			runPendingAction();
		}
		AdStateNotifier.notifyChanged();
	}
	    
    private void runPendingAction()
    {
    	// Cleared only after run returns, so a later callback has nothing to repeat.
    	if(pendingAction!=null)
    	{
    		pendingAction.run();
    		pendingAction = null;
    	}	
    }

	// registers the receiver for audio service state changes once
	static void registerStateReceiver(Context context)
	{
		// Repeat calls are ignored until unregisterStateReceiver clears the field.
		if(stateReceiver==null)
		{
			IntentFilter intentFilter = new IntentFilter("com.soldetro.myheartwillgoon.broadcast.STATE_CHANGED");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			stateReceiver = new AudioServiceReceiver();
			context.registerReceiver(stateReceiver, intentFilter);
		}
	}

	private static AudioServiceReceiver stateReceiver;

	static void unregisterStateReceiver(Context context)
	{
		if(stateReceiver!=null)
		{
			try 
			{
				// Throws IllegalArgumentException if the receiver is not registered with this
				// context; the field is still cleared so registering can start afresh.
				context.unregisterReceiver(stateReceiver);
			} catch (IllegalArgumentException exc)
			{
				exc.printStackTrace();
			}
			stateReceiver = null;
		}
	}
	
	
	// set while waiting for the audio service to report a pause
	static boolean awaitingPause;
	// item reported with the awaited pause
	static AudioItem pausedItem;
	static boolean wasPlaying;
	static Context appContext;
	  	
  	public static class AudioServiceReceiver extends BroadcastReceiver
     {
 		@Override
 		public void onReceive(Context context, Intent intent) 
 		{
 			if(intent!=null && "com.soldetro.myheartwillgoon.broadcast.STATE_CHANGED".equals(intent.getAction()))
 			{
				String stateName = intent.getStringExtra("com.soldetro.myheartwillgoon.extra.STATE");
				switch(AudioService.PlaybackState.valueOf(stateName))
				{
				case Paused:
					// Only the first pause after the flag is set is recorded; later ones are
					// ignored.
					if(awaitingPause)
					{
						pausedItem = intent.getParcelableExtra("com.soldetro.myheartwillgoon.extra.CURRENT_ITEM");
						awaitingPause = false;
					}
					break;
				default:
					break;
				}
 			}
 		}
     };
    
}
