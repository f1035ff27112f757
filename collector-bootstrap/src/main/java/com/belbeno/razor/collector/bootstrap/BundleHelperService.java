package com.belbeno.razor.collector.bootstrap;

import com.belbeno.razor.collector.bootstrap.impl.JavaLogHelper;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import org.apache.felix.bundlerepository.Reason;
import org.apache.felix.bundlerepository.RepositoryAdmin;
import org.apache.felix.bundlerepository.Resolver;
import org.apache.felix.bundlerepository.Resource;
import org.osgi.framework.Bundle;
import org.osgi.framework.BundleContext;
import org.osgi.framework.BundleException;
import org.osgi.framework.FrameworkEvent;
import org.osgi.framework.FrameworkListener;
import org.osgi.framework.InvalidSyntaxException;
import org.osgi.framework.Version;
import org.osgi.framework.wiring.BundleWire;
import org.osgi.framework.wiring.BundleWiring;
import org.osgi.framework.wiring.FrameworkWiring;
import org.osgi.util.tracker.ServiceTracker;

/**
 * Deploys bundles through a Felix OBR Resolver: it stops the affected bundles, installs them,
 * refreshes their wiring and restarts them, then reports the outcome to a DeployCallback.
 */
public class BundleHelperService {
	private static final JavaLogHelper.Logger LOGGER = JavaLogHelper.getLogger(BundleHelperService.class);

	/**
	 * The callbacks never call notify, so awaitCompletion sees completion only on its next timed
	 * wake-up. A waiter can lag the real result by up to this interval.
	 */
	private static final long WAIT_COMPLETION_INTERVAL_MILLIS = 500; // .5 seconds
	private static final long SERVICE_TRACKER_WAIT_TIME = TimeUnit.SECONDS.toMillis(5);

	private final BundleContext bundleContext;
	private final ServiceTracker<RepositoryAdmin, RepositoryAdmin> repositoryAdminTracker;

	public BundleHelperService(BundleContext bundleContext) {
		this.bundleContext = bundleContext;

		this.repositoryAdminTracker = newServiceTracker(RepositoryAdmin.class, bundleContext);
		this.repositoryAdminTracker.open();
	}

	private static <T> ServiceTracker<T, T> newServiceTracker(Class<T> serviceClass, BundleContext context) {
		return new ServiceTracker<T, T>(context, serviceClass, null);
	}

	public RepositoryAdmin getRepositoryAdmin() throws InterruptedException {
		// Returns null if no RepositoryAdmin is registered within five seconds.
		return repositoryAdminTracker.waitForService(SERVICE_TRACKER_WAIT_TIME);
	}

	/**
	 * Refreshes and restarts the resolver's bundles without stopping or deploying them first.
	 */
	@Deprecated
	public void refreshBundles(Resolver resolver) throws BundleException {
		BlockingDeployCallback callback = new BlockingDeployCallback();
		try {
			refreshAndRestartBundles(resolver, callback);
			callback.awaitCompletion();
		} catch (InterruptedException ex) {
			Thread.currentThread().interrupt();
			throw new IllegalStateException("interrupted during bundle refresh");
		}
	}

	public void resolve(Resolver resolver) {
		boolean success = resolver.resolve(1);
		if (!success) {
			Reason[] reasons = resolver.getUnsatisfiedRequirements();

			StringBuilder errorMessage = new StringBuilder();
			errorMessage.append("OSGi dependency resolution failure:\n");
			for (Reason reason : reasons) {
				errorMessage.append("\n+-- Unable to resolve requirement: ").append(reason.getRequirement());
			}

			throw new IllegalStateException(errorMessage.toString());
		}
	}

	public void deploy(Resolver resolver) throws BundleException, InterruptedException {
		BlockingDeployCallback callback = new BlockingDeployCallback();
		deployAsync(resolver, callback);
		callback.awaitCompletion();
	}

	/**
	 * Order matters. Updates are added before the self-refresh check so that they are checked too.
	 * Bundles are stopped before resolver.deploy replaces them, and the refresh runs only after
	 * deploy.
	 */
	public void deployAsync(Resolver resolver, DeployCallback callback) throws BundleException {
		addTransitiveUpdates(resolver);
		checkNoSelfRefresh(resolver);

		stopBundles(resolver);

		resolver.deploy(1);
		refreshAndRestartBundles(resolver, callback);
	}

