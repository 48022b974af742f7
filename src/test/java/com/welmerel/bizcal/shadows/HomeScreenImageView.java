package com.welmerel.bizcal.shadows;

import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;
import android.widget.ImageView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowView;

import java.io.IOException;
import java.io.InputStream;

/**
 * The home screen's part in an image a widget hands over as a URI: it opens the URI through the
 * ContentResolver, so the app's provider serves the file, and decodes it with BitmapFactory, which
 * Robolectric's legacy graphics can do (they decode no image from a URI themselves). Registered for
 * the launcher and the tests in src/test/resources/robolectric.properties.
 */
@Implements(ImageView.class)
public class HomeScreenImageView extends ShadowView {

    @RealObject
    private ImageView realImageView;

    @Implementation
    protected void setImageURI(Uri uri) {
        if (uri == null) {
            realImageView.setImageDrawable(null);
            return;
        }
        try (InputStream in = realImageView.getContext().getContentResolver().openInputStream(uri)) {
            realImageView.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (IOException | SecurityException e) {
            Log.w("ImageView", "Unable to open content: " + uri, e);
            realImageView.setImageDrawable(null);
        }
    }
}
