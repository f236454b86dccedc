/*
 * Retries voiding of stored failed load-funds requests on a timed loop. onCreate reads the pending
 * IDs from DBHelper and sends them in one PUT to the void-load-funds path. Only when the reply
 * code is OK does it delete that same list locally. Each branch ends in stopSelf, and onDestroy
 * then sets an alarm that starts the service again two minutes later, so the cycle repeats whether
 * or not anything was pending.
 */
package com.garbevia.tickets.android.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.garbevia.tickets.android.db.DBHelper;
import com.garbevia.tickets.android.enums.Api;
import com.garbevia.tickets.android.webservices.VolleyManager;
import com.garbevia.tickets.android.webservices.responses.FCSResponse;
import com.garbevia.tickets.android.webservices.responses.GenericResponse;

import java.util.ArrayList;

/**
 * Void load funds service
 */
public class VoidLoadFundsService extends Service
{
    /**
     * Retry delay in milliseconds: 2 × 60 × 1000 = 120000, two minutes.
     */
    private static final int WAKE_UP_TIME = 2 * 60 * 1000;

    @Override
    public void onCreate()
    {
        super.onCreate();

        final DBHelper dbHelper = new DBHelper(this);

        // Final so the response listener can capture it and delete exactly the IDs that were sent.
        final ArrayList<String> requestIds = dbHelper.getLoadFundsFailedRequests();

        if (requestIds != null && !requestIds.isEmpty())
        {
            // The reply arrives in one of the two listeners below; the service stays alive until
            // one of them calls stopSelf.
            VolleyManager.executeNewGsonRequest(Request.Method.PUT,
                                                Api.VOID_LOAD_FUNDS.toString(),
                                                GenericResponse.class,
                                                requestIds,
                                                new Response.Listener<GenericResponse>()
                                                {
                                                    @Override
                                                    public void onResponse(GenericResponse response)
                                                    {
                                                        //noinspection ConstantConditions
                                                        if (response.code
                                                            == FCSResponse.Code.OK)
                                                        {
                                                            // Removes the whole sent list, not a
                                                            // server-confirmed subset; on any other code the IDs
                                                            // stay and are sent again on the next run.
                                                            dbHelper.removeLoadFundsFailedRequests(
                                                                    requestIds);
                                                        }

                                                        stopSelf();
                                                    }
                                                },
                                                new Response.ErrorListener()
                                                {
                                                    @Override
                                                    public void onErrorResponse(
                                                            VolleyError error)
                                                    {
                                                        // A network or server error removes nothing, and
                                                        // stopping still arms the next attempt.
                                                        stopSelf();
                                                    }
                                                });
        }
        else
        {
            // Nothing pending: stop at once, which still schedules the next check.
            stopSelf();
        }
    }

    @Override
    public void onDestroy()
    {
        // An explicit Intent for this class and request code 0 give an equal PendingIntent on each
        // run, so the set call replaces the earlier alarm instead of adding one.
        final PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                                                                     new Intent(this,
                                                                                VoidLoadFundsService.class),
                                                                     0);

        final long wakeUpTime = System.currentTimeMillis() + WAKE_UP_TIME;

        final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

        // RTC alarms use wall-clock time and do not wake a sleeping device.
        alarmManager.set(AlarmManager.RTC, wakeUpTime, pendingIntent);

        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Work happens only in onCreate, so a start request to an already running instance sends
        // nothing new.
        return Service.START_STICKY;
    }
}
