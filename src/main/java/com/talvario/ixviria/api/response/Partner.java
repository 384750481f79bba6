package com.talvario.ixviria.api.response;

import androidx.room.Entity;
import androidx.room.PrimaryKey;

/**
 * A rewards partner, kept in the partners table; a partnerId of 0 lets the database assign one.
 */
@Entity(tableName = "partners")
public class Partner {

    public String partnerName;
    public String imageUrl;
    public String description;
    @PrimaryKey(autoGenerate = true)
    private long partnerId;

    public long getPartnerId() {
        return partnerId;
    }

    public void setPartnerId(long partnerId) {
        this.partnerId = partnerId;
    }
}
