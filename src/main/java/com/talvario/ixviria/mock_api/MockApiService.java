/*
 * Retrofit service interface with no endpoints; MockApi builds its proxy.
 */
package com.talvario.ixviria.mock_api;

public interface MockApiService {
}