	public Bundle findInstalledBundle(String symbolicName) {
		return findInstalledBundle(symbolicName, bundleContext);
	}

	public FrameworkWiring getFrameworkWiring() {
		// TODO: maybe introduce a separate field for this, since this is called
		// from several
		// different places
		return bundleContext.getBundle(0).adapt(FrameworkWiring.class);
	}

	public Bundle[] getBundles() {
		return bundleContext.getBundles();
	}

	/**
	 * Stops all of the bundles in a resolver object. Uses the current
	 * bundleContext.
	 *
	 * @param resolver
	 *            bundles to stop
	 * @throws BundleException
	 *             if any bundles in the resolver fail to stop
	 */
	public void stopBundles(Resolver resolver) throws BundleException {
		startOrStopBundles(resolver, false, bundleContext);
	}

	/**
	 * Starts all of the bundles in a resolver object. Uses the current
	 * bundleContext.
	 *
	 * @param resolver
	 *            bundles to start
	 * @throws BundleException
	 *             if any bundles in the resolver fail to start
	 */
	public void startBundles(Resolver resolver) throws BundleException {
		startBundles(resolver, bundleContext);
	}

	/**
	 * Starts all of the bundles in a resolver object. Uses the passed
	 * bundleContext to look up the installed bundles.
	 *
	 * @param resolver
	 *            bundles to start
	 * @param context
	 *            BundleContext to search for the installed bundles
	 * @throws BundleException
	 *             if any bundles in the resolver fail to start
	 */
	void startBundles(Resolver resolver, BundleContext context) throws BundleException {
		startOrStopBundles(resolver, true, context);
	}

	/**
	 * Only the directly installed bundles are handed to refreshBundles, because the framework
	 * refreshes their dependency closure itself. The transitives set is used only for logging.
	 */
	void refreshAndRestartBundles(Resolver resolver, DeployCallback callback) throws BundleException {
		Set<Bundle> transitives = new HashSet<>();
		Set<Bundle> bundles = new HashSet<>();
		for (Resource resource : getResources(resolver)) {
			Bundle bundle = findInstalledBundle(resource.getSymbolicName());

			if (bundle != null) {
				Set<Bundle> dependents = getDependentBundles(bundle);
				bundles.add(bundle);
				transitives.addAll(dependents);

				LOGGER.info("Added " + bundle + " to refresh list");
				for (Bundle dependent : dependents) {
					LOGGER.info("+-- transitive refresh " + dependent);
				}
			} else {
				LOGGER.warn("no bundle found for resource: " + resource.getSymbolicName()
						+ ".  Not adding to refresh list");
			}
		}

		if (bundles.isEmpty()) {
			// Refresh doesn't happen in this case, so we can't rely on the
			// framework event listener to be invoked and deal with the callback
			// for us.
			LOGGER.info("No bundles need to be refreshed. Starting bundles...");
			startBundles(resolver);
			callback.deployComplete(resolver, bundleContext);
		} else {
			// Removes overlap so the log does not list a bundle under both headings.
			transitives.removeAll(bundles);
			LOGGER.info("Refreshing bundles " + bundles + " (with transitive dependencies " + transitives + ")");
			// The refresh is asynchronous. Restarting the bundles and calling the callback happen
			// in the listener once the framework reports the result.
			getFrameworkWiring().refreshBundles(bundles, new RefreshFrameworkEventListener(resolver, callback));
		}
	}

	/**
	 * Checks that a resolver object doesn't refresh the bundle that is deploying
	 * it.
	 *
	 * @param resolver
	 *            resolver object to check
	 * @throws IllegalArgumentException
	 *             if the resolver tries to refresh the current bundle
	 */
	private void checkNoSelfRefresh(Resolver resolver) {
		// Refreshing this bundle would stop the code that is driving the deploy. The bundle itself
		// is checked apart, because getDependentBundles drops it.
		Bundle self = bundleContext.getBundle();
		for (Resource resource : getResources(resolver)) {
			Bundle bundle = findInstalledBundle(resource.getSymbolicName());
			if (bundle == null) {
				continue;
			}

			Set<Bundle> dependents = getDependentBundles(bundle);
			if (bundle.equals(self) || dependents.contains(self)) {
				throw new IllegalArgumentException(
						"cannot refresh bundle " + bundle + " because it transitively refreshes " + self);
			}
		}
	}

