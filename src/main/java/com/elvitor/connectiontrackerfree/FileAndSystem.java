/*
 * Decodes fields of /proc/net/tcp6 into readable address and port text, reads a process's real uid
 * from /proc, passes per-uid byte counters through from TrafficStats and formats byte counts with
 * a unit. setHexIpPort stores its result in two static fields that returnIpNo and returnPortNo
 * read afterwards, so each decode must come before the reads it feeds, and all callers share that
 * one pair. convertDataValue and convertToDataType share dataTypeIndex, so a number and its unit
 * always agree.
 */
package com.elvitor.connectiontrackerfree;

import android.net.TrafficStats;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;

/**
 * Decoding of /proc/net/tcp6 fields and the system's per-uid figures.
 */
public class FileAndSystem {

	private static final String[] DATA_TYPES = {"B", "KB", "MB", "GB"};

	/**
	 * Hold the last decoded pair and stay empty until the first setHexIpPort call. A later call
	 * overwrites them for every caller.
	 */
	private static String ipNo = "", portNo = "";

	/**
	 * Takes an address field of /proc/net/tcp6, "ADDRESS:PORT" in hex. The address is four 32-bit
	 * words, each written in the kernel's (little-endian) byte order.
	 */
	public static void setHexIpPort(String hexIpPort) {
		// parts[0] must hold 32 hex characters and parts[1] the port. A shorter address throws
		// StringIndexOutOfBoundsException and non-hex text throws NumberFormatException.
		String[] parts = hexIpPort.split(":");
		int[] bytes = new int[16];
		for (int word = 0; word < 4; word++) {
			for (int b = 0; b < 4; b++) {
				// Each word is 8 hex characters with its first address byte written last. For b =
				// 0 the offset is word * 8 + 6, so a word written 0100007F yields the bytes 0x7F,
				// 0x00, 0x00, 0x01.
				int at = word * 8 + (3 - b) * 2;
				bytes[word * 4 + b] = Integer.parseInt(parts[0].substring(at, at + 2), 16);
			}
		}
		ipNo = toIpText(bytes);
		// The port is plain hex, e.g. "0050" becomes "80".
		portNo = String.valueOf(hexToInt(parts[1]));
	}

	/** Dotted IPv4 for an IPv4-mapped address, else IPv6 with its longest zero run as "::". */
	private static String toIpText(int[] bytes) {
		// Ten zero bytes followed by 0xff 0xff mark an IPv4 address held in the last four bytes.
		boolean mapped = bytes[10] == 0xff && bytes[11] == 0xff;
		for (int i = 0; i < 10; i++) {
			mapped &= bytes[i] == 0;
		}
		if (mapped) {
			return bytes[12] + "." + bytes[13] + "." + bytes[14] + "." + bytes[15];
		}
		int[] groups = new int[8];
		// bestLength starts at 1, so only runs of two or more zero groups become "::" and a lone
		// zero group prints as "0". The strict > below keeps the first of two equally long runs.
		int bestStart = -1, bestLength = 1;
		for (int g = 0, runStart = 0; g < 8; g++) {
			groups[g] = bytes[g * 2] << 8 | bytes[g * 2 + 1];
			if (groups[g] != 0) {
				// runStart sits just after the last nonzero group, so g + 1 - runStart is the
				// length of the zero run ending at g.
				runStart = g + 1;
			} else if (g + 1 - runStart > bestLength) {
				bestStart = runStart;
				bestLength = g + 1 - runStart;
			}
		}
		StringBuilder text = new StringBuilder();
		for (int g = 0; g < 8; g++) {
			// For groups fe80,0,0,0,0,0,0,1 the run starts at 1 with length 6. The loop prints
			// "fe80", then "::", jumps g to 6 so the increment lands on 7, and appends "1", giving
			// "fe80::1". An all-zero address gives just "::".
			if (g == bestStart) {
				text.append("::");
				g += bestLength - 1;
			} else {
				// A colon is added only when the text doesn't already end in one, which keeps "::"
				// from becoming ":::".
				if (text.length() > 0 && text.charAt(text.length() - 1) != ':') {
					text.append(':');
				}
				// toHexString writes lowercase without leading zeros, so group 0x0db8 prints as
				// "db8".
				text.append(Integer.toHexString(groups[g]));
			}
		}
		return text.toString();
	}

	public static String returnIpNo() {
		return ipNo;
	}

	public static String returnPortNo() {
		return portNo;
	}

	public static int hexToInt(String hex) {
		return Integer.parseInt(hex, 16);
	}

	/** The real uid of a process, from the "Uid:" line of /proc/PID/status; -1 when unknown. */
	public static int getProcessUid(int pid) {
		try (BufferedReader status = new BufferedReader(new FileReader("/proc/" + pid + "/status"))) {
			for (String line; (line = status.readLine()) != null;) {
				if (line.startsWith("Uid:")) {
					// The status line has the form "Uid:" followed by whitespace-separated ids;
					// the first one is the real uid.
					return Integer.parseInt(line.substring(4).trim().split("\\s+")[0]);
				}
			}
		} catch (IOException | NumberFormatException e) {
		}
		// Reached when the file can't be read, has no Uid line or holds a non-number.
		return -1;
	}

	public static long getUidRxBytes(int uid) {
		return TrafficStats.getUidRxBytes(uid);
	}

	public static long getUidTxBytes(int uid) {
		return TrafficStats.getUidTxBytes(uid);
	}

	/** The amount of bytes in the unit convertToDataType gives, each unit 1024 of the one before. */
	public static String convertDataValue(long bytes) {
		// Integer division truncates. For 1536 bytes the index is 1, so the result is 1536 / 1024
		// = "1" with unit "KB".
		return String.valueOf(bytes / (1L << 10 * dataTypeIndex(bytes)));
	}

	public static String convertToDataType(long bytes) {
		return DATA_TYPES[dataTypeIndex(bytes)];
	}

	private static int dataTypeIndex(long bytes) {
		int index = 0;
		// The loop stops at GB, so larger counts stay in GB. A negative count stays at index 0,
		// "B". For example, 1048576 reaches index 2, "MB".
		while (index < DATA_TYPES.length - 1 && bytes >= 1L << 10 * (index + 1)) {
			index++;
		}
		return index;
	}
}
