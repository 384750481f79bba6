/*
 * Holds one named value from a user's profile, along with its access level and the owning user's
 * id. It supplies the Gson type tokens and the self URL that Selectable callers use. MemberProfile
 * keys these objects by field_name and creates or updates them through GroupManager.
 */
package com.talvario.ixviria.types.groups;

import com.talvario.ixviria.types.ResultSegment;
import com.talvario.sdk.util.GsonHelper;

import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;

public class ProfileField implements Selectable{
  public static Type SERIALIZABLE_TYPE = new TypeToken<ProfileField>() {}.getType();

  public static Type RESULTSEGMENT_TYPE = new TypeToken<ResultSegment<ProfileField>>() {}.getType();
  
  /**
   * MemberProfile passes each constant's name() as field_name, so renaming a constant changes the
   * key it looks up and sends.
   */
  public enum DEFAULT_FIELDS_NAMES{
    email,
    first_name,
    last_name,
    mobile,
    gender,
    province,
    photo_url,
    username,
    user_state,
    city,
    zip,       
    birth_date
  };
  
  /**
   * Stored as a string through name() in access_type.
   */
  public enum ACCESS_TYPE{PRIVATE, PUBLIC, FAMILY};
      
  public static class Link {
      @SerializedName("detail") public  String detail;
      public  String self;
      @Override
      public String toString() {
          return String.format("{ detail = '%s', self = '%s'}", detail, self);
      }
  }

  /* The 'profileField id. */
  public Integer id;
  
  /**
   * Set by MemberProfile to the owning user's id when a new field is created.
   */
  public Integer user_id;
  
  public String field_name;
  
  public String field_value;
  
  public String access_type;
  
  /**
   * Gson fills this from "_links"; getSelfUrl prefers its detail URL over self.
   */
  @SerializedName("_links") public Link links;

  public ProfileField(){
   
  }

  /**
   * Returns null when links are missing.
   */
  @Override
  public String getSelfUrl() {
      if (links == null)
          return null;
      String result;
      result = links.detail;
      if (result != null)
          return result;
      result = links.self;
      return result;
  }

  @Override
  public String toString() {
      return String.format("{id = %s, user_id = %s, field_name = '%s', field_value = '%s', access_type = '%s', _links = %s}",
             id, user_id, field_name, field_value, access_type, links);
  }

  // Selectable implementation

  @Override
  public String toJSONString() {
      return GsonHelper.getGson().toJson(this, this.getClass());
  }

  @Override
  public Type getSerializableType() {
      return SERIALIZABLE_TYPE;
  }

  @Override
  public Type getResultSegmentType() {
      return RESULTSEGMENT_TYPE;
  }

  @Override
  public int getId() {
      // Returns the server-assigned id, unboxed from the Integer field.
      return id;
  }

}
