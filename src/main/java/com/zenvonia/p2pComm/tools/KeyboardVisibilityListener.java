/*
 * Watches the height of an activity's content view through a global layout listener and reports
 * changes through an optional callback. The first nonzero height is kept as the reference. A later
 * height equal to it is reported as not visible, and any other height as visible with the
 * shortfall as diff.
 */
package com.zenvonia.p2pComm.tools;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;

public class KeyboardVisibilityListener implements ViewTreeObserver.OnGlobalLayoutListener 
	{
		private View rootView;
		/**
		 * Reference height taken from the first measured layout; it is never updated afterwards.
		 */
		private int lastHeight;
		/**
		 * Height seen at the latest layout, used to detect a change.
		 */
		private int previousHeight;
		
		public KeyboardVisibilityListener(Activity contextObj)
		{
			// With no activity nothing is registered, so no callbacks ever arrive.
			if (contextObj == null)
			{
				Log.i("ListenerHandler", "contextObj is null");
				return;
			}
			rootView = findContentView(contextObj);
			if (rootView != null)
			{
				registerLayoutListener();
			}
		}
		
		private View findContentView(Activity contextObj)
		{
			return contextObj.findViewById(android.R.id.content);
		}
		
		private void registerLayoutListener() 
		{
			ViewTreeObserver vtObserver = rootView.getViewTreeObserver();
			vtObserver.addOnGlobalLayoutListener(this);
		}
		
		@Override
		public void onGlobalLayout() 
		{
			boolean visible = true;
			int diff = 0;
			int topHeight = rootView.getHeight();
			boolean sHeightChanged = false;
			if (topHeight == 0) // view has no height yet
				return ;
			// first layout: remember the initial height as the reference
			if (previousHeight == 0)
			{
				previousHeight = lastHeight = topHeight;
			}
			else if (previousHeight != topHeight)
			{ // height changed since the last layout
				sHeightChanged = true;
				previousHeight = topHeight;
			}
			if (sHeightChanged)
			{
				// With a reference of 1800, a shrink to 1000 reports visible with diff 800, and a
				// return to 1800 reports not visible with diff 0. A height above the reference
				// gives a negative diff. No callback fires on the first layout.
				if (lastHeight == topHeight)
					visible = false;
				else
					diff = lastHeight - topHeight;
				if (callback != null) 
					callback.onVisibilityChanged(visible, diff);
			}
		}
		
		public interface  VisibilityCallback 
		{
			public void onVisibilityChanged(boolean visible, int diff);
		}
		
		private VisibilityCallback callback;
		public void setCallback(VisibilityCallback callback)
		{
			this.callback = callback;
		}
	}
