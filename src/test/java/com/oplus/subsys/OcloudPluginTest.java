/*
 * Checks when OcloudPlugin.onLoad makes getInterface usable. It must need both
 * TelephonyFeature.OPLUS_FEATURE_OCLOUD_SUPPORT set to true and the release-type property set to
 * "pre". With either one missing, getInterface throws IllegalStateException.
 */
package com.oplus.subsys;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.os.SystemProperties;

import com.oplus.feature.TelephonyFeature;
import com.oplus.logback.LogbackCoreService;
import com.oplus.logback.VersionUtil;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class OcloudPluginTest {

    @Test
    public void loadsTheServiceOnlyWithTheFlagOnAPreReleaseBuild() {
        OcloudPlugin plugin = new OcloudPlugin();
        TelephonyFeature.OPLUS_FEATURE_OCLOUD_SUPPORT = false;
        SystemProperties.set(VersionUtil.PROPERTY_RELEASE_TYPE, "pre");
        plugin.onLoad(RuntimeEnvironment.getApplication());
        assertThrows(IllegalStateException.class, plugin::getInterface);

        // Each refused case lacks just one of the two conditions, so neither the flag alone nor
        // the pre-release type alone may be enough.
        TelephonyFeature.OPLUS_FEATURE_OCLOUD_SUPPORT = true;
        SystemProperties.set(VersionUtil.PROPERTY_RELEASE_TYPE, "release");
        plugin.onLoad(RuntimeEnvironment.getApplication());
        assertThrows(IllegalStateException.class, plugin::getInterface);

        SystemProperties.set(VersionUtil.PROPERTY_RELEASE_TYPE, "pre");
        plugin.onLoad(RuntimeEnvironment.getApplication());
        // The same plugin instance is loaded a third time after two refused loads. Its first
        // interface entry must be the very object LogbackCoreService.make(null) returns.
        assertSame(LogbackCoreService.make(null), plugin.getInterface()[0]);
    }
}
