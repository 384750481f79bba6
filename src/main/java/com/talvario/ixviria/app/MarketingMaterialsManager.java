package com.talvario.ixviria.app;

import android.content.Context;
import android.content.SharedPreferences;

import com.talvario.ixviria.types.MarketingMaterial;
import com.talvario.ixviria.types.MarketingMaterials;
import com.talvario.sdk.CLog;
import com.talvario.sdk.PassThruRequester;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Badge;
import com.talvario.sdk.util.GsonHelper;

import io.reactivex.schedulers.Schedulers;

import java.util.List;
import java.util.Map;

/**
 * The server's marketing texts (FAQ answers, share texts, treatment schedules) by key. The last
 * set fetched is kept as JSON in its own preferences, so texts resolve offline; a fetch replaces
 * it and is announced on the bus as a MarketingMaterials event.
 */
public class MarketingMaterialsManager {
    public static final String TAG = "MarketingMaterials";
    public static final String PREFS_NAME = "marketing_manager_prefs";
    public static final String PREF_MATERIALS_JSON = "com.talvario.ixviria.MARKETING_MATERIALS_JSON";
    public static final String PATH = "/mobile/v3/get_marketing_materials";

    private static MarketingMaterialsManager sInstance;

    private final Context mContext;
    private MarketingMaterials mMaterials;

    private MarketingMaterialsManager(Context context) {
        mContext = context;
    }

    public static synchronized MarketingMaterialsManager get(Context context) {
        Context appContext = context.getApplicationContext();
        if (sInstance == null || sInstance.mContext != appContext) {
            sInstance = new MarketingMaterialsManager(appContext);
        }
        return sInstance;
    }

    /**
     * The material stored under key, or null when no materials are known or the key is absent.
     */
    public synchronized MarketingMaterial resolve(String key) {
        if (mMaterials == null) {
            mMaterials = loadCached();
        }
        if (mMaterials == null || mMaterials.materials == null) {
            return null;
        }
        return mMaterials.materials.get(key);
    }

    /**
     * The page shown for a marketing target view: the material's html, else its text; null when
     * marketing has nothing under that key.
     */
    public String getTargetViewContent(String targetView) {
        MarketingMaterial material = resolve(targetView);
        if (material == null) {
            return null;
        }
        return material.html != null ? material.html : material.text;
    }

    /**
     * Fills a badge's texts from the material stored under its id: text_array holds title, text
     * and summary in that order, url the picture of the achieved badge. Parts the material lacks
     * keep the badge's own values. Returns the filled badge, or null when no material is stored
     * under its id.
     */
    public Badge fill(Badge badge) {
        if (badge == null || badge.id == null) {
            return null;
        }
        MarketingMaterial material = resolve(badge.id);
        if (material == null) {
            return null;
        }
        List<String> texts = material.text_array;
        if (texts != null) {
            if (texts.size() > 0 && texts.get(0) != null) {
                badge.title = texts.get(0);
            }
            if (texts.size() > 1 && texts.get(1) != null) {
                badge.text = texts.get(1);
            }
            if (texts.size() > 2 && texts.get(2) != null) {
                badge.summary = texts.get(2);
            }
        }
        if (material.url != null) {
            badge.achievedUrl = material.url;
        }
        return badge;
    }

    /**
     * Loads the stored materials off the main thread; when none are stored yet they are fetched.
     */
    public void setupOnBackgroundThread() {
        Schedulers.io().scheduleDirect(new Runnable() {
            @Override
            public void run() {
                MarketingMaterials cached = loadCached();
                synchronized (MarketingMaterialsManager.this) {
                    if (mMaterials == null) {
                        mMaterials = cached;
                    }
                }
                if (cached == null) {
                    fetchOnBackgroundThread();
                }
            }
        });
    }

    /**
     * Blocks until the server answers. A failed fetch keeps the stored materials.
     */
    public void fetchOnBackgroundThread() {
        try {
            String json = PassThruRequester.get(mContext).get(PATH, (Map<String, String>) null, null).blockingLast();
            MarketingMaterials fetched = GsonHelper.getGson().fromJson(json, MarketingMaterials.class);
            if (fetched == null || fetched.materials == null) {
                CLog.w(TAG, "fetch: no materials in the answer");
                return;
            }
            fetched.isSuccess = true;
            mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit()
                    .putString(PREF_MATERIALS_JSON, json).apply();
            synchronized (this) {
                mMaterials = fetched;
            }
            CLog.v(TAG, "fetched sequence " + fetched.sequence);
            BusProvider.getInstance().post(fetched);
        } catch (RuntimeException e) {
            CLog.e(TAG, "fetch failed", e);
        }
    }

    private MarketingMaterials loadCached() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        String json = prefs.getString(PREF_MATERIALS_JSON, null);
        if (json == null) {
            return null;
        }
        try {
            MarketingMaterials cached = GsonHelper.getGson().fromJson(json, MarketingMaterials.class);
            if (cached != null) {
                cached.setCached(true);
            }
            return cached;
        } catch (RuntimeException e) {
            CLog.e(TAG, "stored materials unreadable", e);
            return null;
        }
    }
}
