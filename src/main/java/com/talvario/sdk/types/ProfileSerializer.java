/*
 * Turns a Profile into a Gson JsonObject with snake_case keys, reading the profile's fields
 * directly. Most fields are added only when non-null, so an unset value is absent from the JSON
 * rather than sent as null. email and photo_url are always added, and allow_tag_linking_skip is
 * always a boolean. The birth date is reduced to a year-month-day string.
 */
package com.talvario.sdk.types;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;

import java.lang.reflect.Type;
import java.text.SimpleDateFormat;
import java.util.Locale;

public class ProfileSerializer implements JsonSerializer<Profile> {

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
    public JsonElement serialize(Profile src, Type typeOfSrc, JsonSerializationContext context) {
        JsonObject rval = new JsonObject();

        if (null != src.firstName) rval.addProperty("first_name", src.firstName);
        if (null != src.lastName) rval.addProperty("last_name", src.lastName);
        if (null != src.regToken) rval.addProperty("reg_token", src.regToken);
        if (null != src.username) rval.addProperty("username", src.username);
        // Added even when null. Gson's addProperty stores JsonNull for a null string, so the key
        // is always present.
        rval.addProperty("email", src.email);
        if (null != src.mobile) rval.addProperty("mobile", src.mobile);
        if (null != src.province) rval.addProperty("province", src.province);
        rval.addProperty("photo_url", src.photoUrl);
        // Boolean and number wrappers become JSON primitives only when set.
        if (null != src.hasFacebook) rval.addProperty("has_facebook", src.hasFacebook);

        if (null != src.primaryVehicleRegistration) rval.addProperty("primary_vehicle_registration", src.primaryVehicleRegistration);
        if (null != src.primaryVehicleMake) rval.addProperty("primary_vehicle_make", src.primaryVehicleMake);
        if (null != src.primaryVehicleFuel) rval.addProperty("primary_vehicle_fuel", src.primaryVehicleFuel);
        if (null != src.primaryVehicleTransmission) rval.addProperty("primary_vehicle_transmission", src.primaryVehicleTransmission);
        if (null != src.primaryVehicleEngineCapacity) rval.addProperty("primary_vehicle_engine_capacity", src.primaryVehicleEngineCapacity);

        if (null != src.tagUser) rval.addProperty("tag_user", src.tagUser);

        // customer related
        if (null != src.namePrimary) rval.addProperty("name_primary", src.namePrimary);
        if (null != src.nameSecondary) rval.addProperty("name_secondary", src.nameSecondary);
        if (null != src.groupId) rval.addProperty("group_id", src.groupId);
        if (null != src.policyNumber) rval.addProperty("policy_number", src.policyNumber);
        if (null != src.facebookToken) rval.addProperty("facebook_token", src.facebookToken);
        if (null != src.activationCode) rval.addProperty("activation_code", src.activationCode);
        if (null != src.accountId) rval.addProperty("account_id", src.accountId);

        if (null != src.facebookToken) rval.addProperty("facebook_token", src.facebookToken);
        if (null != src.sharingWithFbAutoFriends) rval.addProperty("sharing_with_fb_auto_friends", src.sharingWithFbAutoFriends);
        // Written unconditionally because the field is a primitive boolean.
        rval.addProperty("allow_tag_linking_skip", src.allowTagLinkingSkip);
        if (null != src.zip) rval.addProperty("zip", src.zip);
        if (null != src.city) rval.addProperty("city", src.city);
        if (null != src.user_state) rval.addProperty("user_state", src.user_state);
        if (null != src.birthDate) {
            // the birth date is sent as year-month-day only
            String latest = new SimpleDateFormat(
                    "yyyy-MM-dd",
                    Locale.US).format(src.birthDate);
            rval.addProperty("birth_date", latest);
        }
        if (null != src.opaqueUserId) rval.addProperty("opaque_user_id", src.opaqueUserId);

        if (null != src.enrollmentCode) rval.addProperty("enrollment_code", src.enrollmentCode);
        if (null != src.driverLicense) rval.addProperty("driver_license", src.driverLicense);
        // ageRange is added as a JSON number when set.
        if (null != src.ageRange) rval.addProperty("age_range", src.ageRange);

        // handleSuffix, customerMode and customerKey are not serialized

        return rval;
    }
}
