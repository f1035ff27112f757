/*
 * Turns a Cisco firewall record holding two address fields into source and destination IP and port
 * fields, then hands them to a network transformer and a shared firewall transformer and merges
 * their results. Each address is parsed from either 'address/port' or 'address(port)' and sorted
 * as internal or external by IpService; text that is not a valid IP is kept as an internal host
 * name. The pair is used only when both fields parsed and at least one is internal. Source and
 * destination then come from field order or from the connection direction. A pair that fails the
 * check, or values the network transformer rejects, yield empty canonical values.
 */
package com.belbeno.razor.parsing.transformer;

import com.google.common.base.Preconditions;
import com.belbeno.razor.common.data.IpAddressValue;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.Transformer;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;
import com.belbeno.razor.parsing.service.IpService;

import java.util.ArrayList;
import java.util.List;

/**
 * Class to encapsulate all logic required for parsing Cisco Firewall logs.
 */
public final class CiscoTransformer extends AbstractTransformer
{
    /**
     * Only UNKNOWN is used, through its name as the default direction string; outbound and inbound
     * are matched as literal text.
     */
    private enum Direction
    {
        INBOUND, OUTBOUND, INTERNAL, UNKNOWN
    }

    /**
     * Both address fields must be present for isTransformable to accept the record.
     */
    private static final FieldMatcher<String> MATCHER =
            FieldMatcher.allOf(RawField.CISCO_ADDRESS_FIRST.value(), RawField.CISCO_ADDRESS_SECOND.value());
    /**
     * Built once by TransformerFactory and shared by every instance.
     */
    private static final Transformer FIREWALL_TRANSFORMER = TransformerFactory.createFirewallTransformer();

    private final Transformer networkTransformer;
    private final IpService ipService;

    public CiscoTransformer(final Transformer networkTransformer, final IpService ipService)
    {
        super(MATCHER);
        this.networkTransformer = Preconditions.checkNotNull(networkTransformer, "networkTransformer");
        this.ipService = Preconditions.checkNotNull(ipService, "ipService");
    }

    @Override
    public CanonicalValues transform(final ProductSettings settings, final RawValues rawValues)
    {
        final RawValues.Builder newValuesBuilder = RawValues.builder();

        // Each generateAddress call adds at most one entry, so the group ends with zero to two
        // addresses split between the internal and external lists.
        final CiscoAddressGroup addressGroup = new CiscoAddressGroup();

        generateAddress(rawValues.get(RawField.CISCO_ADDRESS_FIRST), addressGroup, RawField.CISCO_ADDRESS_FIRST);
        generateAddress(rawValues.get(RawField.CISCO_ADDRESS_SECOND), addressGroup, RawField.CISCO_ADDRESS_SECOND);

        if (addressGroup.addressesAreValid())
        {
            CiscoAddress sourceAddress = null;
            CiscoAddress destinationAddress = null;
            // When the record has no direction field, this is 'UNKNOWN', the enum constant's name,
            // which selects the field-order branch below.
            final String direction =
                    rawValues.getIfPresent(RawField.CISCO_CONNECTION_DIRECTION, Direction.UNKNOWN.toString());

            // With two internal addresses the direction is ignored: the first field is the source
            // and the second the destination.
            if (addressGroup.isInternalConnection())
            {
                for (final CiscoAddress address : addressGroup.internalAddresses)
                {
                    if (address.getRawField() == RawField.CISCO_ADDRESS_FIRST)
                    {
                        sourceAddress = address;
                    }
                    else
                    {
                        destinationAddress = address;
                    }
                }
                addRawAddresses(newValuesBuilder, sourceAddress, destinationAddress);
            }
            else if (direction.equals(Direction.UNKNOWN.toString()))
            {
                // With no known direction, one internal and one external address are still ordered
                // by field: CISCO_ADDRESS_FIRST is the source whichever list it landed in.
                for (final CiscoAddress address : addressGroup.getAllAddresses())
                {
                    if (address.getRawField() == RawField.CISCO_ADDRESS_FIRST)
                    {
                        sourceAddress = address;
                    }
                    else
                    {
                        destinationAddress = address;
                    }
                }
                addRawAddresses(newValuesBuilder, sourceAddress, destinationAddress);
            }
            else if (direction.equalsIgnoreCase("outbound"))
            {
                // Outbound puts the internal side as source. Reaching here means exactly one
                // internal and one external address, because the pair is valid but not internal,
                // so both get(0) calls find an entry.
                sourceAddress = addressGroup.internalAddresses.get(0);
                destinationAddress = addressGroup.externalAddresses.get(0);
                addRawAddresses(newValuesBuilder, sourceAddress, destinationAddress);
            }
            else if (direction.equalsIgnoreCase("inbound"))
            {
                destinationAddress = addressGroup.internalAddresses.get(0);
                sourceAddress = addressGroup.externalAddresses.get(0);
                addRawAddresses(newValuesBuilder, sourceAddress, destinationAddress);
            }

            // If the direction text is none of UNKNOWN, outbound or inbound, no branch ran and
            // these values are empty.
            final RawValues newValues = newValuesBuilder.build();

            // Both transformers read the same rebuilt values, and the network fields are added
            // first.
            if (networkTransformer.isTransformable(newValues))
            {
                return CanonicalValues.builder().addAll(networkTransformer.transform(settings, newValues))
                        .addAll(FIREWALL_TRANSFORMER.transform(settings, newValues)).build();
            }
        }
        return CanonicalValues.builder().build();
    }

