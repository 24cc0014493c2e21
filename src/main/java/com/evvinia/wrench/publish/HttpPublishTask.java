package com.evvinia.wrench.publish;

import com.google.gson.Gson;

import java.io.IOException;

import us.monoid.web.Content;
import us.monoid.web.Resty;
import us.monoid.web.TextResource;

class HttpPublishTask implements Runnable {

	final BasicEvent event;
	final EventPublisher publisher;

	HttpPublishTask(EventPublisher publisher, BasicEvent event) {
		this.publisher = publisher;
		this.event = event;
	}

	@Override
	public void run() {
		// This runs on a pool thread, so failures are only logged and nothing reaches the caller.
		Gson gson = new Gson();
		String json = gson.toJson(event);
		try {
			TextResource resource = new Resty()
					.text(publisher.configuration.getHttpPublishUrl(), new Content("application/json; charset=utf-8", json.getBytes("UTF-8")));
			// Only status 200 counts as success; any other code is logged as a warning.
			if (resource.status(200)) {
				publisher.logger.info("Message " + json + " successfully POSTed to HTTP publish URL");
			} else {
				publisher.logger.warn("Message POSTed to HTTP publish URL, but received HTTP " + resource.http().getResponseCode());
			}
		} catch (IOException ex) {
			publisher.logger.error("Error sending HTTP POST message " + json + ". Error: " + ex.getMessage());
		}
	}

}
