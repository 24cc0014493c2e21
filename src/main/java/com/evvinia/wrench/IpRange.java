package com.evvinia.wrench;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An IPv4 subnet given in CIDR notation ("a.b.c.d/n"); {@link #getInfo()} describes it. Addresses
 * are held as 32-bit ints, so those from 128.0.0.0 on are negative.
 */
public class IpRange {

	private static final Pattern ADDRESS = Pattern.compile("(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})\\.(\\d{1,3})");
	/**
	 * \d{1,2} allows up to 99, so the 0 to 32 range is checked in the constructor. Octets above
	 * 255 are caught in toInteger.
	 */
	private static final Pattern CIDR = Pattern.compile("(\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3})/(\\d{1,2})");

	final int netmask;
	final int network;
	final int wildcard;
	final int broadcast;
	private final int prefixLength;

	/**
	 * @throws IllegalArgumentException when cidr is not an IPv4 address and a prefix length of 0 to 32
	 */
	public IpRange(String cidr) {
		if (cidr == null) {
			throw new IllegalArgumentException("No CIDR notation given");
		}
		// Surrounding spaces are allowed, but matches() requires the whole rest to fit the
		// pattern.
		Matcher matcher = CIDR.matcher(cidr.trim());
		if (!matcher.matches()) {
			throw new IllegalArgumentException("Could not parse [" + cidr + "] as CIDR notation a.b.c.d/n");
		}
		int address = toInteger(matcher.group(1));
		prefixLength = Integer.parseInt(matcher.group(2));
		if (prefixLength > 32) {
			throw new IllegalArgumentException("Prefix length " + prefixLength + " of [" + cidr + "] is not in the range 0 to 32");
		}
		// shifting an int by 32 leaves it as it is, so /0 is set apart
		netmask = prefixLength == 0 ? 0 : -1 << (32 - prefixLength);
		network = address & netmask;
		wildcard = ~netmask;
		broadcast = network | wildcard;
	}

	/**
	 * The network and broadcast addresses are not hosts. A /31 (a point-to-point link) and a /32 (a
	 * single address) have none set apart, so there every address is a host.
	 */
	boolean isInclusiveHostCount() {
		return prefixLength >= 31;
	}

	/**
	 * @throws IllegalArgumentException when address is not a dotted IPv4 address
	 */
	int toInteger(String address) {
		Matcher matcher = address == null ? null : ADDRESS.matcher(address.trim());
		if (matcher == null || !matcher.matches()) {
			throw new IllegalArgumentException("Could not parse [" + address + "] as an IPv4 address");
		}
		int value = 0;
		for (int i = 1; i <= 4; i++) {
			int octet = Integer.parseInt(matcher.group(i));
			if (octet > 255) {
				throw new IllegalArgumentException("Octet " + octet + " of [" + address + "] is greater than 255");
			}
			value = (value << 8) | octet;
		}
		return value;
	}

	/**
	 * The four octets of an address, most significant first.
	 */
	int[] toArray(int value) {
		int[] octets = new int[4];
		for (int i = 3; i >= 0; i--) {
			octets[i] = value & 0xff;
			value >>>= 8;
		}
		return octets;
	}

	String format(int[] octets) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < octets.length; i++) {
			if (i > 0) {
				text.append('.');
			}
			text.append(octets[i]);
		}
		return text.toString();
	}

	/**
	 * "addr/n", where n is the number of bits set in mask.
	 */
	String toCidrNotation(String addr, String mask) {
		return addr + "/" + Integer.bitCount(toInteger(mask));
	}

	public SubnetInfo getInfo() {
		return new SubnetInfo(this);
	}
}
