package com.evvinia.common;

import com.wowza.wms.application.IApplicationInstance;

/**
 * The application instance this object belongs to.
 */
public interface HasApplicationInstance {
	IApplicationInstance getApplicationInstance();
}
