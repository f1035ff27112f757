package com.belbeno.razor.parsing;

import com.google.common.base.Preconditions;
import com.belbeno.razor.common.data.ProductSettings;
import com.belbeno.razor.parsing.data.CanonicalValues;
import com.belbeno.razor.parsing.data.RawValues;
import com.belbeno.razor.parsing.service.ExtractService;
import com.belbeno.razor.parsing.service.IpService;
import com.belbeno.razor.parsing.service.ParsingRuleService;
import com.belbeno.razor.parsing.service.TransformService;

import org.springframework.context.ApplicationContext;
import org.springframework.context.annotation.AnnotationConfigApplicationContext;

/**
 * Handles the parsing a raw event string into a {@link CanonicalValues canonical output}.
 */
public class EventParser {

    private final ExtractService extractService;
    private final TransformService transformService;

    // quick static access to the default instances
    private static ApplicationContext defaultContext;
    /**
     * Set lazily by initializeDefaultContext. The getters read it only after calling that
     * synchronized method, so the lock makes the assigned value visible to them.
     */
    private static EventParser defaultInstance;
    private static ParsingRuleService defaultParsingRuleService;
    private static IpService defaultIpService;

    /**
     * Constructs an event parser using the given services.
     *
     * @param extractService - the extract service, which is used to extract values from an event
     * @param transformService - the transform service, which takes the extracted values are creates canonical values
     * @throws NullPointerException if any of the services are {@code null}
     */
    public EventParser(final ExtractService extractService, final TransformService transformService) {
        // checkNotNull returns its argument, so checking and assigning happen in one step. A null
        // service fails here, with the parameter name as the message.
        this.extractService = Preconditions.checkNotNull(extractService, "extractService");
        this.transformService = Preconditions.checkNotNull(transformService, "transformService");
    }

    /**
     * Provides access to the default event parser instance.
     *
     * @return the default event parser instance
     */
    public static EventParser getDefaultInstance() {
        // Only the first call builds the context. Later calls just take the lock and find the
        // fields already set.
        initializeDefaultContext();
        return defaultInstance;
    }

    /**
     * Access to the default parsing rule service.
     *
     * @return the parsing rule service
     */
    public static ParsingRuleService getDefaultParsingRuleService() {
        initializeDefaultContext();
        return defaultParsingRuleService;
    }
    
    /**
     * Access to the default IP service.
     *
     * @return the IP service
     */
    public static IpService getDefaultIpService() {
        initializeDefaultContext();
        return defaultIpService;
    }
    
    /**
     * Provides access to this parser's extract service.
     *
     * @return the extract service
     */
    public ExtractService getExtractService() {
        return extractService;
    }

    /**
     * Provides access to this parser's transform service.
     *
     * @return the transform service
     */
    public TransformService getTransformService() {
        return transformService;
    }

    /**
     * Extracts the raw values from the given event string.
     *
     * @param settings - the settings
     * @param event - the event to extract values from
     * @return the raw values
     */
    public RawValues extract(final ProductSettings settings, final String event) {
        return extractService.extract(settings, event);
    }

    /**
     * Transforms raw values into canonical values.
     *
     * @param settings - the settings
     * @param rawValues - the raw, extracted values to transform
     * @return the transformed values
     */
    public CanonicalValues transform(final ProductSettings settings, final RawValues rawValues) {
        return transformService.transform(settings, rawValues);
    }

    /**
     * Parses a raw event and produces its canonical values.
     *
     * @param settings - the settings
     * @param event - the raw, textual event to parse
     * @return the canonical values
     * @see #extract(com.belbeno.razor.common.data.ProductSettings, String)
     * @see #transform(com.belbeno.razor.common.data.ProductSettings, com.belbeno.razor.parsing.data.RawValues)
     */
    public CanonicalValues parse(final ProductSettings settings, final String event) {
       // Extraction runs first and its raw values feed the transformation. The same settings go to
       // both steps.
       return transform(settings, extract(settings, event));
    }

    /**
     * Synchronized so that concurrent first calls build a single Spring context rather than
     * several.
     */
    private static synchronized void initializeDefaultContext() {
        // initialize the Spring context if needed
        if (defaultContext == null) {
            final AnnotationConfigApplicationContext ctx = new AnnotationConfigApplicationContext();
            // Scans the package of this class, so beans come from it and its subpackages.
            ctx.scan(EventParser.class.getPackage().getName());
            ctx.refresh();
            // Assigned only after refresh returns. If refresh throws, the field stays null and the
            // next call starts over.
            defaultContext = ctx;
        }

        // now set up the static fields, if needed
        if (defaultInstance == null) {
            // getBean needs exactly one bean of each type and throws if there is none or more than
            // one.
            final ExtractService extractService = defaultContext.getBean(ExtractService.class);
            final TransformService transformService = defaultContext.getBean(TransformService.class);
            defaultInstance = new EventParser(extractService, transformService);

            defaultParsingRuleService = defaultContext.getBean(ParsingRuleService.class);
            defaultIpService = defaultContext.getBean(IpService.class);
        }
    }

}
