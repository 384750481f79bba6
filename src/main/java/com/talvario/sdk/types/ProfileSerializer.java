package com.talvario.sdk.types;

import d.g.d.p;
import d.g.d.r;
import d.g.d.t;
import d.g.d.u;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Locale;

/**
 * Builds the profile JSON by hand with snake_case keys. Fields listed below are never sent.
 */
public class ProfileSerializer implements u<Profile> {

    // Profile members that are not mapped here
    // * registrationDate
    // * effectiveDate
    // * startRecordingDate
    // * expirationDate
    // * getDriveRecordingSchedule
    // * customerMode
    // * customerType
    // * freezeScoreDate
    // * zaId
    // * isSuccess and isCached

    @Override
    public p serialize(Profile src, Type typeOfSrc, t context) {
        // Most keys are added only when their field is non-null, so a null field is left out
        // rather than sent.
        r rval = new r();

        if (null != src.firstName) rval.a.put("first_name", rval.y(src.firstName));
        if (null != src.lastName) rval.a.put("last_name", rval.y(src.lastName));
        if (null != src.regToken) rval.a.put("reg_token", rval.y(src.regToken));
        if (null != src.username) rval.a.put("username", rval.y(src.username));
        // email has no null check, so the key is always present, even when the value is null.
        rval.a.put("email", rval.y(src.email));
        if (null != src.mobile) rval.a.put("mobile", rval.y(src.mobile));
        if (null != src.province) rval.a.put("province", rval.y(src.province));
        // photo_url, like email, is always present.
        rval.a.put("photo_url", rval.y(src.photoUrl));
        if (null != src.hasFacebook) rval.a.put("has_facebook", rval.y(src.hasFacebook));

        if (null != src.primaryVehicleRegistration) rval.a.put("primary_vehicle_registration", rval.y(src.primaryVehicleRegistration));
        if (null != src.primaryVehicleMake) rval.a.put("primary_vehicle_make", rval.y(src.primaryVehicleMake));
        if (null != src.primaryVehicleFuel) rval.a.put("primary_vehicle_fuel", rval.y(src.primaryVehicleFuel));
        if (null != src.primaryVehicleTransmission) rval.a.put("primary_vehicle_transmission", rval.y(src.primaryVehicleTransmission));
        if (null != src.primaryVehicleEngineCapacity) rval.a.put("primary_vehicle_engine_capacity", rval.y(src.primaryVehicleEngineCapacity));

        if (null != src.tagUser) rval.a.put("tag_user", rval.y(src.tagUser));

        // customer related
        if (null != src.namePrimary) rval.a.put("name_primary", rval.y(src.namePrimary));
        if (null != src.nameSecondary) rval.a.put("name_secondary", rval.y(src.nameSecondary));
        if (null != src.groupId) rval.a.put("group_id", rval.y(src.groupId));
        if (null != src.policyNumber) rval.a.put("policy_number", rval.y(src.policyNumber));
        if (null != src.facebookToken) rval.a.put("facebook_token", rval.y(src.facebookToken));
        if (null != src.activationCode) rval.a.put("activation_code", rval.y(src.activationCode));
        if (null != src.accountId) rval.a.put("account_id", rval.y(src.accountId));

        if (null != src.facebookToken) rval.a.put("facebook_token", rval.y(src.facebookToken));
        if (null != src.sharingWithFbAutoFriends) rval.a.put("sharing_with_fb_auto_friends", rval.y(src.sharingWithFbAutoFriends));
        // allowTagLinkingSkip is a primitive boolean and is always sent.
        rval.a.put("allow_tag_linking_skip", rval.y(src.allowTagLinkingSkip));
        if (null != src.zip) rval.a.put("zip", rval.y(src.zip));
        if (null != src.city) rval.a.put("city", rval.y(src.city));
        if (null != src.user_state) rval.a.put("user_state", rval.y(src.user_state));
        if (null != src.birthDate) {
            // the birth date is sent as year-month-day only
            String latest = new SimpleDateFormat(
                    "yyyy-MM-dd",
                    Locale.US).format(src.birthDate);
            rval.a.put("birth_date", rval.y(latest));
        }
        if (null != src.opaqueUserId) rval.a.put("opaque_user_id", rval.y(src.opaqueUserId));

        if (null != src.enrollmentCode) rval.a.put("enrollment_code", rval.y(src.enrollmentCode));
        if (null != src.driverLicense) rval.a.put("driver_license", rval.y(src.driverLicense));
        if (null != src.ageRange) rval.a.put("age_range", rval.y(src.ageRange));

        // handleSuffix, customerMode and customerKey are not serialized

        return rval;
    }
}
