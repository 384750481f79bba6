/*
 * Customises the shared app shell for this build: it supplies its own trip list adapter, maps
 * fragment tags to this app's screen classes, registers one extra pass-through endpoint at
 * start-up, and sends link-tag, trip and vehicle navigation to its own screens. Every method here
 * is an override, so each is a hook the base class calls, and none of them calls another method in
 * this file.
 */
package za.co.lantetra.tawuniya;

import app.ixviria.screens.ContactUsReferenceFragment;
import app.ixviria.screens.ContactUsSuccessFragment;
import app.ixviria.screens.DashboardFragment2;
import app.ixviria.screens.DashboardTabFragment;
import app.ixviria.screens.DrivePlanHolderFragment;
import app.ixviria.screens.DriverTypeRewardsFragment;
import app.ixviria.screens.FaqFragment;
import app.ixviria.screens.HelpFragment2;
import app.ixviria.screens.LanguageSettingsFragment;
import app.ixviria.screens.LoginFragment;
import app.ixviria.screens.MoreListFragment;
import app.ixviria.screens.PanicButtonFragment;
import app.ixviria.screens.RewardsFragment;
import app.ixviria.screens.StartInfoBackBlockFragment;
import app.ixviria.screens.TermsAcceptanceFragment;
import app.ixviria.screens.TripListSortFragment;
import app.ixviria.screens.VehicleDetailFragment2;
import app.ixviria.screens.VehicleTagLinkFragment;
import app.ixviria.screens.VehiclesFragment2;
import app.ixviria.screens.WelcomeFragment;
import app.client.drive.main.passthrough.SupportEnquiryCodesFetcher;
import app.ui.list.TripSummaryAdapter;

import android.content.Intent;
import android.os.Bundle;

import com.talvario.ixviria.app.DwFragment;
import com.talvario.ixviria.app.LinkTagScanFragment;
import com.talvario.ixviria.app.PassThroughManager;
import com.talvario.ixviria.app.TripListFragment;
import com.talvario.ixviria.ui.GettingStartedFragment;
import com.talvario.ixviria.ui.LinkStartFragment;
import com.talvario.sdk.CLog;
import com.talvario.sdk.types.ProcessedTripSummary;
import com.talvario.sdk.types.TripState;
import com.talvario.sdk.types.Vehicle;

import za.co.lantetra.tawuniya.ui.TawProfileFragment;
import za.co.lantetra.tawuniya.ui.TawTripDetailActivity;

public class DwApp extends com.talvario.ixviria.app.DwApp {
    @Override
     public void createTipAdapter() {
        // Trip lists built through this hook use TripSummaryAdapter, the same adapter the trip
        // detail activity returns from getTripAdapter.
        mTripAdapter = new TripSummaryAdapter(this);
    }

    @Override
    public DwFragment getNewOverrideFragment(String tag) {
        // Tags are compared as exact, case-sensitive strings, and each call builds a new fragment
        // instance. A null tag throws NullPointerException right here, because tag.equals runs
        // before any of the constant-first comparisons further down.
        if (tag.equals("WelcomeFragment")) {
            return new WelcomeFragment();
        } else if (tag.equals("MobileNumberFragment")) {
            // The tag MobileNumberFragment maps to the login screen, so a caller asking for that
            // tag gets LoginFragment.
            return new LoginFragment();
        } else if (tag.equals("TermsFragment")) {
            return new TermsAcceptanceFragment();
        } else if (tag.equals("MoreFragment")) {
            return new MoreListFragment();
        } else if (tag.equals("TabFragment")) {
            CLog.v("TabFragment", "newInstance");
            return new DashboardTabFragment();
        } else if (tag.equals("AvisDashboardFragment")) {
            return new DashboardFragment2();
        } else if (tag.equals("SettingsFragment")) {
            CLog.v("SettingsFragment", "SettingsFragment newInstance");
            return new LanguageSettingsFragment();
        } else if (tag.equals(GettingStartedFragment.TAG)) {
            // GettingStartedFragment and LinkStartFragment are matched on their own TAG constants
            // and built with their newInstance factories rather than a constructor.
            return GettingStartedFragment.newInstance();
        } else if (tag.equals("VehiclesFragment")) {
            return new VehiclesFragment2();
        } else if (tag.equals("PanicButtonTestFragment")) {
            return new PanicButtonFragment();
        } else if (tag.equals("FaqFragment")) {
            return new FaqFragment();
        } else if (tag.equals("ProfileFragment")) {
            return new TawProfileFragment();
        }else if (tag.equals("HelpFragment")) {
            return new HelpFragment2();
        } else if (tag.equals("StartInfoFragment")) {
            StartInfoBackBlockFragment fragment = new StartInfoBackBlockFragment();
            CLog.v("StartInfoFragment", "StartInfoFragment newInstance");
            return fragment;
        } else if (TripListFragment.TAG.equals(tag)) {
            return new TripListSortFragment();
        } else if ("ActiveRewardsFragment".equals(tag)) {
            // The boolean resource newRewardsFragment picks the screen: true gives
            // RewardsFragment, false gives DriverTypeRewardsFragment, so the choice follows the
            // resource set the app was built or configured with.
            if (getResources().getBoolean(R.bool.newRewardsFragment)) {
                return new RewardsFragment();
            } else {
                return new DriverTypeRewardsFragment();
            }
        } else if (tag.equals(LinkStartFragment.TAG)) {
            return LinkStartFragment.newInstance();
        } else if (tag.equals("DriveFragmentPlanHolder")) {
            return new DrivePlanHolderFragment();
        }else if (tag.equals("ContactUsFragment")) {
            return new ContactUsReferenceFragment();
        }else if (tag.equals("ContactUsSuccessfulFragment")) {
            return new ContactUsSuccessFragment();
        }
        else {
            // Any tag without a branch above, an empty string included, goes to the base class's
            // default fragment lookup.
            return super.getNewDefaultFragment(tag);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registered after super.onCreate so the base start-up runs first; the path string ties
        // requests for support enquiry codes to SupportEnquiryCodesFetcher.
        PassThroughManager.get().registerEndpoint(new PassThroughManager.EndpointConfiguration("/mobile/v3/get_support_enquiry_codes", SupportEnquiryCodesFetcher.class));
    }

    @Override
    public void openLinkTagScanFragment(long selectedVehicleId) {
        showFragment(LinkTagScanFragment.TAG, LinkTagScanFragment.newInstance(selectedVehicleId));
    }

    @Override
    public void openLinkTagScanFragment(long selectedVehicleId, String vehicleId) {
        // Unlike the one-argument overload this shows VehicleTagLinkFragment and also passes the
        // vehicle id string, yet it uses the same LinkTagScanFragment.TAG, so both overloads put
        // their fragment under one tag.
        showFragment(LinkTagScanFragment.TAG, VehicleTagLinkFragment.newInstance2(selectedVehicleId, vehicleId));
    }

    @Override
    public void openTripActivity(ProcessedTripSummary pts) {
        // Trips still in the RECORDING state are ignored, so tapping one opens nothing; every
        // other state starts the detail activity with the summary as an extra, whose key has to
        // match the one the detail screen reads.
        if (pts.tripState != TripState.RECORDING) {
            startActivity(new Intent(this, TawTripDetailActivity.class).
                    putExtra("processedTripSummary", pts));
        }
    }

    @Override
     public void showVehicleDetailFragment(Vehicle vehicle) {
        showFragment("VehicleDetailFragment", VehicleDetailFragment2.newInstance(vehicle));
    }

}
