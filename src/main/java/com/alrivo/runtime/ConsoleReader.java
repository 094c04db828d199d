/*
 * Reads a line or a password through System.console when one exists. Otherwise it prints the
 * prompt and reads standard input through one shared, lazily created reader.
 */
package com.alrivo.runtime;

import java.io.BufferedReader;
import java.io.Console;
import java.io.IOException;
import java.io.InputStreamReader;

public class ConsoleReader {
	private static BufferedReader reader;

	public static String readLine(String prompt) throws IOException {
		Console console = System.console();
		if (console != null) {
			return console.readLine("%s", prompt);
		}
		System.out.print(prompt);
		System.out.flush();
		return getReader().readLine();
	}

	public static String readPassword(String prompt) throws IOException {
		Console console = System.console();
		if (console != null) {
			char[] password = console.readPassword("%s", prompt);
			return password == null ? null : new String(password);
		}
		// Without a console the password is read as a plain line, and nothing hides the input.
		System.out.print(prompt);
		System.out.flush();
		return getReader().readLine();
	}

	private static synchronized BufferedReader getReader() {
		if (reader == null) {
			reader = new BufferedReader(new InputStreamReader(System.in));
		}
		return reader;
	}
}
