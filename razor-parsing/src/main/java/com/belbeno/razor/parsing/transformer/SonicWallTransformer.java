/*
 * Rewrites a SonicWALL record into generic network fields and hands the rebuilt record to an
 * injected network transformer. Records are accepted when they carry a source or a destination,
 * plus a service. The colon-separated source and destination values are split into IP, port and
 * host fields. The protocol is copied over, and for SSL VPN traffic the source is split a second
 * time into ASSIGNED_IP and SOURCE_ADDRESS. If the delegate accepts the rebuilt record, its output
 * is returned; otherwise the result is empty.
 */
package com.belbeno.razor.parsing.transformer;

import com.google.common.base.Preconditions;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.Transformer;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;

final class SonicWallTransformer extends AbstractTransformer {

    /**
     * At least one address field must be present, and the service field always must be. transform
     * reads the service with get and no default, so that read depends on this matcher.
     */
    private static final FieldMatcher<String> MATCHER =
        FieldMatcher.anyOf( RawField.SONICWALL_SOURCE.value(), RawField.SONICWALL_DESTINATION.value() )
            .and( FieldMatcher.allOf( RawField.SONICWALL_SERVICE.value() ) );

    /**
     * Only the fields rebuilt in transform reach this delegate; the original SonicWALL fields are
     * not passed to it.
     */
    private final Transformer networkTransformer;

    public SonicWallTransformer(final Transformer networkTransformer) {
        super( MATCHER );
        this.networkTransformer = Preconditions.checkNotNull( networkTransformer, "networkTransformer" );
    }

    @Override
    public CanonicalValues transform(final ProductSettings settings, final RawValues values) {

        // A fresh record is built, so the delegate sees only the fields added below and nothing
        // else from the raw values.
        RawValues.Builder newValuesBuilder = RawValues.builder();

        splitValue( newValuesBuilder, values, RawField.SONICWALL_SOURCE, RawField.SOURCE_IP, RawField.SOURCE_PORT, RawField.SOURCE_HOSTNAME );
        splitValue( newValuesBuilder, values, RawField.SONICWALL_DESTINATION, RawField.DESTINATION_IP, RawField
            .DESTINATION_PORT, RawField.DESTINATION_HOSTNAME );

        // Protocol is added only when the raw record has one, so the delegate never gets a
        // protocol field the log did not carry.
        String protocol = values.getIfPresent( RawField.PROTOCOL, null );
        if ( protocol != null ) {
            newValuesBuilder.add( RawField.PROTOCOL, protocol );
        }

        // The session defaults to "" so the equals test below needs no null check.
        String serviceName = values.get( RawField.SONICWALL_SERVICE );
        String sessionName = values.getIfPresent( RawField.SONICWALL_SESSION, "" );

        // For SSL VPN traffic the source is split again, and its IP goes to ASSIGNED_IP and part 3
        // to SOURCE_ADDRESS. The port, already in SOURCE_PORT, is not added again.
        if( serviceName.equals("sslvpn") || sessionName.equals("sslvpnc") ) {
            splitValue( newValuesBuilder, values, RawField.SONICWALL_SOURCE, RawField.ASSIGNED_IP, null, RawField.SOURCE_ADDRESS );
        }

        RawValues newValues = newValuesBuilder.build();
        // If the rebuilt record lacks what the delegate needs, an empty result is returned and no
        // error is raised.
        if ( networkTransformer.isTransformable( newValues ) ) {
            return networkTransformer.transform( settings, newValues );
        }

        return CanonicalValues.builder().build();
    }

    // Splits a colon separated address value: part 0 is the IP, part 1 the port (unless portField is
    // null) and part 3 the host.
    private static void splitValue(RawValues.Builder builder, RawValues values, RawField field, RawField ipField,
                                   RawField portField, RawField hostField) {
        // A missing field adds nothing, so a record with only a destination still produces
        // destination fields.
        if ( !values.hasField( field ) ) {
            return;
        }

        String addressStr = values.get( field );

        String[] addressParts = addressStr.split( ":" );

        if ( addressParts.length > 0 ) {
            builder.add( ipField, addressParts[0] );
        }

        if ( addressParts.length > 1 && portField != null ) {
            builder.add( portField, addressParts[1] );
        }

        if ( addressParts.length > 3 ) {
            builder.add( hostField, addressParts[3] );
        }
    }

    @Override
    public String toString() {
        return "SonicWALL Network Transformer";
    }
}
