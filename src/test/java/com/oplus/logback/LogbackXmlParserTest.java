/*
 * Parses the shipped observer config and expects exactly three name-to-folder entries; a path with
 * no file gives an empty map rather than an exception.
 */
package com.oplus.logback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.HashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LogbackXmlParserTest {
    @Test
    public void parsesShippedConfig() {
        HashMap<String, String> map = LogbackXmlParser.parse("etc/ocloud_file_observer_config.xml");

        // Adding or removing an observer entry in the config changes this count, so the test must
        // change with it.
        assertEquals(3, map.size());
        assertEquals("/data/oplus/psw/modem_log", map.get("modem_log"));
        assertEquals("/data/oplus/psw/qc_modem_minidump", map.get("qc_modem_minidump"));
        assertEquals("/data/oplus/psw/mtk_modem_minidump", map.get("mtk_modem_minidump"));
    }

    @Test
    public void missingFileGivesEmptyMap() {
        assertTrue(LogbackXmlParser.parse("etc/no_such_config.xml").isEmpty());
    }
}
