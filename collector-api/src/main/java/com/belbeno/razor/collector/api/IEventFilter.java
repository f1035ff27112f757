/*
 * Plugin that acts as a Guava Predicate over events, returning true or false for each one in
 * apply.
 */
package com.belbeno.razor.collector.api;

import com.google.common.base.Predicate;

public interface IEventFilter extends ICollectorPlugin, Predicate<Event> {

	public void setCallback(IEventFilterCallback callback);

	public boolean apply(Event event);

}