	/**
	 * Looks up newer versions (with the same major version) of the transitive
	 * dependencies of the resolver's bundles in the bundle repository, adds
	 * them to the resolver and re-resolves if any were found.
	 * 
	 * @param resolver
	 *            Resolver that will be used to add extra bundle upgrades to.
	 */
	private void addTransitiveUpdates(Resolver resolver) {
		RepositoryAdmin repo;
		try {
			repo = getRepositoryAdmin();
			if (repo == null) {
				LOGGER.error("repository admin not available, skipping optimisitic transitive updates for bundle");
				return;
			}
		} catch (InterruptedException ex) {
			// An interrupt restores the flag and skips the optional upgrades rather than failing
			// the deploy.
			LOGGER.error("interrupted waiting for repository admin service");
			Thread.currentThread().interrupt();
			return;
		}

		boolean mustResolve = false;
		for (Bundle bundle : getTransitiveDependencies(resolver)) {
			Resource update = getNewerVersion(bundle, repo);
			if (update != null) {
				LOGGER.info("found update for transitive dependency: " + update);
				resolver.add(update);
				mustResolve = true;
			}
		}

		if (mustResolve) {
			LOGGER.info("re-resolving dependencies for transitive bundle upgrades");
			resolve(resolver);
			LOGGER.info("transitive bundle upgrade dependency resolution complete");
		}
	}

	/**
	 * Breadth-first walk over required wires that only follows in-use provider wirings. The seed
	 * wirings are marked visited up front, so they are never reported as their own dependencies.
	 */
	private Set<Bundle> getTransitiveDependencies(Resolver resolver) {
		Set<BundleWiring> visited = new HashSet<>();
		Queue<BundleWiring> queue = new LinkedList<>();
		for (Resource resource : getResources(resolver)) {
			Bundle bundle = findInstalledBundle(resource.getSymbolicName());
			if (bundle == null) {
				continue;
			}

			BundleWiring wiring = bundle.adapt(BundleWiring.class);
			if (wiring == null) {
				continue;
			}
			queue.add(wiring);
			visited.add(wiring);
		}

		Set<Bundle> dependencies = new HashSet<>();
		while (!queue.isEmpty()) {
			BundleWiring wiring = queue.remove();
			visited.add(wiring);

			for (BundleWire wire : wiring.getRequiredWires(null)) {
				BundleWiring provider = wire.getProviderWiring();
				if (provider != null && provider.isInUse() && !visited.contains(provider)
						&& provider.getBundle() != null) {
					queue.add(provider);
					dependencies.add(provider.getBundle());
				}
			}
		}

		return dependencies;
	}

	/**
	 * Resources with no installed bundle are skipped. The first start or stop that throws aborts
	 * the remaining bundles.
	 */
	private static void startOrStopBundles(Resolver resolver, boolean shouldStart, BundleContext context)
			throws BundleException {
		Set<Resource> resources = getResources(resolver);
		for (Resource resource : resources) {
			Bundle bundle = findInstalledBundle(resource.getSymbolicName(), context);
			if (bundle != null) {
				if (shouldStart) {
					LOGGER.info("Starting " + bundle);
					bundle.start();
				} else {
					LOGGER.info("Stopping " + bundle);
					bundle.stop();
				}
			}
		}
	}

	/**
	 * Finds an installed bundle matching the symbolic name using the given
	 * BundleContext. If none exists, `null` is returned.
	 *
	 * @param symbolicName
	 *            name of the symbolic bundle to find
	 * @param context
	 *            BundleContext to search over
	 * @return Bundle matching the given symbolic name, or <tt>null</tt> if none
	 *         exists.
	 */
	public static Bundle findInstalledBundle(String symbolicName, BundleContext context) {
		Bundle[] allInstalledBundles = context.getBundles();
		for (Bundle bundle : allInstalledBundles) {
			if (symbolicName.equals(bundle.getSymbolicName())) {
				return bundle;
			}
		}

		return null;
	}

