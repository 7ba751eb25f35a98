/*
 * Copies a classpath resource into a file under a temp directory and returns that file, reusing a
 * copy younger than the configured age instead of copying again. The directory and the age in
 * milliseconds are set through the constructors or setters. The synchronized read method keeps
 * concurrent callers from copying into the same file at once.
 */
package utils.io;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

import org.apache.commons.io.FileUtils;
import org.springframework.core.io.ClassPathResource;
import org.springframework.core.io.Resource;
import org.springframework.stereotype.Component;

/**
 * 将jar包中的资源文件复制为临时文件，并返回临时文件的形式
 */
@Component
public class JarResourceUtil {
	/**
	 * Age in milliseconds after which a cached copy is replaced; 300000 is five minutes.
	 */
	private long tempFileOverTime = 300000;
	/**
	 * Joined directly to the file name, so it must end with a separator.
	 */
	private String tempFilePath = "/temp/";

	public JarResourceUtil() {
	}

	public JarResourceUtil(long tempFileOverTime) {
		this.tempFileOverTime = tempFileOverTime;
	}

	public JarResourceUtil(String tempFilePath, long tempFileOverTime) {
		this.tempFilePath = tempFilePath;
		this.tempFileOverTime = tempFileOverTime;
	}

	public synchronized File readClassPathFile(String uri) throws IOException {
		// Only the last path segment names the copy: config/a.txt becomes /temp/a.txt, so
		// same-named resources in different folders share one file.
		String fileName = uri.contains("/") ? uri.substring(uri.lastIndexOf("/") + 1, uri.length()) : uri;
		String tempFileFullPath = tempFilePath + fileName;// 默认路径
		File tempFile = new File(tempFileFullPath);
		Long nowTime = new Date().getTime();
		boolean createNewTemp = true;
		// A copy last modified within tempFileOverTime is returned as is, so a copy written 200000
		// ms ago is reused under the default of 300000.
		if (tempFile.exists() && (nowTime - tempFile.lastModified()) <= tempFileOverTime) {
			createNewTemp = false;
		}
		if (createNewTemp) {
			Resource resource = new ClassPathResource(uri);
			BufferedInputStream in = new BufferedInputStream(resource.getInputStream());
			tempFile.deleteOnExit();
			try {
				tempFile.createNewFile();
			} catch (IOException e) {
				// If the file cannot be created in the temp directory, it is created under the
				// bare name, relative to the working directory.
				tempFile = new File(fileName);
				tempFile.createNewFile();
			}
			FileUtils.copyInputStreamToFile(in, tempFile);
			in.close();
		}
		return tempFile;
	}

	public long getTempFileOverTime() {
		return tempFileOverTime;
	}

	public void setTempFileOverTime(long tempFileOverTime) {
		this.tempFileOverTime = tempFileOverTime;
	}

	public String getTempFilePath() {
		return tempFilePath;
	}

	public void setTempFilePath(String tempFilePath) {
		this.tempFilePath = tempFilePath;
	}
}
