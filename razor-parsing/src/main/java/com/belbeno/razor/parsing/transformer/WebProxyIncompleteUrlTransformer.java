/*
 * Rebuilds a web-proxy URL that may lack a protocol and emits it as the only canonical field. The
 * raw value gets a protocol from the missing-protocol transform and is parsed as a URL. Its host
 * is rewritten by the hostname transform. A port of 443, taken from the URL or from
 * DESTINATION_PORT, upgrades the protocol to https when the path is empty or "/". Parse failures
 * surface as IllegalArgumentException.
 */
package com.belbeno.razor.parsing.transformer;

import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.SingleValueTransform;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;

import java.net.MalformedURLException;
import java.net.URL;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

final class WebProxyIncompleteUrlTransformer extends AbstractTransformer {

    private static final Logger LOGGER = LoggerFactory.getLogger( WebProxyIncompleteUrlTransformer.class );
    private static final FieldMatcher<String> MATCHER = FieldMatcher.allOf( RawField.WEBPROXY_URL.value() );

    private static final SingleValueTransform<String> WEB_PROXY_HOSTNAME_TRANSFORM =
            TransformFactory.createWebProxyUrlHostNameTransform();

    private static final SingleValueTransform<String> WEB_PROXY_MISSING_PROTOCOL_TRANSFORM =
            TransformFactory.createWebProxyMissingProtocolTransform();

    protected WebProxyIncompleteUrlTransformer() {
        super( MATCHER );
    }

    @Override
    public CanonicalValues transform( final ProductSettings settings, final RawValues values ) {

        CanonicalValues.Builder builder = CanonicalValues.builder();

        // The URL field is guaranteed by MATCHER, so get needs no default.
        URL url = createUrl( settings, values.get( RawField.WEBPROXY_URL ) );

        generateUrl( settings, values, builder, url );

        return builder.build();
    }

    private static URL createUrl( final ProductSettings settings, final String rawUrl ) {
        // The protocol transform runs before parsing because java.net.URL rejects a string that
        // has no scheme.
        String urlString = WEB_PROXY_MISSING_PROTOCOL_TRANSFORM.apply( settings, rawUrl );

        return TransformerUtils.createAndValidateUrl( urlString );
    }

    private static void generateUrl( final ProductSettings settings, final RawValues values,
            final CanonicalValues.Builder builder, final URL url ) {
        
        String originalHost = url.getHost();
        String file = url.getFile();
        // This port only decides the protocol. The rebuilt URL keeps url.getPort(), so a port from
        // DESTINATION_PORT never appears in the output.
        int port = getPort( url, values );
        String protocol = getProtocol( url.getProtocol(), port, file );

        try {
            String host = WEB_PROXY_HOSTNAME_TRANSFORM.apply( settings, originalHost );
            String newUrl = new URL( protocol, host, url.getPort(), file ).toString();
            builder.add( CanonicalField.WEBPROXY_URL, newUrl );
        } catch ( MalformedURLException e ) {
            throw new IllegalArgumentException( String.format( "Unable to transform webproxy url '%s'", values
                    .get( RawField.WEBPROXY_URL ) ) );
        }

    }

    /**
     * A port in the URL wins. Otherwise DESTINATION_PORT is used if it parses as an integer.
     * Otherwise -1, the value URL itself uses for no port.
     */
    private static int getPort( final URL url, final RawValues values ) {
        if ( url.getPort() > 0 ) {
            return url.getPort();
        }

        if ( values.hasField( RawField.DESTINATION_PORT ) ) {
            String portString = values.get( RawField.DESTINATION_PORT );
            if(TransformerUtils.isInteger( portString)) {
                return Integer.parseInt( portString );
            }
        }

        return -1;
    }

    private static String getProtocol( final String protocol, final int port, final String file ) {
        // Only the site root is upgraded: port 443 with file "/index" keeps the original protocol.
        if ( port == 443 && (file.isEmpty() || file.equals( "/" )) ) {
            return "https";
        }

        return protocol;
    }

    @Override
    public String toString() {
        return "Web Proxy Incomplete Url Transformer";
    }
}