	/**
	 * Returns the first newer version with the same major version, in repository order, which is
	 * not necessarily the newest. For example, with 2.1.0 installed and a repository order of
	 * 3.0.0, 2.2.0, 2.3.0, the result is 2.2.0.
	 */
	private static Resource getNewerVersion(Bundle bundle, RepositoryAdmin repo) {
		String filter = String.format("(symbolicName=%s)", bundle.getSymbolicName());
		Resource[] resources;
		try {
			resources = repo.discoverResources(filter);
			if (resources == null) {
				return null;
			}
		} catch (InvalidSyntaxException ex) {
			LOGGER.error("bundle repository filter malformed: " + filter, ex);
			return null;
		}

		Version version = bundle.getVersion();
		for (Resource resource : resources) {
			Version other = resource.getVersion();
			// Only consider newer versions with the same major version
			if (version.getMajor() == other.getMajor()) {
				if (version.compareTo(other) < 0) {
					return resource;
				}
			}
		}
		return null;
	}

	private static Set<Resource> getResources(Resolver resolver) {
		Set<Resource> resources = new HashSet<Resource>();

		// Collecting into a set drops resources that appear in both the added and the required
		// lists.
		Collections.addAll(resources, resolver.getAddedResources());
		Collections.addAll(resources, resolver.getRequiredResources());

		return resources;
	}

	private Set<Bundle> getDependentBundles(Bundle bundle) {
		// The closure includes the bundle itself, which is removed next.
		Collection<Bundle> closure = getFrameworkWiring().getDependencyClosure(Collections.singleton(bundle));
		Set<Bundle> dependents = new HashSet<>(closure);
		dependents.remove(bundle);
		return dependents;
	}

	/**
	 * Completes an asynchronous refresh. On success it restarts the resolver's bundles using the
	 * event bundle's context, and on any other event it reports failure.
	 */
	private final class RefreshFrameworkEventListener implements FrameworkListener {
		private final Resolver resolver;
		private final DeployCallback callback;

		private RefreshFrameworkEventListener(Resolver resolver, DeployCallback callback) {
			this.resolver = resolver;
			this.callback = callback;
		}

		@Override
		public void frameworkEvent(FrameworkEvent event) {
			final int type = event.getType();
			if (FrameworkEvent.PACKAGES_REFRESHED == type) {
				LOGGER.info("bundle refresh complete");
				refreshComplete(event.getBundle().getBundleContext());
			} else if (FrameworkEvent.ERROR == type) {
				LOGGER.error("Error refreshing bundle " + event.getBundle(), event.getThrowable());
				callback.deployFailed(event.getThrowable());
			} else {
				LOGGER.error("Unknown framework event " + type);
				callback.deployFailed(new IllegalStateException("unrecognized framework event " + type));
			}
		}

		private void refreshComplete(BundleContext context) {
			LOGGER.info("Starting bundles after refresh.");
			try {
				startBundles(resolver, context);
			} catch (BundleException bundleException) {
				// After deployFailed, deployComplete below still runs. BlockingDeployCallback
				// keeps the recorded throwable, so its waiter still throws.
				LOGGER.error("Error starting bundles", bundleException);
				// Keep going...a bundle failed to start for some reason.
				callback.deployFailed(bundleException);
			}

			// Exceptions from the callback are only logged, because nothing else is positioned to
			// receive them on the framework's event thread.
			try {
				callback.deployComplete(resolver, context);
			} catch (Exception ex) {
				LOGGER.error("Error during refresh callback", ex);
			}
		}
	}

	/**
	 * Both methods are no-ops, so subclasses override only the outcome they care about.
	 */
	public static class DeployCallback {
		public void deployComplete(Resolver resolver, BundleContext context) {
		}

		public void deployFailed(Throwable thrown) {
		}
	}

	/**
	 * Lets synchronous callers block until the refresh finishes. The first outcome sets complete,
	 * and a later deployComplete does not clear a recorded failure.
	 */
	private static final class BlockingDeployCallback extends DeployCallback {
		private boolean complete = false;
		private Throwable thrown = null;
		private BundleContext context = null;

		public BlockingDeployCallback() {
		}

		@Override
		public synchronized void deployComplete(Resolver resolver, BundleContext context) {
			this.complete = true;
			this.context = context;
		}

		@Override
		public synchronized void deployFailed(Throwable thrown) {
			this.complete = true;
			this.thrown = thrown;
		}

		/**
		 * Returns the context passed to deployComplete. The result is null if only deployFailed
		 * was called, but that case always throws first.
		 */
		public synchronized BundleContext awaitCompletion() throws InterruptedException {
			while (!complete) {
				wait(WAIT_COMPLETION_INTERVAL_MILLIS);
			}
			if (thrown != null) {
				throw new IllegalStateException("bundles failed to refresh and start after deploy", thrown);
			}
			return context;
		}
	}

}
