package com.quavitec.privacy.utils.blocker;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

/**
 * IPv4 range arithmetic for the tunnel's subnet routes: address blocks (CIDR) and the splitting
 * of an address range into the fewest blocks.
 */
public class IPUtil {

    /**
     * The CIDR blocks that exactly cover start..end (inclusive); empty when start is after end.
     */
    public static List<CIDR> toCIDR(InetAddress start, InetAddress end) {
        List<CIDR> list = new ArrayList<>();
        long from = inet2long(start);
        long to = inet2long(end);
        while (from <= to) {
            // The largest block that starts at "from" (aligned) and does not pass "to".
            int prefix = 32;
            while (prefix > 0) {
                long size = 1L << (33 - prefix);
                if ((from & (size - 1)) != 0 || from + size - 1 > to) break;
                prefix--;
            }
            list.add(new CIDR(long2inet(from).getHostAddress(), prefix));
            from += 1L << (32 - prefix);
        }
        return list;
    }

    public static List<CIDR> toCIDR(String start, String end) throws UnknownHostException {
        return toCIDR(InetAddress.getByName(start), InetAddress.getByName(end));
    }

    public static InetAddress minus1(InetAddress address) {
        return long2inet(inet2long(address) - 1);
    }

    public static InetAddress plus1(InetAddress address) {
        return long2inet(inet2long(address) + 1);
    }

    static long inet2long(InetAddress address) {
        byte[] bytes = address.getAddress();
        if (bytes.length != 4) throw new IllegalArgumentException("Not an IPv4 address: " + address);
        long result = 0;
        for (byte b : bytes) {
            result = (result << 8) | (b & 0xFF);
        }
        return result;
    }

    /**
     * Wraps around at the ends of the IPv4 space.
     */
    static InetAddress long2inet(long value) {
        byte[] bytes = new byte[4];
        for (int i = 3; i >= 0; i--) {
            bytes[i] = (byte) (value & 0xFF);
            value >>= 8;
        }
        try {
            return InetAddress.getByAddress(bytes);
        } catch (UnknownHostException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * A block of addresses: address/prefix. The address is kept as text, as the tunnel builder
     * takes it.
     */
    public static class CIDR implements Comparable<CIDR> {
        public String address;
        public int prefix;

        /**
         * ip must be a literal IPv4 address; getStart and getEnd throw IllegalArgumentException
         * for any other.
         */
        public CIDR(String ip, int prefix) {
            this.address = ip;
            this.prefix = prefix;
        }

        private long mask() {
            return prefix == 0 ? 0 : (0xFFFFFFFFL << (32 - prefix)) & 0xFFFFFFFFL;
        }

        private long startValue() {
            try {
                return inet2long(InetAddress.getByName(address)) & mask();
            } catch (UnknownHostException e) {
                throw new IllegalArgumentException(e);
            }
        }

        public InetAddress getStart() {
            return long2inet(startValue());
        }

        public InetAddress getEnd() {
            return long2inet(startValue() + (1L << (32 - prefix)) - 1);
        }

        /**
         * By first address, then by prefix length.
         */
        @Override
        public int compareTo(CIDR other) {
            int byStart = Long.compare(startValue(), other.startValue());
            return byStart != 0 ? byStart : Integer.compare(prefix, other.prefix);
        }
    }
}