    /**
     * Both addresses must be non-null; every call above passes two, since a valid group holds
     * exactly two entries and each field contributes at most one.
     */
    private void addRawAddresses(final RawValues.Builder newValuesBuilder, final CiscoAddress sourceAddress,
            final CiscoAddress destinationAddress)
    {
        newValuesBuilder.add(RawField.SOURCE_IP, sourceAddress.getAddressAsString());
        newValuesBuilder.add(RawField.SOURCE_PORT, sourceAddress.getPort());
        newValuesBuilder.add(RawField.DESTINATION_IP, destinationAddress.getAddressAsString());
        newValuesBuilder.add(RawField.DESTINATION_PORT, destinationAddress.getPort());
    }

    private void generateAddress(final String rawAddress, final CiscoAddressGroup addressGroup,
            final RawField rawField)
    {
        // A value in neither form adds no address, which later makes the pair invalid.
        final boolean containsSlash = rawAddress.contains("/");
        final boolean containsParentheses = rawAddress.contains("(") && rawAddress.endsWith(")");

        // The slash form is checked first, so a value containing both forms is split on the slash.
        if (containsSlash)
        {
            final String[] parts = rawAddress.split("/", 2);
            final String address = parts[0];
            final String port = parts[1];

            createCiscoAddress(addressGroup, address, port, rawField);
        }
        else if (containsParentheses)
        {
            final String[] parts = rawAddress.split("\\(", 2);
            final String address = parts[0];
            final String port = parts[1].substring(0, parts[1].length() - 1);

            createCiscoAddress(addressGroup, address, port, rawField);
        }
    }

    private void createCiscoAddress(final CiscoAddressGroup addressGroup, final String address, final String port,
            final RawField rawField)
    {
        // Any RuntimeException, whether from parsing the address or from isLocal, files the raw
        // text as an internal host name, so a name such as 'mailhost' still counts toward a valid
        // pair.
        try
        {
            final IpAddressValue ip = new IpAddressValue(address);

            if (ipService.isLocal(ip))
            {
                addressGroup.addInternalAddress(ip, port, rawField);
            }
            else
            {
                addressGroup.addExternalAddress(ip, port, rawField);
            }
        }
        catch (final RuntimeException e)
        {
            addressGroup.addInternalAddress(address, port, rawField);
        }
    }

    /**
     * Keeps addresses split by locality; the checks below rely on each field adding at most one
     * entry.
     */
    private static class CiscoAddressGroup
    {
        private final List<CiscoAddress> internalAddresses = new ArrayList<CiscoAddress>();
        private final List<CiscoAddress> externalAddresses = new ArrayList<CiscoAddress>();

        public boolean isInternalConnection()
        {
            // Two internal entries means both fields resolved as local IPs or as host names.
            if (internalAddresses.size() == 2)
            {
                return true;
            }
            return false;
        }

        public boolean addressesAreValid()
        {
            // Needs both fields parsed and at least one internal: one internal plus one external
            // passes, two external fail, and a single parsed address fails.
            if (!internalAddresses.isEmpty()
                    && externalAddresses.size() + internalAddresses.size() == 2)
            {
                return true;
            }
            return false;
        }

        /**
         * Internal entries come first, so this order does not follow field order; callers use
         * getRawField for that.
         */
        public List<CiscoAddress> getAllAddresses()
        {
            final List<CiscoAddress> returnList = new ArrayList<CiscoAddress>();

            returnList.addAll(internalAddresses);
            returnList.addAll(externalAddresses);

            return returnList;
        }

        public void addInternalAddress(final IpAddressValue ip, final String port, final RawField rawField)
        {
            internalAddresses.add(new CiscoIpAddress(ip, port, rawField));
        }

        /**
         * Host names only ever go to the internal list; there is no external counterpart.
         */
        public void addInternalAddress(final String hostName, final String port, final RawField rawField)
        {
            internalAddresses.add(new CiscoHostName(hostName, port, rawField));
        }

        public void addExternalAddress(final IpAddressValue ip, final String port, final RawField rawField)
        {
            externalAddresses.add(new CiscoIpAddress(ip, port, rawField));
        }
    }

    /**
     * Lets IP addresses and host names be used alike when building raw fields; getRawField records
     * which input field the address came from.
     */
    private interface CiscoAddress
    {
        public RawField getRawField();

        public String getPort();

        public String getAddressAsString();
    }

    private static class CiscoIpAddress implements CiscoAddress
    {
        private final IpAddressValue ip;
        private final String port;
        private final RawField rawField;

        public CiscoIpAddress(final IpAddressValue ip, final String port, final RawField rawField)
        {
            this.ip = ip;
            this.port = port;
            this.rawField = rawField;
        }

        @Override
        public RawField getRawField()
        {
            return rawField;
        }

        @Override
        public String getPort()
        {
            return port;
        }

        @Override
        public String getAddressAsString()
        {
            return ip.toString();
        }
    }

    /**
     * Used when the address text is not a valid IP; the text is returned unchanged.
     */
    private static class CiscoHostName implements CiscoAddress
    {
        private final String hostName;
        private final String port;
        private final RawField rawField;

        public CiscoHostName(final String hostName, final String port, final RawField rawField)
        {
            this.hostName = hostName;
            this.port = port;
            this.rawField = rawField;
        }

        @Override
        public RawField getRawField()
        {
            return rawField;
        }

        @Override
        public String getPort()
        {
            return port;
        }

        @Override
        public String getAddressAsString()
        {
            return hostName;
        }
    }

    @Override
    public String toString()
    {
        return "Cisco Addresses Transformer";
    }

}
