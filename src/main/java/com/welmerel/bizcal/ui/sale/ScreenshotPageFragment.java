/*
 * Shows one screenshot in an ImageView as a page of the sale dialog's pager. The drawable resource
 * id comes from the argument bundle under the key that ScreenshotPagerAdapter.getItem writes;
 * onCreate reads it and onCreateView displays it. When the sw_dp resource integer is at least 600,
 * the bitmap is enlarged by a quarter first.
 */
package com.welmerel.bizcal.ui.sale;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.dftsoft.fopz.app.R;

/**
 * Provides a fragment that shows a single (scaled) image that will be displayed
 * in a viewpager
 */
public class ScreenshotPageFragment extends Fragment {

    /**
     * Stays 0 when no arguments were set.
     */
    private int mDrawableResourceId;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Bundle bundle = getArguments();
        if (bundle != null) {
            // This key must match the one the adapter writes in getItem.
            mDrawableResourceId = bundle.getInt("intent.key.drawable.resource.id");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View contentView = inflater.inflate(R.layout.upgradedialog_screenshot_fragment, container, false);
        ImageView imgScreenshot = (ImageView) contentView.findViewById(R.id.screenshot_upgrade);

        int hackSwDp = getResources().getInteger(R.integer.sw_dp);
        if (hackSwDp >= 600) {
            //manual resize images for tablets
            if(getContext() != null) {
                Drawable drawable = ContextCompat.getDrawable(getContext(), mDrawableResourceId);
                if (drawable != null) {
                    // The cast expects the resource to load as a BitmapDrawable.
                    Bitmap bitmapOrg = ((BitmapDrawable) drawable).getBitmap();
                    // Scales both sides by 1.25 and truncates, e.g. 400x800 becomes 500x1000;
                    // createScaledBitmap is called with filtering on.
                    int width = (int) (bitmapOrg.getWidth() * (1.25));
                    int height = (int) (bitmapOrg.getHeight() * (1.25));
                    Bitmap bitmapTemp = Bitmap.createScaledBitmap(bitmapOrg, width, height, true);
                    imgScreenshot.setImageDrawable(new BitmapDrawable(getResources(), bitmapTemp));
                }
            }
        } else {
            // On other screens the resource is shown at its own size.
            imgScreenshot.setImageResource(mDrawableResourceId);
        }

        return contentView;
    }
}
