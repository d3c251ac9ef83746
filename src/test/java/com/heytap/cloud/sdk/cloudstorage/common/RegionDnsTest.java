/*
 * Checks that after init the region DNS read through the app context equals the URL the local log
 * service reports.
 */
package com.heytap.cloud.sdk.cloudstorage.common;

import static org.junit.Assert.assertEquals;

import com.heytap.cloud.sdk.cloudstorage.http.DnsModel;

import org.junit.Test;

public class RegionDnsTest extends SyncAgentTestBase {

    @Test
    public void regionDnsComesFromTheServer() {
        init();
        assertEquals(service.getBaseUrl(), DnsModel.getDNS(app));
    }
}
