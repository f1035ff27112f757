/*
 * Produces the canonical web-proxy URL and, when the raw record gave neither a protocol nor a
 * destination port, derives both from that URL. The URL source is chosen in order. A Palo Alto
 * firewall record goes to the incomplete-URL transformer if that transformer accepts it. Otherwise
 * a single URL field goes through the Sophos-specific or the generic URL transform. Otherwise
 * protocol, hostname and path are concatenated and passed through the generic transform.
 */
package com.belbeno.razor.parsing.transformer;

import com.belbeno.razor.common.data.Product;
import com.belbeno.razor.common.data.ProductPattern;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.SingleValueTransform;
import com.belbeno.razor.parsing.Transformer;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;

import java.net.URL;

final class WebProxyUniversalUrlTransformer extends AbstractTransformer {

    private static final FieldMatcher<String> SIMPLE_MATCHER = FieldMatcher.allOf( RawField.WEBPROXY_URL.value() );
    private static final FieldMatcher<String> CONCAT_MATCHER =
        FieldMatcher.allOf( RawField.PROTOCOL.value(), RawField.WEBPROXY_HOSTNAME.value(), RawField.WEBPROXY_PATH.value() );
    /**
     * A record qualifies with the full URL field, or with all three of protocol, hostname and
     * path.
     */
    private static final FieldMatcher<String> MATCHER = SIMPLE_MATCHER.or( CONCAT_MATCHER );

    private static final ProductPattern SOPHOS_PRODUCT_PATTERN = ProductPattern.builder()
            .withTypes( Product.Type.WEB_SERVER )
            .withVendor( "Sophos" )
            .withModel( "Secure Web Gateway" )
            .build();

    private static final ProductPattern PALOALTO_PRODUCT_PATTERN = ProductPattern.builder()
            .withTypes( Product.Type.FIREWALL )
            .withVendor( "Palo Alto Networks" )
            .withModel( "Firewall" )
            .build();

    private static final SingleValueTransform<String> WEB_PROXY_URL_TRANSFORM =
            TransformFactory.createWebProxyUrlTransform();

    private static final SingleValueTransform<String> SOPHOS_WEB_PROXY_URL_TRANSFORM =
            TransformFactory.createSophosWebProxyUrlTransform();

    private static final SingleValueTransform<String> WEBPROXY_URL_HOSTNAME =
            TransformFactory.createWebProxyUrlHostNameTransform();

    private static final SingleValueTransform<String> STRIP_URL_QUOTES =
            TransformFactory.createStripUrlQuotesTransform();

    /**
     * Consulted only for records matching the Palo Alto pattern, and only after its
     * isTransformable check passes.
     */
    private final Transformer webProxyIncompleteUrlTransformer;

    protected WebProxyUniversalUrlTransformer( final Transformer webProxyIncompleteUrlTransformer ) {
        super( MATCHER );

        this.webProxyIncompleteUrlTransformer = webProxyIncompleteUrlTransformer;
    }

    @Override
    public CanonicalValues transform( final ProductSettings settings, final RawValues values ) {

        CanonicalValues.Builder builder = CanonicalValues.builder();

        generateCanonicalFields( getUrlString( settings, values ), values, builder );

        return builder.build();
    }

    private String getUrlString( final ProductSettings settings, final RawValues values ) {

        // Checked first, so a Palo Alto record with a URL field skips the simple branch. If the
        // delegate emits no URL, null is returned.
        if ( PALOALTO_PRODUCT_PATTERN.matches( settings ) && webProxyIncompleteUrlTransformer.isTransformable( values ) ) {
            return webProxyIncompleteUrlTransformer.transform(
                    settings, values
            ).getIfPresent( CanonicalField.WEBPROXY_URL, null );
        }
        
        // The Sophos pattern is checked only in this branch; concatenated URLs always use the
        // generic transform.
        if ( SIMPLE_MATCHER.matches( values.getFields() ) ) {
            if ( SOPHOS_PRODUCT_PATTERN.matches(settings) ) {
                return SOPHOS_WEB_PROXY_URL_TRANSFORM.apply( settings, values.get( RawField.WEBPROXY_URL ) );
            }
            return WEB_PROXY_URL_TRANSFORM.apply( settings, values.get( RawField.WEBPROXY_URL ) );
        }

        if ( CONCAT_MATCHER.matches( values.getFields() ) ) {
            return WEB_PROXY_URL_TRANSFORM.apply( settings, generateUrl( settings, values ) );
        }

        // Reached only when neither raw shape is present, which MATCHER excludes for values it
        // accepts.
        return null;
    }

    private static void generateCanonicalFields(
            final String urlString, final RawValues values, final CanonicalValues.Builder builder ) {

        builder.add( CanonicalField.WEBPROXY_URL, urlString );
        if ( !values.hasField( RawField.PROTOCOL ) && !values.hasField( RawField.DESTINATION_PORT ) ) {
            URL url = TransformerUtils.createAndValidateUrl( urlString );
            builder.add( CanonicalField.PROTOCOL, url.getProtocol() );

            if ( url.getPort() > 0 ) {
                builder.add( CanonicalField.DESTINATION_PORT, String.valueOf( url.getPort() ) );
            }
        }
    }

    private static String generateUrl( final ProductSettings settings, final RawValues values ) {
        String hostname = WEBPROXY_URL_HOSTNAME.apply( settings, values.get( RawField.WEBPROXY_HOSTNAME ) );
        String path = STRIP_URL_QUOTES.apply( settings, values.get( RawField.WEBPROXY_PATH ) );
        String protocol = values.get( RawField.PROTOCOL );

        StringBuilder builder = new StringBuilder();
        builder.append( protocol ).append( "://" ).append( hostname ).append( path );
        return builder.toString();
    }

    @Override
    public String toString() {
        return "Web Proxy Universal Url Transformer";
    }
}
