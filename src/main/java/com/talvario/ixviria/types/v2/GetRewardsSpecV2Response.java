/*
 * Models a reward catalog response as a catalog name plus a list of brands. Each brand holds
 * descriptive text, image URLs keyed by string, two dates and a list of items. Each item holds
 * value limits, a currency, countries and reward identifiers. Gson SerializedName annotations tie
 * many fields to JSON keys, and every field is final, set only through a constructor, with lists
 * and maps stored as passed. The toString methods nest: the response prints its brands, each Brand
 * prints its items, and the response ends with the base class's HTTP code and raw body.
 */
package com.talvario.ixviria.types.v2;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;
import java.util.Map;

public class GetRewardsSpecV2Response extends AppServerResponseV2 {

    /**
     * SerializedName pins the JSON key to this string, so renaming the Java field leaves the key
     * unchanged; fields without it, such as brands, take their key from Gson's field naming policy
     * instead.
     */
    @SerializedName("catalogName")
    public final String catalogName;
    public final List<Brand> brands;

    public GetRewardsSpecV2Response(String catalogName, List<Brand> brands) {

        this.catalogName = catalogName;
        this.brands = brands;
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder("GetRewardsSpecV2Response{");
        sb.append("catalogName='").append(catalogName).append('\'');
        // List.toString calls each Brand's toString, which in turn prints its items, so the output
        // nests the whole catalog.
        sb.append(", brands=").append(brands);
        sb.append("} ").append(super.toString());
        return sb.toString();
    }

    /**
     * Non-static inner class: creating one with new needs an enclosing GetRewardsSpecV2Response
     * instance, as in outer.new Brand(...).
     */
    public class Brand {

        @SerializedName("brandKey")
        public final String brandKey;
        @SerializedName("brandName")
        public final String brandName;
        /**
         * Date fields are converted to and from JSON text by the Gson instance's date handling,
         * not by this class.
         */
        @SerializedName("createdDate")
        public final Date createdDate;
        public final String description;
        public final String disclaimer;
        @SerializedName("imageUrls")
        public final Map<String, String> imageUrls;
        @SerializedName("lastUpdateDate")
        public final Date lastUpdateDate;
        @SerializedName("shortDescription")
        public final String shortDescription;
        public final String status;
        public final String terms;
        public final List<BrandItem> items;

        /**
         * All eleven values are stored by reference, so later changes to the passed imageUrls map
         * or items list show through this Brand.
         */
        public Brand(String brandKey, String brandName, Date createdDate, String description, String disclaimer, Map<String, String> imageUrls, Date lastUpdateDate, String shortDescription, String status, String terms, List<BrandItem> items) {

            this.brandKey = brandKey;
            this.brandName = brandName;
            this.createdDate = createdDate;
            this.description = description;
            this.disclaimer = disclaimer;
            this.imageUrls = imageUrls;
            this.lastUpdateDate = lastUpdateDate;
            this.shortDescription = shortDescription;
            this.status = status;
            this.terms = terms;
            this.items = items;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("Brand{");
            sb.append("brandKey='").append(brandKey).append('\'');
            sb.append(", brandName='").append(brandName).append('\'');
            sb.append(", createdDate=").append(createdDate);
            sb.append(", description='").append(description).append('\'');
            sb.append(", disclaimer='").append(disclaimer).append('\'');
            // The map prints through Map.toString as {key=value, ...} and is wrapped in single
            // quotes like the string fields.
            sb.append(", imageUrls='").append(imageUrls).append('\'');
            sb.append(", lastUpdateDate=").append(lastUpdateDate);
            sb.append(", shortDescription='").append(shortDescription).append('\'');
            sb.append(", status='").append(status).append('\'');
            sb.append(", terms='").append(terms).append('\'');
            sb.append(", items=").append(items);
            sb.append('}');
            return sb.toString();
        }
    }

    /**
     * Also a non-static inner class; each instance is one entry of a Brand's items list, with its
     * own dates, currency and value limits.
     */
    public class BrandItem {

        public final List<String> countries;
        @SerializedName("createdDate")
        public final Date createdDate;
        @SerializedName("currencyCode")
        public final String currencyCode;
        @SerializedName("exchangeRateRule")
        public final String exchangeRateRule;
        /**
         * faceValue, maxValue and minValue are primitive floats, so they can never be null and
         * print as, for example, 25.0 rather than 25.
         */
        @SerializedName("faceValue")
        public final float faceValue;
        @SerializedName("lastUpdateDate")
        public final Date lastUpdateDate;
        @SerializedName("maxValue")
        public final float maxValue;
        @SerializedName("minValue")
        public final float minValue;
        @SerializedName("rewardName")
        public final String rewardName;
        @SerializedName("rewardType")
        public final String rewardType;
        public final String status;
        public final String utid;
        @SerializedName("valueType")
        public final String valueType;

        /**
         * All thirteen arguments are stored as given with no range check, so nothing here enforces
         * minValue <= maxValue or a non-null countries list.
         */
        public BrandItem(List<String> countries, Date createdDate, String currencyCode, String exchangeRateRule, float faceValue, Date lastUpdateDate, float maxValue, float minValue, String rewardName, String rewardType, String status, String utid, String valueType) {

            this.countries = countries;
            this.createdDate = createdDate;
            this.currencyCode = currencyCode;
            this.exchangeRateRule = exchangeRateRule;
            this.faceValue = faceValue;
            this.lastUpdateDate = lastUpdateDate;
            this.maxValue = maxValue;
            this.minValue = minValue;
            this.rewardName = rewardName;
            this.rewardType = rewardType;
            this.status = status;
            this.utid = utid;
            this.valueType = valueType;
        }

        @Override
        public String toString() {
            final StringBuilder sb = new StringBuilder("BrandItem{");
            sb.append("countries=").append(countries);
            sb.append(", createdDate=").append(createdDate);
            sb.append(", currencyCode='").append(currencyCode).append('\'');
            sb.append(", exchangeRateRule='").append(exchangeRateRule).append('\'');
            sb.append(", faceValue=").append(faceValue);
            sb.append(", lastUpdateDate=").append(lastUpdateDate);
            sb.append(", maxValue=").append(maxValue);
            sb.append(", minValue=").append(minValue);
            sb.append(", rewardName='").append(rewardName).append('\'');
            sb.append(", rewardType='").append(rewardType).append('\'');
            sb.append(", status='").append(status).append('\'');
            sb.append(", utid='").append(utid).append('\'');
            sb.append(", valueType='").append(valueType).append('\'');
            sb.append('}');
            return sb.toString();
        }
    }
}
