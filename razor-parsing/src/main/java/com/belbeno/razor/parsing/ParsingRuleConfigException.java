package com.belbeno.razor.parsing;

import com.google.common.base.Preconditions;
import com.belbeno.razor.parsing.data.ParsingRule;

/**
 * Thrown when a rule is malformed.
 */
public final class ParsingRuleConfigException extends RuntimeException {

    /**
     * Fixed so that serialized instances stay compatible while the class shape is unchanged.
     */
    private static final long serialVersionUID = -1006127600736093287L;

    private final ParsingRule rule;

    /**
     * Constructs a new instance.
     *
     * @param rule - the rule that failed
     * @param message - the message describing the failure
     * @param cause - the underlying cause
     */
    public ParsingRuleConfigException(final ParsingRule rule, final String message, final Throwable cause) {
        super(message, cause);
        // super must run first, so a null rule throws NullPointerException only after the
        // exception is built. The message and cause may be null.
        this.rule = Preconditions.checkNotNull(rule, "rule");
    }

    /**
     * Constructs a new instance.
     *
     * @param rule - the rule that failed
     * @param message - the message describing the failure
     */
    public ParsingRuleConfigException(final ParsingRule rule, final String message) {
        super(message);
        this.rule = Preconditions.checkNotNull(rule, "rule");
    }

    /**
     * Gets the rule that this exception was thrown for.
     *
     * @return the rule
     */
    public ParsingRule getRule() {
        return rule;
    }

}
