package com.talvario.sdk.types;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.Objects;

/**
 * A vehicle of the user as the backend lists it (get_vehicles_v2) and VehicleDb caches it, with the
 * tag linked to it. Parcelable so a trip summary can carry its vehicle.
 */
public class Vehicle implements Parcelable {
    public Long shortVehicleId = 0L;
    public String vehicleId;
    public String registration;
    public String vin;
    public String make;
    public String model;
    public String nickname;
    public float powerRatio;
    public VehicleType vehicleType;
    public boolean allowAllDrivers;
    public long primaryDriverShortUserId;
    public int iconId;
    public String policyNumber;
    public String groupId;
    public String tagMacAddress;
    public Date tagLinkDate;
    public boolean tagIsActive;
    public Date effectiveDate;
    public Date expirationDate;
    public Date startRecordingDate;

    public Vehicle() {
    }

    public Vehicle(long shortVehicleId, String vehicleId, String registration, String vin, String make,
                   String model, String nickname, float powerRatio, VehicleType vehicleType,
                   boolean allowAllDrivers, long primaryDriverShortUserId, int iconId,
                   String policyNumber, String groupId, String tagMacAddress, Date tagLinkDate,
                   boolean tagIsActive, Date effectiveDate, Date expirationDate, Date startRecordingDate) {
        this.shortVehicleId = shortVehicleId;
        this.vehicleId = vehicleId;
        this.registration = registration;
        this.vin = vin;
        this.make = make;
        this.model = model;
        this.nickname = nickname;
        this.powerRatio = powerRatio;
        this.vehicleType = vehicleType;
        this.allowAllDrivers = allowAllDrivers;
        this.primaryDriverShortUserId = primaryDriverShortUserId;
        this.iconId = iconId;
        this.policyNumber = policyNumber;
        this.groupId = groupId;
        this.tagMacAddress = tagMacAddress;
        this.tagLinkDate = tagLinkDate;
        this.tagIsActive = tagIsActive;
        this.effectiveDate = effectiveDate;
        this.expirationDate = expirationDate;
        this.startRecordingDate = startRecordingDate;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }
        Vehicle v = (Vehicle) o;
        return Objects.equals(shortVehicleId, v.shortVehicleId)
                && Float.compare(powerRatio, v.powerRatio) == 0
                && allowAllDrivers == v.allowAllDrivers
                && primaryDriverShortUserId == v.primaryDriverShortUserId
                && iconId == v.iconId
                && tagIsActive == v.tagIsActive
                && Objects.equals(vehicleId, v.vehicleId)
                && Objects.equals(registration, v.registration)
                && Objects.equals(vin, v.vin)
                && Objects.equals(make, v.make)
                && Objects.equals(model, v.model)
                && Objects.equals(nickname, v.nickname)
                && vehicleType == v.vehicleType
                && Objects.equals(policyNumber, v.policyNumber)
                && Objects.equals(groupId, v.groupId)
                && Objects.equals(tagMacAddress, v.tagMacAddress)
                && Objects.equals(tagLinkDate, v.tagLinkDate)
                && Objects.equals(effectiveDate, v.effectiveDate)
                && Objects.equals(expirationDate, v.expirationDate)
                && Objects.equals(startRecordingDate, v.startRecordingDate);
    }

    @Override
    public int hashCode() {
        return Objects.hash(shortVehicleId, vehicleId, tagMacAddress);
    }

    @Override
    public String toString() {
        return "Vehicle{shortVehicleId=" + shortVehicleId + ", vehicleId='" + vehicleId + '\''
                + ", registration='" + registration + '\'' + ", nickname='" + nickname + '\''
                + ", tagMacAddress='" + tagMacAddress + '\'' + ", tagIsActive=" + tagIsActive + '}';
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(shortVehicleId);
        dest.writeString(vehicleId);
        dest.writeString(registration);
        dest.writeString(vin);
        dest.writeString(make);
        dest.writeString(model);
        dest.writeString(nickname);
        dest.writeFloat(powerRatio);
        dest.writeString(vehicleType == null ? null : vehicleType.name());
        dest.writeInt(allowAllDrivers ? 1 : 0);
        dest.writeLong(primaryDriverShortUserId);
        dest.writeInt(iconId);
        dest.writeString(policyNumber);
        dest.writeString(groupId);
        dest.writeString(tagMacAddress);
        writeDate(dest, tagLinkDate);
        dest.writeInt(tagIsActive ? 1 : 0);
        writeDate(dest, effectiveDate);
        writeDate(dest, expirationDate);
        writeDate(dest, startRecordingDate);
    }

    public Vehicle(Parcel in) {
        shortVehicleId = in.readLong();
        vehicleId = in.readString();
        registration = in.readString();
        vin = in.readString();
        make = in.readString();
        model = in.readString();
        nickname = in.readString();
        powerRatio = in.readFloat();
        String type = in.readString();
        vehicleType = type == null ? null : VehicleType.valueOf(type);
        allowAllDrivers = in.readInt() == 1;
        primaryDriverShortUserId = in.readLong();
        iconId = in.readInt();
        policyNumber = in.readString();
        groupId = in.readString();
        tagMacAddress = in.readString();
        tagLinkDate = readDate(in);
        tagIsActive = in.readInt() == 1;
        effectiveDate = readDate(in);
        expirationDate = readDate(in);
        startRecordingDate = readDate(in);
    }

    /** A missing date is written as -1 and read back as null. */
    private static void writeDate(Parcel dest, Date date) {
        dest.writeLong(date == null ? -1 : date.getTime());
    }

    private static Date readDate(Parcel in) {
        long time = in.readLong();
        return time == -1 ? null : new Date(time);
    }

    public static final Parcelable.Creator<Vehicle> CREATOR = new Parcelable.Creator<Vehicle>() {
        public Vehicle createFromParcel(Parcel in) {
            return new Vehicle(in);
        }

        public Vehicle[] newArray(int size) {
            return new Vehicle[size];
        }
    };
}
