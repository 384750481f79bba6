package com.talvario.ixviria.adapters;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.talvario.ixviria.R;

import java.util.HashMap;
import java.util.Map;

/**
 * Scaled bitmaps of the vehicle icons, by a vehicle's icon id (an index into R.array.vehicle_icons;
 * an id outside it gets the first icon). Each icon is decoded and scaled once, then cached.
 */
public class VehicleImageAdapter {

    public final Context mContext;
    public final double mScale;
    public final Map<Integer, Bitmap> mCache = new HashMap<>();

    public VehicleImageAdapter(Context context, double scale) {
        mContext = context;
        mScale = scale;
    }

    public Bitmap getVehicleBitmap(int iconId) {
        Bitmap bitmap = mCache.get(iconId);
        if (bitmap != null) {
            return bitmap;
        }
        TypedArray icons = mContext.getResources().obtainTypedArray(R.array.vehicle_icons);
        int index = iconId >= 0 && iconId < icons.length() ? iconId : 0;
        int resId = icons.getResourceId(index, 0);
        icons.recycle();
        Bitmap full = BitmapFactory.decodeResource(mContext.getResources(), resId);
        int width = Math.max(1, (int) Math.round(full.getWidth() * mScale));
        int height = Math.max(1, (int) Math.round(full.getHeight() * mScale));
        bitmap = Bitmap.createScaledBitmap(full, width, height, true);
        mCache.put(iconId, bitmap);
        return bitmap;
    }
}
