package com.talvario.sdk.types;

import java.util.Date;

/**
 * The user fields the SDK itself needs: identity, the account's dates and the tag flag.
 */
public class CoreProfile extends AppServerResponse {
    public String username;
    public String firstName;
    public String email;
    public String regToken;
    public String accountId;
    public long shortUserId;
    public Boolean tagUser;
    public Boolean getDriveRecordingSchedule;
    public Date registrationDate;
    public Date effectiveDate;
    public Date expirationDate;
    public Date startRecordingDate;
    public Date freezeScoreDate;

    public CoreProfile() {
    }
}
