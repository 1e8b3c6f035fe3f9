/**
 * Stand-in for the Liferay Portal 7.2 host (not part of the bundle): the OSGi side. It starts an
 * Apache Felix framework, registers the module services there, and, as the FrameworkUtilHelper
 * listed in META-INF/services, hands that framework to FrameworkUtil, so the module service utils
 * (JournalArticleLocalServiceUtil, CalendarLocalServiceUtil, ...) find their services through
 * their ServiceTrackers.
 */
package as.asac.ws.stub;

import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import org.apache.felix.framework.FrameworkFactory;
import org.osgi.framework.Bundle;
import org.osgi.framework.Constants;
import org.osgi.framework.connect.FrameworkUtilHelper;
import org.osgi.framework.launch.Framework;

public class OsgiFramework implements FrameworkUtilHelper {

	public static synchronized void start(Class<?>... services) throws Exception {
		if (_framework == null) {
			Map<String, String> configuration = new HashMap<>();

			configuration.put(Constants.FRAMEWORK_STORAGE, Files.createTempDirectory("felix").toString());
			configuration.put(Constants.FRAMEWORK_STORAGE_CLEAN, Constants.FRAMEWORK_STORAGE_CLEAN_ONFIRSTINIT);

			Framework framework = new FrameworkFactory().newFramework(configuration);

			framework.start();

			for (Class<?> service : services) {
				framework.getBundleContext().registerService(service.getName(), Services.service(service), null);
			}

			_framework = framework;
		}
	}

	@Override
	public Optional<Bundle> getBundle(Class<?> classFromBundle) {
		return Optional.ofNullable(_framework);
	}

	private static volatile Framework _framework;

}
