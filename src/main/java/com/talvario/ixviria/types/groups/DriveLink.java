package com.talvario.ixviria.types.groups;

import com.talvario.ixviria.groups.GroupManager;
import com.talvario.ixviria.types.ResultSegment;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import io.reactivex.Observable;
import io.reactivex.Observer;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;
import io.reactivex.subjects.AsyncSubject;

import java.lang.reflect.Type;
import java.util.concurrent.Callable;

/**
 * One entry of the drives list (/api/v1/drives/): the links to a drive, which GroupManager then
 * fetches as a Drive.
 */
public class DriveLink implements SerializableToJSON {
    public static Type SERIALIZABLE_TYPE = new TypeToken<DriveLink>() {
    }.getType();
    public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<DriveLink>>() {
    }.getType();

    @SerializedName("_links")
    public Link links;

    /**
     * The fetched drive and the fetch in flight. Transient, so neither is part of the JSON.
     */
    private transient Drive mDrive;
    private transient AsyncSubject<Drive> mDriveRequest;

    public static class Link {
        @SerializedName("detail")
        public String detail;
        @SerializedName("self")
        public String self;
    }

    /**
     * The drive's URL, preferring the detail link over self as the other group types do. Null
     * when no links were received.
     */
    public String getLinkedDriveUrl() {
        return links != null ? (links.detail != null ? links.detail : links.self) : null;
    }

    public boolean driveAvailable() {
        return mDrive != null;
    }

    /**
     * Null until pullDriveData() has fetched the drive.
     */
    public Drive getDrive() {
        return mDrive;
    }

    /**
     * Starts fetching the linked drive on an io thread, unless it is already here or on its way.
     * A failed fetch is forgotten, so the next call tries again.
     */
    public synchronized void pullDriveData() {
        if (mDrive != null || mDriveRequest != null) {
            return;
        }
        // The subject keeps the one result (or error) for every observer that joins, late or not.
        final AsyncSubject<Drive> request = AsyncSubject.create();
        mDriveRequest = request;
        Observable.fromCallable(new Callable<Drive>() {
                    @Override
                    public Drive call() throws Exception {
                        return GroupManager.get().safeGetLinkedGroupObject(getLinkedDriveUrl(), Drive.SERIALIZABLE_TYPE);
                    }
                })
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .doOnNext(new Consumer<Drive>() {
                    @Override
                    public void accept(Drive drive) {
                        mDrive = drive;
                    }
                })
                .doOnError(new Consumer<Throwable>() {
                    @Override
                    public void accept(Throwable throwable) {
                        synchronized (DriveLink.this) {
                            if (mDriveRequest == request) {
                                mDriveRequest = null;
                            }
                        }
                    }
                })
                .subscribe(request);
    }

    /**
     * The observer gets the drive on the main thread: at once when it is already here, else when
     * the fetch started by pullDriveData() (started here if need be) delivers it, or its error.
     */
    public synchronized void onDriveAvailable(Observer<Drive> observer) {
        if (mDrive != null) {
            Observable.just(mDrive).subscribe(observer);
            return;
        }
        pullDriveData();
        mDriveRequest.subscribe(observer);
    }

    @Override
    public Type getSerializableType() {
        return SERIALIZABLE_TYPE;
    }

    @Override
    public Type getResultSegmentType() {
        return RESULTSEGMENT_TYPE;
    }

    @Override
    public String toJSONString() {
        return GsonHelper.getGson().toJson(this, this.getClass());
    }
}
