/*
 * Holds a user's full profile: names, policy and customer identifiers, contact and address
 * details, demographic data and primary vehicle details, added to the inherited core profile. It
 * also carries the profile across Android parcels. writeToParcel writes the inherited fields
 * alongside its own in one flat sequence without calling the parent, and the Parcel constructor
 * reads that sequence back in the same order, so the two must change together. Nullable Boolean,
 * Integer, Float and Date fields go through ParcelUtils helpers or writeValue. toString picks one
 * of two layouts, depending on whether a primary vehicle make is set.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import com.talvario.sdk.util.ParcelUtils;

import java.util.Date;

public class Profile extends CoreProfile implements Parcelable {

    public String lastName;
    public String namePrimary;
    public String nameSecondary;
    public String groupId;
    public String policyNumber;
    public String policyIndex;
    public String enrollmentCode;
    public String zaId;
    public String mobile;
    public String province;
    public String photoUrl;
    /**
     * Stays null when unknown, and ProfileSerializer then leaves has_facebook out of the JSON.
     */
    public Boolean hasFacebook;
    public String facebookToken;

    /**
     * Nullable, so an unknown capacity is kept apart from zero. It is parceled with writeValue,
     * which carries null through.
     */
    public Float primaryVehicleEngineCapacity;
    public String primaryVehicleFuel;
    public String primaryVehicleMake;
    public String primaryVehicleRegistration;
    public String primaryVehicleTransmission;

    public String zip;
    public String city;
    public String user_state;
    public String opaqueUserId;

    public Boolean twScoring;

    public Gender gender;

    public Date birthDate;

    /**
     * Primitive, so it is always true or false, and the serializer always emits
     * allow_tag_linking_skip.
     */
    public boolean allowTagLinkingSkip = false;
    public Boolean sharingWithFbAutoFriends;
    public String handleSuffix;
    /**
     * Still parceled and read back, so its slot in the parcel layout must stay even though it is
     * deprecated.
     */
    @Deprecated
    public String customerMode;
    public String customerKey;
    public CustomerType customerType;
    public String driverLicense;
    public String activationCode;
    public Integer ageRange;

    public Profile() {
    }

    @Override
    public String toString() {
        // With a vehicle make set, the string shows make, fuel, transmission and engine capacity.
        // Without one it shows twScoring and the group, customer key and policy fields instead.
        if (primaryVehicleMake != null) {
            return "Profile [username=" + username + ", firstName=" + firstName + ", lastName=" + lastName + ", gender=" + gender + ", zaId=" + zaId + ", email=" + email + ", mobile=" + mobile + ", zip=" + zip + ", city=" + city + ", user_state=" + user_state + ", birthDate=" + birthDate + ", opaqueUserId=" + opaqueUserId + ", province=" + province + ", hasFacebook=" + hasFacebook + ", expirationDate=" + expirationDate + ", startRecordingDate=" + startRecordingDate + ", registrationDate=" + registrationDate + ", freezeScoreDate = " + freezeScoreDate + ", isSuccess=" + isSuccess + ", isCached=" + isCached() + ", photoUrl=" + photoUrl + ", make=" + primaryVehicleMake + ", fuel=" + primaryVehicleFuel + ", trans=" + primaryVehicleTransmission + ", cap=" + primaryVehicleEngineCapacity + ", facebookToken=" + facebookToken + ", sharingWithFbAutoFriends=" + sharingWithFbAutoFriends + ", getDriveRecordingSchedule=" + getDriveRecordingSchedule + "]";
        }

        return "Profile [username=" + username + ", firstName=" + firstName + ", lastName=" + lastName + ", gender=" + gender + ", zaId=" + zaId + ", email=" + email + ", mobile=" + mobile + ", zip=" + zip + ", city=" + city + ", user_state=" + user_state + ", birthDate=" + birthDate + ", opaqueUserId=" + opaqueUserId + ", province=" + province + ", hasFacebook=" + hasFacebook + ", expirationDate=" + expirationDate + ", startRecordingDate=" + startRecordingDate + ", registrationDate=" + registrationDate + ", freezeScoreDate = " + freezeScoreDate + ", isSuccess=" + isSuccess + ", isCached=" + isCached() + ", photoUrl=" + photoUrl + ", twScoring=" + twScoring + ", facebookToken=" + facebookToken + ", sharingWithFbAutoFriends=" + sharingWithFbAutoFriends + ", groupId=" + groupId + ", customerKey=" + customerKey + ", policyNumber=" + policyNumber + ", policyIndex=" + policyIndex + ", getDriveRecordingSchedule=" + getDriveRecordingSchedule + "]";
    }

    @Override
    public int describeContents() {
        // No file descriptors are written.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Fields not declared in this class, such as username, firstName, regToken, email, the
        // inherited dates, tagUser, accountId and shortUserId, are written here directly and
        // interleaved with this class's own fields.
        dest.writeString(username);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(namePrimary);
        dest.writeString(nameSecondary);
        dest.writeString(groupId);
        dest.writeString(policyNumber);
        dest.writeString(policyIndex);
        dest.writeString(enrollmentCode);
        dest.writeString(zaId);
        dest.writeString(regToken);
        dest.writeString(email);
        dest.writeString(mobile);
        dest.writeString(province);
        dest.writeString(photoUrl);
        dest.writeString(facebookToken);
        dest.writeString(zip);
        dest.writeString(city);
        dest.writeString(user_state);
        dest.writeString(opaqueUserId);
        // Gender is coded as -1 for null, 1 for male and 0 for any other value.
        if (null == gender) {
            dest.writeInt(-1);
        } else {
            dest.writeInt(gender == Gender.male ? 1 : 0);
        }
        // Six dates follow in a fixed order, and each is read back by ParcelUtils.readDate at the
        // same position.
        ParcelUtils.writeDate(dest, registrationDate);
        ParcelUtils.writeDate(dest, effectiveDate);
        ParcelUtils.writeDate(dest, expirationDate);
        ParcelUtils.writeDate(dest, startRecordingDate);
        ParcelUtils.writeDate(dest, birthDate);
        ParcelUtils.writeDate(dest, freezeScoreDate);
        dest.writeString(handleSuffix);
        dest.writeString(customerMode);
        dest.writeString(customerKey);
        dest.writeParcelable(customerType, flags);
        // These five flags are read back by ParcelUtils.readBoolean in this same order, so
        // swapping two would swap their values.
        ParcelUtils.writeBoolean(dest, tagUser);
        ParcelUtils.writeBoolean(dest, twScoring);
        ParcelUtils.writeBoolean(dest, sharingWithFbAutoFriends);
        ParcelUtils.writeBoolean(dest, getDriveRecordingSchedule);
        ParcelUtils.writeBoolean(dest, allowTagLinkingSkip);
        dest.writeString(accountId);
        dest.writeLong(shortUserId);
        dest.writeString(driverLicense);
        dest.writeString(activationCode);
        ParcelUtils.writeInteger(dest, ageRange);
        ParcelUtils.writeBoolean(dest, hasFacebook);
        // writeValue records a type tag before the value, so a null capacity is written and read
        // back as null.
        dest.writeValue(primaryVehicleEngineCapacity);
        dest.writeString(primaryVehicleFuel);
        dest.writeString(primaryVehicleMake);
        dest.writeString(primaryVehicleRegistration);
        dest.writeString(primaryVehicleTransmission);
    }

    /**
     * Android uses this to rebuild a Profile from a parcel produced by writeToParcel.
     */
    public static Parcelable.Creator<Profile> CREATOR = new Parcelable.Creator<Profile>() {
        public Profile createFromParcel(Parcel in) {
            return new Profile(in);
        }

        public Profile[] newArray(int size) {
            return new Profile[size];
        }
    };

    /**
     * Mirrors writeToParcel read for read. No parent constructor taking a parcel is called, so
     * inherited fields are assigned here directly.
     */
    public Profile(Parcel in) {
        username = in.readString();
        firstName = in.readString();
        lastName = in.readString();
        namePrimary = in.readString();
        nameSecondary = in.readString();
        groupId = in.readString();
        policyNumber = in.readString();
        policyIndex = in.readString();
        enrollmentCode = in.readString();
        zaId = in.readString();
        regToken = in.readString();
        email = in.readString();
        mobile = in.readString();
        province = in.readString();
        photoUrl = in.readString();
        facebookToken = in.readString();
        zip = in.readString();
        city = in.readString();
        user_state = in.readString();
        opaqueUserId = in.readString();
        // Example: -1 gives null, 1 gives male, and 0 or any other value gives female.
        int gender1 = in.readInt();
        if (gender1 == -1) {
            gender = null;
        } else {
            gender = gender1 == 1 ? Gender.male : Gender.female;
        }
        registrationDate = ParcelUtils.readDate(in);
        effectiveDate = ParcelUtils.readDate(in);
        expirationDate = ParcelUtils.readDate(in);
        startRecordingDate = ParcelUtils.readDate(in);
        birthDate = ParcelUtils.readDate(in);
        freezeScoreDate = ParcelUtils.readDate(in);
        handleSuffix = in.readString();
        customerMode = in.readString();
        customerKey = in.readString();
        customerType = in.readParcelable(CustomerType.class.getClassLoader());
        tagUser = ParcelUtils.readBoolean(in);
        twScoring = ParcelUtils.readBoolean(in);
        sharingWithFbAutoFriends = ParcelUtils.readBoolean(in);
        getDriveRecordingSchedule = ParcelUtils.readBoolean(in);
        allowTagLinkingSkip = ParcelUtils.readBoolean(in);
        accountId = in.readString();
        shortUserId = in.readLong();
        driverLicense = in.readString();
        activationCode = in.readString();
        ageRange = ParcelUtils.readInteger(in);
        hasFacebook = ParcelUtils.readBoolean(in);
        // readValue returns the boxed Float, or null when null was written, so the cast needs no
        // null check.
        primaryVehicleEngineCapacity = (Float) in.readValue(Float.class.getClassLoader());
        primaryVehicleFuel = in.readString();
        primaryVehicleMake = in.readString();
        primaryVehicleRegistration = in.readString();
        primaryVehicleTransmission = in.readString();
    }
}
