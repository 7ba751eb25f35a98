/*
 * Tests WriteSonarQubeFile.main against a temporary tree of Maven modules, where a module is any
 * folder holding a pom.xml. Each test builds modules inside a TemporaryFolder, points the
 * sonar.scanner system property at an executable script, runs main on the folder root, then reads
 * the files that appear in the module directories. Reads poll for the file first, so the checks do
 * not depend on the scanner having finished when main returns.
 */
package utils.sonar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashSet;

import org.apache.commons.io.FileUtils;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class WriteSonarQubeFileTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * FileUtils.write creates the missing parent directories, so a nested path such as "shop/api"
     * makes a child module under an existing one.
     */
    private File module(String path) throws Exception {
        File pom = new File(folder.getRoot(), path + "/pom.xml");
        FileUtils.write(pom, "<project/>", StandardCharsets.UTF_8);
        return pom.getParentFile();
    }

    private static String read(File file) throws Exception {
        // Waits at most 50 tries of 100 ms, about five seconds; if the file is still absent,
        // readFileToString throws and the test fails.
        for (int i = 0; i < 50 && !file.exists(); i++) {
            Thread.sleep(100);
        }
        return FileUtils.readFileToString(file, StandardCharsets.UTF_8);
    }

    /**
     * System.out is restored and the property cleared in finally, so a failing run does not leave
     * either changed for later tests.
     */
    private void run(File scanner) {
        PrintStream out = System.out;
        System.setProperty("sonar.scanner", scanner.getAbsolutePath());
        try {
            WriteSonarQubeFile.main(new String[] {folder.getRoot().getPath()});
        } finally {
            System.setOut(out);
            System.clearProperty("sonar.scanner");
        }
    }

    @Test
    public void writesThePropertiesAndStartsTheScannerInEachModule() throws Exception {
        File shop = module("shop");
        module("shop/api");
        module("shop/web");
        File admin = module("admin");
        File docs = folder.newFolder("docs");

        // The relative path is resolved against the working directory of the test run; run passes
        // it on as an absolute path.
        run(new File("stubs/sonar-scanner"));

        String shopProperties = read(new File(shop, "sonar-project.properties"));
        // The key joins "shopmall:" with the module folder name, so folder shop gives
        // shopmall:shop.
        assertTrue(shopProperties.contains("sonar.projectKey=shopmall:shop\n"));
        assertTrue(shopProperties.contains("sonar.sources=./src\n"));
        // Pulls out the value after sonar.modules= up to the end of its line; (?s) lets .* span
        // lines, and the split parts are compared as sets because their order is not fixed.
        String modules = shopProperties.replaceAll("(?s).*sonar\\.modules=([^\n]*).*", "$1");
        assertEquals(new HashSet<>(Arrays.asList("api", "web")), new HashSet<>(Arrays.asList(modules.split(","))));
        assertEquals("projectKey=shopmall:shop\nmodules=" + modules + "\n", read(new File(shop, "sonar-scanner-report.txt")));

        // admin has no child modules, so it gets no sonar.modules line and its report shows an
        // empty modules value.
        assertFalse(read(new File(admin, "sonar-project.properties")).contains("sonar.modules="));
        assertEquals("projectKey=shopmall:admin\nmodules=\n", read(new File(admin, "sonar-scanner-report.txt")));
        // docs has no pom.xml, so it is not treated as a module.
        assertFalse(new File(docs, "sonar-project.properties").exists());
    }

    @Test
    public void aScannerWithALongLogRunsToItsEnd() throws Exception {
        File shop = module("shop");
        File scanner = folder.newFile("scanner");
        // printf writes 100,000 zeros and a newline to stderr before creating scanned; the check
        // below passes only if the script gets past that output, and only if it runs with the shop
        // module as its working directory.
        FileUtils.write(scanner, "#!/bin/sh\nprintf '%0100000d\\n' 0 >&2\necho done > scanned\n", StandardCharsets.UTF_8);
        scanner.setExecutable(true);
        run(scanner);
        assertEquals("done\n", read(new File(shop, "scanned")));
    }
}
