package com.obnelia.categorizer.AdaptersAndDisplay;

import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;

import com.obnelia.categorizer.AppDataObjects.AppObject;
import com.obnelia.categorizer.Utils.TextDrawable;
import com.obnelia.categorizer.Utils.Utils;

/**
 * Simple class used to represent the pattern being dragged in the expandable list view
 * 
 */

public class DragShadowBuilder extends View.DragShadowBuilder {

	/**
	 * Static, so it is shared by all builders: building a new one replaces the shadow that earlier
	 * builders and setNew use.
	 */
	private static Drawable mShadow;
	private static boolean mIsImage;

	public DragShadowBuilder(View view, AppObject pictureToDisplay, String stringToDisplay) {
		super(view);
		
		if (pictureToDisplay != null) {
			//Case: the user is in the process of moving the image of an app
			mIsImage = true;
			Drawable backgroundImage = Utils.getRawDrawableFromDeviceForActivity(getView().getContext(), 
					pictureToDisplay.getPackageName(), (String)pictureToDisplay.getActivityName(), pictureToDisplay.getAppIconResource());
			//Use the app's image as the shadow
			mShadow = new BitmapDrawable(Resources.getSystem(), ((BitmapDrawable)Utils.getSizedDrawableForImage(backgroundImage, 1.0f)).getBitmap());
		} else if (stringToDisplay != null) {
			//Case: the user is in the process of moving the name of a category
			mIsImage = false;
			//Find the proper size for our shadow based on the string we want to display
			TextDrawable textDrawable = new TextDrawable(stringToDisplay);
			mShadow = new BitmapDrawable(Resources.getSystem(), ((BitmapDrawable)Utils.getSizedDrawableForString(textDrawable, textDrawable.getTextDrawableWidth(), textDrawable.getTextDrawableHeight())).getBitmap());
		} else {
			//Should never get here
			mIsImage = false;
			mShadow = null;
		}
	}

	
	@Override
	public void onProvideShadowMetrics(Point size, Point touch) {
		int width, height;

		// The shadow is drawn at 1.5 times its intrinsic size. Example: 40x20 becomes 60x30.
		width = (int) ((mShadow.getIntrinsicWidth()*1.5));
		height = (int) ((mShadow.getIntrinsicHeight()*1.5));

		mShadow.setBounds(0, 0, width, height);

		size.set(width, height);

		if (mIsImage) {
			// The touch point lies below the shadow, so the shadow appears above the finger.
			// Example: an image 60 high gets y = 80; text 30 high gets y = 90.
			touch.set(width / 2, (int) (height + height / 3.0f));
		} else {
			touch.set(width / 2, height + height * 2);
		}
	}


	@Override
	public void onDrawShadow(Canvas canvas) {
		mShadow.draw(canvas);
	}
	
	public static void setNew() {
    	// Replaces any earlier filter on the current shared shadow; white under MULTIPLY leaves
    	// colours as drawn. Needs a builder to have been constructed first.
    	mShadow.setColorFilter(Color.WHITE, PorterDuff.Mode.MULTIPLY);
    }


}
