package com.evvinia.wrench.publish;

import com.evvinia.domain.Configuration;
import com.wowza.wms.logging.WMSLogger;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class EventPublisher {

	final WMSLogger logger;

    /**
     * A cached pool creates threads on demand, so publishing never blocks the caller.
     */
    private ExecutorService executor = Executors.newCachedThreadPool();
	final Configuration configuration;

	public EventPublisher(WMSLogger logger, Configuration configuration) {
		this.logger = logger;
		this.configuration = configuration;
	}

	public void publish(BasicEvent event) {
		// An empty publish URL turns publishing off. A null URL would throw here.
		if (configuration.getHttpPublishUrl().length() > 0) {
			HttpPublishTask publishTask = new HttpPublishTask(this, event);
			executor.submit(publishTask);
		}
	}


}
