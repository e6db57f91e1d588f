/*
 * Checks FileUtil and ZipUtil together on real files under a JUnit temporary folder. One test
 * builds a small tree, lists its files, zips the list, unzips it into a fresh folder, and compares
 * each file's text. It then expects a refused overwrite. The other test checks how the extension
 * is stripped from a path.
 */
package com.kd.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileAndZipTest {
    /**
     * Expected paths are built with the platform separator, so the listed names compare equal on
     * any OS.
     */
    private static final String S = File.separator;

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Test
    public void zipOfWholeFileListUnzipsToTheSameTree() throws IOException {
        File src = tmp.newFolder("report");
        write(new File(src, "page.htm"), "<html/>");
        // The nested folder must exist before data.csv is written into it.
        new File(src, "page_files" + S + "sub").mkdirs();
        // An empty directory is left out of the expected list, so the listing must return files
        // only.
        new File(src, "empty").mkdir();
        write(new File(src, "page_files" + S + "img.png"), "png");
        write(new File(src, "page_files" + S + "sub" + S + "data.csv"), "1,2");

        ArrayList<String> names = new ArrayList<>();
        FileUtil.getWholeFileList(src, "", names);
        // Sorting makes the comparison independent of the order in which the listing returns
        // names.
        Collections.sort(names);
        // The empty prefix gives paths relative to src with no leading separator.
        assertEquals(Arrays.asList("page.htm", "page_files" + S + "img.png", "page_files" + S + "sub" + S + "data.csv"), names);

        File zip = new File(tmp.getRoot(), "report.zip");
        assertTrue(ZipUtil.createZipFile(src, names.toArray(new String[0]), zip, true, null, null, null));

        File dest = tmp.newFolder("unzipped");
        assertTrue(ZipUtil.unzipFile(zip, dest, true, null, null, null));
        for (String name : names) {
            // Each listed file must come back with the same text.
            assertEquals(FileUtil.readFileAsString(new File(src, name)), FileUtil.readFileAsString(new File(dest, name)));
        }

        try {
            // Every file already exists in dest after the first unzip, so passing false must throw
            // instead of overwriting.
            ZipUtil.unzipFile(zip, dest, false, null, null, null);
            fail("existing files must not be overwritten");
        } catch (CantOverwriteFileException expected) {
        }
    }

    @Test
    public void getFilePathWithoutExtentionStripsOnlyTheLastSegmentsExtension() {
        // The dot in the folder "b.c" stays; only ".zip" on the last segment is removed.
        assertEquals(S + "a" + S + "b.c" + S + "d", FileUtil.getFilePathWithoutExtention(S + "a" + S + "b.c" + S + "d.zip"));
        assertEquals("x", FileUtil.getFilePathWithoutExtention("x.htm"));
        // The last segment has no dot, so the path is returned unchanged even though an earlier
        // folder name has one.
        assertEquals(S + "a" + S + "b.c" + S + "d", FileUtil.getFilePathWithoutExtention(S + "a" + S + "b.c" + S + "d"));
    }

    private static void write(File file, String text) throws IOException {
        FileOutputStream out = new FileOutputStream(file);
        out.write(text.getBytes());
        out.close();
    }
}
