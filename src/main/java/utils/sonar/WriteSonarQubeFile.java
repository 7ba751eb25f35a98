/*
 * Generates a sonar-project.properties file for each Maven module directly under a root folder,
 * then starts sonar-scanner in that module. readFile walks the root's child directories and keeps
 * those holding a pom.xml. For each one it collects the child directories that also hold a
 * pom.xml, as submodule names. writeSonarProjectConfig writes the properties into the module
 * directory and passes that directory to execSonarQubeShell. Scans are started without waiting for
 * them, so scans of several modules can run at once.
 */
package utils.sonar;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.FileUtils;

/**
 * 为maven创建的多项目结构自动构建sonarqube 项目配置文件，可以自动生成sonar项目配置文件
 */
public class WriteSonarQubeFile {

    /**
     * Entry point for a manual run: the root path is the first argument and the sonar-scanner
     * path the system property sonar.scanner, each defaulting to the fixed value below.
     */
    public static void main(String[] args) {
        //maven多项目所在根目录
        String fileUrl = args.length > 0 ? args[0] : "C:\\DevWork\\project\\client-purchase\\shopmall\\trunk_new";

        readFile(fileUrl);
    }

    //在项目目录下启动sonar-scanner，并将标准输出重定向到该进程的输入流
    private static void execSonarQubeShell(String execUrl, File file) {
        try {
            // The scanner's output and errors go to this process's console, so a long log cannot fill
            // a pipe and stop the scanner.
            OutputStream scannerInput = new ProcessBuilder(execUrl).directory(file).redirectOutput(ProcessBuilder.Redirect.INHERIT)
                    .redirectError(ProcessBuilder.Redirect.INHERIT).start().getOutputStream();
            // From here on, anything this JVM prints through System.out goes to the scanner's
            // standard input, and with several modules to the scanner started last.
            System.setOut(new PrintStream(scannerInput));
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private static void readFile(String fileUrl) {
        File file = new File(fileUrl);
        // listFiles returns null when the root is not a readable directory, and the loop then
        // throws NullPointerException; entry order is whatever the file system reports.
        File[] files = file.listFiles();

        for (File dir : files) {
            if (dir.isDirectory() && FileUtils.getFile(dir, "pom.xml").exists()) {
                File[] subFiles = dir.listFiles();
                List<String> subModule = new ArrayList<>();
                for (File subFile : subFiles) {
                    if (subFile.isDirectory() && FileUtils.getFile(subFile, "pom.xml").exists()) {
                        // Only the folder name is kept, serving both as the module identifier in
                        // sonar.modules and as the prefix of its per-module properties.
                        subModule.add(subFile.getName());
                    }
                }
                writeSonarProjectConfig(dir, subModule);
            }
        }
    }


    private static void writeSonarProjectConfig(File file, List<String> submodules) {
        StringBuilder stringBuilder = new StringBuilder();
        stringBuilder.append("# must be unique in a given SonarQube instance\n");
        stringBuilder.append("sonar.projectKey=shopmall:" + file.getName() + "\n");
        stringBuilder.append("sonar.projectName=" + file.getName() + "\n");
        stringBuilder.append("# this is the name and version displayed in the SonarQube UI. Was mandatory prior to SonarQube 6.1.\n");
        stringBuilder.append("sonar.projectVersion=1.0\n");
        stringBuilder.append("sonar.sources=./src\n");
        stringBuilder.append("sonar.exclusions=**/*.html,**/*.js,**/*.css\n");
        stringBuilder.append("# Path is relative to the sonar-project.properties file. Replace \"\\\" by \"/\" on Windows.\n");
        stringBuilder.append("# This property is optional if sonar.modules is set. \n");
        stringBuilder.append("# Encoding of the source code. Default is default system encoding\n");
        stringBuilder.append("sonar.sourceEncoding=UTF-8\n");
        stringBuilder.append("sonar.java.binaries=./\n");
        if (submodules.size() > 0) {
            stringBuilder.append("# List of the module identifiers\n");
            String modules = "";
            for (String submodule : submodules) {
                modules += submodule + ",";
            }
            // Drops the comma the loop leaves at the end: modules api and web give api,web, and
            // then api,web; the size check keeps this off an empty string.
            modules = modules.substring(0, modules.length() - 1);
            stringBuilder.append("sonar.modules=" + modules + "\n");
            stringBuilder.append("# Properties can obviously be overriden for\n");
            stringBuilder.append("# each module - just prefix them with the module ID\n");
            for (String submodule : submodules) {
                stringBuilder.append(submodule + ".sonar.projectName=" + submodule + "\n");

            }
        }
        try {
            // Any existing properties file is replaced; if writing throws, the exception is
            // printed and no scanner is started for this module.
            FileUtils.write(new File(file.getAbsolutePath() + "/sonar-project.properties"), stringBuilder.toString(), "UTF-8");
            String execUrl = System.getProperty("sonar.scanner", "C:\\DevWork\\developer\\JAVA_DEV\\sonar-scanner-3.1.0.1141-windows\\bin\\sonar-scanner.bat");
            // The module directory becomes the scanner's working directory, which is where
            // sonar-scanner reads sonar-project.properties by default.
            execSonarQubeShell(execUrl, file);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
