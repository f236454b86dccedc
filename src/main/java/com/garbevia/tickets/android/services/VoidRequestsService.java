/*
 * Periodically retries voiding of registrations whose IDs DBHelper holds as failed. onCreate sends
 * all pending IDs in one PUT to the void-registrations path. On an OK reply it removes only the
 * IDs the server lists in response.content, so anything unlisted is resent next time. Every branch
 * calls stopSelf, and onDestroy schedules a restart two minutes later.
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
import com.garbevia.tickets.android.webservices.responses.VoidsResponse;

import java.util.ArrayList;

/**
 * Void requests service
 */
public class VoidRequestsService extends Service
{
    /**
     * Restart delay: 2 × 60 × 1000 = 120000 ms.
     */
    private static final int WAKE_UP_TIME = 2 * 60 * 1000;

    @Override
    public void onCreate()
    {
        super.onCreate();

        final DBHelper dbHelper = new DBHelper(this);

        final ArrayList<String> requestIds = dbHelper.getFailedRequests();

        if (requestIds != null && !requestIds.isEmpty())
        {
            // Sends the whole list in one request; the listeners below decide what is removed, and
            // both end the service.
            VolleyManager.executeNewGsonRequest(Request.Method.PUT,
                                                Api.VOID_REGISTRATIONS.toString(),
                                                VoidsResponse.class,
                                                requestIds,
                                                new Response.Listener<VoidsResponse>()
                                                {
                                                    @Override
                                                    public void onResponse(VoidsResponse response)
                                                    {
                                                        //noinspection ConstantConditions
                                                        if (response.code
                                                            == FCSResponse.Code.OK &&
                                                            response.content != null &&
                                                            !response.content.isEmpty())
                                                        {
                                                            // Deletes just the IDs returned in content; with OK
                                                            // but null or empty content nothing is deleted. For
                                                            // example, if A, B and C are sent and the reply
                                                            // lists A and C, only B stays for the next run.
                                                            dbHelper.removeFailedRequests(
                                                                    response.content);
                                                        }

                                                        // Runs for every reply code, so a non-OK reply is
                                                        // simply retried after the delay.
                                                        stopSelf();
                                                    }
                                                },
                                                new Response.ErrorListener()
                                                {
                                                    @Override
                                                    public void onErrorResponse(
                                                            VolleyError error)
                                                    {
                                                        // Network or server failure: keep all IDs and let
                                                        // the alarm retry.
                                                        stopSelf();
                                                    }
                                                });
        }
        else
        {
            // Even with nothing pending, stopping schedules another check, so the service keeps
            // polling when idle.
            stopSelf();
        }
    }

    @Override
    public void onDestroy()
    {
        // The same Intent and request code each time give an equal PendingIntent, so the set call
        // replaces any earlier alarm for this service.
        final PendingIntent pendingIntent = PendingIntent.getService(this, 0,
                                                                     new Intent(this,
                                                                                VoidRequestsService.class),
                                                                     0);

        final long wakeUpTime = System.currentTimeMillis() + WAKE_UP_TIME;

        final AlarmManager alarmManager = (AlarmManager) getSystemService(ALARM_SERVICE);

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
        // START_STICKY asks the system to recreate the service after it is killed, which runs
        // onCreate and so makes one more void attempt.
        return Service.START_STICKY;
    }
}
