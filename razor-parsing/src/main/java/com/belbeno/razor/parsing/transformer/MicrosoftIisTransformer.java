package com.belbeno.razor.parsing.transformer;

import com.google.common.base.Strings;
import com.belbeno.razor.common.data.AuthenticationResult;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Transformer for Microsoft IIS events. Used to extract ActiveSync information. Expects the following fields:
 * <ul>
 * <li>{@link RawField#IIS_REQUEST_TYPE}
 * <li>{@link RawField#IIS_QUERY}
 * <li>{@link RawField#HTTP_STATUS_CODE}
 * </ul>
 */
final class MicrosoftIisTransformer extends AbstractTransformer {

    private static final Logger LOGGER = LoggerFactory.getLogger(MicrosoftIisTransformer.class);
    private static final FieldMatcher<String> MATCHER = FieldMatcher.allOf(RawField.IIS_REQUEST_TYPE.value(),
            RawField.IIS_QUERY.value(), RawField.HTTP_STATUS_CODE.value());

    /**
     * Regular expression used to extract relevant Active Sync information from the URL query.
     */
    private static final Pattern ACTIVE_SYNC_QUERY_PATTERN = Pattern
            .compile(".*?(?:User=(?<account>[^&]++)&)?DeviceId=(?<devid>[^&]++)&DeviceType=(?<devtype>[^&$]++).*+");

    /**
     * Creates a new Microsoft IIS Transformer.
     */
    public MicrosoftIisTransformer() {
        super(MATCHER);
    }

    @Override
    public CanonicalValues transform(ProductSettings settings, RawValues values) {
        CanonicalValues.Builder builder = CanonicalValues.builder();
        // valueOf is case-sensitive and throws IllegalArgumentException unless the raw value is
        // exactly LOGIN, LOGOUT or SYNC.
        RequestType request = RequestType.valueOf(values.get(RawField.IIS_REQUEST_TYPE));
        String statusCode = values.get(RawField.HTTP_STATUS_CODE);
        // The sub-status is optional. When it is absent it stays null, and the 401 check in
        // toStatus then treats the request as an authentication failure.
        String subStatusCode = (values.hasField(RawField.HTTP_SUBSTATUS_CODE)) ? values
                .get(RawField.HTTP_SUBSTATUS_CODE) : null;
        Status status = toStatus(statusCode, subStatusCode);
        switch (request) {
            case LOGIN:
                transformLogin(builder, status);
                break;
            case SYNC:
                transformSync(settings, builder, status, values);
                break;
            case LOGOUT:
            default:
                // LOGOUT is a known request type, but it is rejected here the same way as an
                // unknown one, so transform throws for it.
                throw new IllegalArgumentException("request type not yet supported: " + request);
        }
        return builder.build();
    }

    /**
     * Sets the builder's {@link CanonicalField#AUTHENTICATION_RESULT} field based on the given status.
     *
     * @param builder current transformation builder
     * @param status status of the request
     */
    private static void transformLogin(CanonicalValues.Builder builder, Status status) {
        switch (status) {
            case OK:
                builder.add(CanonicalField.AUTHENTICATION_RESULT, AuthenticationResult.SUCCESS);
                break;
            case AUTH_FAILURE:
                builder.add(CanonicalField.AUTHENTICATION_RESULT, AuthenticationResult.FAILED_BAD_LOGIN);
                break;
            // INFO and ERROR leave AUTHENTICATION_RESULT unset rather than recording a failure.
            case INFO:
            case ERROR:
            default:
                break;
        }
    }

    /**
     * Converts an HTTP status code and an HTTP sub-status code to a {@link Status} which groups the codes into defining
     * request characteristics such as success, error, or authentication failure.
     */
    private static Status toStatus(String statusCode, String subStatusCode) {
        // Order matters here. The 401 test must come before the generic 4xx test, or every 401
        // would become ERROR. Codes starting with 1, empty text and anything else fall through to
        // INFO.
        if (statusCode.startsWith("2") || statusCode.startsWith("3")) {
            return Status.OK;
        } else if (statusCode.equals("401") && (subStatusCode == null || subStatusCode.equals("1"))) {
            // Only a 401 with no sub-status or sub-status 1 counts as a bad login. A 401 with
            // sub-status 2, for example, returns ERROR.
            return Status.AUTH_FAILURE;
        } else if (statusCode.startsWith("5") || statusCode.startsWith("4")) {
            return Status.ERROR;
        } else {
            return Status.INFO;
        }
    }

    /**
     * Sets the builder's {@link CanonicalField#AUTHENTICATION_RESULT} field based on the given status code, and
     * {@link CanonicalField#ACCOUNT}, {@link CanonicalField#DEVICE_ID}, and {@link CanonicalField#DEVICE_TYPE} fields
     * based on the {@link RawField#IIS_QUERY} field, if available.
     */
    private static void transformSync(ProductSettings settings, CanonicalValues.Builder builder, Status status, RawValues values) {
        // A sync request gets the same authentication result a login with this status would get.
        transformLogin(builder, status);
        String account = "";
        if (!Strings.isNullOrEmpty(account)) {
            builder.add(CanonicalField.ACCOUNT, account);
        }
        try {
            String query = URLDecoder.decode(values.get(RawField.IIS_QUERY), "UTF-8");
            // matches() needs the whole query to fit, so the leading .*? and trailing .*+ let the
            // fields sit anywhere. For example,
            // "User=alice&DeviceId=ABC123&DeviceType=iPhone&Cmd=Sync" gives account alice, devid
            // ABC123 and devtype iPhone. User is optional, but DeviceId must be followed directly
            // by &DeviceType.
            Matcher binaryMatcher = ACTIVE_SYNC_QUERY_PATTERN.matcher(query);
            if (binaryMatcher.matches()) {
                // The account group is null when the query has no User= part. The query's account
                // is used only when the raw record has no field named "account".
                if (!values.hasField("account")
                        && !Strings.isNullOrEmpty(binaryMatcher.group("account"))) {
                    builder.add(CanonicalField.ACCOUNT, binaryMatcher.group("account"));
                }
                builder.add(CanonicalField.DEVICE_ID, binaryMatcher.group("devid"));
                builder.add(CanonicalField.DEVICE_TYPE, binaryMatcher.group("devtype"));
            }
        } catch (UnsupportedEncodingException | IllegalArgumentException uee) {
            // A query with a stray or incomplete percent escape can't be decoded; the sync event
            // then keeps only its authentication result.
            LOGGER.debug("Unable to decode url string during IIS query transformation.");
        }
    }

    @Override
    public String toString() {
        return "Microsoft IIS Transformer";
    }

    /**
     * Type of request that the {@link RawValues} represent.
     */
    private enum RequestType {
        LOGIN, LOGOUT, SYNC
    }

    /**
     * Logical status of the request represented by the {@link RawValues}.
     */
    private enum Status {
        OK, AUTH_FAILURE, ERROR, INFO
    }

}
