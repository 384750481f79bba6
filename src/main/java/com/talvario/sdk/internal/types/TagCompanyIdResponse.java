package com.talvario.sdk.internal.types;

import com.talvario.sdk.types.AppServerResponse;

/**
 * The company a tag belongs to, as the backend knows it (get_tag_company_id).
 */
public class TagCompanyIdResponse extends AppServerResponse {
    public short tagCompanyId;
}
