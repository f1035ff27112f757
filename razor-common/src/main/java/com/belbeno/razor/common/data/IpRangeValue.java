/*
 * Models an IPv4 CIDR block as a masked base address, a mask of the top prefix bits and the prefix
 * length, plus a "base/prefix" string built from them that alone drives JSON, equality and
 * hashing. Factories parse CIDR text, mask a base address to a prefix, find the smallest block
 * covering two addresses, or split an address span into a set of exact blocks. Membership,
 * containment, first, last and size all come from the base and mask. Subnets, supernets and range
 * removal derive new blocks by moving the prefix length, and two iterators walk addresses or
 * sub-blocks using longs.
 */
package com.belbeno.razor.common.data;

import com.fasterxml.jackson.annotation.JsonCreator;
import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.collect.ImmutableSet;
import com.google.common.net.InetAddresses;
import com.google.common.primitives.Ints;
import com.belbeno.razor.common.InetAddressUtils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.Set;

/**
 * An immutable value object representing a CIDR range of IP addresses.
 */
public final class IpRangeValue
    implements Iterable<IpAddressValue>, Comparable<IpRangeValue> {

  /**
   * Widens a signed int to its unsigned value in a long, e.g. 0x80000000 becomes 2147483648
   * instead of a negative number.
   */
  private static final long INT_MASK = 0xffffffffL;

  private static final int INT_BITS = 32;

  /**
   * Address with every host bit cleared, so it is the first address of the block.
   */
  @JsonIgnore
  private final int maskedBase;

  /**
   * Top bitCount bits set, e.g. 0xffffff00 for a /24.
   */
  @JsonIgnore
  private final int mask;

  @JsonIgnore
  private final int bitCount;

  /**
   * Derived from maskedBase and bitCount in the constructor; it is the only serialized field and
   * the sole input to equals and hashCode.
   */
  @JsonProperty
  private final String cidr;

  public static Set<IpRangeValue> fromAddressesExact(IpAddressValue from,
      IpAddressValue to) {
    Preconditions.checkArgument(from.isIpV4Address(),
        "from is not an IPv4 Address");
    Preconditions.checkArgument(to.isIpV4Address(),
        "to is not an IPv4 Address");
    return fromAddressesExact(from.toInetAddress(), to.toInetAddress());
  }

  private static Set<IpRangeValue> fromAddressesExact(InetAddress from,
      InetAddress to) {
    // Ends the recursion once a remainder span is empty.
    if (InetAddressUtils.compare(from, to) > 0) {
      return Collections.emptySet();
    }
    // Smallest single block holding both ends; it may reach past them on either side.
    IpRangeValue fullyEncomposingCidrRange = fromAddresses(from, to);
    Set<IpRangeValue> cidrRanges = new HashSet<>();
    if (!isRangeEqual(fullyEncomposingCidrRange, from, to)) {
      IpRangeValue largestFittingCidrRange = fullyEncomposingCidrRange;
      do {
        largestFittingCidrRange = fromCidr(from, largestFittingCidrRange.bitCount + 1);
      } while (!isRangeSmaller(largestFittingCidrRange, from, to));
      cidrRanges.add(largestFittingCidrRange);
      cidrRanges.addAll(fromAddressesExact(from,
          InetAddressUtils.decrement(largestFittingCidrRange.getFirstInetAddress())));
      cidrRanges.addAll(fromAddressesExact(
          InetAddresses.increment(largestFittingCidrRange.getLastInetAddress()), to));
    } else {
      cidrRanges.add(fullyEncomposingCidrRange);
    }
    return cidrRanges;
  }

  /**
   * True only when the block starts at from and ends at to.
   */
  private static boolean isRangeEqual(IpRangeValue range, InetAddress from, InetAddress to) {
    return InetAddressUtils.compare(from, range.getFirstInetAddress()) == 0 &&
        InetAddressUtils.compare(to, range.getLastInetAddress()) == 0;
  }

  /**
   * True when the block lies wholly within from..to.
   */
  private static boolean isRangeSmaller(IpRangeValue range, InetAddress from, InetAddress to) {
    return InetAddressUtils.compare(from, range.getFirstInetAddress()) <= 0 &&
        InetAddressUtils.compare(to, range.getLastInetAddress()) >= 0;
  }

  @JsonCreator
  public static IpRangeValue fromCidr(@JsonProperty("cidr") String cidrNotation) {
    // The text must hold exactly one "/"; a bad address or a non-numeric prefix makes the parsing
    // calls throw.
    Preconditions.checkArgument(!Strings.isNullOrEmpty(cidrNotation), "cidrNotation");
    String[] components = cidrNotation.split("/");
    Preconditions.checkArgument(components.length == 2,
            "Invalid CIDR Notation: " + cidrNotation);
    InetAddress baseAddress = InetAddresses.forString(components[0]);
    int bitCount = Integer.parseInt(components[1]);
    return fromCidr(baseAddress, bitCount);
  }

  public static IpRangeValue fromCidr(InetAddress baseAddress, int bitCount) {
    Preconditions.checkNotNull(baseAddress, "baseAddress");
    Preconditions.checkArgument(baseAddress instanceof Inet4Address, "Not an IPv4 address: %s", baseAddress);
    // The prefix must be 0 to 32 inclusive.
    Preconditions.checkArgument(bitCount >= 0 && bitCount <= INT_BITS, "bitCount");
    // Build a mask with the first n (bitCount) bits set
    int mask = (int)((INT_MASK << (INT_BITS - bitCount)) & INT_MASK);
    // Mask off any remainder
    int maskedBase = InetAddresses.coerceToInteger(baseAddress) & mask;
    return new IpRangeValue(maskedBase, mask, bitCount);
  }

  public static IpRangeValue fromAddresses(IpAddressValue from,
      IpAddressValue to) {
    Preconditions.checkArgument(from.isIpV4Address(),
        "from is not an IPv4 Address");
    Preconditions.checkArgument(to.isIpV4Address(),
        "to is not an IPv4 Address");
    return fromAddresses(from.toInetAddress(), to.toInetAddress());
  }

  private static IpRangeValue fromAddresses(InetAddress from, InetAddress to) {
    int fromBits = InetAddresses.coerceToInteger(from);
    int toBits = InetAddresses.coerceToInteger(to);
    int mask = 0;
    int xor = fromBits ^ toBits;
    // Count the leading bits on which both addresses agree (leading zeros of xor);
    // each one shifts another 1-bit into the mask from the right.
    int i;
    for (i = INT_BITS; (xor >>> (i - 1)) == 0 && i != 0; --i) {
      mask = (mask << 1) | 1;
    }
    // Move the mask bits to the top, leaving i low-order zeros.
    mask <<= i;
    int maskedBase = fromBits & mask;
    int bitCount = INT_BITS - i;
    return new IpRangeValue(maskedBase, mask, bitCount);
  }

  @JsonIgnore
  public boolean isInRange(IpAddressValue value) {
    // IPv6 values are reported as outside rather than rejected.
    if (!value.isIpV4Address()) {
      return false;
    }
    int maskedValue = InetAddresses.coerceToInteger(value.toInetAddress()) & mask;
    return this.maskedBase == maskedValue;
  }

  @JsonIgnore
  public boolean containsAll(IpRangeValue range) {
    return range.bitCount >= bitCount && (range.maskedBase & mask) == maskedBase;
  }

  @JsonIgnore
  public IpAddressValue getFirst() {
    return new IpAddressValue(getFirstInetAddress());
  }

  private InetAddress getFirstInetAddress() {
    return InetAddresses.fromInteger(maskedBase);
  }

  @JsonIgnore
  public IpAddressValue getLast() {
    return new IpAddressValue(getLastInetAddress());
  }

  private InetAddress getLastInetAddress() {
    return InetAddresses.fromInteger(maskedBase | ~mask);
  }

  @JsonIgnore
  public long size() {
    int count = 0;
    // Counts the 32 - prefix host bits; /24 gives 8 and so 256. /0 gives 2^32, which needs the
    // long result.
    for (int bits = ~mask; bits != 0; bits >>>= 1) {
      count++;
    }
    return 1L << count;
  }

  @JsonIgnore
  public int getPrefixLength() {
    return bitCount;
  }

  @JsonIgnore
  public Iterable<IpRangeValue> getSubnets(final int prefixLength) {
    // The new prefix must fall in (current prefix, 32].
    Preconditions.checkArgument(prefixLength > bitCount,
        "prefix length, %s,  must be greater than current IP range prefix length, %s",
        prefixLength, bitCount);
    Preconditions.checkArgument(prefixLength <= INT_BITS,
        "prefix length must be less than or equal to 32");
    return new Iterable<IpRangeValue>() {
      @Override
      public Iterator<IpRangeValue> iterator() {
        // Each call starts a new walk, so the Iterable can be iterated more than once.
        return new SubnetIterator(getFirstInetAddress(), getLastInetAddress(), prefixLength);
      }
    };
  }

  public IpRangeValue getSupernet(int prefixLength) {
    Preconditions.checkArgument(prefixLength < bitCount, "prefix length, %s, must be less than "
        + "current IP range prefix length, %s", prefixLength, bitCount);
    Preconditions.checkArgument(prefixLength >= 0,
        "prefix length must be non-negative");

    // Example: a /24 mask 0xffffff00 shifted by 8 and trimmed to 32 bits gives the /16 mask
    // 0xffff0000; going to /0 shifts every bit out, leaving 0.
    int supernetMask = (int) (((long) mask << (bitCount - prefixLength)) & INT_MASK);
    int supernetBase = maskedBase & supernetMask;
    return new IpRangeValue(supernetBase, supernetMask, prefixLength);
  }

  /**
   * Returns the set of CIDR ranges covering this range without the given
   * range. Returns an empty set if the given range contains all of this
   * range, or a set holding only this instance if this range does not
   * contain the given range.
   *
   * @param range The range to remove
   * @return A set of smaller CIDR ranges
   */
  public Set<IpRangeValue> remove(IpRangeValue range) {
    if (range.containsAll(this)) {
      return Collections.emptySet();
    }
    if (!containsAll(range)) {
      return Collections.singleton(this);
    }
    ImmutableSet.Builder<IpRangeValue> ranges = ImmutableSet.builder();
    IpRangeValue target = this;
    while (target.getPrefixLength() < range.getPrefixLength()) {
      // split into two halves and preserve the half that *doesn't* match
      Iterator<IpRangeValue> subnets = target.getSubnets(
          target.getPrefixLength() + 1).iterator();
      // Splitting one bit further always yields exactly two halves, and target stays shorter than
      // 32 bits here.
      IpRangeValue lower = subnets.next();
      IpRangeValue upper = subnets.next();
      if (lower.containsAll(range)) {
        ranges.add(upper);
        target = lower;
      } else {
        ranges.add(lower);
        target = upper;
      }
    }
    return ranges.build();
  }

  @Override
  public Iterator<IpAddressValue> iterator() {
    // Visits every address from the first to the last, inclusive.
    return new IpRangeIterator(getFirst(), getLast());
  }

  private IpRangeValue(int maskedBase, int mask, int bitCount) {
    this.maskedBase = maskedBase;
    this.mask = mask;
    this.bitCount = bitCount;
    this.cidr = toCidrNotation(maskedBase, bitCount);
  }

  @Override
  public String toString() {
    return cidr;
  }

  @Override
  public int hashCode() {
    return cidr.hashCode();
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj instanceof IpRangeValue) {
      IpRangeValue other = (IpRangeValue) obj;
      return cidr.equals(other.cidr);
    }
    return false;
  }

  @Override
  public int compareTo(IpRangeValue range) {
    // if base addresses are different, compare those. Otherwise, compare bit counts.
    if (maskedBase != range.maskedBase) {
      return Long.compare((INT_MASK & maskedBase), (INT_MASK & range.maskedBase));
    }
    // Same base: the shorter prefix, the larger block, sorts first, e.g. /8 before /16.
    return bitCount - range.bitCount;
  }

  private static String toCidrNotation(int base, int prefixLength) {
    InetAddress first = InetAddresses.fromInteger(base);
    return InetAddresses.toAddrString(first) + '/' + prefixLength;
  }

  private static final class IpRangeIterator implements Iterator<IpAddressValue> {

    private long nextIp;

    private final long end;

    private IpRangeIterator(IpAddressValue start, IpAddressValue end) {
      this.nextIp = InetAddresses.coerceToInteger(start.toInetAddress());
      this.end = InetAddresses.coerceToInteger(end.toInetAddress());
    }

    @Override
    public boolean hasNext() {
      return nextIp <= end;
    }

    @Override
    public IpAddressValue next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      int address = Ints.checkedCast(nextIp);
      nextIp++;
      return new IpAddressValue(InetAddresses.fromInteger(address));
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }

  private static final class SubnetIterator implements Iterator<IpRangeValue> {

    private long nextIp;

    private final long end;

    private final long subnetSize;

    private SubnetIterator(InetAddress start, InetAddress end, int prefixLength) {
      this.nextIp = InetAddresses.coerceToInteger(start) & INT_MASK;
      this.end = InetAddresses.coerceToInteger(end) & INT_MASK;

      Preconditions.checkArgument(prefixLength > 0, "prefix length must be positive");

      // Addresses per sub-block, e.g. 64 for /26.
      this.subnetSize = 1L << (INT_BITS - prefixLength);
    }

    @Override
    public boolean hasNext() {
      return nextIp <= end;
    }

    @Override
    public IpRangeValue next() {
      if (!hasNext()) {
        throw new NoSuchElementException();
      }
      int first = toInt(nextIp);
      int last = toInt((first + subnetSize) - 1);
      nextIp += subnetSize;
      // First and last are block-aligned, so the covering block is exactly this sub-block.
      return IpRangeValue.fromAddresses(
          InetAddresses.fromInteger(first),
          InetAddresses.fromInteger(last)
      );
    }

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }

    private static int toInt(long value) {
      // Keeps the low 32 bits.
      return (int)(value & INT_MASK);
    }
  }
}
