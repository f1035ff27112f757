package com.belbeno.razor.collector.api.base;

/**
 * Base class for all plugin configuration implmentations. This abstract
 * base class is used for bean-binding configuration settings into a
 * plugin at runtime. Derived classes must only provide bean-style
 * attributes with <code>get</code> and <code>set</code> methods like:
 *
 * <pre>
 * public class ExamplePluginConfiguration extends AbstractPluginConfiguration {
 *   private final String targetDirectory;
 *
 *   // Define custom configuration elements...
 *   // Binding of these elements to the plugin configuration requires them to be of simple type,
 *   // inner classes are not allowed!
 *   public static class RetryPolicy {
 *     private final int maximumRetryAttempts;
 *     private final int initialDelay;
 *     private final double backoffFactor;
 *
 *     ...
 *     public int getMaximumRetryAttempts() {
 *       return this.maximumRetryAttempts;
 *     }
 *
 *     ...
 *     public int getInitialDelay() {
 *       return this.initialDelay;
 *     }
 *
 *     ...
 *     public double getBackoffFactor() {
 *       return this.backoffFactor;
 *     }
 *   }
 *
 *   private final RetryPolicy retryPolicy;
 *
 *   // Define a collection of configuration types...
 *   // Binding of this configuration to the collection elements requires not using any interfaces
 *   // in the ArrayList or HashMap declaration...
 *   private final ArrayList&lt;Integer&gt; intConfigItems;
 *   private final HashMap&lt;Long, String&gt; configItemIndex;
 *
 *   ...
 *   public String getTargetDirectory() {
 *     return targetDirectory;
 *   }
 *
 *   ...
 *   public RetryPolicy getRetryPolicy() {
 *     return retryPolicy;
 *   }
 *
 *   ...
 *   public ArrayList&lt;Integer&gt; getIntConfigItems() {
 *     return intConfigItems;
 *   }
 *
 *   ...
 *   public HashMap&lt;Long, String&gt; getConfigItemIndex() {
 *     return configItemIndex;
 *   }
 * }
 * </pre>
 */
public abstract class AbstractPluginConfiguration {
  // put any common base configuration attributes here
}
