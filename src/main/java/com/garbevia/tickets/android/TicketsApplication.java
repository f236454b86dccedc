package com.garbevia.tickets.android;

import android.app.Application;
import android.content.Intent;

import com.garbevia.tickets.android.services.VoidLoadFundsService;
import com.garbevia.tickets.android.services.VoidRequestsService;
import com.garbevia.tickets.android.webservices.VolleyHelper;
import com.garbevia.tools.devices.FCSDeviceManager;

/**
 * The program's start: the request queues and the readers are set up before any screen, and the
 * services that void failed requests are started.
 */
public class TicketsApplication extends Application {

    @Override
    public void onCreate() {
        super.onCreate();
        // Both helpers are set up before any service is started or any screen is created.
        VolleyHelper.init(this);
        FCSDeviceManager.init(this);
        // startService only asks for the start; each service's onCreate runs after this method has
        // returned, with both helpers already in place.
        startService(new Intent(this, VoidRequestsService.class));
        startService(new Intent(this, VoidLoadFundsService.class));
    }
}
