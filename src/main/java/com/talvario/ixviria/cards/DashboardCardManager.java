/*
 * Base class for dashboard cards. Each card holds one inflated view and tracks whether it is in
 * the dashboard, enabled and resumed. onActivityCreated must come first: it collects the
 * dashboard, model, activity, inflater and marketing manager and then builds the view through
 * createView. show, hide and setEnable act on that view. Pause and resume unregister and register
 * the card on the event bus, so subclass subscribers only get events while the dashboard is
 * resumed.
 */
package com.talvario.ixviria.cards;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.talvario.ixviria.app.DashboardFragment;
import com.talvario.ixviria.app.DwApp;
import com.talvario.ixviria.app.MarketingMaterialsManager;
import com.talvario.sdk.Model;
import com.talvario.sdk.bus.BusProvider;
import com.talvario.sdk.types.Delay;

public abstract class DashboardCardManager {
    public int mTopLayoutResourceId = 0;

    public View mCardView;
    public DwApp mActivity;
    public Model mModel;
    public boolean mIsInDashboard = false; // Is this card present in the dashboard layout
    public DashboardFragment mDashboard;
    public LayoutInflater mInflater;
    public MarketingMaterialsManager mMarketing;
    public ViewGroup mParentlayout;

    /**
     * Refreshed from the dashboard on each resume; Delay.OK until then.
     */
    public Delay mDelay = Delay.OK;

    /**
     * Set by setEnable; the value is kept even before the view exists.
     */
    public boolean mEnabledP = true;

    public boolean mIsResumed = false;

    public DashboardCardManager(int topLayoutResourceId) {
        mTopLayoutResourceId = topLayoutResourceId;
    }

    public View onActivityCreated(DashboardFragment dashboard, ViewGroup parentlayout) {
        mDashboard = dashboard;
        mModel = dashboard.getModel();
        mParentlayout = parentlayout;
        // The dashboard's activity must be a DwApp, or this cast throws ClassCastException.
        mActivity = (DwApp)dashboard.getActivity();
        mInflater = (LayoutInflater)mActivity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        mMarketing = MarketingMaterialsManager.get(mActivity);
        return createView();
    }

    private void checkViewState() {
        // Guards show and hide, which would otherwise hit a null view before createView has run.
        if (mCardView==null) {
            throw new IllegalStateException("Card view is undefined");
        }
    }

    public View createView() {
        mIsInDashboard=true;
        // Inflated without attaching; onActivityCreated returns the view for the caller to place.
        mCardView = mInflater.inflate(mTopLayoutResourceId, mParentlayout, false);

        return mCardView;
    }

    public boolean isInDashboard() {
        return mIsInDashboard;
    }

    public boolean isEnabled() {return mEnabledP;}

    public boolean isPresent() {
        return isInDashboard() && mEnabledP;
    }

    public void hide(boolean gone) {
        checkViewState();
        if (gone)
            mCardView.setVisibility(View.GONE);
        else
            mCardView.setVisibility(View.INVISIBLE);
    }

    public synchronized void setEnable(boolean p) {
        mEnabledP = p;

        // Before createView the flag is only recorded; disabling uses GONE so the card takes no
        // space.
        if (isInDashboard()) {
            if(p)
                show();
            else
                hide(true);
        }
    }

    public void show() {
        checkViewState();
        mCardView.setVisibility(View.VISIBLE);
    }

    public void onDashboardPaused() {
        mIsResumed = false;
        // Unregistering stops bus events from reaching the card while the dashboard is paused.
        BusProvider.getInstance().unregister(this);
    }

    public void onDashboardResumed() {
        // The delay is read before registering, so subclass code running after this call sees the
        // fresh value.
        mDelay = mDashboard.getDelay();
        mIsResumed = true;
        BusProvider.getInstance().register(this);
    }

    public DwApp getActivity() {
        return mActivity;
    }

    public View getView() {
        return mCardView;
    }

    public View getCardView() {
        return mCardView;
    }
}
