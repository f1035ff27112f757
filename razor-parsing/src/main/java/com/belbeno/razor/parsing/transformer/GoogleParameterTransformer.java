package com.belbeno.razor.parsing.transformer;

import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.common.json.JsonUtil;
import com.belbeno.razor.parsing.FieldMatcher;
import com.belbeno.razor.parsing.data.CanonicalField;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawField;
import com.belbeno.razor.parsing.data.RawValues;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * Extracts data from the {@link RawField#GOOGLE_PARAMETERS} collection which is a series of JSON formatted parameter
 * lists which contain a list of name/value pairs represent additional information which is present on some Google log
 * messages. This transformer will flatten the JSON parameters into a single map and extract the name/value pairs for
 * each of the known parameter collections to a {@link CanonicalField}.
 */
public class GoogleParameterTransformer extends AbstractTransformer {
    private static final String NAME_FIELD = "name";
    private static final String VALUE_FIELD = "value";

    // parameter names for the relevant known collections that are of interest to the product
    // TODO add more as they are identified
    private static final String USER_PARAMETER = "USER_EMAIL";
    private static final String GROUP_PARAMETER = "ORG_UNIT_NAME";
    private static final String POLICY_PARAMETER = "ROLE_NAME";
    private static final String VALUE_PARAMETER = "NEW_VALUE";

    private static final FieldMatcher<String> MATCHER = FieldMatcher.allOf(RawField.GOOGLE_PARAMETERS.value());

    public GoogleParameterTransformer() {
        super(MATCHER);
    }

    @Override
    public CanonicalValues transform(ProductSettings settings, RawValues values) {

        // Each GOOGLE_PARAMETERS value is a separate JSON object holding one name/value pair.
        Collection<String> jsonParameters = values.getAll(RawField.GOOGLE_PARAMETERS);
        List<Map<String, Object>> parametersList = Lists.newArrayList();
        for (String json : jsonParameters) {
            parametersList.add(JsonUtil.<Map<String, Object>> readJson(json));
        }

        // flatten the nested lists
        Map<String, String> flatParameters = Maps.newHashMap();
        for (Map<String, Object> map : parametersList) {
            // A missing name or value throws NullPointerException. When a name repeats, the later
            // value replaces the earlier one.
            flatParameters.put(map.get(NAME_FIELD).toString(), map.get(VALUE_FIELD).toString());
        }

        return getCanonicalValues(flatParameters);
    }

    private CanonicalValues getCanonicalValues(Map<String, String> flatParameters) {
        CanonicalValues.Builder builder = CanonicalValues.builder();

        // Parameter names are matched with exact case.
        if (flatParameters.containsKey(USER_PARAMETER)) {
            builder.add(CanonicalField.SUBJECT, flatParameters.get(USER_PARAMETER));
        }

        if (flatParameters.containsKey(GROUP_PARAMETER)) {
            builder.add(CanonicalField.GROUP_NAME, flatParameters.get(GROUP_PARAMETER));
        }

        if (flatParameters.containsKey(POLICY_PARAMETER)) {
            builder.add(CanonicalField.POLICY_NAME, flatParameters.get(POLICY_PARAMETER));
        }

        // action parameters: enabled or disabled
        if (flatParameters.containsKey(VALUE_PARAMETER)) {
            // Boolean.valueOf ignores case, so only "true" in any case gives true. Any other text,
            // including "enabled", gives false.
            builder.add(CanonicalField.ACTION_TOGGLE, Boolean.valueOf(flatParameters.get(VALUE_PARAMETER).toUpperCase()));
        }
        return builder.build();
    }
}
