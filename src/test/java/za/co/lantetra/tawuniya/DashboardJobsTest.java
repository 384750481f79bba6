/*
 * Robolectric tests that drive the dashboard and the screens its deep links open, against a local
 * BackendStandIn server built from a JSON seed. Each test edits a default seed through start(),
 * signs in with AppRun, then polls the UI, the server's live state or its request log until a
 * condition holds or a timeout passes. The helpers find, collect and latestTripCard walk the view
 * tree to read texts or reach the dashboard's latest-trip card inside the tab fragment. After each
 * test, stopServer stops the servers, resets AppRun and clears the process-wide group manager, so
 * the next test starts from a fresh application.
 */
package za.co.lantetra.tawuniya;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import app.ixviria.screens.DashboardFragment2;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Consumer;

import server.BackendStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class DashboardJobsTest {
    /**
     * Assigned by start(); it stays null if start() throws before the server is built, which is
     * why stopServer checks it.
     */
    private BackendStandIn server;

    @After
    public void stopServer() throws Exception {
        if (server != null) {
            server.stop();
        }
        BackendStandIn.stopDefault();
        AppRun.reset();
        // the family-group manager is one per process, made by the first tab screen with its app
        java.lang.reflect.Field manager = com.talvario.ixviria.groups.GroupManager.class.getDeclaredField("mManager");
        manager.setAccessible(true);
        // A null target sets the static field, so the next test's first tab screen builds a new
        // manager bound to that test's application rather than reusing this one.
        manager.set(null, null);
    }

    @Test
    public void dashboardShowsThePointsAndTheLatestOfTwoScoredTrips() throws Exception {
        // Sara keeps her two scored trips (81.0, then 74.5); her passenger trip goes
        start(seed -> sara(seed).getAsJsonArray("trips").remove(2));
        DwApp main = AppRun.startSignedIn(server, "sara@example.com");

        // Created once outside the poll so the last texts read are still there for the failure
        // message below.
        List<String> card = new ArrayList<>();
        boolean shown = AppRun.waitFor(() -> {
            // Emptied on every poll so texts from an earlier render of the card cannot satisfy the
            // check.
            card.clear();
            collect(latestTripCard(main), card);
            return card.contains("21.7 km in 25 min");
        }, 10000);

        // The collected texts are the message, so a failure shows what the card did contain.
        assertTrue(card.toString(), shown);
        assertTrue(AppRun.visibleTexts(main).contains("65/100"));
        // family groups are off in the default client configuration: no invitations are looked up
        assertFalse(server.requestLog.contains("GET /api/v1/appusers/me/"));
    }

    @Test
    public void thePanicCardShowsOnlyWhileATagIsConnected() throws Exception {
        // An empty edit keeps the default seed unchanged.
        start(seed -> { });
        DwApp main = AppRun.startSignedIn(server, "sara@example.com");
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(main).contains("65/100"), 10000));
        // Before any tag status is set, the panic card must not be shown.
        assertFalse(main.findViewById(R.id.panic_card).isShown());

        // Setting a tag status is the only change made here; the card's visibility is then polled,
        // since it updates asynchronously.
        com.talvario.sdk.TagStatusManager.get(main).setTagStatus(new com.talvario.sdk.internal.types.TagStatus("c4:be:84:00:00:01"));

        assertTrue(AppRun.waitFor(() -> main.findViewById(R.id.panic_card).isShown(), 10000));
    }

    @Test
    public void withoutTripsTheDashboardAndStreaksShowTheirEmptyStates() throws Exception {
        // Gson's add replaces the existing "trips" value, so the seeded user has an empty trip
        // list.
        start(seed -> sara(seed).add("trips", new JsonArray()));
        DwApp main = AppRun.startSignedIn(server, "sara@example.com");

        List<String> card = new ArrayList<>();
        // The condition is never true, so this is a fixed wait that lets the dashboard load; the
        // result is ignored.
        AppRun.waitFor(() -> false, 1000);
        collect(latestTripCard(main), card);
        assertTrue(card.toString(), card.contains("Your latest trip shows here after your first drive."));

        // Each deep link builds a new DwApp, which routes to the page named in the query.
        Activity streaks = open("ixviria://open?page=streaks");
        // Waiting for the streaks request means the screen has its server answer before its empty
        // text is read.
        assertTrue(AppRun.waitFor(() -> server.requestLog.contains("GET /mobile/v3/get_streaks"), 5000));
        assertTrue(AppRun.visibleTexts(streaks).toString(),
                AppRun.visibleTexts(streaks).contains("You do not have any streaks yet. Keep driving safely to start one."));

        open("ixviria://open?page=trends");
        assertTrue(AppRun.waitFor(() -> server.requestLog.contains("GET /mobile/v3/get_score_history"), 5000));
        // The wait's result is ignored; the assertEquals below then reports the actual toast text
        // if it differs.
        AppRun.waitFor(() -> main.getString(R.string.dash_no_trends).equals(ShadowToast.getTextOfLatestToast()), 5000);
        assertEquals(main.getString(R.string.dash_no_trends), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trendsStreaksAndInsightsFollowTheTrips() throws Exception {
        // Copies all four parts of the first insights chart's marketing material to a second
        // chart, titling it "Score by week" but keeping the HTML as it was.
        start(seed -> {
            JsonObject materials = seed.getAsJsonObject("marketing").getAsJsonObject("materials");
            for (String part : new String[]{"TITLE", "DESCRIPTION", "POPUP_TITLE", "HTML"}) {
                // deepCopy keeps the first chart's objects untouched when the copy's text is
                // overwritten.
                JsonObject material = materials.getAsJsonObject("PERSONAL_INSIGHTS_CHART_1_" + part).deepCopy();
                material.addProperty("text", part.equals("HTML") ? material.get("text").getAsString() : "Score by week");
                materials.add("PERSONAL_INSIGHTS_CHART_2_" + part, material);
            }
        });
        AppRun.startSignedIn(server, "sara@example.com");

        Activity trends = open("ixviria://open?page=trends");
        assertTrue(AppRun.visibleTexts(trends).contains("Overall score"));

        Activity streaks = open("ixviria://open?page=streaks");
        // only the phone was never touched on her two scored trips: one streak of both
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(streaks).contains("No phone distraction"), 5000));
        assertTrue(AppRun.visibleTexts(streaks).contains("2 trips"));
        assertTrue(AppRun.visibleTexts(streaks).contains("80 km in 67 min"));

        Activity insights = open("ixviria://open?page=personalinsights");
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(insights).contains("Score by trip"), 5000));
        // a row recycled for the second chart shows that chart
        ListView charts = insights.findViewById(R.id.personal_insights_list);
        // The row built for position 0 is passed back as convertView for position 1, as ListView
        // does when it recycles; the adapter must rebind the title instead of keeping the first
        // chart's.
        View row = charts.getAdapter().getView(1, charts.getAdapter().getView(0, null, charts), charts);
        assertEquals("Score by week", ((TextView) row.findViewById(R.id.chart_title)).getText().toString());
    }

    @Test
    public void profileEditIsSavedOnTheServer() throws Exception {
        start(seed -> { });
        DwApp main = AppRun.startSignedIn(server, "sara@example.com");
        ((app.ixviria.screens.DashboardTabFragment) main.getSupportFragmentManager().findFragmentByTag("TabFragment")).tabLayout.getTabAt(3).select();
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(main).contains("Sara Nkosi"), 5000));

        Activity edit = open("ixviria://open?page=editprofile");
        // The first-name field is found by the value it is prefilled with.
        EditText firstName = (EditText) find(edit.getWindow().getDecorView(), "Sara");
        firstName.setText("Sarah");
        // The save row is enabled once the form's fields are valid.
        assertTrue(edit.findViewById(R.id.saveProfileLayout).isEnabled());
        AppRun.click(edit, "Save");

        // Polls the server's state, because the save request finishes asynchronously after the
        // click.
        assertTrue(AppRun.waitFor(() -> "Sarah".equals(sara(server.state).get("first_name").getAsString()), 10000));
        // the email and mobile rows were left as shown (masked), so the address and number stay
        assertEquals("sara@example.com", sara(server.state).get("email").getAsString());
        assertEquals("+27821234567", sara(server.state).get("mobile").getAsString());
    }

    @Test
    public void anInvalidEmailKeepsTheProfileFromBeingSaved() throws Exception {
        start(seed -> { });
        AppRun.startSignedIn(server, "sara@example.com");

        Activity edit = open("ixviria://open?page=editprofile");
        ((EditText) find(edit.getWindow().getDecorView(), "sara@XXXXXXXXXXX")).setText("sara@");

        // No click is needed: the save row being disabled is what keeps the profile from being
        // saved.
        assertFalse(edit.findViewById(R.id.saveProfileLayout).isEnabled());
    }

    @Test
    public void tipsComeWeakestBehaviourFirst() throws Exception {
        start(seed -> { });
        AppRun.startSignedIn(server, "sara@example.com");

        Activity tips = open("ixviria://open?page=tips");

        // braking is Sara's lowest average rating (3.5 stars)
        assertTrue(AppRun.waitFor(() -> AppRun.visibleTexts(tips).contains("Driving tips"), 5000));
        List<String> texts = AppRun.visibleTexts(tips);
        // The first tip is the text directly after the "Driving tips" heading in visible-text
        // order.
        assertEquals("Keep a three-second gap so you can brake early and gently.", texts.get(texts.indexOf("Driving tips") + 1));
    }

    @Test
    public void anInviteLinkMakesFriendsAndOpensTheLeaderboard() throws Exception {
        start(seed -> { });
        AppRun.startSignedIn(server, "sara@example.com");

        // Opening the invite link both accepts the invite and lands on the leaderboard activity
        // that is returned.
        Activity leaderboard = open("ixviria://acceptinvite?code=inv-5c2e7a10");

        // Read once and polled, so the test relies on the server adding to this same array rather
        // than replacing it.
        JsonArray friendships = server.state.getAsJsonObject("friends").getAsJsonArray("friendships");
        assertTrue(AppRun.waitFor(() -> friendships.size() == 1, 10000));
        android.widget.ExpandableListView list = leaderboard.findViewById(R.id.leaderboard);
        // The adapter is null until data arrives; more than one group means a second row beside
        // the first.
        assertTrue(AppRun.waitFor(() -> list.getExpandableListAdapter() != null
                && list.getExpandableListAdapter().getGroupCount() > 1, 10000));
        List<String> second = new ArrayList<>();
        // A null convertView makes the adapter build a fresh group view for index 1.
        collect(list.getExpandableListAdapter().getGroupView(1, false, null, list), second);
        assertTrue(second.toString(), second.contains("Tom Botha"));
        assertEquals("accepted", server.state.getAsJsonObject("friends").getAsJsonArray("invites").get(0).getAsJsonObject().get("status").getAsString());
    }

    @Test
    public void aFamilyInvitationShowsOnTheDashboardAndIsJoined() throws Exception {
        start(seed -> {
            // Group sharing must be on in both the company and the user configuration for the
            // invitations dialog to appear here.
            seed.getAsJsonObject("company_config").addProperty("group_sharing", true);
            seed.getAsJsonObject("user_config").addProperty("group_sharing", true);
        });
        DwApp main = AppRun.startSignedIn(server, "sara@example.com");

        assertTrue(AppRun.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("InvitationsDialogFragment") != null, 10000));
        androidx.fragment.app.DialogFragment dialog =
                (androidx.fragment.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("InvitationsDialogFragment");
        List<String> texts = new ArrayList<>();
        collect(dialog.getDialog().getWindow().getDecorView(), texts);
        assertTrue(texts.toString(), texts.contains("tom.trial has invited you to join The Bothas."));
        // find returns the button whose text is exactly "Join", since a Button is a TextView.
        find(dialog.getDialog().getWindow().getDecorView(), "Join").performClick();

        // The second membership in the server's list is the one whose status must turn to MEMBER
        // after joining.
        JsonObject membership = server.state.getAsJsonObject("groups").getAsJsonArray("memberships").get(1).getAsJsonObject();
        assertTrue(AppRun.waitFor(() -> "MEMBER".equals(membership.get("membership_status").getAsString()), 10000));
    }

    /** Two five-star trips, with rating on in the remote configuration, make the dashboard ask Play for a review. */
    @Test
    public void twoFiveStarTripsAskPlayForAReview() throws Exception {
        start(seed -> {
            // Every seeded trip is given a five-star rating.
            for (com.google.gson.JsonElement trip : sara(seed).getAsJsonArray("trips")) {
                trip.getAsJsonObject().addProperty("star_rating", 5.0);
            }
        });
        AppRun.startSignedIn(server, "sara@example.com");

        // The request shows as a bound service connection whose class comes from the Play Core
        // package, which Robolectric records on bind.
        assertTrue(AppRun.waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().stream()
                .anyMatch(c -> c.getClass().getName().startsWith("com.google.android.play.core")), 10000));
    }

    /**
     * The seed is edited before the server starts, so every request the app makes sees the edited
     * data; the fixed port is the one the app is pointed at.
     */
    private void start(Consumer<JsonObject> edit) throws Exception {
        JsonObject seed = BackendStandIn.defaultSeed();
        edit.accept(seed);
        server = new BackendStandIn(seed).start(BackendStandIn.DEFAULT_PORT);
    }

    /**
     * Returns the first user in the SDK section; it works on a seed before start and on the
     * server's live state alike.
     */
    private static JsonObject sara(JsonObject state) {
        return state.getAsJsonObject("sdk").getAsJsonArray("users").get(0).getAsJsonObject();
    }

    /** Opens a link the way Android hands it to DwApp, which declares the app's URL scheme. */
    private static Activity open(String link) {
        // setup() runs the activity through create, start and resume, then a fixed wait lets the
        // linked page load.
        Activity activity = Robolectric.buildActivity(DwApp.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).setup().get();
        AppRun.waitFor(() -> false, 1000);
        return activity;
    }

    private static View latestTripCard(DwApp main) {
        // Looks only among the tab fragment's child fragments; a missing tab fragment throws a
        // NullPointerException, and a missing dashboard fails with "no dashboard".
        Fragment tabs = main.getSupportFragmentManager().findFragmentByTag("TabFragment");
        for (Fragment f : tabs.getChildFragmentManager().getFragments()) {
            if (f instanceof DashboardFragment2) {
                return ((DashboardFragment2) f).getCardManager(R.string.card_id_latest_trip).getCardView();
            }
        }
        throw new AssertionError("no dashboard");
    }

    /**
     * Depth-first search for the first TextView whose untrimmed text equals the given text;
     * returns null when none matches, and callers use the result without a null check.
     */
    private static View find(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString())) {
            return view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        // A view that is INVISIBLE or GONE is skipped along with all of its children, even
        // children that are themselves VISIBLE.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Blank texts are dropped and the rest are stored trimmed, so callers compare against
        // trimmed strings.
        if (view instanceof TextView && ((TextView) view).getText().toString().trim().length() > 0) {
            texts.add(((TextView) view).getText().toString().trim());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
