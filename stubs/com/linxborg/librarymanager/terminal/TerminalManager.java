// Stand-in for the maker's shared library com.linxborg.librarymanager (not served by any
// registry): reads a file's text, giving up after the timeout.
package com.linxborg.librarymanager.terminal;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

public class TerminalManager {

	/** The file's text, or null when it cannot be read within timeoutMillis. */
	public static String getStringFromTerminalFilePath(final String path, int timeoutMillis) {
		FutureTask<String> read = new FutureTask<String>(() -> new String(Files.readAllBytes(Paths.get(path))));
		Thread reader = new Thread(read);
		reader.setDaemon(true);
		reader.start();
		try {
			return read.get(timeoutMillis, TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			read.cancel(true);
			return null;
		}
	}
}
