package com.talvario.ixviria.api.response;

/**
 * Answer of a LanteTraApiService call that no screen makes; nothing reads its content.
 */
public class DrivingPointsHistoryResponse extends BaseResponse {
}
