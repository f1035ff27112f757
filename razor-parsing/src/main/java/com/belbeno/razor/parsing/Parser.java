package com.belbeno.razor.parsing;

import com.belbeno.razor.parsing.data.ParsingRule;
import com.belbeno.razor.parsing.data.RawValues;

/**
 * Each implementation handles one rule type, extracting raw values from an event string with a
 * rule of that type.
 */
public interface Parser {

    /**
     * Gets the type of rule that this parser handles.
     *
     * @return the rule type
     */
    ParsingRule.Type getRuleType();

    /**
     * Extracts values from the event using the given rule.
     *
     * @param rule - the rule to extract values from
     * @param event - the event to extract values from
     * @param callback - the parser callback
     * @return the extracted values
     */
    RawValues extract(final ParsingRule rule,
                      final String event,
                      final Callback callback);

    /**
     * Context used by parsers.
     */
    public interface Context {

        /**
         * Gets values already extracted before rules with the type of this parser.
         *
         * @return the values extracted before rules of this type were called
         */
        RawValues getExtractedValuesSoFar();

    }

    /**
     * Callback interface for the parser.
     */
    public static interface Callback {

        /**
         * Extracts values from the event using the given rule.
         *
         * @param rule - the rule to apply
         * @param event - the event to extract from
         * @return the extracted values
         */
        RawValues extract(final ParsingRule rule, final String event);

        /**
         * Gets a context object that is specific to the type of rule this callback is for.
         *
         * @return the context
         * @see com.belbeno.razor.parsing.Parser#getRuleType()
         */
        Context getContext();

        /**
         * Resets any state this callback may have stored between calls.
         */
        void reset();

        /**
         * Finds the parsing rule by the given name.
         *
         * @param name - name of the rule
         * @return rule
         */
        ParsingRule findRuleByName(final String name);

    }

}
