/*
 * Checks that delCountFiles, given twelve files and a maximum of ten, deletes the two oldest by
 * modification time, returns them oldest first and leaves the other ten.
 */
package com.oplus.logback;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.util.ArrayList;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileToolUtilTest {
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void delCountFilesDeletesOldestDownToMax() throws Exception {
        ArrayList<File> files = new ArrayList<File>();
        for (int i = 0; i < 12; i++) {
            File f = tmp.newFile("log" + i);
            // Each later index is a minute older: log0 sits at the base time and log11 eleven
            // minutes earlier.
            f.setLastModified(1_000_000_000_000L - i * 60_000L); // log11 oldest, log10 next
            files.add(f);
        }

        ArrayList<File> deleted = FileToolUtil.delCountFiles(files, 10);

        assertEquals(2, deleted.size());
        assertEquals("log11", deleted.get(0).getName());
        assertEquals("log10", deleted.get(1).getName());
        for (int i = 0; i < 12; i++) {
            assertEquals("log" + i, i < 10, files.get(i).exists());
        }
    }
}
