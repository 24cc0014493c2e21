package com.evvinia.common;

import com.wowza.wms.application.IApplication;

/**
 * The application this object belongs to.
 */
public interface HasApplication {
	IApplication getApplication();
}
