/*
 * Mutable, parcelable registration-and-activation request. It can be filled through the
 * six-argument constructor or through the chained with* setters. It crosses process or component
 * boundaries through a fixed read/write field order in the Parcel.
 */
package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

@Deprecated
public class RegisterAndActivateRequest implements Parcelable {

    public String email;

    public String enrollmentCode;
    public String username;

    public String accountId;

    public String policyNumber;
    public String policyIndex;

    public String groupId;
    public String birthDate;

    /**
     * Leaves every field null; callers fill them through the with* setters.
     */
    public RegisterAndActivateRequest() {
    }

    /**
     * The parameter order (email, username, enrollmentCode, groupId, policyNumber, policyIndex)
     * differs from the field order. accountId and birthDate stay null until withAccountId or
     * withBirthdate sets them.
     */
    public RegisterAndActivateRequest(String email, String username, String enrollmentCode, String groupId, String policyNumber, String policyIndex) {
        this.email = email;this.username = username;this.enrollmentCode = enrollmentCode;
        this.groupId = groupId;this.policyNumber = policyNumber;this.policyIndex = policyIndex;
    }

    /**
     * Returns the same CREATOR instance declared below.
     */
    public static final Parcelable.Creator<RegisterAndActivateRequest> getCreator() {
        return CREATOR;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Each with* method changes this object and returns it, so calls chain, e.g. new
     * RegisterAndActivateRequest().withEmail(e).withUsername(u).
     */
    public RegisterAndActivateRequest withAccountId(String accountId) {
        this.accountId = accountId;
        return this;
    }

    public RegisterAndActivateRequest withBirthdate(String birthDate) {
        this.birthDate = birthDate;
        return this;
    }

    public RegisterAndActivateRequest withEmail(String email) {
        this.email = email;
        return this;
    }

    public RegisterAndActivateRequest withEnrollmentCode(String enrollmentCode) {
        this.enrollmentCode = enrollmentCode;
        return this;
    }

    public RegisterAndActivateRequest withUsername(String username) {
        this.username = username;
        return this;
    }

    /**
     * Only email, enrollmentCode and birthDate are printed; the other five fields are left out.
     */
    @Override
    public String toString() {
        return "RegisterAndActivateRequest{" +
                "email='" + email + '\'' +
                ", enrollmentCode='" + enrollmentCode + '\'' +
                ", birthDate='" + birthDate + '\'' +
                '}';
    }

    @Override
    public final int describeContents() {
        return 0;
    }

    @Override
    public final void writeToParcel(Parcel dest, int flags) {
        dest.writeString(email);
        dest.writeString(enrollmentCode);
        dest.writeString(birthDate);

        dest.writeString(groupId);
        dest.writeString(policyNumber);
        dest.writeString(policyIndex);
        dest.writeString(username);
        dest.writeString(accountId);
    }

    public static final Parcelable.Creator<RegisterAndActivateRequest> CREATOR = new Parcelable.Creator<RegisterAndActivateRequest>() {
        @Override
        public RegisterAndActivateRequest createFromParcel(Parcel in) {
            return new RegisterAndActivateRequest(in);
        }

        @Override
        public RegisterAndActivateRequest[] newArray(int size) {
            return new RegisterAndActivateRequest[size];
        }
    };

    /**
     * Mirrors writeToParcel field for field; adding a field means adding it at the same position
     * in both methods.
     */
    private RegisterAndActivateRequest(Parcel in) {
        email = in.readString();
        enrollmentCode = in.readString();
        birthDate = in.readString();

        groupId = in.readString();
        policyNumber = in.readString();
        policyIndex = in.readString();
        username = in.readString();
        accountId = in.readString();
    }
}
