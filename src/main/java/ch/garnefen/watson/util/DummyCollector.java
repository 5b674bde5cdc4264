/*
 * Collector subclass that records nothing: collect and the setters discard their input, and the
 * getters return a null base URL, an empty API key and new empty property maps.
 */
package ch.garnefen.watson.util;

import com.dudagroup.collector.Collector;

import java.net.URL;
import java.util.HashMap;

public class DummyCollector extends Collector {

	public DummyCollector(URL uploadUrl) {
		super(uploadUrl, "");
	}

	@Override
	public URL getBaseUrl() {
		return null;
	}

	@Override
	public String getApiKey() {
		return "";
	}

	@Override
	public Delegate getDelegate(Delegate delegate) {
		// The passed delegate is ignored; each call builds a new delegate whose callbacks do
		// nothing and which appends no properties.
		return new Delegate() {

			@Override
			public HashMap<String, Object> collectorAppendPropertiesForEvent(
					Collector collector, String collector_name) {
				return new HashMap<String, Object>();
			}

			@Override
			public void collectorWillCollectEvent(Collector collector,
					String collector_name) {}

			@Override
			public void collectorDidCollectEvent(Collector collector,
					String collector_name) {}

			@Override
			public void collectorDidFailToCollectEvent(Collector collector,
					String collector_name, Error error) {}
			
		};
	}
	
	@Override
	public HashMap<String, Object> getDefaultProperties() {
		return new HashMap<String, Object>();
	}
	
	@Override
	public void setDefaultProperties(HashMap<String, Object> properties) {}

	/**
	 * Events are dropped without any delegate callback.
	 */
	@Override
	public void collect(String collector_name, HashMap<String, Object> properties) {}
	
	@Override
	public void setDelegate(Delegate delegate) {}
}
