package com.evvinia.wrench;

/**
 * Provides subnet/range related information about a specific CIDR signature.
 */
public final class SubnetInfo {

    /** Utility instance used to access internal network data. */
    final IpRange calculator;

    /**
     * Creates the subnet information view of the given range.
     *
     * @param calculator the {@link IpRange} holding the network data
     */
    SubnetInfo(final IpRange calculator) {
        this.calculator = calculator;
    }

    /**
     * @return netmask index held by the range
     */
    private int getNetmaskIndex() { return this.calculator.netmask; }

    /**
     * @return network index held by the range
     */
    private int getNetworkIndex() { return this.calculator.network; }

    /**
     * @return wildcard index held by the range
     */
    private int getWildcardIndex() { return this.calculator.wildcard; }

    /**
     * @return broadcast index held by the range
     */
    private int getBroadcastIndex() { return this.calculator.broadcast; }

    /**
     * Retrieves the index of the first host address of the range.
     *
     * @return first host index
     */
    private int getFirstHostIndex() {
        // With an inclusive host count the network address itself is the first host; otherwise the
        // first host is network + 1. A range of two addresses or fewer (such as /31 or /32) has no
        // usable host, so 0 is returned.
        return this.calculator.isInclusiveHostCount()
            ? getNetworkIndex()
            : ((getBroadcastIndex() - getNetworkIndex()) > 1)
                ? getNetworkIndex() + 1
                : 0;
    }

    /**
     * Retrieves the index of the last host address of the range.
     *
     * @return last host index
     */
    private int getLastHostIndex() {
        // Mirrors getFirstHostIndex: the broadcast address when inclusive, otherwise broadcast -
        // 1, and 0 when fewer than three addresses are in the range.
        return this.calculator.isInclusiveHostCount()
            ? getBroadcastIndex()
            : ((getBroadcastIndex() - getNetworkIndex()) > 1)
                ? getBroadcastIndex() - 1
                : 0;
    }

    /**
     * Returns true if the given address falls between the first and last
     * host addresses.
     *
     * @return true if the input address is in the same subnet as the
     * enclosed CIDR signature
     */
    public boolean isInRange(String address) {
        final int addr = this.calculator.toInteger(address);
        return isIndexInRange(addr);
    }

    /**
     * Convenience method to check whether an index is within the range
     *
     * @return true if the input address is in the same subnet as the
     * enclosed CIDR signature
     */
    private boolean isIndexInRange(int index) {
        final int low = getFirstHostIndex();
        final int high = getLastHostIndex();
        final int difference = index - low;
        return difference >= 0 && difference <= high - low;
    }

    /**
     * Returns the broadcast address of the enclosed CIDR signature.
     *
     * @return A copy of the broadcast address of the enclosed CIDR signature
     */
    public String getBroadcastAddress() {
        return this.calculator.format(this.calculator.toArray(getBroadcastIndex()));
    }

    /**
     * Returns the network address of the enclosed CIDR signature.
     *
     * @return A copy of the network address of the enclosed CIDR signature
     */
    public String getNetworkAddress() {
        return this.calculator.format(this.calculator.toArray(getNetworkIndex()));
    }

    /**
     * Returns the netmask associated with the CIDR signature.
     *
     * @return the netmask in IP notation (e.g. 255.255.255.0).
     */
    public String getNetmask() {
        return this.calculator.format(this.calculator.toArray(getNetmaskIndex()));
    }

    /**
     * Returns the wildcard address of the enclosed CIDR signature.
     *
     * @return A copy of the wildcard address of the enclosed CIDR signature
     */
    public String getWildcard() {
        return this.calculator.format(this.calculator.toArray(getWildcardIndex()));
    }

    /**
     * Returns the first address in the enclosed CIDR signature's range.  The
     * first address is defined as the lowest ordered signed integer value
     * within the subnet.
     *
     * @return the first address in the range represented by this entity.
     */
    public String getFirstAddress() {
        return this.calculator.format(this.calculator.toArray(getFirstHostIndex()));
    }

    /**
     * Returns the last address in the enclosed CIDR signature's range. The last
     * address is defined as the highest ordered signed integer value within the
     * subnet.
     *
     * @return the last address in the range represented by this entity.
     */
    public String getLastAddress() {
        return this.calculator.format(this.calculator.toArray(getLastHostIndex()));
    }

    /**
     * Returns the total number of hosts in the IP range. Returns 0 if the
     * computed count would be negative.
     *
     * @return number of IP addresses in the range.
     */
    public int getAddressCount() {
        // The network and broadcast addresses count only when the range is inclusive. For a /24,
        // 255 - 0 gives 255; adding 1 (inclusive) gives 256 and subtracting 1 gives 254.
        final int count = getBroadcastIndex() -
            getNetworkIndex() + (this.calculator.isInclusiveHostCount() ? 1 : -1);
        // A /32 without inclusive counting computes 0 - 1 = -1, which is clamped to 0 here.
        return (count < 0) ? 0 : count;
    }

    /**
     * Returns the integer index of the given address.
     *
     * @return index of the address
     */
    public int getAddressIndex(String address) {
        return this.calculator.toInteger(address);
    }

    /**
     * Returns the CIDR signature built from the network address and the
     * netmask.
     *
     * @return the cidr signature
     */
    public String getCidrSignature() {
        return this.calculator.toCidrNotation(
            this.calculator.format(this.calculator.toArray(getNetworkIndex())),
            this.calculator.format(this.calculator.toArray(getNetmaskIndex())));
    }

    /**
     * Builds an array of strings representing every host address in the range.
     *
     * @return the host addresses of the range.
     */
    public String[] getAllAddresses() {
        final int count = getAddressCount();
        final String[] addresses = new String[count];
        // A zero count also means the first and last host indices are both 0, so the loop below
        // must not run.
        if (count == 0) {
            return addresses;
        }
        // The loop index j walks the host indices and l is the array slot. It relies on the last
        // host minus the first host plus one being equal to getAddressCount().
        for (int j = getFirstHostIndex(), l = 0; j <= getLastHostIndex(); j++, l++) {
            addresses[l] = this.calculator.format(this.calculator.toArray(j));
        }

        return addresses;
    }

    /**
     * Returns the symbolic information of the enclosed class in human-readable
     * form.
     *
     * @return a string representation of the summary information for the
     * subnet calculations performed.
     */
    @Override
    public String toString() {
        StringBuilder buffer = new StringBuilder();
        buffer.append("CIDR Signature:\t")
                .append("[").append(this.getCidrSignature()).append("]")
                .append(" Netmask: [").append(this.getNetmask()).append("]\n")
                .append("Network:\t[").append(this.getNetworkAddress())
                .append("]\n")
                .append("Broadcast:\t[").append(this.getBroadcastAddress())
                .append("]\n")
                .append("First Address:\t[").append(this.getFirstAddress())
                .append("]\n")
                .append("Last Address:\t[").append(this.getLastAddress())
                .append("]\n")
                .append("# Addresses:\t[").append(this.getAddressCount())
                .append("]\n");
        return buffer.toString();
    }
}
