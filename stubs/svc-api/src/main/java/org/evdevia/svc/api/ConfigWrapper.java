// Stand-in for the service runner's API: the content of one configuration PID.
package org.evdevia.svc.api;

import java.util.Map;

public interface ConfigWrapper {

	int getInt(String key, int defaultValue);

	String getString(String key, String defaultValue);

	Map<String, ?> getContent();
}
