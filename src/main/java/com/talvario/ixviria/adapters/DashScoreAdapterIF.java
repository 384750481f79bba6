package com.talvario.ixviria.adapters;

import com.talvario.sdk.types.Team;
import com.talvario.sdk.types.UserSummary;

/**
 * The dashboard's score gauge, as the dashboard fragments fill it: DashScoreAdapter for the base
 * dashboard and AvisDashScoreAdapter for the rental one.
 */
public interface DashScoreAdapterIF {
    void set(UserSummary summary);

    void setTeam(Team team);
}
